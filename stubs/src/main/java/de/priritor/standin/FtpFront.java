package de.priritor.standin;

import de.priritor.ems.CoDec_bytestream;
import de.priritor.ems.Frame;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The FTP port of the stand-in: the server end of the ftp transport (EMSC_SC_ftp). Each control
 * connection greets with 220, takes USER (any name) and PASS (the session id as the client shows
 * it, with its case flags), TYPE, PASV or PORT (to 127.0.0.1 only), then one transfer: STOR is
 * the uplink, a body of frames from the client read until the data connection closes; RETR is the
 * downlink, an endless body of the session's frames for the client (keepalive frames when idle),
 * as long as it is the session's newest downlink. Frames are coded by CoDec_bytestream, disguised
 * as HttpFront does when the session id says so. The file name does not matter.
 */
class FtpFront implements Runnable {

	static final int READ_TIMEOUT = 5 * 60 * 1000;
	static final int DATA_TIMEOUT = 10000;

	final StandIn server;
	final ServerSocket ss;
	volatile boolean stopped;

	FtpFront(StandIn server, int port) throws IOException {
		this.server = server;
		ss = new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(InetAddress.getByName(StandIn.BIND), port));
	}

	/** Starts FTP on 127.0.0.1:port (0 = any free port) for the running stand-in. */
	static FtpFront start(StandIn server, int port) throws IOException {
		FtpFront f = new FtpFront(server, port);
		Thread t = new Thread(f, "stand-in ftp " + f.getPort());
		t.setDaemon(true);
		t.start();
		StandIn.log("ftp on " + StandIn.BIND + ":" + f.getPort());
		return f;
	}

	int getPort() {
		return ss.getLocalPort();
	}

	void stop() {
		stopped = true;
		try {
			ss.close();
		} catch (IOException e) {
		}
	}

	@Override
	public void run() {
		while (!stopped && !server.stopped) {
			final Socket s;
			try {
				s = ss.accept();
			} catch (IOException e) {
				break;
			}
			Thread t = new Thread(() -> {
				try {
					serve(s);
				} catch (IOException e) {
					// the client went away
				} finally {
					try {
						s.close();
					} catch (IOException e) {
					}
				}
			}, "stand-in ftp control");
			t.setDaemon(true);
			t.start();
		}
	}

	static void reply(OutputStream out, String line) throws IOException {
		out.write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
		out.flush();
	}

	void serve(Socket control) throws IOException {
		control.setSoTimeout(READ_TIMEOUT);
		BufferedReader in = new BufferedReader(new InputStreamReader(control.getInputStream(), StandardCharsets.US_ASCII));
		OutputStream out = control.getOutputStream();
		reply(out, "220 stand-in FTP ready");
		String sidc = null;
		boolean user = false;
		ServerSocket pasv = null;
		InetSocketAddress port = null;
		try {
			String line;
			while ((line = in.readLine()) != null) {
				int sp = line.indexOf(' ');
				String cmd = (sp < 0 ? line : line.substring(0, sp)).toUpperCase();
				String arg = sp < 0 ? "" : line.substring(sp + 1).trim();
				if ("USER".equals(cmd)) {
					user = true;
					sidc = null;
					reply(out, "331 password please");
				} else if ("PASS".equals(cmd)) {
					if (user && HttpFront.isSid(arg)) {
						sidc = arg;
						reply(out, "230 logged in");
					} else {
						reply(out, "530 login incorrect");
					}
				} else if ("QUIT".equals(cmd)) {
					reply(out, "221 bye");
					return;
				} else if (sidc == null) {
					reply(out, "530 please login with USER and PASS");
				} else if ("TYPE".equals(cmd) || "NOOP".equals(cmd)) {
					reply(out, "200 ok");
				} else if ("PASV".equals(cmd)) {
					if (pasv != null)
						pasv.close();
					pasv = new ServerSocket(0, 1, InetAddress.getByName(StandIn.BIND));
					port = null;
					int p = pasv.getLocalPort();
					reply(out, "227 Entering Passive Mode (127,0,0,1," + (p >> 8) + "," + (p & 0xff) + ")");
				} else if ("PORT".equals(cmd)) {
					port = portAddress(arg);
					if (port == null) {
						reply(out, "501 only 127.0.0.1 is served");
					} else {
						if (pasv != null)
							pasv.close();
						pasv = null;
						reply(out, "200 ok");
					}
				} else if ("STOR".equals(cmd) || "RETR".equals(cmd)) {
					if (pasv == null && port == null) {
						reply(out, "425 use PASV or PORT first");
						continue;
					}
					reply(out, "150 opening data connection");
					Socket data = null;
					try {
						if (pasv != null) {
							pasv.setSoTimeout(DATA_TIMEOUT);
							data = pasv.accept();
						} else {
							data = new Socket();
							data.connect(port, DATA_TIMEOUT);
						}
						data.setTcpNoDelay(true);
						if ("STOR".equals(cmd))
							uplink(data, sidc);
						else
							downlink(data, sidc);
						reply(out, "226 transfer complete");
					} catch (IOException e) {
						reply(out, "426 transfer aborted");
					} finally {
						if (data != null)
							data.close();
						if (pasv != null)
							pasv.close();
						pasv = null;
						port = null;
					}
				} else {
					reply(out, "502 not implemented");
				}
			}
		} finally {
			if (pasv != null)
				pasv.close();
		}
	}

	/** The address of a PORT command, only when it is this machine's 127.0.0.1. */
	static InetSocketAddress portAddress(String arg) {
		String[] n = arg.split(",");
		if (n.length != 6 || !(n[0] + "." + n[1] + "." + n[2] + "." + n[3]).equals(StandIn.BIND))
			return null;
		try {
			return new InetSocketAddress(StandIn.BIND, (Integer.parseInt(n[4].trim()) << 8) | Integer.parseInt(n[5].trim()));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** STOR: the frames from the client, until the data connection closes. */
	void uplink(Socket data, String sidc) throws IOException {
		Session session = server.session(sidc, "ftp");
		data.setSoTimeout(READ_TIMEOUT);
		CoDec_bytestream codec = new CoDec_bytestream();
		codec.setRXDisguiser(HttpFront.disguiser(sidc, session, "uplink"));
		InputStream is = data.getInputStream();
		byte[] buf = new byte[16384];
		int n;
		while ((n = is.read(buf)) >= 0 && !session.isStopping()) {
			Frame f = codec.Server_decode(buf, n);
			while (f != null) {
				session.receiveFrame(f);
				f = codec.Server_decode(null);
			}
			if (codec.badState())
				throw new IOException("garbled frames");
		}
	}

	/** RETR: the frames for the client, as long as this is the session's newest downlink. */
	void downlink(Socket data, String sidc) throws IOException {
		Session session = server.session(sidc, "ftp");
		CoDec_bytestream codec = new CoDec_bytestream();
		codec.setTXDisguiser(HttpFront.disguiser(sidc, session, "downlink"));
		OutputStream os = data.getOutputStream();
		Object me = new Object();
		session.downlinkOwner = me;
		if (!session.authenticated)
			session.sendChallenge();
		long lastWrite = System.currentTimeMillis();
		byte[] buf = new byte[4 * Frame.BUFFER_SIZE + 1024];
		while (session.downlinkOwner == me && !session.isStopping() && !stopped) {
			long wait = Math.max(1, server.keepalive - (System.currentTimeMillis() - lastWrite));
			Frame f = session.nextFrame(wait);
			if (f == null) {
				if (System.currentTimeMillis() - lastWrite < server.keepalive)
					continue;
				f = Frame.getInstance(Frame.FRAME_KEEPALIVE);
			}
			int len = codec.Server_encode(buf, f);
			try {
				os.write(buf, 0, len);
				os.flush();
			} catch (IOException e) {
				if (f.getType() != Frame.FRAME_KEEPALIVE)
					session.pushback(f);
				throw e;
			}
			lastWrite = System.currentTimeMillis();
			session.lastSeen = lastWrite;
			session.policeDownlink(f, len);
		}
	}
}
