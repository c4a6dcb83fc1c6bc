/*
 * Drives an external OpenVPN client for the EMS connection. start spawns a worker thread that
 * calls runOpenVPN again and again; each run copies bundled certificates into a working folder,
 * writes a client config through createConfig, launches the binary and watches its output to set
 * connected and notify ems. createConfig fills the excludes list from fixed ranges, local
 * interfaces, the routing table, DNS servers and configuration, then asks Exclude for routes that
 * cover everything else. stop ends the child through its management port or by destroying it and,
 * on Windows, deletes routes. On Mac OS X no process is started, and the thread only waits for
 * stop.
 */
package de.priritor.emsc;

import de.priritor.Barfers;
import de.priritor.EMSLIB;
import de.priritor.Log;
import de.priritor.Misc;
import de.priritor.PrivilegeChecker;
import de.priritor.ems.Connection;
import de.priritor.emsc.lang.Xlate;
import de.priritor.utils.OsArchHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OpenVPN {
	static final boolean DEBUG = false;

	/**
	 * Upper bound on generated routes. print_routes keeps five below it, so 250 allows 245, unless
	 * the detected compatibility level caps the list at 95. It is static and not final, so the
	 * value is shared by every instance.
	 */
	static int MAX_ROUTES = 250;
	/**
	 * Management ports are handed out round-robin from this inclusive range by createConfig.
	 * last_management_port is static, so all instances share the rotation.
	 */
	static final int MANAGEMENT_PORT_START = 7219;
	static final int MANAGEMENT_PORT_END = 7229;
	static int last_management_port = 0;

	// OpenVPN version management
	static String openvpn_version = null;
	/**
	 * 0 means no restrictions, and setOpenVPNCompat raises it for old versions. Because the code
	 * compares with <, the 2.0.9 value ranks as the oldest and also drops route-metric and
	 * TCP_NODELAY, while both old levels suppress max-routes and cap the route list at 95.
	 */
	static int openvpn_compat = 0;
	static final int OPENVPN_COMPAT_209 = 1000000;
	static final int OPENVPN_COMPAT_21RC19 = 500000;

	EMS ems;
	/**
	 * Worker thread running the restart loop. It is non-null while it runs, which makes a second
	 * start return without effect, and the thread clears it itself on exit.
	 */
	volatile Thread thread;
	/**
	 * The current OpenVPN child, read by stop from another thread as a fallback when the
	 * management port cannot be reached.
	 */
	volatile Process process;
	/**
	 * Once set, start's loop ends after the current run and stop returns at once. start also sets
	 * it when OpenVPN is not available, and nothing in this class clears it.
	 */
	volatile boolean stopping;
	/**
	 * Set true only after OpenVPN reports a clean initialization, or at once on Mac OS X, and
	 * false when its output ends. Each change is followed by ems.connectionStateChanged.
	 */
	public volatile boolean connected;
	public volatile int port;
	/**
	 * TAP adapter name parsed from the Windows OpenVPN log and needed by do_nat; it stays null
	 * until that log line is seen.
	 */
	String interface_name;
	/**
	 * Working folder chosen by runOpenVPN. Certificates and the config are written there, and
	 * run_command uses it as its working directory.
	 */
	String home;
	/**
	 * Networks that must keep their normal route; add_excludes rebuilds the list from scratch for
	 * every config.
	 */
	final ArrayList<Exclude> excludes;
	/**
	 * Set after OpenVPN rejects comp-lzo, so every later createConfig omits that line.
	 */
	boolean avoid_comp_lzo;
	/**
	 * Stays 0 until createConfig picks a port; stop only tries the management socket when it is
	 * positive.
	 */
	int management_port;
	/**
	 * route.exe ADD commands seen in OpenVPN's log. The reader loop fills the list and stop's
	 * cleanup copies it, so all access goes through the list's own lock.
	 */
	final ArrayList<String> configuredRoutes;

	public OpenVPN(final EMS ems, final int port) {
		this.ems = ems;
		this.port = port;
		this.excludes = new ArrayList<Exclude>();
		// Initial capacity is half of MAX_ROUTES, 125 with the default.
		this.configuredRoutes = new ArrayList<String>(OpenVPN.MAX_ROUTES / 2);
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * Returns without starting, and marks the instance as stopping, when isAvailable fails.
	 * Synchronized so that two callers cannot both see thread as null and start two workers.
	 */
	public synchronized void start() {
		if (!isAvailable()) {
			stopping = true;
			return;
		}
		if (thread != null)
			return;

		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					/* restart OpenVPN on "unclean" failure */
					int count = 10;
					// Up to ten runs in a row may each end within ten seconds. A run lasting
					// longer resets the budget, so a session that held for a minute and then
					// dropped gets ten fresh attempts. A false result from runOpenVPN means a
					// setup error or a permanent failure and ends the loop.
					while (--count >= 0 && !stopping) {
						// Stray routes through 169.254 gateways left by an earlier run are removed
						// before each new launch.
						removeStrayRoutes();
						long lastTried = System.currentTimeMillis();
						if (!runOpenVPN())
							break;
						long now = System.currentTimeMillis();
						if (now - lastTried > 10000l)
							count = 10;
					}
				}
				catch (Exception e) {
					Barfers.barf("OpenVPN", e);
					stop();
				}
				// Clearing the field lets a later start create a new thread.
				thread = null;
			}
		});
		thread.setName("OpenVPN exec");
		thread.start();
	}

	/**
	 * Only the first call does any work: it sets stopping, and later calls return at once. This
	 * also keeps the stop calls made from the reader loop from repeating the shutdown.
	 */
	public void stop() {
		if (stopping)
			return;
		stopping = true;

		Log.getLog().info(Xlate.get("OPENVPN_STOP"));
		if (OsArchHelper.macosx) {
			/* nothing */
			Log.getLog().info(Xlate.get("OPENVPN_STOPTB"));
		}
		else {
			/*
			 * try managed first, otherwise destroy
			 */
			boolean terminated = false;
			// A successful write of the SIGTERM command to the management interface counts as
			// termination. If nothing listens on the port, the socket constructor throws and the
			// code falls through to destroy.
			try {
				if (management_port > 0) {
					Log.getLog().debug("signaling SIGTERM to OpenVPN");
					Socket s = new Socket("localhost", management_port);
					final OutputStream os = s.getOutputStream();
					os.write("signal SIGTERM\n".getBytes());
					terminated = true;
					s.close();
				}
			}
			catch (IOException e) {}
			final Process proc = process;
			if (proc != null && !terminated) {
				Log.getLog().debug(Xlate.get("OPENVPN_SHUTDOWN"));
				proc.destroy();
			}
			// Routes recorded from the log are deleted only after a forced destroy; after a
			// managed SIGTERM they are not touched here.
			if (!terminated) {
				removeConfiguredRoutes();
			}
			removeStrayRoutes();
		}
		Log.getLog().info(Xlate.get("OPENVPN_STOPPED"));
	}

	void removeConfiguredRoutes() {
		if (OsArchHelper.windows) {
			removeConfiguredRoutes_windows();
		}
	}

	void removeConfiguredRoutes_windows() {
		/**
		 * on Windows, remove all routes that we have set up through openvpn.exe
		 * ("METRIC")
		 */

		Pattern p = Pattern.compile("^(.*?) ADD ([0-9\\.]*) MASK ([0-9\\.]*).*$");

		// The list is copied under its lock so the reader thread can keep adding while the delete
		// commands are launched.
		final String[] routes;
		synchronized (configuredRoutes) {
			routes = configuredRoutes.toArray(new String[configuredRoutes.size()]);
		}
		for (final String route : routes) {
			Matcher m = p.matcher(route);
			if (m.matches()) {
				Log.getLog().debug("deleting configured route: " + m.group(1) + "/" + m.group(2));
				final String[] cmd = new String[] { m.group(1), "DELETE", m.group(2), "MASK", m.group(3) };

				// Deletions are fired without waiting for them to finish, and launch failures are
				// ignored.
				try {
					/* not waiting... */
					Runtime.getRuntime().exec(cmd, null, null);
				}
				catch (IOException e) {}
			}
		}
	}

	void removeStrayRoutes() {
		if (OsArchHelper.windows) {
			removeStrayRoutes_windows();
		}
	}

	void removeStrayRoutes_windows() {
		/**
		 * on Windows, Vista/7 leave stuff in the routing table after OpenVPN has
		 * terminated, so:
		 * 
		 * run 'route print':
		 * 
		 * ...
		 * 
		 * ---------------------------------------------------------------------------
		 * Default Gateway: 192.168.0.1
		 * ===========================================================================
		 * Persistent Routes:
		 * None
		 * 
		 * Now look for 169.254.*
		 * 
		 * run 'route delete 169.254.0.0 mask 255.255.0.0'
		 */

		Pattern p = Pattern.compile("^ +([0-9\\.]+) +([0-9\\.]+) +([0-9\\.]+).*$");

		final String[] cmd = new String[] { "route", "print" };

		Process p_route_print;
		try {
			/* not waiting... */
			p_route_print = Runtime.getRuntime().exec(cmd, null, null);
		}
		catch (IOException e) {
			// If 'route print' cannot be started, nothing is removed.
			return;
		}
		// Commands are collected first and run only after the whole listing has been read.
		final ArrayList<String[]> cmds = new ArrayList<String[]>();

		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(p_route_print.getInputStream()));
			String line;
			while ((line = br.readLine()) != null) {
				Matcher m = p.matcher(line);
				if (m.matches()) {
					if (m.group(3).startsWith("169.254.")) {
						final String[] delcmd = new String[] { "route", "DELETE", m.group(1), "MASK", m.group(2) };
						cmds.add(delcmd);
					}
				}
			}
			br.close();
			/* ignore retval, just look if there is "169.254.*" left */
		}
		catch (IOException e) {}

		for (final String[] delcmd : cmds) {
			Log.getLog().debug("deleting stray route " + delcmd[2] + "/" + delcmd[4]);
			try {
				/* not waiting... */
				Runtime.getRuntime().exec(delcmd, null, null);
			}
			catch (IOException e) {}
		}

	}

	static String getOpenVPNVersion() {
		// Mac OS X always yields null, so isInstalled handles that platform before calling here,
		// and setOpenVPNCompat changes nothing there.
		if (OsArchHelper.macosx) {
			return null;
		}
		/* run "openvpn --version" */
		if (openvpn_version == null) {
			// Only a successful parse is cached; after a failure, every call runs the binary
			// again.
			final String openvpn = getOpenVPNCommand();

			final String[] cmd = new String[] { openvpn, "--version" };

			Process process;
			try {
				/* not waiting... */
				process = Runtime.getRuntime().exec(cmd, null, null);
			}
			catch (IOException e) {
				return null;
			}

			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
				// Only the first output line is read, so 'OpenVPN 2.1.4 i686-pc-mingw32 ...'
				// yields '2.1.4'. The child is not waited for.
				final String line = br.readLine();
				if (line != null) {
					Pattern p = Pattern.compile("^OpenVPN (\\S+).*$");
					Matcher m = p.matcher(line);
					if (m.matches()) {
						openvpn_version = m.group(1);
					}
				}
			}
			catch (IOException e) {}

		}
		return openvpn_version;
	}

	/**
	 * Called from createConfig before any line that depends on the compatibility level is written;
	 * without a detectable version nothing changes.
	 */
	void setOpenVPNCompat() {
		final String version = getOpenVPNVersion();
		if (version == null)
			return;

		Log.getLog().debug("OpenVPN: detected version " + version);

		// Exactly '2.0.9' selects the oldest level. A '2.1rcN' string with N at most 19 selects
		// the other, so '2.1rc15' gives 15 and sets the 2.1rc19 level, while '2.1rc20' or any
		// release string leaves openvpn_compat as it was.
		if ("2.0.9".equals(version)) {
			Log.getLog().notice("OpenVPN: setting OpenVPN compatibility to 2.0.9 (please update OpenVPN if possible!)");
			openvpn_compat = OPENVPN_COMPAT_209;
			return;
		}

		final Pattern p = Pattern.compile("^2.1rc(\\d+)$");
		final Matcher m = p.matcher(version);
		if (m.matches()) {
			final int rc = Misc.extractInt(m.group(1));
			if (rc <= 19) {
				Log.getLog().notice(
						"OpenVPN: setting OpenVPN compatibility to 2.1rc19 and below " + "(please update OpenVPN if possible!)");
				openvpn_compat = OPENVPN_COMPAT_21RC19;
			}

		}
	}

	/**
	 * Probed in order by find_openvpn_binary_linux, and the first existing executable wins.
	 */
	private static final String[] OVPN_UNIX = { "/usr/local/sbin/openvpn", "/usr/local/bin/openvpn", "/usr/sbin/openvpn", "/usr/bin/openvpn",
			"/sbin/openvpn", "/bin/openvpn", "/opt/openvpn/sbin/openvpn", "/opt/openvpn/bin/openvpn", "/opt/sbin/openvpn",
			"/opt/bin/openvpn" };

	private static String find_openvpn_binary_linux() {
		if (!OsArchHelper.linux)
			return null;
		for (final String p : OVPN_UNIX) {
			final File f = new File(p);
			if (f.exists() && f.canExecute())
				return p;
		}
		// The bare-name fallback is resolved through the PATH when it is executed.
		return "openvpn";
	}

	private static final String[] OVPN_WINDOWS = { "c:\\program files\\openvpn\\bin\\openvpn.exe",
			"c:\\program files (x86)\\openvpn\\bin\\openvpn.exe" };

	private static String find_openvpn_binary_windows() {
		for (final String p : OVPN_WINDOWS) {
			final File f = new File(p);
			if (f.exists() && f.canExecute())
				return p;
		}
		// null here makes getOpenVPNCommand fall back to the bare name.
		return null;
	}

	/**
	 * Other systems get null, which leaves getOpenVPNCommand's default.
	 */
	private static String find_openvpn_binary() {
		if (OsArchHelper.linux)
			return find_openvpn_binary_linux();
		if (OsArchHelper.windows)
			return find_openvpn_binary_windows();
		return null;
	}

	/**
	 * Runs one complete OpenVPN session and reports whether start may try again. It returns true
	 * after a normal exit, a transient failure or the comp-lzo retry. It returns false when setup
	 * fails or when the log shows a failure that another attempt cannot cure.
	 */
	boolean runOpenVPN() {
		boolean failed_permanently = false;
		String configfilename = "client.ovpn";

		home = Main.getHomeFolder();
		// On Mac OS X the config goes into the external client's configuration folder, or into
		// ~/Library/openvpn when that folder is missing, under a different file name.
		if (OsArchHelper.macosx) {
			String x = home + "/Library/Application Support/Tunnelblick/Configurations";
			File f = new File(x);
			if (!f.isDirectory())
				x = home + "/Library/openvpn";
			home = x;
			configfilename = "Your Freedom.conf";
		}
		// A configured OPENVPN_TMP path overrides the folder on every platform.
		final String configuredPath = ems.newConfig.get(Config.OPENVPN_TMP);
		if (configuredPath != null)
			home = configuredPath;

		Log.getLog().debug(Xlate.get("OPENVPN_SETUP", home));

		String fn = null;
		// The four certificate and key files are copied from resources next to this class. fn
		// tracks the current file, so the error message names the one that failed.
		try {
			String srcurl = "OpenVPN" + "/";
			String dstpath = home + File.separator;
			fn = "ca.crt";
			copy(srcurl + fn, dstpath + fn);
			fn = "client.crt";
			copy(srcurl + fn, dstpath + fn);
			fn = "client.key";
			copy(srcurl + fn, dstpath + fn);
			fn = "server.crt";
			copy(srcurl + fn, dstpath + fn);
		}
		catch (IOException e) {
			Log.getLog().error(Xlate.get("OPENVPN_COPY", fn, home, e.getMessage()));
			return false;
		}

		Log.getLog().debug(Xlate.get("OPENVPN_CRCFG"));
		boolean error = false;

		final String cfgname = home + File.separator + configfilename;
		try {
			// createConfig returns true when routes could not be built; an I/O error while writing
			// aborts the run with false.
			error |= createConfig(cfgname);
		}
		catch (IOException e) {
			Log.getLog().error(Xlate.get("OPENVPN_ERRHD", cfgname));
			return false;
		}

		if (error) {
			Log.getLog().error(Xlate.get("OPENVPN_ERRCFG"));
			return false;
		}
		if (!OsArchHelper.macosx) {
			Log.getLog().debug(Xlate.get("OPENVPN_STARTING"));

			final String openvpn = getOpenVPNCommand();

			// The config name is relative and resolves because the child's working directory is
			// home. It matches configfilename only off Mac OS X, which is the only case that
			// reaches here.
			final String[] cmd = new String[] { openvpn, "--config", "client.ovpn" };

			try {
				process = Runtime.getRuntime().exec(cmd, null, new File(home));
			}
			catch (IOException e) {
				Log.getLog().error(Xlate.get("OPENVPN_NOEXEC", openvpn));
				return false;
			}

			final BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));

			boolean failed = false;
			boolean route_failed = false;
			// Captures the route.exe ADD command that OpenVPN logs for each route it sets, in the
			// form removeConfiguredRoutes_windows parses.
			final Pattern p = Pattern.compile("^.*? ([^ ]*route.exe ADD .*METRIC [0-9]*).*$");

			// Routes from a previous run are forgotten before the new log is parsed.
			synchronized (configuredRoutes) {
				configuredRoutes.clear();
			}

			String line;
			String last_line = null;

			try {
				while ((line = br.readLine()) != null) {
					Log.getLog().debug("OpenVPN: " + line);

					final Matcher m = p.matcher(line);
					if (m.matches()) {
						synchronized (configuredRoutes) {
							configuredRoutes.add(m.group(1));
						}
					}

					// Route failures set a flag that a later 'OK!' line clears, so the failure
					// text must be checked first. The flag is only judged when initialization
					// completes.
					if (line.contains("ROUTE: route addition failed")
							|| line.contains("Route addition via IPAPI failed")
							|| line.contains("Windows route add command failed")) {
						/* do this before processing OK */
						Log.getLog().info(line);
						route_failed = true;
					}
					else if (line.contains("OK!")) {
						route_failed = false;
					}
					else if (line.contains("MANAGEMENT: Socket bind failed")) {
						Log.getLog().error(line);
						Log.getLog().error("This likely means that openvpn.exe is still running; stop it in Task Manager");
						failed = true;
						stop();
					}
					else if (line.contains("All TAP-Win32 adapters on this system are currently in use.")) {
						Log.getLog().error(line);
						failed = true;
					}
					else if (line.contains("There are no TAP-Win32 adapters on this system.")) {
						Log.getLog().error(line);
						failed = true;
						failed_permanently = true;
					}
					else if (line.contains("Exiting")) {
						failed = true;
					}
					else if (line.contains("TAP-WIN32 device [") && line.indexOf("] opened:") >= 0) {
						final String tag1 = "TAP-WIN32 device [";
						final String tag2 = "] opened:";
						final int pos = line.indexOf(tag1) + tag1.length();
						final int pos2 = line.indexOf(tag2);
						interface_name = line.substring(pos, pos2);
						Log.getLog().debug("TAP interface: " + interface_name);
					}
					else if (line.contains("Initialization Sequence Completed")) {
						if (failed || route_failed) {
							connected = false;
							ems.connectionStateChanged();
							Log.getLog().info(Xlate.get("OPENVPN_FAILED"));
							stop();
						}
						else {
							if (do_nat())
								Log.getLog().info(Xlate.get("OPENVPN_READY"));
							else
								Log.getLog().info(Xlate.get("OPENVPN_NONAT"));
							connected = true;
							ems.connectionStateChanged();
						}
					}
					else if (line.contains("Unrecognized option or missing parameter")) {
						if (line.contains("comp-lzo")) {
							Log.getLog().info("Your OpenVPN installation does not accept the comp-lzo parameter, will try again without comp-lzo.");
							avoid_comp_lzo = true;
							return true; /* run me again */
						}
						Log.getLog().error("Your OpenVPN version is too old, please update your OpenVPN installation.");
						failed_permanently = true;
						stop();
					}
					else {
						int pos;
						// The marker must appear after the line start (pos > 0, for example behind
						// a timestamp). The 14 characters of 'OpenVPN 2.1_rc' are skipped and the
						// next two are read, so 'OpenVPN 2.1_rc15 Win32' gives 15, which is below
						// 20 and fails the run permanently.
						if ((pos = line.indexOf("OpenVPN 2.1_rc")) > 0) { /* Windows OpenVPN Start */
							pos += 14;
							int rc = Misc.extractInt(line.substring(pos, pos + 2));
							if (rc < 20) {
								Log.getLog().error("Your OpenVPN version is too old, please upgrade to a release version 2.1 or newer");
								stop();
								failed_permanently = true;
							}
						}
						/*
						 * the following assumes that the TLS negotiation and
						 * certificate verification will always come from
						 * classes TLS and verify*
						 */
						else if (line.contains("Cannot")
								|| (line.contains("ERROR") && !line.contains("TLS") && !line.contains("certificate"))) {
							Log.getLog().error(line);
						}
					}

					last_line = line;
				}
				// Reaching here means OpenVPN closed its output, so the session counts as down.
				connected = false;
				ems.connectionStateChanged();

				final StringBuilder sb = new StringBuilder();
				sb.append(Xlate.get("OPENVPN_DOWN", last_line != null ? last_line : ""));
				Log.getLog().debug(sb.toString());
			}
			catch (IOException e) {}
			catch (Exception e) {
				Barfers.barf("OpenVPN 1", e);
			}
		}
		else {
			/*
			 * MAC OS X: Tunnelblick does it all
			 */
			Log.getLog().info(Xlate.get("OPENVPN_STARTTB"));
			// The session is reported up at once and stays up until stop sets stopping, which is
			// polled every 500 ms. The written config is then deleted.
			connected = true;
			ems.connectionStateChanged();
			while (!stopping) {
				try {
					Thread.sleep(500);
				}
				catch (InterruptedException e) {}
			}
			Log.getLog().info(Xlate.get("OPENVPN_STOPTB"));
			connected = false;
			ems.connectionStateChanged();
			final File f = new File(home + "/" + configfilename);
			/* try to delete file */
			f.delete();
		}

		return !failed_permanently;
	}

	/**
	 * Returns true when there is nothing to do: off Windows, or with no NAT interfaces configured.
	 * Otherwise it installs NAT with netsh, registers the TAP adapter as the full interface and
	 * each configured interface as private, and returns false when a step fails. Each run_command
	 * result is true on failure.
	 */
	boolean do_nat() {
		if (!OsArchHelper.windows)
			return true;

		final Collection<String> ints = ems.newConfig.get(Config.OPENVPN_NAT_INTERFACE);
		if (ints.isEmpty())
			return true;

		if (OsArchHelper.windows_vista || OsArchHelper.windows_7) {
			Log.getLog().notice(Xlate.get("OPENVPN_VISTA"));
		}

		/*
		 * install IP forwarding (add an "Network Address Translation (NAT)" object)
		 */

		final String[] cmd = new String[] { "netsh", "routing", "ip", "nat", "install" };

		boolean failed = run_command(cmd);
		if (failed) {
			Log.getLog().error(Xlate.get("OPENVPN_WNONAT"));
			return false;
		}

		/*
		 * remove old interface
		 */

		if (interface_name == null) {
			Log.getLog().error(Xlate.get("OPENVPN_NOTAP"));
			return false;
		}

		// The result of removing an earlier registration of the adapter is ignored.
		final String[] cmd1 = new String[] { "netsh", "routing", "ip", "nat", "delete", "int", interface_name, "full" };
		run_command(cmd1);

		/*
		 * add network interfaces FIRST public, THEN private.
		 * 
		 * "When you mark more than one interface as private, no packets are forwarded
		 * between the private interfaces."
		 */

		final String[] cmd2 = new String[] { "netsh", "routing", "ip", "nat", "add", "int", interface_name, "full" };

		failed = run_command(cmd2);

		if (failed) {
			Log.getLog().error(Xlate.get("OPENVPN_REBOOT"));
			return false;
		}

		// cmd2 is reused: index 7 becomes 'private', and for each interface index 6 takes its name
		// while index 4 switches between delete and add.
		cmd2[7] = "private";

		boolean one_failed = false;

		for (final String string : ints) {
			cmd2[6] = string;
			cmd2[4] = "delete"; /* just make sure they're not there */
			run_command(cmd2); /* ignore failed */
			cmd2[4] = "add";
			failed = run_command(cmd2);
			if (failed) {
				Log.getLog().error(Xlate.get("OPENVPN_NATIF", cmd2[6]));
				one_failed = true;
			}
		}

		// One failing private interface does not stop the others; the result reports whether any
		// of them failed.
		return !one_failed;
	}

	/**
	 * Returns true when the command failed: when it cannot be started, when reading its output
	 * fails, or when it prints any non-empty line on stdout. A command therefore counts as
	 * successful only if it stays silent. The quoted string sb is only for logs and the dump; the
	 * array itself goes to exec unchanged.
	 */
	boolean run_command(String[] cmd) {
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < cmd.length; i++) {
			if (i > 0)
				sb.append(" ");
			if (cmd[i].indexOf(" ") >= 0) {
				sb.append("\"");
				sb.append(cmd[i]);
				sb.append("\"");
			}
			else {
				sb.append(cmd[i]);
			}
		}

		if (ems.dump != null)
			ems.dump.dumpSingleLine("running cmd:", sb.toString());

		final Process process;
		try {
			process = Runtime.getRuntime().exec(cmd, null, new File(home));
		}
		catch (IOException e) {
			Log.getLog().error(Xlate.get("OPENVPN_NOEXEC2", cmd[0]));
			return true;
		}

		final BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));

		String line;
		StringBuilder res = null;
		if (ems.dump != null)
			res = new StringBuilder();
		boolean failed = false;
		try {
			while ((line = br.readLine()) != null) {
				if (res != null) {
					res.append(line);
					res.append(ems.dump.getLineSeparator());
				}
				if (!line.equals(""))
					failed = true;
			}
		}
		catch (IOException e) {
			Log.getLog().error("cmd IOException: " + sb.toString());
			failed = true;
		}
		if (failed) {
			Log.getLog().error("cmd failed: " + sb.toString());
			if (res != null)
				ems.dump.dump("STDOUT of command", res.toString());
		}
		return failed;
	}

	/**
	 * A resource name without a leading slash resolves relative to this class's package. The
	 * content is copied as characters in the platform's default encoding, 1024 at a time, and the
	 * nested finally closes the writer even if closing the reader throws.
	 */
	void copy(String urls, String dest) throws IOException {
		final URL url = getClass().getResource(urls);
		final InputStream is = (InputStream) url.getContent();
		final File f = new File(dest);
		final FileWriter fw = new FileWriter(f);

		final InputStreamReader isr = new InputStreamReader(is);
		final char[] buffer = new char[1024];

		try {
			while (true) {
				int l = isr.read(buffer, 0, buffer.length);
				if (l <= 0)
					break;
				fw.write(buffer, 0, l);
			}
		}
		finally {
			try {
				isr.close();
			}
			finally {
				fw.close();
			}
		}
	}

	/**
	 * Writes the client config and returns true when the route list could not be built or reduced
	 * below the limit; I/O errors propagate. setOpenVPNCompat runs first because the compatibility
	 * level decides route-metric, socket-flags, max-routes and the route cap.
	 */
	boolean createConfig(String filename) throws IOException {
		setOpenVPNCompat();
		boolean error = false;

		final File f = new File(filename);
		final PrintWriter pw = new PrintWriter(new FileWriter(f));

		pw.println("client");
		pw.println("dev tun");

		if (ems.newConfig.get(Config.OPENVPN_UDP)) {
			pw.println("proto udp");
			pw.println("fragment 1400");
			pw.println("mssfix 1350");
		}
		else {
			pw.println("proto tcp-client");
		}
		pw.println("tun-mtu 1500");

		// The remote is always localhost, at the first value of the OPENVPN setting.
		pw.println("remote localhost " + ems.newConfig.get(Config.OPENVPN, 0));

		pw.println("resolv-retry infinite");

		pw.println("nobind");

		pw.println("persist-key");
		pw.println("persist-tun");

		pw.println("ca ca.crt");
		pw.println("cert client.crt");
		pw.println("key client.key");
		pw.println("ns-cert-type server");

		pw.println("verb 4");
		pw.println("mute 20");

		pw.println("keepalive 20 120");

		if (!avoid_comp_lzo)
			pw.println("comp-lzo no");

		pw.println("sndbuf 131072");
		pw.println("rcvbuf 131072");

		pw.println("reneg-sec 0");

		/* two minutes for the TLS handshake */
		pw.println("hand-window 120");

		// Rotation example: starting from 0 the first config gets 7219 and the next 7220, and
		// after 7229 it wraps back to 7219. Mac OS X gets no management line, and management_port
		// keeps its previous value there.
		if (!OsArchHelper.macosx) {
			if (last_management_port < MANAGEMENT_PORT_END && last_management_port >= MANAGEMENT_PORT_START) {
				last_management_port++;
			}
			else {
				last_management_port = MANAGEMENT_PORT_START;
			}
			management_port = last_management_port;
			pw.println("management 127.0.0.1 " + management_port);
		}
		if (openvpn_compat < OPENVPN_COMPAT_209) {
			pw.println("route-metric 1");
			if (!ems.newConfig.get(Config.OPENVPN_UDP))
				pw.println("socket-flags TCP_NODELAY");
		}

		if (OsArchHelper.windows) {
			final int sleep = ems.newConfig.get(Config.OPENVPN_TAP_SLEEP, 2);
			pw.println("tap-sleep " + sleep);

			final String ipmethod = ems.newConfig.get(Config.OPENVPN_IP_METHOD, "dynamic");
			pw.println("ip-win32 " + ipmethod);

			pw.println("route-gateway dhcp");
		}

		// route-method and route-delay are written on Vista, 7 and 8, or on any Windows when a
		// route method is configured. The default 'exe' makes OpenVPN log the route.exe commands
		// that runOpenVPN records.
		if (OsArchHelper.windows_vista || OsArchHelper.windows_7 || OsArchHelper.windows_8
				|| (OsArchHelper.windows && ems.newConfig.get(Config.OPENVPN_ROUTE_METHOD) != null)) {
			final String routemethod = ems.newConfig.get(Config.OPENVPN_ROUTE_METHOD, "exe");
			pw.println("route-method " + routemethod);
			/* 2nd: timeout */
			final int sleep = ems.newConfig.get(Config.OPENVPN_ROUTE_DELAY, 2);
			pw.println("route-delay " + sleep + " 30");
		}

		// Extra OPENVPN_OPTION lines are copied verbatim after the generated ones.
		final Collection<String> openvpn_options = ems.newConfig.get(Config.OPENVPN_OPTION);
		for (final String openvpn_option : openvpn_options) {
			pw.println(openvpn_option);
		}

		add_excludes();

		// Routes are gathered into a list first, so the max-routes line can be written ahead of
		// them. That line appears only with more than 95 routes, no old-version compatibility
		// level and MAX_ROUTES above 100.
		final ArrayList<String> lines = new ArrayList<String>();
		final boolean epr = print_routes(lines);
		int l = lines.size();
		if (l > 95 && openvpn_compat < OPENVPN_COMPAT_21RC19 && OpenVPN.MAX_ROUTES > 100)
			pw.println("max-routes " + OpenVPN.MAX_ROUTES);
		for (int i = 0; i < l; i++) {
			pw.println(lines.get(i));
		}
		error |= epr;

		pw.close();

		// With a dump active, the written file is read back and dumped with CRLF line ends.
		if (ems.dump != null) {
			final BufferedReader br = new BufferedReader(new FileReader(f));
			final StringBuilder sb = new StringBuilder();
			while (true) {
				String line = br.readLine();
				if (line == null)
					break;
				sb.append(line);
				sb.append('\r');
				sb.append('\n');
			}
			br.close();
			ems.dump.dump("client.ovpn", sb.toString());
		}

		return error;
	}

	/**
	 * The list is cleared first, so each config reflects the current system. Fixed ranges come
	 * first, then the addresses the server connection goes through, interface networks, routing
	 * table entries, configured excludes, the connection's addresses and tweak entries;
	 * dump_excludes runs last.
	 */
	void add_excludes() {
		excludes.clear();
		excludes.add(new Exclude("10.0.0.0", 8));
		excludes.add(new Exclude("127.0.0.0", 8));
		excludes.add(new Exclude("169.254.0.0", 16));
		excludes.add(new Exclude("172.16.0.0", 12));
		excludes.add(new Exclude("192.168.0.0", 16));
		excludes.add(new Exclude("224.0.0.0", 3));
		excludes.add(new Exclude("0.0.0.0", 8)); /* "This" Network RFC5735 */
		excludes.add(new Exclude("5.0.0.0", 8)); /* reserved */

		if (ems.enable_ipv6()) {
			/* 6to4 Relay Anycast, RFC 3068 */
			excludes.add(new Exclude("192.88.99.0", 24));
		}

		/* exclude the addresses the server connection goes through */
		final EMSC_ServerConnection esc = (EMSC_ServerConnection) ems.c;
		// The cast requires ems.c to be an EMSC_ServerConnection. connectedVia holds ';'-separated
		// addresses, and each is added with the one-argument Exclude constructor.
		if (esc != null) {
			final String via = esc.connectedVia();
			if (via != null) {
				String[] ips = Misc.StringSplit(via, ';');
				for (final String ip : ips) {
					Log.getLog().debug(Xlate.get("OPENVPN_EXCLCN", ip));
					excludes.add(new Exclude(ip));
				}
			}
		}

		add_excludes_interfaces();
		add_excludes_route();
		add_excludes_config();
		add_excludes_connection();
		add_excludes_tweaks();

		dump_excludes();
	}

	void add_excludes_interfaces() {
		if (OsArchHelper.windows) {
			add_excludes_interfaces_windows();
		}
		else {
			add_excludes_interfaces_other();
		}
	}

	void add_excludes_interfaces_windows() {
		/* intentionally empty */
	}

	void add_excludes_interfaces_other() {
		final Enumeration<NetworkInterface> nis;
		try {
			nis = NetworkInterface.getNetworkInterfaces();
		}
		catch (SocketException e) {
			/* ok, no interfaces are excluded, did not work */
			return;
		}
		if (nis == null)
			return; /* can that happen? */
		while (nis.hasMoreElements()) {
			NetworkInterface ni = nis.nextElement();
			final String name = ni.getName();
			final List<InterfaceAddress> ias = ni.getInterfaceAddresses();
			for (final Iterator<InterfaceAddress> i = ias.iterator(); i.hasNext();) {
				final InterfaceAddress ia = i.next();
				if (ia != null) {
					final String addr = ia.getAddress().getHostAddress();
					if (Misc.looksLikeIP(addr) && !"0.0.0.0".equals(addr)) {
						final short npl = ia.getNetworkPrefixLength();
						Log.getLog().debug(Xlate.get("OPENVPN_EXCLEXR", name + " " + addr, "/" + npl));
						excludes.add(new Exclude(addr, npl));
					}
				}
			}
		}
	}

	/**
	 * An IOException from any of the platform readers abandons route-based excludes without a
	 * message; entries already added stay in the list.
	 */
	void add_excludes_route() {
		try {
			System.getProperty("os.name");
			if (OsArchHelper.windows) {
				add_excludes_route_windows();
			}
			else if (OsArchHelper.macosx) {
				add_excludes_route_macosx();
			}
			else {
				add_excludes_route_unix();
			}
		}
		catch (IOException e1) {
			return;
		}
	}

	void add_excludes_route_windows() throws IOException {
		Process p;
		p = Runtime.getRuntime().exec("route print");
		if (p == null) {
			Log.getLog().error("could not execute \"route print\"");
			return;
		}
		BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line;
		while ((line = br.readLine()) != null) {
			if (ems.dump != null)
				ems.dump.dumpLine("route print", line);

			if (line.length() == 0 || line.charAt(0) != ' ')
				continue;

			int pos;
			for (pos = 0; pos < line.length() && line.charAt(pos) == ' '; pos++)
				;
			if (pos >= line.length())
				continue;
			String[] r = Misc.StringSplitWhitespace(line.substring(pos));
			if (!Misc.looksLikeIP(r[0]) || !Misc.looksLikeIP(r[1]))
				continue;

			if (!("0.0.0.0".equals(r[0]) && "0.0.0.0".equals(r[1]))) {
				final String exc_ip = r[0];
				final String exc_nm = r[1];

				Log.getLog().debug(Xlate.get("OPENVPN_EXCLEXR", exc_ip, exc_nm));
				excludes.add(new Exclude(exc_ip, exc_nm));
			}
		}
		br.close();

		p = Runtime.getRuntime().exec("ipconfig /all");
		if (p == null) {
			Log.getLog().error("could not execute \"ipconfig /all\"");
			return;
		}
		br = new BufferedReader(new InputStreamReader(p.getInputStream()));
		// Second pass, over 'ipconfig /all'. A key line naming DNS, DHCP, WINS or a gateway
		// ('ateway' matches either capitalisation) excludes the address after its colon and sets
		// thislinetoo. The following deeply indented lines without a key, which list further
		// addresses, are then excluded too. Any line without a run of twelve spaces resets the
		// flag.
		boolean thislinetoo = false;
		while ((line = br.readLine()) != null) {
			if (ems.dump != null)
				ems.dump.dumpLine("ipconfig /all", line);

			if (line.length() == 0 || line.charAt(0) != ' ') {
				continue;
			}

			if (!line.contains("            ")) {
				/* table keys */
				thislinetoo = false;
			}
			else if (thislinetoo) {
				/* continuation line holding a further address */
				int pos;
				for (pos = 0; pos < line.length() && line.charAt(pos) == ' '; pos++)
					;
				String[] r = Misc.StringSplitWhitespace(line.substring(pos));
				/*
				 * strip "(preferred)"
				 */
				int paren = r[0].indexOf('(');
				if (paren > 0)
					r[0] = r[0].substring(0, paren);
				if (Misc.looksLikeIP(r[0])) {
					if (r[0].equals("8.8.8.8") || r[0].equals("8.8.4.4")) {
						/* Google Public DNS */
						continue;
					}
					else if (r[0].length() >= 10 && "208.67.2".equals(r[0].substring(0, 8))) {
						/* OpenDNS range 208.67.216.x ? */
						final String x = r[0].substring(7, 10);
						final int xx = Misc.extractInt(x);
						if (xx >= 216 && xx <= 223) {
							continue;
						}
						else {
							Log.getLog().debug(Xlate.get("OPENVPN_EXCLLS", r[0]));
							excludes.add(new Exclude(r[0]));
						}
					}
					else {
						Log.getLog().debug(Xlate.get("OPENVPN_EXCLLS", r[0]));
						excludes.add(new Exclude(r[0]));
					}
				}
			}

			/*
			 * exclude DNS, DHCP, WINS servers and gateways
			 */
			if (line.contains("DNS") || line.contains("DHCP") || line.contains("WINS") || line.contains("ateway")) {
				int pos;
				for (pos = 0; pos < line.length() && line.charAt(pos) != ':'; pos++)
					;
				if (pos >= line.length())
					continue;
				pos++;
				for (; pos < line.length() && line.charAt(pos) == ' '; pos++)
					;
				if (pos >= line.length())
					continue;
				String[] r = Misc.StringSplitWhitespace(line.substring(pos));
				thislinetoo = true;
				if (Misc.looksLikeIP(r[0])) {
					if (r[0].equals("8.8.8.8") || r[0].equals("8.8.4.4")) {
						/* Google Public DNS */
					}
					else {
						Log.getLog().debug(Xlate.get("OPENVPN_EXCLLS", r[0]));
						excludes.add(new Exclude(r[0]));
					}
				}
			}
		}
		br.close();
	}

	/**
	 * Tries netstat by its bare name and then in six fixed directories, stopping at the first that
	 * starts; a missing binary shows up as an IOException from exec. /etc/resolv.conf is read here
	 * only when all attempts fail.
	 */
	void add_excludes_route_unix() {
		try {
			if (add_excludes_route_unix("netstat -rn"))
				return;
		}
		catch (IOException e) {}
		try {
			if (add_excludes_route_unix("/bin/netstat -rn"))
				return;
		}
		catch (IOException e) {}
		try {
			if (add_excludes_route_unix("/sbin/netstat -rn"))
				return;
		}
		catch (IOException e) {}
		try {
			if (add_excludes_route_unix("/usr/bin/netstat -rn"))
				return;
		}
		catch (IOException e) {}
		try {
			if (add_excludes_route_unix("/usr/sbin/netstat -rn"))
				return;
		}
		catch (IOException e) {}
		try {
			if (add_excludes_route_unix("/usr/local/bin/netstat -rn"))
				return;
		}
		catch (IOException e) {}
		try {
			if (add_excludes_route_unix("/usr/local/sbin/netstat -rn"))
				return;
		}
		catch (IOException e) {}

		Log.getLog().notice("OpenVPN excluding existing routes did not work, I could not find the \"netstat\" executable");
		/* still try to at least read /etc/resolv.conf */
		try {
			add_excludes_dns_unix();
		}
		catch (IOException ex) {
			Log.getLog().notice("unable to read /etc/resolv.conf and extract DNS server information");
		}
	}

	boolean add_excludes_route_unix(String command) throws IOException {
		final Process p = Runtime.getRuntime().exec(command);
		if (p == null)
			return false;

		BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));

		String line;
		while ((line = br.readLine()) != null) {
			if (ems.dump != null)
				ems.dump.dumpLine("route", line);

			if (line.length() == 0)
				continue;

			String[] r = Misc.StringSplitWhitespace(line);
			if (r.length < 3)
				continue;

			/* pad abbreviated addresses to four octets */
			r[0] = fixup_ip(r[0]);
			r[2] = fixup_ip(r[2]);

			if (!Misc.looksLikeIP(r[0]))
				continue;
			if (!Misc.looksLikeIP(r[2]))
				continue;

			if (!("0.0.0.0".equals(r[0]) && "0.0.0.0".equals(r[2]))) {
				Log.getLog().debug(Xlate.get("OPENVPN_EXCLEXR", r[0], r[2]));
				excludes.add(new Exclude(r[0], r[2]));
			}
		}
		br.close();
		return true;
	}

	/**
	 * Each line of the exact form 'nameserver <address>' is excluded. The pattern must match the
	 * whole line, so trailing text after the address makes the line be skipped. A missing file
	 * adds nothing.
	 */
	void add_excludes_dns_unix() throws IOException {
		/* for UNIX systems: what DNS servers are defined in /etc/resolv.conf? */
		final File f = new File("/etc/resolv.conf");
		if (!f.exists())
			return;
		final Pattern p = Pattern.compile("^nameserver\\s+(\\S+)");
		final BufferedReader br = new BufferedReader(new FileReader(f));
		String line;
		while ((line = br.readLine()) != null) {
			final Matcher m = p.matcher(line);
			if (m.matches()) {
				final String ip = m.group(1);
				Log.getLog().debug(Xlate.get("OPENVPN_EXCLLS", ip));
				excludes.add(new Exclude(ip));
			}
		}
		br.close();
	}

	private String fixup_ip(String ip) {
		final String[] x = Misc.StringSplit(ip, '.');
		for (int i = x.length; i < 4; i++) {
			ip = ip + ".0";
		}
		return ip;
	}

	/**
	 * Skips to the 'Internet:' section and past its 'Destination' header, then handles rows until
	 * a blank line or 'Internet6:'. A 'default' row excludes its gateway; other destinations go
	 * through parse_mac_network. If either tag is missing, the method returns before reading
	 * /etc/resolv.conf.
	 */
	void add_excludes_route_macosx() throws IOException {
		final String command = "netstat -rn";
		Process p;
		p = Runtime.getRuntime().exec(command);
		if (p == null) {
			Log.getLog().notice("failed to execute command: " + command);
			return;
		}
		BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line;
		while ((line = br.readLine()) != null) {
			if (line.indexOf("Internet:") == 0) {
				break;
			}
		}
		if (line == null) {
			Log.getLog().notice("Could not parse netstat output, tag 'Internet:' not found");
			br.close();
			return;
		}
		while ((line = br.readLine()) != null) {
			if (line.indexOf("Destination") == 0) {
				break;
			}
		}
		if (line == null) {
			Log.getLog().notice("Could not parse netstat output, tag 'Destination' not found");
			br.close();
			return;
		}
		while ((line = br.readLine()) != null) {
			if (ems.dump != null)
				ems.dump.dumpLine("route", line);

			if (line.length() == 0)
				break;

			String[] r = Misc.StringSplitWhitespace(line);

			if (r[0].equals("default")) {
				Log.getLog().debug(Xlate.get("OPENVPN_EXCLDG", r[1]));
				excludes.add(new Exclude(r[1]));
				continue;
			}

			if (r[0].indexOf("Internet6:") == 0) {
				break;
			}

			final Exclude e = this.parse_mac_network(r[0]);
			if (e != null) {
				Log.getLog().debug(Xlate.get("OPENVPN_EXCLEXR", r[0], ""));
				excludes.add(e);
			}
		}
		br.close();
		add_excludes_dns_unix();
	}

	/**
	 * Each tweak entry must have the form address/prefix. An entry without a slash or with a
	 * non-numeric prefix throws, and that exception is not caught here.
	 */
	void add_excludes_tweaks() {
		/* may not be set */
		final String tweaks = ems.newConfig.get(Config.TWEAKS);
		if (tweaks != null) {
			final Tweaks t = Tweaks.get(tweaks);
			if (t != null) {
				final ArrayList<String> oe = t.getOpenvpnExcludes();
				if (oe != null) {
					for (final String e : oe) {
						final String[] ex = e.split("\\/", 2);
						Exclude excl = new Exclude(ex[0], Integer.parseInt(ex[1]));
						excludes.add(excl);
					}
				}
			}
		}
	}

	private Exclude parse_mac_network(String net) {
		/* parse network defs from netstat -rn output of OS X */
		int masklen = -1;

		final String[] n = Misc.StringSplit(net, '/');
		if (n.length == 2) {
			masklen = Misc.extractInt(n[1]);
			net = n[0];
		}

		if (Misc.looksLikeIP(net)) {
			return new Exclude(net, 32);
		}

		while (Misc.count(net, '.') < 3) {
			net = net + ".0";
		}

		if (masklen == -1) {
			int first = Misc.extractInt(net);
			if (first < 128) {
				masklen = 8;
			}
			else if (first < 192) {
				masklen = 16;
			}
			else if (first < 224) {
				masklen = 24;
			}
			else {
				return null;
			}
		}

		return new Exclude(net, masklen);
	}

	/**
	 * Each OPENVPN_EXCLUDE entry is an address optionally followed by a netmask. A second word
	 * that is not an address is ignored, and an entry not starting with an address is only warned
	 * about.
	 */
	void add_excludes_config() {
		final Collection<String> v = ems.newConfig.get(Config.OPENVPN_EXCLUDE);
		for (String s : v) {
			final String[] ss = Misc.StringSplitWhitespace(s);
			if (Misc.looksLikeIP(ss[0])) {
				if (ss.length > 1 && Misc.looksLikeIP(ss[1])) {
					Log.getLog().debug(Xlate.get("OPENVPN_EXCLCF", ss[0], ss[1]));
					excludes.add(new Exclude(ss[0], ss[1]));
				}
				else {
					Log.getLog().debug(Xlate.get("OPENVPN_EXCLCF", ss[0], ""));
					excludes.add(new Exclude(ss[0]));
				}
			}
			else {
				Log.getLog().warn(Xlate.get("OPENVPN_BADEXCL", s));
			}
		}
	}

	/**
	 * Returns without change when there is no connection or it reports no address.
	 */
	void add_excludes_connection() {
		final Connection c = ems.c;
		if (c == null)
			return;

		final EMSC_ServerConnection sc = (EMSC_ServerConnection) c;

		final String cv = sc.connectedVia();
		if (cv == null)
			return;
		final String[] cvs = Misc.StringSplit(cv, ';');
		for (String cv1 : cvs) {
			Log.getLog().debug(Xlate.get("OPENVPN_EXCLCN", cv1));
			excludes.add(new Exclude(cv1));
		}
	}

	/**
	 * Asks Exclude for routes and, while there are more than the cap (95 at either old
	 * compatibility level, otherwise MAX_ROUTES - 5), calls reduce_route_complexity and tries
	 * again. When no further reduction is possible, the over-long list is still printed and true
	 * is returned. A null route list prints nothing and returns true.
	 */
	boolean print_routes(List<String> lines) {
		boolean error = false;

		int mr = MAX_ROUTES - 5; /* 5 entries head room */
		if (openvpn_compat >= OPENVPN_COMPAT_21RC19)
			mr = 95;

		List<long[]> routes;

		while (true) {
			routes = Exclude.print_routes(excludes);
			if (routes == null) {
				Log.getLog().error(Xlate.get("OPENVPN_ERRRT"));
				return true;
			}
			if (routes.size() <= mr)
				break;

			Log.getLog().debug(Xlate.get("OPENVPN_RTB", routes.size()));

			final boolean result = Exclude.reduce_route_complexity(excludes);
			if (!result) {
				Log.getLog().error(Xlate.get("OPENVPN_IMPEXCL"));
				error = true;
				break;
			}
		}

		Log.getLog().debug("number of routes: " + routes.size());
		for (int i = 0; i < routes.size(); i++) {
			final long[] r = routes.get(i);
			print_route(lines, r[0], r[1]);
		}

		return error;
	}

	/**
	 * Each long is narrowed to int for Misc.intToIP, so only its low 32 bits count. 'default
	 * default' leaves the gateway and metric to OpenVPN.
	 */
	void print_route(List<String> lines, long ip, long mask) {
		final StringBuilder sb = new StringBuilder(40);
		sb.append("route ");
		sb.append(Misc.intToIP((int) ip));
		sb.append(' ');
		sb.append(Misc.intToIP((int) mask));
		sb.append(" default default");
		lines.add(sb.toString());
	}

	/**
	 * The sort runs under the list's lock, and the sorted list is dumped when a dump is active.
	 */
	void sort_excludes() {
		synchronized (excludes) {
			Exclude.sort_excludes(excludes);
		}
		if (ems.dump != null)
			dump_excludes();
	}

	private void dump_excludes() {
		dump_excludes(null);
	}

	private void dump_excludes(String tag) {
		if (ems.dump == null)
			return;

		final StringBuilder sb = new StringBuilder();

		if (tag != null) {
			sb.append(tag);
			sb.append(ems.dump.getLineSeparator());
		}

		// The array is filled under the list's lock, and the dump is then built from that copy.
		final Exclude[] e = new Exclude[excludes.size()];
		synchronized (excludes) {
			excludes.toArray(e);
		}
		for (final Exclude ee : e) {
			sb.append(ee.toString());
			sb.append(ems.dump.getLineSeparator());
		}
		ems.dump.dump("excludes", sb.toString());
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("connected=");
		sb.append(isConnected());
		return sb.toString();
	}

	/*
	 * Checks for sufficient privileges and an installed OpenVPN.
	 */
	public static boolean isAvailable() {
		// Privileges are checked only when EMSLIB is available and are assumed otherwise.
		// Installation is then confirmed by running the binary for its version, and any exception
		// leaves the result false.
		boolean isInstalled = false;
		try {
			final boolean havePrivileges;
			if (EMSLIB.available) {
				if (PrivilegeChecker.hasHighestPrivilegeLevel()) {
					havePrivileges = true;
				}
				else {
					havePrivileges = false;
				}
			}
			else {
				havePrivileges = true;
			}

			if (!havePrivileges)
				return false;

			isInstalled = isInstalled();
		}
		catch (Exception e) {
			Barfers.barf("EMSLIB.isAvailable", e);
		}
		return isInstalled;
	}

	static String getOpenVPNCommand() {
		// Precedence: the configured OPENVPN_PATH, then a probed install location, then the bare
		// name 'openvpn'.
		String openvpn = EMS.getInstance().newConfig.get(Config.OPENVPN_PATH);
		if (openvpn == null) {
			openvpn = find_openvpn_binary();
			if (openvpn == null) {
				openvpn = "openvpn";
			}
		}
		return openvpn;
	}

	/**
	 * On Mac OS X, OpenVPN is always assumed to be available (Tunnelblick).
	 */
	static boolean isInstalled() {
		if (OsArchHelper.macosx) {
			return true;
		}
		// Off Mac OS X, installed means the version command ran and its first line parsed.
		final String v = OpenVPN.getOpenVPNVersion();
		if (v == null)
			return false;
		return true;
	}

}
