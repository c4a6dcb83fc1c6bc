package de.priritor.emsc;

import de.priritor.Barfers;
import de.priritor.Log;
import de.priritor.Misc;
import de.priritor.ThreadFreezer;
import de.priritor.ems.CoDec_bytestream;
import de.priritor.ems.Connection;
import de.priritor.ems.Disguiser;
import de.priritor.ems.DisguiserAES;
import de.priritor.ems.DisguiserRandom;
import de.priritor.ems.Frame;
import de.priritor.emsc.lang.Xlate;
import de.priritor.utils.Charsets;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * The tunnel as two FTP transfers, each on its own control connection: the frames for the server
 * are the body of an endless STOR (uplink), the frames for the client that of an endless RETR
 * (downlink), both coded by CoDec_bytestream. Login is USER with the user name and PASS with the
 * session id as shown (its case flags tell encryption and AES, as with http); the password itself
 * only answers the challenge inside the frames. ftp_mode "active" opens the data connection by
 * PORT, anything else by PASV; with ftpproxy and ftpproxyport set, the control connection goes to
 * that FTP proxy and USER names the server as user@host[:port].
 */
public class EMSC_SC_ftp extends EMSC_SC {

	static final int KEEPALIVE = 20000;
	static final int READ_TIMEOUT = MAXIMUM_KEEPALIVE_INTERVAL * 3 / 2;

	final ThreadFreezer uplinkFreezer = new ThreadFreezer();
	String session_id_connect;
	volatile boolean stop_links;
	volatile boolean worked;
	volatile boolean version_sent;
	volatile Socket[] uplink; // control, data
	volatile Socket[] downlink;

	public EMSC_SC_ftp(final EMS pems, final Connection pc, final String ptest_server) {
		super(pems,pc,ptest_server);
	}

	@Override
	void startConnection() {
		if (refuseToRun()) return;
		super.startConnection();
		boolean e = ems.newConfig.get(Config.ENCRYPTION, Boolean.valueOf(false)).booleanValue();
		boolean a = e && ems.newConfig.get(Config.AES, Boolean.valueOf(false)).booleanValue();
		// first letter upper case: encryption, third letter upper case: AES
		StringBuilder sb = new StringBuilder(session_id);
		if (e) sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
		if (a) sb.setCharAt(2, Character.toUpperCase(sb.charAt(2)));
		session_id_connect = sb.toString();
		if (!flag_test && !ems.newConfig.get(Config.FOLLOW_SERVER_RECOMMENDATIONS, Boolean.valueOf(false)).booleanValue())
			current_server = ems.newConfig.get(Config.TUNNELHOST);
		startLink(true);
		startLink(false);
	}

