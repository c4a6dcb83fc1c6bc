/*
 * Makes the running GUI reachable from other processes through a line-based TCP exchange on the
 * BINDADDR address and a configured port. The constructor tries to bind that port. If the port is
 * taken, it treats the owner as another instance and asks it to show its window instead. start
 * runs an accept loop on a daemon thread and hands each connection to its own daemon thread, which
 * reads one command line and writes one reply. The static sendCommand overloads are the client
 * side of the same exchange.
 */
package de.priritor.emsgui;

import de.priritor.Barfers;
import de.priritor.Log;
import de.priritor.Misc;
import de.priritor.emsc.Config;
import de.priritor.emsc.Main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;

public class RemoteControl {
	private final static int DEFAULT_RCPORT = 62799;
	private final static byte[] BINDADDR = new byte[] { 127, (byte) 0xfd, 19,
			87 };
	ServerSocket socket;
	EMSGUI emsgui;
	int rcport;

	public RemoteControl(EMSGUI emsgui) {
		this.emsgui = emsgui;
		// A configured port of 0 means unset and falls back to DEFAULT_RCPORT.
		this.rcport = emsgui.ems.newConfig.get(Config.RCPORT, 0);
		if (this.rcport==0)
			this.rcport = DEFAULT_RCPORT;
		try {
			socket = new ServerSocket(rcport, 0, InetAddress
					.getByAddress(BINDADDR));
		} catch (BindException e) {
			try {
				Log.getLog()
						.debug(
								"cannot bind to port "
										+ rcport
										+ ", continuing anyway (maybe an instance is already running?)");
			} catch (Exception ee) {
				Barfers.barf("RemoteControl", ee);
			}
			// socket stays null here, so rc_listener returns at once and this instance never
			// listens.
			sendCommand(emsgui, "window show");
		} catch (IOException e) {
			try {
				Log.getLog().error("unable to set up remote control functionality");
				// Without a listener, the tray icon is forced visible and the config is saved
				// right away.
				emsgui.ems.newConfig.set(Config.HIDE_TRAY_ICON, false);
				Main.saveConfigTask.run();
			} catch (Exception ee) {
				Barfers.barf("RemoteControl", ee);
			}
		}
	}

	public void start() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				rc_listener();
			}
		});
		t.setDaemon(true);
		t.setName("RemoteControl listener");
		t.start();
	}

	private void rc_listener() {
		if (socket == null)
			return;
		// Loops until accept fails, for example after the socket is closed; the listener thread
		// then ends.
		while (true) {
			Socket s;
			try {
				s = socket.accept();
			} catch (Exception e) {
				Barfers.barf("RemoteControl rc_listener", e);
				break;
			}
			final Socket s_ = s;
			Thread t = new Thread(new Runnable() {
				public void run() {
					rc_instance(s_);
				}
			});
			t.setDaemon(true);
			t.setName("RemoteControl rc_instance");
			t.start();
		}
	}

	private void rc_instance(Socket s) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s
					.getInputStream()));
			PrintWriter out = new PrintWriter(new OutputStreamWriter(s
					.getOutputStream()));
			String cmd = in.readLine();
			String[] c = Misc.StringSplitWhitespace(cmd);
			// Only "window <arg>" is handled; any other command closes the socket without a reply.
			if ("window".equals(c[0]) && c.length >= 2)
				rcmd_window(out, c[1]);

			out.flush();
			out.close();
		} catch (IOException e) {
		} catch (Exception e) {
			Barfers.barf("RemoteControl rc_instance", e);
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Replies OK for any argument, but only "show" makes the window visible.
	 */
	private void rcmd_window(PrintWriter out, String cmd) {
		if ("show".equals(cmd))
			emsgui.window.setVisible(true);
		out.println("OK");
	}

	public static String sendCommand(Config config, String command) {
		int rcport = config.get(Config.RCPORT, 0);
		if (rcport==0) rcport = DEFAULT_RCPORT;
		return sendCommand(rcport, command);
	}

	public static String sendCommand(EMSGUI emsgui, String command) {
		int rcport = emsgui.ems.newConfig.get(Config.RCPORT, 0);
		if (rcport==0) rcport = DEFAULT_RCPORT;
		return sendCommand(rcport, command);
	}

	public static String sendCommand(int rcport, String command) {
		String reply = null;
		Socket s = new Socket();
		try {
			InetAddress addr = InetAddress.getByAddress(BINDADDR);
			SocketAddress sa = new InetSocketAddress(addr, rcport);
			// The connect timeout is in milliseconds.
			s.connect(sa, 1000); // 1 second
			PrintWriter out = new PrintWriter(new OutputStreamWriter(s
					.getOutputStream()));
			out.println(command);
			out.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(s
					.getInputStream()));
			reply = in.readLine();
			out.close();
		} catch (Exception e) {
		    // Any failure, such as a refused connection, yields "ERR"; a peer that closes without
		    // replying yields null from readLine.
		    reply = "ERR";
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
		return reply;
	}
}
