/*
 * Loads a native library once, while the class initializes: it builds a list of candidate file
 * paths for the running operating system, tries each with System.load until one succeeds, and
 * records the outcome in the available flag.
 */
package de.priritor;

/**
 * Manager to 'load' the native library.
 * <br>Tries a list of known locations until one can be loaded.
 */
public class EMSLIB {
	/** For debug */
	static final boolean DEBUG = false;

	/** Is library available and successfully loaded? */
	public static final boolean available;

	static {
		boolean worked = false;
		String tryToLoad[] = null;

		String osname = System.getProperty("os.name");
		// Systems other than Linux and Windows leave tryToLoad null, so nothing is loaded and
		// available ends up false.
		if (osname.startsWith("Linux")) {
			String cwd = System.getProperty("user.dir");
			String arch = System.getProperty("os.arch");
			// Maps the JVM arch name to the folder and file suffix, e.g. amd64 becomes x64, giving
			// libems-lib-x64.so.
			if ("i386".equals(arch))
				arch = "x86";
			else if ("amd64".equals(arch))
				arch = "x64";
			tryToLoad = new String[] {
					cwd + "/../ems-native-lib/ems-lib/dist/Linux-PC_" + arch + "/GNU-Linux-x86/libems-lib.so",
					cwd + "/libems-lib-" + arch + ".so",
					cwd + "/libems-lib.so"
			};
		} else if (osname.startsWith("Windows")) {
			// These older Windows versions get no candidate paths, so available stays false.
			if (osname.startsWith("Windows 95") || osname.startsWith("Windows 98")
					|| osname.startsWith("Windows 2000") || osname.startsWith("Windows Me")
					|| osname.startsWith("Windows NT")) {
				// Win95/98/2000/Me/NT -> unsupported
			} else {
				String cwd = System.getProperty("user.dir");
				String arch = System.getProperty("os.arch");
				if ("amd64".equals(arch))
					arch = "x64";
				String jcp = System.getProperty("java.class.path");
				String jcps[] = jcp.split(System.getProperty("path.separator"));
				String fsep = System.getProperty("file.separator");
				String suffix = fsep+"build"+fsep+"classes";
				String mypath = null;
				// Strips the build/classes suffix from the first matching class path entry, e.g.
				// C:\proj\build\classes gives C:\proj.
				for (String j : jcps) {
					if (j.endsWith(suffix)) {
						mypath = j.substring(0, j.length()-suffix.length());
						break;
					}
				}
				tryToLoad = new String[] {
					cwd + "\\..\\..\\ems-native-lib\\ems-lib\\dist\\Windows_"+arch+"\\MinGW-Windows\\libems-lib.dll",
					mypath + "\\..\\ems-native-lib\\ems-lib\\dist\\Windows_"+arch+"\\MinGW-Windows\\libems-lib.dll",
					cwd + "\\libems-lib-" + arch + ".dll",
					cwd + "\\libems-lib.dll"
				};
			}
		}
		if (tryToLoad != null) {
			// The first path that loads wins, so list order sets priority; a failed load throws
			// UnsatisfiedLinkError, which is caught so the next path is tried.
			for (String path : tryToLoad) {
				try {
					System.load(path);
					worked = true;
					break;
				} catch (UnsatisfiedLinkError e) {
				}
			}
		}
		available = worked;
	}
}
