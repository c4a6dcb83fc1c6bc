/*
 * Stand-in for the remote tunnel server, for runs and tests on this machine.
 *
 * The client in src/main/java is the client of a remote tunnel server that cannot be had here.
 * This is a small working replacement of that server, built with the tests (stubs/ is a test
 * source root of the build) and never part of the program's jar. It listens on 127.0.0.1 only:
 * one TCP port for the HTTP based transports (http, cgi, post) and the UDP port of the same
 * number for the udp transport. It does the server's work as the client's code expects it: the
 * handshake (challenge, NEW authentication checked against the one user name and password given
 * at start, AUTH_OK or AUTH_BAD, server info, the profile of an unpaid account, keepalive
 * interval), tunnelled TCP streams through the shared protocol layer de.priritor.ems (Streams on
 * the server side), its own HTTP proxy behind port 3128, UDP forwards, SIP, port accepts and the
 * voucher dialog (as billing: never paid, nothing redeemed). Its ACL permits this machine only.
 * It ends a session when the unpaid package's autodisconnect (minutes after login) is over.
 *
 * The client sends its secret RSA-encrypted under a key the stand-in does not have, so the
 * stand-in never sends REKEY; runs against it set the client's "rekey" off (and "encryption"
 * off for udp, whose codec keys its IVs with that secret after login).
 *
 * Start: java -cp target/classes:target/test-classes de.priritor.standin.StandIn
 *            --user u1 --password p1 --port 8181 [--accept-port 8182 ...] [--keepalive ms]
 *            [--autodisconnect minutes]
 */
package de.priritor.standin;

