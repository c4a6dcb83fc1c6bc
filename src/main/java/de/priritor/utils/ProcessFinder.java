package de.priritor.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Locale;

/**
 * Looks for running applications.
 */
public class ProcessFinder {
	/**
	 * Whether a process of this name runs. On Windows name is looked for, ignoring case, in the
	 * task list with image names and window titles (e.g. "mIRC", "Mozilla Firefox"); elsewhere a
	 * process matches if its command name (/proc/PID/comm) equals name or its command line
	 * (/proc/PID/cmdline) contains name, e.g. "azureus" for a java process running Azureus.
	 */
	public static boolean findProcess(String name) {
		if (OsArchHelper.windows) {
			return findInTaskList(name);
		}
		File[] pids = new File("/proc").listFiles();
		if (pids == null) {
			return false;
		}
		for (File p : pids) {
			if (!p.getName().matches("\\d+")) {
				continue;
			}
			try {
				String comm = new String(Files.readAllBytes(new File(p, "comm").toPath()), Charsets.UTF_8).trim();
				if (comm.equals(name)) {
					return true;
				}
				// arguments are separated by NUL bytes
				String cmdline = new String(Files.readAllBytes(new File(p, "cmdline").toPath()), Charsets.UTF_8).replace('\0', ' ');
				if (cmdline.contains(name)) {
					return true;
				}
			} catch (IOException e) {
				// the process ended meanwhile or may not be read
			}
		}
		return false;
	}

	static boolean findInTaskList(String name) {
		String lname = name.toLowerCase(Locale.ROOT);
		try {
			Process p = new ProcessBuilder("tasklist", "/v", "/fo", "csv", "/nh").redirectErrorStream(true).start();
			BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream(), Charset.defaultCharset()));
			boolean found = false;
			String line;
			while ((line = br.readLine()) != null) {
				if (line.toLowerCase(Locale.ROOT).contains(lname)) {
					found = true;
				}
			}
			br.close();
			p.waitFor();
			return found;
		} catch (Exception e) {
			return false;
		}
	}
}
