// Placeholder: the FTP transport is filled in by a later issue (7); until then a connect attempt fails.
package de.priritor.emsc;

import de.priritor.Barfers;
import de.priritor.Log;
import de.priritor.ems.Connection;
import de.priritor.ems.Frame;

public class EMSC_SC_ftp extends EMSC_SC {

	public EMSC_SC_ftp(final EMS pems, final Connection pc, final String ptest_server) {
		super(pems,pc,ptest_server);
	}

	@Override
	void startConnection() {
		super.startConnection();
		Log.getLog().error("connection type " + getProtoName() + " is not available yet");
		if (this.flag_test) return;
		final Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						EMSC_SC_ftp.this.ems.connectionFailed();
					} catch (final Exception e) {
						Barfers.barf("EMSC_SC_ftp.startConnection", e);
					}
				}
			});
		t.setName("EMSC_SC_ftp failed");
		t.start();
	}

	@Override
	public boolean sendFrame(final Frame f, final int hogIndex, final boolean dontblock) {
		// no link to carry the frame
		return false;
	}

	@Override
	public boolean isActive() {
		return false;
	}

	@Override
	public String getServerConnectionLocalIP() {
		return null;
	}

	@Override
	public void stopLink() {
		this.sendq.stop();
		super.stopThreads();
	}

	@Override
	void triggerTX() {
		// no link whose sender could be woken
	}

	@Override
	boolean avoidServerHopping() {
		return false;
	}

	@Override
	public String getProtoName() {
		return "ftp";
	}

	@Override
	public String getAdditionalConnectionInfo() {
		return null;
	}

	@Override
	public boolean protocolUsesIVInsteadOfRekey() {
		return false;
	}

}
