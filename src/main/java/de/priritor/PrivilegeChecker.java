package de.priritor;

import de.priritor.utils.OsArchHelper;

import com.sun.security.auth.module.UnixSystem;

/**
 * Tells whether this process runs with the highest privileges of the system.
 */
public class PrivilegeChecker {
	/**
	 * @return on Windows true if the process has administrator rights, elsewhere true if it runs
	 *         as root (uid 0)
	 */
	public static boolean hasHighestPrivilegeLevel() {
		if (OsArchHelper.windows) {
			// "net session" is refused to processes without administrator rights
			try {
				ProcessBuilder pb = new ProcessBuilder("net", "session");
				pb.redirectErrorStream(true);
				pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
				return pb.start().waitFor() == 0;
			} catch (Exception e) {
				return false;
			}
		}
		try {
			return new UnixSystem().getUid() == 0;
		} catch (Throwable t) {
			// no Unix system or module jdk.security.auth missing
			return false;
		}
	}
}