	void startLink(final boolean up) {
		Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						linkThread(up);
					} catch (final Exception e) {
						Barfers.barf("EMSC_SC_ftp.linkThread", e);
					}
				}
			});
		t.setName("EMSC_SC_ftp " + (up ? "uplink" : "downlink"));
		t.start();
	}

	/** Opens the transfer of one direction, carries frames on it until it breaks, and opens it again. */
	void linkThread(final boolean up) {
		while (!stop_links) {
			if (detectStandby()) return;
			Socket[] link;
			try {
				link = openTransfer(up);
			} catch (final IOException e) {
				if (stop_links) return;
				// a server that never answered counts as a failed connection, a broken link is re-opened
				if (flag_test || !worked) {
					synchronized (uplinkFreezer) { // only the first of the two links reports it
						if (stop_links) return;
						stop_links = true;
					}
					Log.getLog().error(Xlate.get("SC_FAILED_AGAIN", current_server) + " (" + e.getMessage() + ")");
					if (!flag_test) ems.connectionFailed();
					return;
				}
				Log.getLog().warn(Xlate.get("SC_FAILED_AGAIN", current_server));
				uplinkFreezer.sleep(ems.newConfig.get(Config.RECONNECT_DELAY, Integer.valueOf(5000)).intValue());
				continue;
			}
			worked = true;
			if (up) uplink = link; else downlink = link;
			signalConnectionStateChanged();
			boolean both;
			synchronized (uplinkFreezer) { // the link that completes the pair sends the version, once
				both = !version_sent && uplink != null && downlink != null;
				if (both) version_sent = true;
			}
			if (both) {
				sendVersion();
				reportConnectionMethod();
			}
			try {
				if (up) sendFrames(link[1]); else receiveFrames(link[1]);
			} catch (final IOException e) {
				if (!stop_links && !flag_test) Log.getLog().notice((up ? "uplink" : "downlink") + " failed, will re-open it");
			}
			if (up) uplink = null; else downlink = null;
			close(link);
			signalConnectionStateChanged();
			if (flag_test) stop_links = true;
		}
	}

	/** Control connection, login, data connection and STOR (uplink) or RETR (downlink): control and data socket. */
	Socket[] openTransfer(final boolean up) throws IOException {
		String host = U2.decode(current_server);
		int port = ems.newConfig.get(Config.TUNNELPORT, Integer.valueOf(0)).intValue();
		if (ems.newConfig.get(Config.AVOID_DNS, Boolean.valueOf(false)).booleanValue() && !Misc.looksLikeIP(host)) {
			final String[] ips = TableResolver.lookupIPs(host, 0);
			if (ips != null && ips.length > 0) host = ips[0];
		}
		String user = username;
		String chost = host;
		int cport = port;
		final String proxy = ems.newConfig.get(Config.FTPPROXY);
		final int proxyport = ems.newConfig.get(Config.FTPPROXYPORT, Integer.valueOf(0)).intValue();
		if (proxy != null && proxy.length() > 0 && proxyport != 0) {
			user = username + '@' + host + (port == 21 ? "" : ":" + port);
			chost = proxy;
			cport = proxyport;
		}
		final int timeout = ems.newConfig.get(Config.CONNECT_TIMEOUT, Integer.valueOf(0)).intValue();
		final Socket control = new Socket();
		Socket data = null;
		ServerSocket active = null;
		try {
			control.connect(new InetSocketAddress(chost, cport), timeout);
			control.setSoTimeout(timeout > 0 ? timeout : READ_TIMEOUT);
			addConnectedVia(control.getInetAddress().getHostAddress());
			final BufferedReader in = new BufferedReader(new InputStreamReader(control.getInputStream(), Charsets.US_ASCII));
			final OutputStream out = control.getOutputStream();
			expect(in, null, null, 220);
			if (expect(in, out, "USER " + user, 230, 331) == 331)
				expect(in, out, "PASS " + session_id_connect, 230);
			expect(in, out, "TYPE I", 200);
			if ("active".equalsIgnoreCase(ems.newConfig.get(Config.FTP_MODE))) {
				active = new ServerSocket(0, 1, control.getLocalAddress());
				final byte[] a = control.getLocalAddress().getAddress();
				final int p = active.getLocalPort();
				expect(in, out, "PORT " + (a[0] & 0xff) + ',' + (a[1] & 0xff) + ',' + (a[2] & 0xff) + ',' + (a[3] & 0xff)
					+ ',' + (p >> 8) + ',' + (p & 0xff), 200);
			} else {
				// the data connection goes to the host of the control connection, the reply gives its port
				final String r = reply(in, out, "PASV", 227);
				final List<Integer> n = new ArrayList<Integer>();
				for (String s : r.substring(r.indexOf('(') + 1).split("[,)]")) {
					if (n.size() < 6) n.add(Integer.valueOf(Misc.extractInt(s)));
				}
				if (n.size() < 6) throw new IOException("bad PASV reply: " + r);
				data = new Socket();
				data.connect(new InetSocketAddress(control.getInetAddress(), (n.get(4) << 8) | n.get(5)), timeout);
			}
			expect(in, out, (up ? "STOR " : "RETR ") + fileName(), 125, 150);
			if (active != null) {
				active.setSoTimeout(timeout > 0 ? timeout : READ_TIMEOUT);
				data = active.accept();
			}
			data.setTcpNoDelay(true);
			data.setSoTimeout(up ? 0 : READ_TIMEOUT);
			return new Socket[] { control, data };
		} catch (final IOException e) {
			close(new Socket[] { control, data });
			throw e;
		} catch (final RuntimeException e) {
			close(new Socket[] { control, data });
			throw new IOException(e.toString());
		} finally {
			if (active != null) active.close();
		}
	}

	/** the file name: the session id with one of the configured suffixes */
	String fileName() {
		final List<String> sfx = new ArrayList<String>(ems.newConfig.get(Config.FTP_POSSIBLE_SUFFIXES));
		if (sfx.isEmpty()) return session_id;
		return session_id + '.' + sfx.get(new SecureRandom().nextInt(sfx.size()));
	}

	/** Sends a command (if any) and returns the code of the reply, which must be one of codes. */
	static int expect(final BufferedReader in, final OutputStream out, final String cmd, final int... codes) throws IOException {
		final String r = reply(in, out, cmd, codes);
		return Misc.extractInt(r.substring(0, 3));
	}

	static String reply(final BufferedReader in, final OutputStream out, final String cmd, final int... codes) throws IOException {
		if (cmd != null) {
			out.write((cmd + "\r\n").getBytes(Charsets.US_ASCII));
			out.flush();
		}
		String line;
		// a multi-line reply ends with the line of the code followed by a space
		do {
			line = in.readLine();
			if (line == null) throw new IOException("control connection closed");
		} while (line.length() < 4 || line.charAt(3) != ' ' || !Character.isDigit(line.charAt(0)));
		final int code = Misc.extractInt(line.substring(0, 3));
		for (int c : codes) {
			if (c == code) return line;
		}
		throw new IOException((cmd == null ? "greeting" : cmd.startsWith("PASS") ? "PASS" : cmd) + ": " + line);
	}

	Disguiser disguiser(final String direction) {
		if (!ems.newConfig.get(Config.ENCRYPTION, Boolean.valueOf(false)).booleanValue()) return null;
		if (ems.newConfig.get(Config.AES, Boolean.valueOf(false)).booleanValue()) return new DisguiserAES(session_id + direction);
		return new DisguiserRandom(session_id + direction);
	}

	/** STOR body: the frames of the send queue, a keepalive frame when nothing was sent for a while */
	void sendFrames(final Socket data) throws IOException {
		final OutputStream os = data.getOutputStream();
		final CoDec_bytestream codec = new CoDec_bytestream();
		final Disguiser d = disguiser("uplink");
		txd = d;
		codec.setTXDisguiser(d);
		final byte[] buf = new byte[4 * Frame.BUFFER_SIZE + 1024];
		long lastSent = System.currentTimeMillis();
		while (!stop_links) {
			Frame f = null;
			if (rekeyFlag && authenticated) {
				f = generateRekeyFrame();
			} else {
				f = sendq.dequeue();
			}
			if (f == null) {
				synchronized (uplinkFreezer) {
					if (sendq.size() == 0 && !rekeyFlag) uplinkFreezer.sleep(KEEPALIVE - (System.currentTimeMillis() - lastSent));
				}
				if (sendq.size() > 0 || System.currentTimeMillis() - lastSent < KEEPALIVE) continue;
				f = Frame.getInstance(Frame.FRAME_KEEPALIVE);
			}
			final int l = codec.Client_encode(buf, f);
			try {
				os.write(buf, 0, l);
				os.flush();
			} catch (final IOException e) {
				if (f.getType() != Frame.FRAME_KEEPALIVE && f.getType() != Frame.FRAME_REKEY) sendq.pushback(f);
				throw e;
			}
			sentBytes(l);
			lastSent = System.currentTimeMillis();
			if (f.getType() == Frame.FRAME_REKEY) {
				rekeyFlag = false;
				if (d != null) d.seed(session_id, encryption_secret, f.getDataBuffer(), f.getDataLength());
			}
			final int sleep = calculateSleep(f, l);
			if (sleep > 0) {
				try {
					Thread.sleep(sleep);
				} catch (final InterruptedException e) {
				}
			}
		}
	}

	/** RETR body: the frames from the server */
	void receiveFrames(final Socket data) throws IOException {
		final InputStream is = data.getInputStream();
		final CoDec_bytestream codec = new CoDec_bytestream();
		rxd = disguiser("downlink");
		codec.setRXDisguiser(rxd);
		final byte[] buf = new byte[4 * Frame.BUFFER_SIZE + 1024];
		while (!stop_links) {
			final int n = is.read(buf);
			if (n < 0) throw new IOException("closed by the server");
			receivedBytes(n);
			Frame f = codec.Client_decode(buf, n);
			while (f != null) {
				receiveFrame(f);
				f = codec.Client_decode(null);
			}
			if (codec.badState()) throw new IOException("garbled frames");
		}
	}

	static void close(final Socket[] link) {
		for (Socket s : link) {
			try {
				if (s != null) s.close();
			} catch (final IOException e) {
			}
		}
	}

	@Override
	public boolean sendFrame(final Frame f, final int hogIndex, final boolean dontblock) {
		sendFrame_dump(f);
		final boolean queued = sendq.enqueue(f, null, hogIndex, dontblock);
		if (queued) triggerTX();
		return queued;
	}

	@Override
	public boolean isActive() {
		return uplink != null && downlink != null;
	}

	@Override
	public String getServerConnectionLocalIP() {
		Socket[] l = uplink;
		if (l == null) l = downlink;
		if (l == null) return null;
		final InetAddress ia = l[0].getLocalAddress();
		return ia.getHostAddress();
	}

	@Override
	public void stopLink() {
		stop_links = true;
		final Socket[] u = uplink, d = downlink;
		if (u != null) close(u);
		if (d != null) close(d);
		triggerTX();
		this.sendq.stop();
		super.stopThreads();
	}

	@Override
	void triggerTX() {
		uplinkFreezer.thaw();
	}

	@Override
	boolean avoidServerHopping() {
		return false;
	}

	@Override
	public String getProtoName() {
		return "ftp";
	}

	@Override
	public String getAdditionalConnectionInfo() {
		return null;
	}

	@Override
	public boolean protocolUsesIVInsteadOfRekey() {
		return false;
	}

	@Override
	public boolean fast_retransmit() {
		return true;
	}

}
