package de.priritor.emsgui;

/**
 * Options of the GUI taken from the command line (and the config), handed to EMSGUI.
 */
public class EmsGuiOptions {

	private boolean connectOnStartup;
	private boolean noTray;
	private boolean noAppWizard;

	private EmsGuiOptions() {
	}

	/**
	 * All options start out off.
	 */
	public static EmsGuiOptions create() {
		return new EmsGuiOptions();
	}

	/** Connect to the server as soon as the GUI is up. */
	public boolean isConnectOnStartup() {
		return connectOnStartup;
	}

	public void setConnectOnStartup(boolean connectOnStartup) {
		this.connectOnStartup = connectOnStartup;
	}

	/** Do not put an icon into the system tray. */
	public boolean isNoTray() {
		return noTray;
	}

	public void setNoTray(boolean noTray) {
		this.noTray = noTray;
	}

	/** Neither open the setup wizard on an incomplete config nor show the Applications tab. */
	public boolean isNoAppWizard() {
		return noAppWizard;
	}

	public void setNoAppWizard(boolean noAppWizard) {
		this.noAppWizard = noAppWizard;
	}
}