import de.priritor.ems.Connection;
import de.priritor.ems.Profile;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class StandIn {

	/** the only address the stand-in listens on and the only one its ACL lets streams reach */
	public static final String BIND = "127.0.0.1";
	static final int DEFAULT_KEEPALIVE = 15000;
	/** minutes of a session of the unpaid package before the stand-in ends it */
	static final int DEFAULT_AUTODISCONNECT = 60;
	/** after the client was told that its time is over, the session ends at the latest this much later */
	static final int AUTODISCONNECT_GRACE = 10000;
	/** a session without any traffic for this long is dropped with its streams */
	static final int SESSION_IDLE_TIMEOUT = 5 * 60 * 1000;
	/** the same for a session that has not logged in (probes of the client's server search) */
	static final int LOGIN_IDLE_TIMEOUT = 60 * 1000;

	static volatile PrintStream log = System.out;

	final Account account;
	final int keepalive;
	final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
	final ServerStreamsFactory streamsFactory;
	final Billing billing = new Billing();
	final List<ServerSocket> acceptSockets = new ArrayList<ServerSocket>();
	HttpFront http;
	UdpFront udp;
	ProxyService proxy;
	ScheduledExecutorService timer;
	volatile boolean stopped;

	StandIn(String user, String password, int keepalive) {
		this.account = new Account(user, password);
		this.keepalive = keepalive;
		this.streamsFactory = ServerStreamsFactory.install();
	}

	/**
	 * Starts a stand-in on 127.0.0.1: TCP and UDP on port (0 = any free port, the same number
	 * for both), and a listening port on the server side for each accept port.
	 */
	public static StandIn start(String user, String password, int port, int[] acceptPorts, int keepalive) throws IOException {
		StandIn s = new StandIn(user, password, keepalive);
		s.startServices(port, acceptPorts);
		return s;
	}

	void startServices(int port, int[] acceptPorts) throws IOException {
		proxy = new ProxyService(this);
		List<Integer> ports = new ArrayList<Integer>();
		for (int ap : acceptPorts) {
			ServerSocket ss = new ServerSocket();
			ss.setReuseAddress(true);
			ss.bind(new InetSocketAddress(InetAddress.getByName(BIND), ap));
			acceptSockets.add(ss);
			ports.add(ss.getLocalPort());
			startAcceptThread(ss);
		}
		account.setPorts(ports);
		account.setProxyPort(proxy.getPort());
		// TCP and UDP share the port number; with port 0 retry until both are free
		for (int tries = 0; ; tries++) {
			http = new HttpFront(this, port);
			try {
				udp = new UdpFront(this, http.getPort());
				break;
			} catch (IOException e) {
				http.stop();
				if (port != 0 || tries > 20)
					throw e;
			}
		}
		timer = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "stand-in periodic");
			t.setDaemon(true);
			return t;
		});
		timer.scheduleWithFixedDelay(this::periodic, 1000, 1000, TimeUnit.MILLISECONDS);
		http.start();
		udp.start();
		log("listening on " + BIND + ":" + getPort() + " (tcp: http, cgi, post; udp: udp), user " + account.user
			+ (ports.isEmpty() ? "" : ", port accepts on " + ports));
	}

	public int getPort() {
		return http.getPort();
	}

	/** the server-side ports whose connections are carried to the client's port accepts */
	public List<Integer> getAcceptPorts() {
		return account.ports;
	}

	public void stop() {
		stopped = true;
		if (timer != null)
			timer.shutdownNow();
		if (http != null)
			http.stop();
		if (udp != null)
			udp.stop();
		if (proxy != null)
			proxy.stop();
		for (ServerSocket ss : acceptSockets) {
			try {
				ss.close();
			} catch (IOException e) {
			}
		}
		for (Session s : sessions.values())
			s.stop();
		sessions.clear();
	}

	/**
	 * The session for a session id as the client shows it (case flags in the first letters),
	 * created when new.
	 */
	Session session(String sidShown, String transport) {
		String sid = sidShown.toLowerCase();
		Session s = sessions.get(sid);
		if (s == null || s.isStopping()) {
			Session n = new Session(this, sid, transport);
			synchronized (sessions) {
				s = sessions.get(sid);
				if (s == null || s.isStopping()) {
					sessions.put(sid, n);
					s = n;
					log("new " + transport + " session " + sid);
				}
			}
		}
		return s;
	}

	void remove(Session s) {
		sessions.remove(s.sid, s);
	}

	/** Profile of the account, only for checks made outside a session (the own HTTP proxy). */
	Profile aclProfile() {
		return account.newProfile();
	}

	private void periodic() {
		long now = System.currentTimeMillis();
		for (Session s : sessions.values()) {
			try {
				if (now - s.lastSeen > (s.authenticated ? SESSION_IDLE_TIMEOUT : LOGIN_IDLE_TIMEOUT)) {
					log("session " + s.sid + " idle, dropped");
					s.stop();
					continue;
				}
				int ad = account.autodisconnect;
				long end = s.authenticatedAt + ad * 60000L;
				if (s.authenticated && ad > 0 && now >= end) {
					// the unpaid package's time is over: tell the client, then end the session
					// once the message has gone out
					if (!s.timeOver) {
						s.timeOver = true;
						log("session " + s.sid + ": " + ad + " minutes over (autodisconnect), ending it");
						s.sendMessage("stop", "AUTODISCONNECT");
					} else if (s.sendq.size() == 0 || now > end + AUTODISCONNECT_GRACE) {
						s.stop();
						continue;
					}
				}
				s.periodic(now);
			} catch (RuntimeException e) {
				log("periodic: " + e);
			}
		}
	}

	/** The newest logged-in session of the user, which gets the connections of port accepts. */
	Session loggedInSession() {
		Session best = null;
		for (Session s : sessions.values())
			if (s.authenticated && !s.isStopping() && (best == null || s.authenticatedAt > best.authenticatedAt))
				best = s;
		return best;
	}

	private void startAcceptThread(final ServerSocket ss) {
		Thread t = new Thread(() -> {
			while (!stopped) {
				Socket sock;
				try {
					sock = ss.accept();
				} catch (IOException e) {
					break;
				}
				Connection c = loggedInSession();
				if (c == null) {
					log("port accept " + ss.getLocalPort() + ": nobody logged in, connection dropped");
					try {
						sock.close();
					} catch (IOException e) {
					}
					continue;
				}
				streamsFactory.startAccepted(sock, ss.getLocalPort(), c);
			}
		}, "stand-in accept " + ss.getLocalPort());
		t.setDaemon(true);
		t.start();
	}

	static void log(String s) {
		PrintStream l = log;
		if (l != null)
			l.println("[stand-in] " + s);
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		String user = null;
		String password = null;
		int port = -1;
		int keepalive = DEFAULT_KEEPALIVE;
		List<Integer> accept = new ArrayList<Integer>();
		int httpsPort = -1;
		int ftpPort = -1;
		int echoPort = -1;
		int dnsPort = -1;
		String dnsDomain = null;
		String httpsTrust = null;
		boolean openvpn = false;
		boolean relay = false;
		int autodisconnect = DEFAULT_AUTODISCONNECT;
		for (int i = 0; i < args.length; i++) {
			String a = args[i];
			String v = i + 1 < args.length ? args[i + 1] : null;
			if (v == null) {
				usage("missing value after " + a);
			} else if ("--user".equals(a)) {
				user = v;
			} else if ("--password".equals(a)) {
				password = v;
			} else if ("--port".equals(a)) {
				port = Integer.parseInt(v);
			} else if ("--accept-port".equals(a)) {
				accept.add(Integer.parseInt(v));
			} else if ("--keepalive".equals(a)) {
				keepalive = Integer.parseInt(v);
			} else if ("--https-port".equals(a)) {
				httpsPort = Integer.parseInt(v); // TLS in front of the http handling (TlsFront)
			} else if ("--ftp-port".equals(a)) {
				ftpPort = Integer.parseInt(v); // FTP control/data channels of the ftp transport (FtpFront)
			} else if ("--echo-port".equals(a)) {
				echoPort = Integer.parseInt(v); // payloads of the echo transport's native stand-in (EchoFront)
			} else if ("--dns-port".equals(a)) {
				dnsPort = Integer.parseInt(v); // authoritative DNS server of the dns transport (DnsFront)
			} else if ("--dns-domain".equals(a)) {
				dnsDomain = v;
			} else if ("--https-truststore".equals(a)) {
				httpsTrust = v; // where TlsFront writes its certificate for the client's JVM
			} else if ("--openvpn".equals(a)) {
				openvpn = Boolean.parseBoolean(v); // an OpenVPN server behind the OpenVPN frames (OpenVPNFront)
			} else if ("--relay".equals(a)) {
				relay = Boolean.parseBoolean(v); // the profile permits relaying for other computers
			} else if ("--autodisconnect".equals(a)) {
				autodisconnect = Integer.parseInt(v); // minutes of the unpaid package's session, 0: no limit
			} else {
				usage("unknown option " + a);
			}
			i++;
		}
		if (user == null || password == null || port < 0)
			usage("--user, --password and --port are required");
		int[] ap = new int[accept.size()];
		for (int i = 0; i < ap.length; i++)
			ap[i] = accept.get(i);
		final StandIn s = start(user, password, port, ap, keepalive);
		s.account.relay = relay;
		s.account.autodisconnect = autodisconnect;
		if (httpsPort >= 0)
			TlsFront.start(s, httpsPort, httpsTrust == null ? null : new java.io.File(httpsTrust));
		if (ftpPort >= 0)
			FtpFront.start(s, ftpPort);
		if (echoPort >= 0)
			new EchoFront(s, echoPort).start();
		if (dnsPort >= 0)
			DnsFront.start(s, dnsPort, dnsDomain == null ? "" : dnsDomain);
		if (openvpn)
			OpenVPNFront.start(s);
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
		// the services run on daemon threads: keep the process until it is killed
		Thread.currentThread().join();
	}

	private static void usage(String problem) {
		System.err.println(problem);
		System.err.println("usage: StandIn --user NAME --password PASS --port N [--accept-port N ...] [--keepalive MS] [--autodisconnect MIN]");
		System.exit(2);
	}
}
