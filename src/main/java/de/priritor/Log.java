package de.priritor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Logger class - singleton.<br>
 * Usage: call {@link #setLevelName(int, String)} on startup<br>
 * Call the logging methods to log messages<br>
 * If no log-levels are set, the default names from the constants are used<br>
 * Default log level is {@link #LEVEL_DEBUG}
 */
public class Log {
	/** Log with complete verbosity */
	public static final int LEVEL_DEBUG = 0;
	/** Log with normal verbosity */
	public static final int LEVEL_INFO = 1;
	/** Rather informative message */
	public static final int LEVEL_NOTICE = 2;
	/** Abnormal runtime issue - functionality still available or restored */
	public static final int LEVEL_WARN = 3;
	/** Cannot continue */
	public static final int LEVEL_ERROR = 4;

	/**
	 * Order matches the LEVEL_ constants: the index is the level.
	 */
	private static final String[] lstr_defaults = new String[] { "DEBUG", "INFO", "NOTICE", "WARN", "ERROR" };

	/** Here you can customize the loglevel abbreviations */
	public static String[] lstr;

	/**
	 * Level 0 (DEBUG) lets everything through unless a facility sets its own, higher minimum.
	 */
	int minlevel = LEVEL_DEBUG;
	List<LogFacility> facilities = new ArrayList<LogFacility>();

	private Log() {
		// With level -1 this only fills lstr with the defaults; no name is changed.
		setLevelName(-1, null);
	}

	private static interface LoggerHolder {
		/**
		 * Created on first call to getLog, through the JVM's lazy, thread-safe initialization of
		 * holder classes.
		 */
		Log instance = new Log();
	}

	/**
	 * access the only one instance of this class
	 * 
	 * @return the instance (singleton)
	 */
	public static Log getLog() {
		return LoggerHolder.instance;
	}

	/**
	 * configure log level names to be displayed in the output
	 * 
	 * @param level
	 *            - 0 to 4; other values are ignored
	 * @param name
	 *            - new name
	 */
	public static void setLevelName(int level, String name) {
		if (lstr == null) {
			lstr = new String[lstr_defaults.length];
			System.arraycopy(lstr_defaults, 0, lstr, 0, lstr_defaults.length);
		}
		if (level >= 0 && level < lstr.length) {
			// A null name is stored as given and replaces the default.
			lstr[level] = name;
		}
	}

	/**
	 * get the default log level name
	 * 
	 * @param level
	 *            - 0 to 4; other values are ignored
	 * @return default loglevel abbreviation (english)
	 */
	public static String getDefaultLevelName(int level) {
		if (level >= 0 && level < lstr_defaults.length) {
			return lstr_defaults[level];
		}
		return null;
	}

	/**
	 * set the minimum log level
	 * 
	 * @param ml
	 *            the new minimum level
	 */
	public void setMinLevel(int ml) {
		minlevel = ml;
	}

	/**
	 * writes a log message to all registered facilities
	 * 
	 * @param message
	 */
	public void log(String message) {
		log(LEVEL_DEBUG, message);
	}

	/**
	 * writes a log message to all registered facilities
	 * 
	 * @param level
	 *            - level has to reach the facility's own minimum, or the configured one if it has none
	 * @param message
	 */
	public void log(int level, String message) {
		// Reads the list under the same lock taken by add and remove.
		synchronized (this) {
		Iterator<LogFacility> i = facilities.iterator();
		while (i.hasNext()) {
			LogFacility lf = i.next();
			int l = lf.getMinLevel();
			// -1: facility has no own minimum level
			if (l != -1 ? level >= l : level >= minlevel) {
				lf.log(level, message);
			}
		}
		}
	}

	/**
	 * writes a log message to all registered facilities
	 * 
	 * @param level
	 *            - level has to reach the facility's own minimum, or the configured one if it has none
	 * @param message
	 */
	public void log(int level, StringBuffer message) {
		log(level, message.toString());
	}

	/**
	 * writes a log message to all registered facilities
	 * 
	 * @param level
	 *            - level has to reach the facility's own minimum, or the configured one if it has none
	 * @param message
	 */
	public void log(int level, StringBuilder message) {
		log(level, message.toString());
	}

	/**
	 * writes a log message to all registered facilities at "error" level
	 * 
	 * @param message
	 */
	public void error(String message) {
		log(LEVEL_ERROR, message);
	}

	/**
	 * writes a log message to all registered facilities at "error" level
	 * 
	 * @param message
	 */
	public void error(StringBuffer message) {
		log(LEVEL_ERROR, message);
	}

	/**
	 * writes a log message to all registered facilities at "error" level
	 * 
	 * @param message
	 */
	public void error(StringBuilder message) {
		log(LEVEL_ERROR, message);
	}

	/**
	 * writes a log message to all registered facilities at "warn" level
	 * 
	 * @param message
	 */
	public void warn(String message) {
		log(LEVEL_WARN, message);
	}

	/**
	 * writes a log message to all registered facilities at "warn" level
	 * 
	 * @param message
	 */
	public void warn(StringBuffer message) {
		log(LEVEL_WARN, message);
	}

	/**
	 * writes a log message to all registered facilities at "warn" level
	 * 
	 * @param message
	 */
	public void warn(StringBuilder message) {
		log(LEVEL_WARN, message);
	}

	/**
	 * writes a log message to all registered facilities at "notice" level
	 * 
	 * @param message
	 */
	public void notice(String message) {
		log(LEVEL_NOTICE, message);
	}

	/**
	 * writes a log message to all registered facilities at "notice" level
	 * 
	 * @param message
	 */
	public void notice(StringBuffer message) {
		log(LEVEL_NOTICE, message);
	}

	/**
	 * writes a log message to all registered facilities at "notice" level
	 * 
	 * @param message
	 */
	public void notice(StringBuilder message) {
		log(LEVEL_NOTICE, message);
	}

	/**
	 * writes a log message to all registered facilities at "info" level
	 * 
	 * @param message
	 */
	public void info(String message) {
		log(LEVEL_INFO, message);
	}

	/**
	 * writes a log message to all registered facilities at "info" level
	 * 
	 * @param message
	 */
	public void info(StringBuffer message) {
		log(LEVEL_INFO, message);
	}

	/**
	 * writes a log message to all registered facilities at "info" level
	 * 
	 * @param message
	 */
	public void info(StringBuilder message) {
		log(LEVEL_INFO, message);
	}

	/**
	 * writes a log message to all registered facilities at "debug" level
	 * 
	 * @param message
	 */
	public void debug(String message) {
		log(LEVEL_DEBUG, message);
	}

	/**
	 * writes a log message to all registered facilities at "debug" level
	 * 
	 * @param message
	 */
	public void debug(StringBuffer message) {
		log(LEVEL_DEBUG, message);
	}

	/**
	 * writes a log message to all registered facilities at "debug" level
	 * 
	 * @param message
	 */
	public void debug(StringBuilder message) {
		log(LEVEL_DEBUG, message);
	}

	/**
	 * add a LogFacility to receive our logs
	 * 
	 * @param lf
	 *            the facility to add
	 */
	public synchronized void add(LogFacility lf) {
		facilities.add(lf);
	}

	/**
	 * remove a previously added LogFacility from the list
	 * 
	 * @param lf
	 *            the facility to remove
	 */
	public synchronized void remove(LogFacility lf) {
		facilities.remove(lf);
	}
}
