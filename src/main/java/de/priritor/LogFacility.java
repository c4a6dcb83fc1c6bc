package de.priritor;

/**
 * Receiver of the messages of {@link Log}.
 */
public interface LogFacility {
	/**
	 * @return the lowest level this facility wants, or -1 to follow the level configured in Log
	 */
	int getMinLevel();

	/**
	 * Output one message.
	 * 
	 * @param level
	 *            - one of the Log.LEVEL_ constants
	 * @param message
	 */
	void log(int level, String message);
}
