/*
 * Runs an external OpenVPN client that tunnels through a local endpoint. runOpenVPN copies
 * certificate files into a working folder, writes a generated config and launches the binary, and
 * a background thread started by start() retries it. Process output is scanned to set connected,
 * call ems.connectionStateChanged() and decide whether to retry. The config's route lines come
 * from an exclude list built from fixed ranges, local interfaces, existing routes, DNS/gateway
 * addresses, configuration and tweaks; Exclude turns that list into routes, simplifying it until
 * the count fits. On macOS nothing is launched: the config is left for Tunnelblick and the thread
 * just waits for stop().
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

public class OpenVPN
{
	final static boolean DEBUG = false;

	/**
	 * Route budget: print_routes allows MAX_ROUTES - 5 = 245 routes unless an old OpenVPN is
	 * detected, and createConfig writes "max-routes 250" when more than 95 routes are emitted.
	 */
	static int MAX_ROUTES = 250;

	/**
	 * createConfig cycles the management port through 7219..7229 inclusive, using
	 * last_management_port as a static cursor shared by all instances.
	 */
	final static int MANAGEMENT_PORT_START = 7219;

	final static int MANAGEMENT_PORT_END = 7229;

	/**
	 * Last management port handed out; 0 or any out-of-range value restarts the cycle at
	 * MANAGEMENT_PORT_START.
	 */
	static int last_management_port;

	/**
	 * Cached version token from the first line of "openvpn --version"; it stays null while
	 * detection fails, so each call retries the command.
	 */
	static String openvpn_version = null;

	/**
	 * Compatibility level for old OpenVPN releases: 0 means none detected, and larger values mean
	 * older. Checks use thresholds: values below OPENVPN_COMPAT_209 get route-metric and
	 * socket-flags lines, values below OPENVPN_COMPAT_21RC19 may get max-routes, and values at or
	 * above it cap routes at 95.
	 */
	static int openvpn_compat = 0;

	final static int OPENVPN_COMPAT_209 = 1000000;

	final static int OPENVPN_COMPAT_21RC19 = 500000;

	EMS ems;

	/**
	 * Worker thread created by start() and cleared when its run loop ends; while non-null, start()
	 * does nothing.
	 */
	volatile Thread thread;

	/**
	 * OpenVPN process of the current attempt (not used on macOS); stop() destroys it when the
	 * management signal could not be sent.
	 */
	volatile Process process;

	/**
	 * Set by stop() or by start() when OpenVPN is unavailable and never cleared in this class, so
	 * stop() runs at most once per instance and the retry loop will not run again.
	 */
	volatile boolean stopping;

	public volatile boolean connected;

	public volatile int port;

	/**
	 * TAP adapter name parsed from OpenVPN's output; do_nat needs it for the netsh NAT rules.
	 */
	String interface_name;

	/**
	 * Working folder holding certificates and config; it is also the working directory for OpenVPN
	 * and for run_command.
	 */
	String home;

	final ArrayList<Exclude> excludes;

	/**
	 * Set once OpenVPN rejects comp-lzo; it persists, so every later config omits that line.
	 */
	boolean avoid_comp_lzo;

	/**
	 * Port written into the current config's management directive; it stays 0 on macOS, and stop()
	 * only signals when it is positive.
	 */
	int management_port;

	/**
	 * route.exe ADD commands seen in OpenVPN's output during the current run, guarded by its own
	 * lock because the output reader adds to it while stop() may read it.
	 */
	final ArrayList<String> configuredRoutes;

	public OpenVPN(final EMS ems, final int port)
	{
		this.ems = ems;
		this.port = port;
		this.excludes = new ArrayList<Exclude>();
		// Initial capacity of half the route budget (125).
		this.configuredRoutes = new ArrayList<String>(MAX_ROUTES / 2);
	}

	public boolean isConnected()
	{
		return connected;
	}

	public synchronized void start()
	{
		// Marking stopping here makes a later stop() a no-op, since nothing was started.
		if (!isAvailable())
		{
			stopping = true;
			return;
		}

		if (thread != null)
			return;

		thread = new Thread(new Runnable() {
			public void run()
			{
				try
				{
					// Up to 10 attempts, since --count runs 9 down to 0. An attempt that lasts
					// more than 10 s restores the budget, so only rapid repeated failures end the
					// loop. runOpenVPN returning false ends it at once.
					int count = 10;
					while (--count >= 0 && !stopping)
					{
						removeStrayRoutes();
						long lastTried = System.currentTimeMillis();
						if (!runOpenVPN())
							break;
						final long now = System.currentTimeMillis();
						if (now - lastTried > (10 * 1000))
							count = 10;
					}
				}
				catch (final Exception e)
				{
					Barfers.barf("OpenVPN", e);
					stop();
				}
				// Cleared only after the loop ends, so start() cannot launch a second worker while
				// one runs.
				thread = null;
			}
		});
		thread.setName("OpenVPN exec");
		thread.start();
	}

	public void stop()
	{
		// Guard so the shutdown sequence runs only once, even when stop() is also called from the
		// output reader.
		if (stopping)
			return;

		stopping = true;
		Log.getLog().info(Xlate.get("OPENVPN_STOP"));

		boolean terminated = false;
		if (OsArchHelper.macosx)
		{
			// Tunnelblick controls the process; setting stopping already ends the macOS wait loop
			// in runOpenVPN.
			terminated = true;
			Log.getLog().info(Xlate.get("OPENVPN_STOPTB"));
		}
		else
		{
			try
			{
				if (management_port > 0)
				{
					Log.getLog().debug("signaling SIGTERM to OpenVPN");
					final Socket s = new Socket("localhost", management_port);
					try
					{
						final OutputStream os = s.getOutputStream();
						os.write("signal SIGTERM\n".getBytes());
						terminated = true;
					}
					finally
					{
						s.close();
					}
				}
			}
			catch (final IOException e)
			{
			}

			final Process proc = process;
			if (proc != null && !terminated)
			{
				Log.getLog().debug(Xlate.get("OPENVPN_SHUTDOWN"));
				proc.destroy();
			}

			// Routes OpenVPN added are deleted here only when the process was killed rather than
			// signalled.
			if (!terminated)
				removeConfiguredRoutes();
			removeStrayRoutes();
		}
		Log.getLog().info(Xlate.get("OPENVPN_STOPPED"));
	}

	void removeConfiguredRoutes()
	{
		if (OsArchHelper.windows)
			removeConfiguredRoutes_windows();
	}

	void removeConfiguredRoutes_windows()
	{
		final Pattern p = Pattern.compile("^(.*?) ADD ([0-9\\.]*) MASK ([0-9\\.]*).*$");
		final String[] routes;
		synchronized (configuredRoutes)
		{
			// Takes a snapshot under the lock so the output reader can keep appending while the
			// delete commands run.
			routes = configuredRoutes.toArray(new String[configuredRoutes.size()]);
		}
		for (final String route : routes)
		{
			final Matcher m = p.matcher(route);
			if (m.matches())
			{
				Log.getLog().debug("deleting configured route: " + m.group(1) + "/" + m.group(2));
				final String[] cmd = new String[] { m.group(1), "DELETE", m.group(2), "MASK", m.group(3) };
				try
				{
					// Launched without waiting for the result; launch failures are ignored.
					Runtime.getRuntime().exec(cmd, null, null);
				}
				catch (final IOException e)
				{
				}
			}
		}
	}

	void removeStrayRoutes()
	{
		if (OsArchHelper.windows)
			removeStrayRoutes_windows();
	}

	void removeStrayRoutes_windows()
	{
		// Matches "route print" rows that start with three dotted fields (destination, mask,
		// gateway).
		final Pattern p = Pattern.compile("^ +([0-9\\.]+) +([0-9\\.]+) +([0-9\\.]+).*$");
		final String[] cmd = new String[] { "route", "print" };
		Process p_route_print;
		try
		{
			p_route_print = Runtime.getRuntime().exec(cmd, null, null);
		}
		catch (final IOException e)
		{
			return;
		}

		final ArrayList<String[]> cmds = new ArrayList<String[]>();
		try
		{
			final BufferedReader br = new BufferedReader(new InputStreamReader(p_route_print.getInputStream()));
			String line;
			while ((line = br.readLine()) != null)
			{
				final Matcher m = p.matcher(line);
				if (m.matches())
				{
					// Only routes whose gateway is link-local (169.254.x.x) are treated as stray
					// and deleted.
					if (m.group(3).startsWith("169.254."))
					{
						final String[] delcmd = new String[] { "route", "DELETE", m.group(1), "MASK", m.group(2) };
						cmds.add(delcmd);
					}
				}
			}
			br.close();
		}
		catch (final IOException e)
		{
		}

		// Deletes run only after the whole listing has been read.
		for (final String[] delcmd : cmds)
		{
			Log.getLog().debug("deleting stray route " + delcmd[2] + "/" + delcmd[4]);
			try
			{
				Runtime.getRuntime().exec(delcmd, null, null);
			}
			catch (final IOException e)
			{
			}
		}
	}

	static String getOpenVPNVersion()
	{
		// Returns null on macOS, where the binary is not run; isInstalled treats macOS separately.
		if (OsArchHelper.macosx)
			return null;

		if (openvpn_version == null)
		{
			final String openvpn = getOpenVPNCommand();
			final String[] cmd = new String[] { openvpn, "--version" };
			Process process;
			try
			{
				process = Runtime.getRuntime().exec(cmd, null, null);
			}
			catch (final IOException e)
			{
				return null;
			}
			try
			{
				final BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
				// Only the first output line is parsed, e.g. "OpenVPN 2.0.9 i686-pc..." gives
				// "2.0.9"; if the line does not match, the cache stays null.
				final String line = br.readLine();
				if (line != null)
				{
					final Pattern p = Pattern.compile("^OpenVPN (\\S+).*$");
					final Matcher m = p.matcher(line);
					if (m.matches())
						openvpn_version = m.group(1);
				}
			}
			catch (final IOException e)
			{
			}
		}
		return openvpn_version;
	}

	void setOpenVPNCompat()
	{
		final String version = getOpenVPNVersion();
		if (version == null)
			return;
		Log.getLog().debug("OpenVPN: detected version " + version);
		if ("2.0.9".equals(version))
		{
			Log.getLog().notice(
				"OpenVPN: setting OpenVPN compatibility to 2.0.9 (please update OpenVPN if possible!)");
			openvpn_compat = OPENVPN_COMPAT_209;
			return;
		}

		// Example: "2.1rc7" gives rc 7, which is at most 19, so the 2.1rc19 level is set. Versions
		// that match neither case leave openvpn_compat as it was.
		final Pattern p = Pattern.compile("^2.1rc(\\d+)$");
		final Matcher m = p.matcher(version);
		if (m.matches())
		{
			final int rc = Misc.extractInt(m.group(1));
			if (rc <= 19)
			{
				Log.getLog().notice(
					"OpenVPN: setting OpenVPN compatibility to 2.1rc19 and below (please update OpenVPN if possible!)");
				openvpn_compat = OPENVPN_COMPAT_21RC19;
			}
		}
	}

	private final static String[] ovpnunix = new String[] { "/usr/local/sbin/openvpn", "/usr/local/bin/openvpn",
			"/usr/sbin/openvpn", "/usr/bin/openvpn", "/sbin/openvpn", "/bin/openvpn", "/opt/openvpn/sbin/openvpn",
			"/opt/openvpn/bin/openvpn", "/opt/sbin/openvpn", "/opt/bin/openvpn" };

	private static String find_openvpn_binary()
	{
		// Only Linux is searched; null makes getOpenVPNCommand fall back to "openvpn" on the PATH.
		if (!OsArchHelper.linux)
			return null;
		for (final String p : ovpnunix)
		{
			final File f = new File(p);
			if (f.exists() && f.canExecute())
				return p;
		}

		// Reached only when none of the listed paths is an existing executable file.
		return "openvpn"; // try PATH
	}

	/**
	 * Runs one attempt. Returns false to end start()'s retry loop (copy, config or launch failure,
	 * or a permanent failure seen in the output) and true to allow another attempt.
	 */
	boolean runOpenVPN()
	{
		boolean failed_permanently = false;

		String configfilename = "client.ovpn";

		home = Main.getHomeFolder();

		if (OsArchHelper.macosx)
		{
			// use same folder as tunnelblick
			String x = home + "/Library/Application Support/Tunnelblick/Configurations";
			final File f = new File(x);
			if (!f.isDirectory())
				x = home + "/Library/openvpn";
			home = x;
			configfilename = "Your Freedom.conf";
		}
		// A configured folder overrides the default home folder on every platform, including the
		// Tunnelblick folder on macOS.
		final String configuredPath = ems.newConfig.get(Config.OPENVPN_TMP);
		if (configuredPath != null)
			home = configuredPath;

		Log.getLog().debug(Xlate.get("OPENVPN_SETUP", home));
		String fn = null;
		try
		{
			// Certificates are classpath resources under "OpenVPN/" relative to this class; fn
			// holds the current file name so the error message can name it.
			final String srcurl = "OpenVPN/";
			final String dstpath = home + File.separator;
			fn = "ca.crt";
			copy(srcurl + fn, dstpath + fn);
			fn = "client.crt";
			copy(srcurl + fn, dstpath + fn);
			fn = "client.key";
			copy(srcurl + fn, dstpath + fn);
			fn = "server.crt";
			copy(srcurl + fn, dstpath + fn);
		}
		catch (final IOException e)
		{
			Log.getLog().error(Xlate.get("OPENVPN_COPY", fn, home, e.getMessage()));
			return false;
		}

		Log.getLog().debug(Xlate.get("OPENVPN_CRCFG"));

		boolean error = false;
		final String cfgname = home + File.separator + configfilename;
		try
		{
			error |= createConfig(cfgname);
		}
		catch (final IOException e)
		{
			Log.getLog().error(Xlate.get("OPENVPN_ERRHD", cfgname));
			return false;
		}
		if (error)
		{
			Log.getLog().error(Xlate.get("OPENVPN_ERRCFG"));
			return false;
		}
		if (!OsArchHelper.macosx)
		{
			Log.getLog().debug(Xlate.get("OPENVPN_STARTING"));
			final String openvpn = getOpenVPNCommand();
			// The config name is relative and resolves inside home, which is the process working
			// directory and matches configfilename on non-macOS systems.
			final String[] cmd = new String[] { openvpn, "--config", "client.ovpn" };
			try
			{
				process = Runtime.getRuntime().exec(cmd, null, new File(home));
			}
			catch (final IOException e)
			{
				Log.getLog().error(Xlate.get("OPENVPN_NOEXEC", openvpn));
				return false;
			}

			final BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			boolean failed = false;
			boolean route_failed = false;
			// Captures an executable path without spaces plus the route.exe ADD arguments up to
			// METRIC, so the route can be deleted later by removeConfiguredRoutes_windows.
			final Pattern routePattern = Pattern.compile("^.*? ([^ ]*route.exe ADD .*METRIC [0-9]*).*$");
			synchronized (configuredRoutes)
			{
				// Routes from an earlier run are forgotten before the new run's output is read.
				configuredRoutes.clear();
			}
			try
			{
				String last_line = null;
				while ((line = br.readLine()) != null)
				{
					Log.getLog().debug("OpenVPN: " + line);
					final Matcher m = routePattern.matcher(line);
					if (m.matches())
					{
						synchronized (configuredRoutes)
						{
							configuredRoutes.add(m.group(1));
						}
					}
					// Any of the three route-failure messages goes to the else branch and sets
					// route_failed; a later line containing "OK!" clears it. Other lines are
					// checked against the cases below in order, and the first match wins.
					if (line.indexOf("ROUTE: route addition failed") < 0
						&& line.indexOf("Route addition via IPAPI failed") < 0
						&& line.indexOf("Windows route add command failed") < 0)
					{
						if (line.indexOf("OK!") >= 0)
							route_failed = false;
						else if (line.contains("MANAGEMENT: Socket bind failed"))
						{
							Log.getLog().error(line);
							Log.getLog().error(
								"This likely means that openvpn.exe is still running; stop it in Task Manager");
							failed = true;
							// The running process cannot bind its management port, so stop() is
							// called; stop() also sets stopping, which prevents further retries.
							stop();
						}
						else if (line.indexOf("All TAP-Win32 adapters on this system are currently in use.") >= 0)
						{
							Log.getLog().error(line);
							failed = true;
						}
						else if (line.contains("There are no TAP-Win32 adapters on this system."))
						{
							Log.getLog().error(line);
							// No TAP adapter at all is treated as permanent, which makes this
							// attempt return false.
							failed = failed_permanently = true;
						}
						else if (line.indexOf("Exiting") >= 0)
						{
							failed = true;
						}
						else if (line.indexOf("TAP-WIN32 device [") >= 0 && line.indexOf("] opened:") >= 0)
						{
							final String tag1 = "TAP-WIN32 device [";
							final String tag2 = "] opened:";
							final int pos = line.indexOf(tag1) + tag1.length();
							final int pos2 = line.indexOf(tag2);
							// Takes the text between the brackets, e.g. "TAP-WIN32 device [LAN 2]
							// opened: ..." gives "LAN 2".
							interface_name = line.substring(pos, pos2);
							Log.getLog().debug("TAP interface: " + interface_name);
						}
						else if (line.indexOf("Initialization Sequence Completed") >= 0)
						{
							// Any earlier failure line or an unresolved route failure in this run
							// turns the completion message into a failed connection.
							if (!failed && !route_failed)
							{
								if (do_nat())
								{
									Log.getLog().info(Xlate.get("OPENVPN_READY"));
								}
								else
								{
									// NAT setup failed; connect anyway
									Log.getLog().info(Xlate.get("OPENVPN_NONAT"));
								}
								connected = true;
								ems.connectionStateChanged();
							}
							else
							{
								connected = false;
								ems.connectionStateChanged();
								Log.getLog().info(Xlate.get("OPENVPN_FAILED"));
								stop();
							}
						}
						else
						{
							int pos;
							if ((pos = line.indexOf("Unrecognized option or missing parameter")) >= 0)
							{
								if (line.indexOf("comp-lzo") >= 0)
								{
									Log.getLog()
										.info(
											"Your OpenVPN installation does not accept the comp-lzo parameter, will "
													+ "try again without comp-lzo.");
									avoid_comp_lzo = true;
									// Returns at once so start()'s loop makes another attempt,
									// whose config omits comp-lzo.
									return true;
								}
								Log.getLog().error(
									"Your OpenVPN version is too old, please update your OpenVPN installation.");
								failed_permanently = true;
								stop();
							}
							else if ((pos = line.indexOf("OpenVPN 2.1_rc")) > 0)
							{
								// Skips the 14 characters of "OpenVPN 2.1_rc" and reads two
								// digits, e.g. "OpenVPN 2.1_rc19 ..." gives 19, which counts as
								// too old.
								pos += 14;
								final int rc = Misc.extractInt(line.substring(pos, pos + 2));
								if (rc < 20)
								{
									// OpenVPN 2.1_rc19 and earlier
									Log.getLog()
										.error(
											"Your OpenVPN version is too old, please upgrade to a release version 2.1 "
													+ "or newer");
									stop();
									failed_permanently = true;
								}
							}
							else if (line.indexOf("Cannot") >= 0
								|| (line.indexOf("ERROR") >= 0 && line.indexOf("TLS") < 0 && line.indexOf("certificate") < 0))
							{
								Log.getLog().error(line);
							}
						}
					}
					else
					{
						Log.getLog().info(line);
						route_failed = true;
					}

					last_line = line;
				}
				// OpenVPN output ended, the process has exited
				connected = false;
				ems.connectionStateChanged();
				final StringBuilder sb = new StringBuilder();
				sb.append(Xlate.get("OPENVPN_DOWN", (last_line != null) ? last_line : ""));
				Log.getLog().debug(sb.toString());
			}
			catch (final IOException e)
			{
			}
			// errors in our own code
			catch (final Exception e)
			{
				Barfers.barf("OpenVPN 1", e);
			}

		}
		else
		{
			Log.getLog().info(Xlate.get("OPENVPN_STARTTB"));
			// Under Tunnelblick the connected flag is set immediately and the thread polls
			// stopping every 500 ms; the written config is deleted afterwards.
			connected = true;
			ems.connectionStateChanged();
			while (!stopping)
			{
				try
				{
					Thread.sleep(500);
				}
				catch (final InterruptedException e)
				{
				}
			}
			Log.getLog().info(Xlate.get("OPENVPN_STOPTB"));
			connected = false;
			ems.connectionStateChanged();
			final File f = new File(home + "/" + configfilename);
			f.delete();
		}

		return !failed_permanently;
	}

	/**
	 * Returns true when there is nothing to do (non-Windows, or no NAT interfaces configured) and
	 * false when a required netsh step fails. run_command returns true on failure.
	 */
	boolean do_nat()
	{
		if (!OsArchHelper.windows)
			return true;

		final Collection<String> ints = ems.newConfig.get(Config.OPENVPN_NAT_INTERFACE);
		if (ints.isEmpty())
			return true;

		boolean failed = true;

		if (OsArchHelper.windows_vista || OsArchHelper.windows_7)
			Log.getLog().notice(Xlate.get("OPENVPN_VISTA"));

		// Install the NAT driver
		String[] cmd = new String[] { "netsh", "routing", "ip", "nat", "install" };
		failed = run_command(cmd);
		if (failed)
		{
			Log.getLog().error(Xlate.get("OPENVPN_WNONAT"));
			return false;
		}

		if (interface_name == null)
		{
			Log.getLog().error(Xlate.get("OPENVPN_NOTAP"));
			return false;
		}

		// delete possibly stale rules for the TAP interface
		cmd = new String[] { "netsh", "routing", "ip", "nat", "delete", "int", interface_name, "full" };
		// The delete result is ignored, because the rule may not exist yet.
		failed = run_command(cmd);

		cmd = new String[] { "netsh", "routing", "ip", "nat", "add", "int", interface_name, "full" };
		failed = run_command(cmd);
		if (failed)
		{
			Log.getLog().error(Xlate.get("OPENVPN_REBOOT"));
			return false;
		}

		// The array is reused for each configured interface: index 4 is the verb, 6 the interface
		// and 7 the mode, e.g. "netsh routing ip nat add int LAN private".
		cmd[7] = "private";
		boolean one_failed = false;
		for (final String string : ints)
		{
			cmd[6] = string;
			cmd[4] = "delete";
			run_command(cmd); // soft fail
			cmd[4] = "add";
			failed = run_command(cmd);
			if (failed)
			{
				Log.getLog().error(Xlate.get("OPENVPN_NATIF", cmd[6]));
				// Remaining interfaces are still processed, but the overall result becomes false.
				one_failed = true;
			}
		}
		return !one_failed;
	}

	boolean run_command(final String[] cmd)
	{
		String line;
		final StringBuilder sb = new StringBuilder();
		// Builds a display string, quoting arguments that contain spaces; it is used only for
		// logging and the dump, because exec receives the array.
		for (int i = 0; i < cmd.length; i++)
		{
			if (i > 0)
				sb.append(" ");
			if (cmd[i].indexOf(" ") >= 0)
			{
				sb.append("\"");
				sb.append(cmd[i]);
				sb.append("\"");
			}
			else
			{
				sb.append(cmd[i]);
			}
		}

		if (ems.dump != null)
			ems.dump.dumpSingleLine("running cmd:", sb.toString());

		final Process process;
		try
		{
			process = Runtime.getRuntime().exec(cmd, null, new File(home));
		}
		catch (final IOException e)
		{
			Log.getLog().error(Xlate.get("OPENVPN_NOEXEC2", cmd[0]));
			return true; // fail
		}

		final BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
		StringBuilder res = null;
		if (ems.dump != null)
			res = new StringBuilder();
		boolean failed = false;
		try
		{
			while ((line = br.readLine()) != null)
			{
				if (res != null)
				{
					res.append(line);
					res.append(ems.dump.getLineSeparator());
				}
				// Failure is judged by output, not exit code: any non-empty stdout line counts as
				// failure.
				if (!line.equals(""))
					failed = true;
			}
		}
		catch (final IOException e)
		{
			Log.getLog().error("cmd IOException: " + sb.toString());
			failed = true;
		}
		if (failed)
		{
			Log.getLog().error("cmd failed: " + sb.toString());
			if (ems.dump != null)
				ems.dump.dump("STDOUT of command", res.toString());
		}
		return failed;
	}

	void copy(final String urls, final String dest) throws IOException
	{
		final URL url = getClass().getResource(urls);
		// Reads the resource through URL.getContent cast to InputStream and copies characters with
		// the platform default charset, overwriting dest.
		final InputStream is = (InputStream) url.getContent();
		final InputStreamReader isr = new InputStreamReader(is);
		try
		{
			final File f = new File(dest);
			final FileWriter fw = new FileWriter(f);
			try
			{
				final char[] buffer = new char[1024];
				while (true)
				{
					final int l = isr.read(buffer, 0, buffer.length);
					// A read of 0 or less (end of stream is -1) ends the copy.
					if (l <= 0)
						break;
					fw.write(buffer, 0, l);
				}
			}
			finally
			{
				fw.close();
			}
		}
		finally
		{
			isr.close();
		}
	}

	/**
	 * Writes the config directives in a fixed order and returns true if the route lines could not
	 * be produced cleanly. It calls setOpenVPNCompat first because several lines depend on the
	 * detected version.
	 */
	boolean createConfig(final String filename) throws IOException
	{
		setOpenVPNCompat();
		boolean error = false;
		final File f = new File(filename);
		final PrintWriter pw = new PrintWriter(new FileWriter(f));
		pw.println("client");
		pw.println("dev tun");
		if (ems.newConfig.get(Config.OPENVPN_UDP))
		{
			pw.println("proto udp");
			pw.println("fragment 1400");
			pw.println("mssfix 1350");
		}
		else
		{
			pw.println("proto tcp-client");
		}
		pw.println("tun-mtu 1500");
		// The tunnel endpoint is always localhost, at the first value of the OPENVPN config entry.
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
		pw.println("hand-window 120");
		if (!OsArchHelper.macosx)
		{
			// Tunnelblick manages OpenVPN itself
			if (last_management_port >= MANAGEMENT_PORT_END || last_management_port < MANAGEMENT_PORT_START)
				last_management_port = MANAGEMENT_PORT_START;
			else
				last_management_port++;
			management_port = last_management_port;
			pw.println("management 127.0.0.1 " + management_port);
		}
		if (openvpn_compat < OPENVPN_COMPAT_209)
		{
			pw.println("route-metric 1");
			if (!ems.newConfig.get(Config.OPENVPN_UDP))
				pw.println("socket-flags TCP_NODELAY");
		}
		if (OsArchHelper.windows)
		{
			{
				// Windows defaults are tap-sleep 2 and ip-win32 dynamic unless configured.
				final int sleep = ems.newConfig.get(Config.OPENVPN_TAP_SLEEP, 2);
				pw.println("tap-sleep " + sleep);
			}
			{
				final String ipmethod = ems.newConfig.get(Config.OPENVPN_IP_METHOD, "dynamic");
				pw.println("ip-win32 " + ipmethod);
			}
			pw.println("route-gateway dhcp");
		}
		if (OsArchHelper.windows_vista || OsArchHelper.windows_7 || OsArchHelper.windows_8
			|| (OsArchHelper.windows && ems.newConfig.get(Config.OPENVPN_ROUTE_METHOD) != null))
		{
			// Written for Vista, 7 and 8, or on other Windows versions when a route method is
			// configured; the defaults are "exe" and "route-delay 2 30".
			final String routemethod = ems.newConfig.get(Config.OPENVPN_ROUTE_METHOD, "exe");
			pw.println("route-method " + routemethod);
			final int sleep = ems.newConfig.get(Config.OPENVPN_ROUTE_DELAY, 2);
			pw.println("route-delay " + sleep + " 30");
		}

		// User-supplied options follow the generated ones and come before the route lines.
		final Collection<String> openvpn_options = ems.newConfig.get(Config.OPENVPN_OPTION);
		for (final String openvpn_option : openvpn_options)
			pw.println(openvpn_option);

		add_excludes();

		final ArrayList<String> lines = new ArrayList<String>();
		final boolean epr = print_routes(lines);
		final int l = lines.size();
		// max-routes must come before the routes it allows, so the route lines are collected first
		// and counted. It is written only for more than 95 routes when not in an old-version mode.
		if (l > 95 && openvpn_compat < OPENVPN_COMPAT_21RC19 && MAX_ROUTES > 100)
			pw.println("max-routes " + MAX_ROUTES);
		for (int i = 0; i < l; i++)
			pw.println(lines.get(i));
		error |= epr;

		pw.close();

		if (ems.dump != null)
		{
			// When dumping is enabled, the written file is read back with CRLF line ends for the
			// dump.
			final BufferedReader br = new BufferedReader(new FileReader(f));
			final StringBuilder sb = new StringBuilder();
			while (true)
			{
				final String line = br.readLine();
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

	void add_excludes()
	{
		// The list is rebuilt from scratch for every config: fixed ranges first, then addresses
		// found at run time.
		synchronized (this.excludes)
		{
			this.excludes.clear();
		}
		this.excludes.add(new Exclude("10.0.0.0", 8));
		excludes.add(new Exclude("127.0.0.0", 8));
		excludes.add(new Exclude("169.254.0.0", 16));
		excludes.add(new Exclude("172.16.0.0", 12));
		excludes.add(new Exclude("192.168.0.0", 16));
		excludes.add(new Exclude("224.0.0.0", 3));
		excludes.add(new Exclude("0.0.0.0", 8));
		excludes.add(new Exclude("5.0.0.0", 8));
		if (ems.enable_ipv6())
			excludes.add(new Exclude("192.88.99.0", 24)); // 6to4 anycast

		// Addresses listed by connectedVia() (separated by ';') are excluded when ems.c is set.
		final EMSC_ServerConnection esc = (EMSC_ServerConnection) ems.c;
		if (esc != null)
		{
			final String via = esc.connectedVia();
			if (via != null)
			{
				final String[] ips = Misc.StringSplit(via, ';');
				for (int i = 0; i < ips.length; i++)
				{
					Log.getLog().debug(Xlate.get("OPENVPN_EXCLCN", ips[i]));
					excludes.add(new Exclude(ips[i]));
				}
			}
		}

		add_excludes_interfaces();
		add_excludes_route();
		add_excludes_config();
		add_excludes_connection();
		add_excludes_tweaks();

		// Writes the collected list to the dump, if dumping is enabled.
		dump_excludes();
	}

	void add_excludes_interfaces()
	{
		if (OsArchHelper.windows)
			add_excludes_interfaces_windows();
		else
			add_excludes_interfaces_other();
	}

	void add_excludes_interfaces_windows()
	{
		// not implemented
	}

	void add_excludes_interfaces_other()
	{
		String name, addr;
		InterfaceAddress ia;
		NetworkInterface ni;

		Enumeration<NetworkInterface> nis = null;
		try
		{
			nis = NetworkInterface.getNetworkInterfaces();
		}
		catch (final SocketException e)
		{
			return;
		}
		if (nis == null)
			return;
		while (nis.hasMoreElements())
		{
			ni = nis.nextElement();
			name = ni.getName();
			final List<InterfaceAddress> ias = ni.getInterfaceAddresses();
			for (final Iterator<InterfaceAddress> i = ias.iterator(); i.hasNext();)
			{
				ia = i.next();
				if (ia == null)
					continue;
				addr = ia.getAddress().getHostAddress();
				if (!Misc.looksLikeIP(addr) || "0.0.0.0".equals(addr))
					continue;
				final short npl = ia.getNetworkPrefixLength();
				Log.getLog().debug(Xlate.get("OPENVPN_EXCLEXR", name + " " + addr, "/" + npl));
				excludes.add(new Exclude(addr, npl));
			}
		}
	}

	void add_excludes_route()
	{
		// An IOException from any platform branch ends route collection quietly, keeping excludes
		// already added.
		try
		{
			final String os_name = System.getProperty("os.name");
			if (OsArchHelper.windows)
				add_excludes_route_windows();
			else if (OsArchHelper.macosx)
				add_excludes_route_macosx();
			else
				add_excludes_route_unix();
		}
		catch (final IOException e)
		{
		}
	}

	void add_excludes_route_windows() throws IOException
	{
		Process p = Runtime.getRuntime().exec("route print");
		if (p == null)
		{
			Log.getLog().error("could not execute \"route print\"");
			return;
		}

		BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
		if (br == null)
		{
			Log.getLog().error("could not read from \"route print\"");
			return;
		}

		int pos;
		String line;
		while ((line = br.readLine()) != null)
		{
			if (ems.dump != null)
				ems.dump.dumpLine("route print", line);

			// Only indented rows of "route print" are table rows; leading spaces are stripped
			// before splitting.
			if (line.length() == 0 || line.charAt(0) != ' ')
				continue;
			for (pos = 0; (pos < line.length()) && (line.charAt(pos) == ' '); pos++);
			if (pos >= line.length())
				continue;
			final String[] r = Misc.StringSplitWhitespace(line.substring(pos));
			// r[0]: destination ip
			// r[1]: destination network mask
			// r[2]: gateway
			if (!Misc.looksLikeIP(r[0]) || !Misc.looksLikeIP(r[1]))
				continue;
			if ("0.0.0.0".equals(r[0]) && "0.0.0.0".equals(r[1]))
				continue;

			Log.getLog().debug(Xlate.get("OPENVPN_EXCLEXR", r[0], r[1]));
			excludes.add(new Exclude(r[0], r[1]));
		}
		br.close();

		p = Runtime.getRuntime().exec("ipconfig /all");
		if (p == null)
		{
			Log.getLog().error("could not execute \"ipconfig /all\"");
			return;
		}

		br = new BufferedReader(new InputStreamReader(p.getInputStream()));
		if (br == null)
		{
			Log.getLog().error("could not read from \"ipconfig /all\"");
			return;
		}

		// Set after a DNS, DHCP, WINS or gateway line, so deeper-indented continuation lines (e.g.
		// a second DNS server) are read as further addresses until a non-continuation line clears
		// it.
		boolean thislinetoo = false;
		while ((line = br.readLine()) != null)
		{
			if (ems.dump != null)
				ems.dump.dumpLine("ipconfig /all", line);

			if (!(line.length() == 0 || line.charAt(0) != ' '))
			{
				if (line.indexOf("            ") >= 0 && thislinetoo)
				{
					for (pos = 0; (pos < line.length()) && (line.charAt(pos) == ' '); pos++);
					final String[] r = Misc.StringSplitWhitespace(line.substring(pos));
					final int paren = r[0].indexOf('(');
					if (paren > 0)
						r[0] = r[0].substring(0, paren);
					if (Misc.looksLikeIP(r[0]))
					{
						// A fixed set of addresses is never excluded.
						if (r[0].equals("203.0.113.10") || r[0].equals("203.0.113.11")
							|| r[0].equals("203.0.113.12") || r[0].equals("8.8.8.8") || r[0].equals("8.8.4.4"))
							continue;
						if (r[0].length() >= 10 && "208.67.2".equals(r[0].substring(0, 8)))
						{
							final String x = r[0].substring(7, 10);
							final int xx = Misc.extractInt(x);
							if (xx >= 216 && xx <= 223)
								continue;
						}
						Log.getLog().debug(Xlate.get("OPENVPN_EXCLLS", r[0]));
						excludes.add(new Exclude(r[0]));
					}
				}
				else
				{
					thislinetoo = false;
				}

				// "ateway" matches both "Gateway" and "gateway"; the address is the first token
				// after the colon.
				if (line.indexOf("DNS") < 0 && line.indexOf("DHCP") < 0 && line.indexOf("WINS") < 0
					&& line.indexOf("ateway") < 0)
					continue;
				for (pos = 0; (pos < line.length()) && (line.charAt(pos) != ':'); pos++);
				if (pos >= line.length())
					continue;
				for (pos++; (pos < line.length()) && (line.charAt(pos) == ' '); pos++);
				if (pos >= line.length())
					continue;
				final String[] r = Misc.StringSplitWhitespace(line.substring(pos));
				thislinetoo = true;

				if (!Misc.looksLikeIP(r[0]))
					continue;

				if (r[0].equals("203.0.113.10") || r[0].equals("203.0.113.11") || r[0].equals("203.0.113.12")
					|| r[0].equals("8.8.8.8") || r[0].equals("8.8.4.4"))
					continue;

				Log.getLog().debug(Xlate.get("OPENVPN_EXCLLS", r[0]));
				excludes.add(new Exclude(r[0]));
			}
		}
		br.close();
	}

	void add_excludes_route_unix()
	{
		// Tries netstat in several locations; exec throws IOException when a path does not exist,
		// and the next one is tried. The first command that runs wins.
		try
		{
			if (add_excludes_route_unix("netstat -rn"))
				return;
		}
		catch (final IOException e)
		{
		}
		try
		{
			if (add_excludes_route_unix("/bin/netstat -rn"))
				return;
		}
		catch (final IOException e)
		{
		}
		try
		{
			if (add_excludes_route_unix("/sbin/netstat -rn"))
				return;
		}
		catch (final IOException e)
		{
		}
		try
		{
			if (add_excludes_route_unix("/usr/bin/netstat -rn"))
				return;
		}
		catch (final IOException e)
		{
		}
		try
		{
			if (add_excludes_route_unix("/usr/sbin/netstat -rn"))
				return;
		}
		catch (final IOException e)
		{
		}
		try
		{
			if (add_excludes_route_unix("/usr/local/bin/netstat -rn"))
				return;
		}
		catch (final IOException e)
		{
		}
		try
		{
			if (add_excludes_route_unix("/usr/local/sbin/netstat -rn"))
				return;
		}
		catch (final IOException e)
		{
		}

		Log
			.getLog()
			.notice(
				"OpenVPN excluding existing routes did not work, I could not find the \"netstat\" executable");

		try
		{
			// resolv.conf name servers are read here only when no netstat command could be run.
			add_excludes_dns_unix();
		}
		catch (final IOException ex)
		{
			Log.getLog().notice("unable to read /etc/resolv.conf and extract DNS server information");
		}
	}

	boolean add_excludes_route_unix(final String command) throws IOException
	{
		// Returns true once any output has been read; only a launch failure (IOException) lets the
		// caller try the next path.
		Process p = Runtime.getRuntime().exec(command);
		if (p == null)
			return false;
		BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
		if (br == null)
			return false;
		String line;
		while ((line = br.readLine()) != null)
		{
			if (ems.dump != null)
				ems.dump.dumpLine("route", line);

			if (line.length() == 0)
				continue;
			final String[] r = Misc.StringSplitWhitespace(line);
			if (r.length < 3)
				continue;

			r[0] = fixup_ip(r[0]);
			r[2] = fixup_ip(r[2]);

			if (!Misc.looksLikeIP(r[0]) || !Misc.looksLikeIP(r[2]))
				continue;
			if ("0.0.0.0".equals(r[0]) && "0.0.0.0".equals(r[2]))
				continue;

			Log.getLog().debug(Xlate.get("OPENVPN_EXCLEXR", r[0], r[2]));
			excludes.add(new Exclude(r[0], r[2]));
		}
		br.close();

		return true;
	}

	void add_excludes_dns_unix() throws IOException
	{
		final File f = new File("/etc/resolv.conf");
		if (!f.exists())
			return;
		// matches() needs the whole line to be "nameserver", whitespace and a single token; lines
		// with anything after the address are skipped.
		final Pattern p = Pattern.compile("^nameserver\\s+(\\S+)");
		final BufferedReader br = new BufferedReader(new FileReader(f));
		while (true)
		{
			final String line = br.readLine();
			if (line == null)
				break;
			final Matcher m = p.matcher(line);
			if (!m.matches())
				continue;
			final String ip = m.group(1);
			Log.getLog().debug(Xlate.get("OPENVPN_EXCLLS", ip));
			excludes.add(new Exclude(ip));
		}
		br.close();
	}

	private String fixup_ip(String ip)
	{
		final String[] x = Misc.StringSplit(ip, '.');
		for (int i = x.length; i < 4; i++)
			ip = ip + ".0";
		return ip;
	}

	void add_excludes_route_macosx() throws IOException
	{
		final String command = "netstat -rn";
		final Process p = Runtime.getRuntime().exec(command);
		if (p == null)
		{
			Log.getLog().notice("failed to execute command: " + command);
			return;
		}
		final BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
		if (br == null)
		{
			Log.getLog().notice("could not read from command output: " + command);
			return;
		}
		String line;
		while (true)
		{
			line = br.readLine();
			if (line == null)
			{
				Log.getLog().notice("Could not parse netstat output, tag 'Internet:' not found");
				br.close();
				return;
			}
			if (line.indexOf("Internet:") == 0)
				break;
		}
		while (true)
		{
			line = br.readLine();
			if (line == null)
			{
				Log.getLog().notice("Could not parse netstat output, tag 'Destination' not found");
				br.close();
				return;
			}
			if (line.indexOf("Destination") == 0)
				break;
		}
		while (true)
		{
			line = br.readLine();
			if (line == null)
				break;
			if (ems.dump != null)
				ems.dump.dumpLine("route", line);
			if (line.length() == 0)
				break;
			final String[] r = Misc.StringSplitWhitespace(line);
			// For the default row, the gateway in column 1 is excluded rather than the
			// destination.
			if (r[0].equals("default"))
			{
				Log.getLog().debug(Xlate.get("OPENVPN_EXCLDG", r[1]));
				excludes.add(new Exclude(r[1]));
			}
			else if (r[0].indexOf("Internet6:") == 0)
			{
				break;
			}
			else
			{
				final Exclude e = parse_mac_network(r[0]);
				if (e != null)
				{
					Log.getLog().debug(Xlate.get("OPENVPN_EXCLEXR", r[0], ""));
					excludes.add(e);
				}
			}
		}
		br.close();

		// On macOS, name servers are always added after the route table.
		add_excludes_dns_unix();
	}

	void add_excludes_tweaks()
	{
		String tweaks = ems.newConfig.get(Config.TWEAKS);

		if (tweaks != null)
		{
			Tweaks t = Tweaks.get(tweaks);

			if (t != null)
			{
				ArrayList<String> oe = t.getOpenvpnExcludes();
				if (oe != null)
				{
					for (String e : oe)
					{
						String[] ex = e.split("\\/", 2);
						Exclude excl = new Exclude(ex[0], Integer.parseInt(ex[1]));
						excludes.add(excl);
					}
				}
			}
		}

	}

	private Exclude parse_mac_network(String net)
	{
		final String[] n = Misc.StringSplit(net, '/');
		int masklen = -1;
		if (n.length == 2)
		{
			masklen = Misc.extractInt(n[1]);
			net = n[0];
		}

		if (Misc.looksLikeIP(net))
			return new Exclude(net, 32);

		while (Misc.count(net, '.') < 3)
			net = net + ".0";

		if (masklen == -1)
		{
			// Classful length taken from the value Misc.extractInt returns for the padded address:
			// below 128 gives /8, below 192 gives /16, below 224 gives /24, and anything higher
			// returns null and is skipped.
			final int first = Misc.extractInt(net);
			if (first < 128)
				masklen = 8;
			else if (first < 192)
				masklen = 16;
			else if (first < 224)
				masklen = 24;
			else
				return null;
		}

		return new Exclude(net, masklen);
	}

	void add_excludes_config()
	{
		final Collection<String> v = ems.newConfig.get(Config.OPENVPN_EXCLUDE);
		String[] ss;
		for (final String s : v)
		{
			ss = Misc.StringSplitWhitespace(s);
			// An entry is "ip [mask]": a bad first token is warned about and skipped, and a second
			// token is used as the mask only if it looks like an IP.
			if (!Misc.looksLikeIP(ss[0]))
			{
				Log.getLog().warn(Xlate.get("OPENVPN_BADEXCL", s));
				continue;
			}
			if (ss.length > 1 && Misc.looksLikeIP(ss[1]))
			{
				Log.getLog().debug(Xlate.get("OPENVPN_EXCLCF", ss[0], ss[1]));
				excludes.add(new Exclude(ss[0], ss[1]));
				continue;
			}

			Log.getLog().debug(Xlate.get("OPENVPN_EXCLCF", ss[0], ""));
			excludes.add(new Exclude(ss[0]));
		}
	}

	void add_excludes_connection()
	{
		final Connection c = ems.c;
		if (c == null)
			return;
		final EMSC_ServerConnection sc = (EMSC_ServerConnection) c;
		// connectedVia() may list several addresses separated by ';', each excluded on its own.
		final String cv = sc.connectedVia();
		if (cv == null)
			return;
		final String[] cvs = Misc.StringSplit(cv, ';');
		for (int i = 0; i < cvs.length; i++)
		{
			Log.getLog().debug(Xlate.get("OPENVPN_EXCLCN", cvs[i]));
			excludes.add(new Exclude(cvs[i]));
		}
	}

	boolean print_routes(final List<String> lines)
	{
		boolean error = false;

		// Route limit: 245 normally, and 95 once an old-version level (2.0.9 or 2.1rc19 and below)
		// is set.
		int mr = MAX_ROUTES - 5;
		if (openvpn_compat >= OPENVPN_COMPAT_21RC19)
			mr = 95;

		List<long[]> routes = null;
		while (true)
		{
			// Recomputes routes from the exclude list, simplifying it until the count fits. If it
			// cannot be simplified further, the oversized route list is still written and true is
			// returned.
			routes = Exclude.print_routes(this.excludes);
			if (routes == null)
			{
				Log.getLog().error(Xlate.get("OPENVPN_ERRRT"));
				return true;
			}
			if (routes.size() <= mr)
				break;

			Log.getLog().debug(Xlate.get("OPENVPN_RTB", new Integer(routes.size())));
			if (!Exclude.reduce_route_complexity(this.excludes))
			{
				Log.getLog().error(Xlate.get("OPENVPN_IMPEXCL"));
				error = true;
				break;
			}
		}
		Log.getLog().debug("number of routes: " + routes.size());

		for (int i = 0; i < routes.size(); i++)
		{
			final long[] r = routes.get(i);
			print_route(lines, r[0], r[1]);
		}
		return error;
	}

	void print_route(final List<String> lines, final long ip, final long mask)
	{
		final StringBuilder sb = new StringBuilder(40);
		sb.append("route ");
		// ip and mask are held as longs and narrowed to int for formatting. "default default"
		// leaves the gateway and metric to OpenVPN's defaults.
		sb.append(Misc.intToIP((int) ip));
		sb.append(' ');
		sb.append(Misc.intToIP((int) mask));
		sb.append(" default default");
		lines.add(sb.toString());
	}

	void sort_excludes()
	{
		synchronized (this.excludes)
		{
			Exclude.sort_excludes(this.excludes);
		}
		if (ems.dump != null)
			this.dump_excludes();
	}

	private void dump_excludes()
	{
		dump_excludes(null);
	}

	private void dump_excludes(final String tag)
	{
		// Writes one line per exclude to the dump when dumping is enabled, with an optional tag
		// line first.
		if (ems.dump == null)
			return;
		final StringBuilder sb = new StringBuilder();
		if (tag != null)
		{
			sb.append(tag);
			sb.append(ems.dump.getLineSeparator());
		}
		final Exclude[] e = new Exclude[this.excludes.size()];

		synchronized (this.excludes)
		{
			this.excludes.toArray(e);
		}

		for (int i = 0; i < e.length; i++)
		{
			final Exclude ee = e[i];
			sb.append(ee.toString());
			sb.append(ems.dump.getLineSeparator());
		}
		ems.dump.dump("excludes", sb.toString());
	}

	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder();
		sb.append("connected=");
		sb.append(isConnected());
		return sb.toString();
	}

	/**
	 * Checks that the user has the highest privilege level (when EMSLIB is available), then checks whether OpenVPN
	 * is installed.
	 */
	public static boolean isAvailable()
	{
		boolean havePrivileges;
		if (EMSLIB.available)
		{
			if (PrivilegeChecker.hasHighestPrivilegeLevel())
				havePrivileges = true;
			else
				havePrivileges = false;
		}
		else
		{
			// privileges can't be checked without EMSLIB
			havePrivileges = true;
		}

		if (!havePrivileges)
			return false;

		return isInstalled();
	}

	static String getOpenVPNCommand()
	{
		// This method is static, so it reads the configured path through the EMS singleton.
		final EMS ems = EMS.getInstance();
		String openvpn = ems.newConfig.get(Config.OPENVPN_PATH);
		if (openvpn == null)
		{
			// no configured path: search well-known locations on Linux, otherwise rely on PATH
			openvpn = find_openvpn_binary();
			if (openvpn == null)
				openvpn = "openvpn";
		}
		return openvpn;
	}

	static boolean isInstalled()
	{
		// macOS counts as installed because Tunnelblick runs OpenVPN. Elsewhere, the binary must
		// run and report a parsable version, which also fills the version cache.
		if (OsArchHelper.macosx)
			return true;

		final String v = getOpenVPNVersion();
		if (v == null)
			return false;
		return true;
	}
}
