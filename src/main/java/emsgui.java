import de.priritor.emsc.Main;

/**
 * Deprecated way to invoke the EMS client.
 * 
 */
@Deprecated
public final class emsgui {

	/**
	 * Deprecated way to invoke the EMS client.
	 * 
	 * @param args
	 *            CLI parameters
	 */
	public static void main(String[] args) {
		// Every argument is passed on unchanged, so both entry points accept the same command
		// line.
		Main.main(args);
	}

	private emsgui() {}
}
