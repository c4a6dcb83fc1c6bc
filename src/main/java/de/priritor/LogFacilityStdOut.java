package de.priritor;

/**
 * LogFacility printing each message as one line to System.out, headed by its level name.
 */
public class LogFacilityStdOut implements LogFacility {
	/**
	 * No own minimum: the level configured in Log decides.
	 */
	@Override
	public int getMinLevel() {
		return -1;
	}

	@Override
	public void log(int level, String message) {
		String ln = null;
		if (Log.lstr != null && level >= 0 && level < Log.lstr.length) {
			ln = Log.lstr[level];
		}
		if (ln == null) {
			ln = String.valueOf(level);
		}
		System.out.println(ln + ": " + message);
	}
}
