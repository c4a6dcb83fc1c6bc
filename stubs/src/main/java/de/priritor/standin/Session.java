package de.priritor.standin;

import de.priritor.Misc;
import de.priritor.Runq_Runnable;
import de.priritor.ems.Connection;
import de.priritor.ems.Dump;
import de.priritor.ems.Frame;
import de.priritor.ems.FrameQueue;
import de.priritor.ems.Policer;
import de.priritor.ems.Profile;
import de.priritor.ems.ProtocolDetector;
import de.priritor.ems.Stream;
import de.priritor.ems.StreamRegisterConcurrent;
import de.priritor.ems.Streams;
import de.priritor.ems.UserInterface;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One client session on the server side: the server's Connection. Frames from the client come
 * in through receiveFrame (from whichever transport carries them); frames for the client go into
 * a FrameQueue that the transport drains (nextFrame). Handles the login, the named messages, the
 * stream frames (through the project's Streams) and the UDP and SIP forwards.
 */
class Session implements Connection {

	static final String SERVER_VERSION = "stand-in 1.0";
	static final int SEND_QUEUE_SIZE = 100;
	static final int MAX_BUFFERSIZE = 8192;
	static final int MIN_BUFFERSIZE = 128;
	static final int UDP_PAYLOAD = 1400;

	final StandIn server;
	final String sid;
	final String transport;
	final FrameQueue sendq = new FrameQueue(SEND_QUEUE_SIZE);
	final StreamRegisterConcurrent streams = new StreamRegisterConcurrent();
	final HashMap<Integer, Object> openPending = new HashMap<Integer, Object>();
	final AtomicInteger lastStreamId = new AtomicInteger();
	final Forwards forwards;
	final Object signal = new Object();
	/** held by the one post request of the session that waits for frames */
	final ReentrantLock postLock = new ReentrantLock();
	final Policer policer = new Policer() {
		@Override
		public String getPolicerType() {
			return "stand-in (unlimited)";
		}
	};

	volatile String challenge;
	volatile boolean authenticated;
	volatile long authenticatedAt;
	/** the client was told that the unpaid package's time is over (StandIn.periodic) */
	volatile boolean timeOver;
	volatile String user;
	volatile Profile profile;
	volatile boolean stopping;
	volatile long lastSeen = System.currentTimeMillis();
	volatile int minBuffersize;
	/** the current owner of the downlink (http/cgi GET, udp sender); an older one gives up */
	volatile Object downlinkOwner;

	Session(StandIn server, String sid, String transport) {
		this.server = server;
		this.sid = sid;
		this.transport = transport;
		this.forwards = new Forwards(this);
		sendq.fairqueue(true);
	}

	/* ------------------------------------------------------------------ frames to the client */

	/**
	 * The next frame for the client, waiting up to waitMs for one; null if none came (or the
	 * session stopped).
	 */
	Frame nextFrame(long waitMs) {
		long until = System.currentTimeMillis() + waitMs;
		while (true) {
			Frame f = sendq.dequeue();
			if (f != null || stopping)
				return f;
			long left = until - System.currentTimeMillis();
			if (left <= 0)
				return null;
			synchronized (signal) {
				if (sendq.size() == 0 && !stopping) {
					try {
						signal.wait(left);
					} catch (InterruptedException e) {
						return null;
					}
				}
			}
		}
	}

	/** A frame taken by nextFrame could not be delivered: it goes first again. */
	void pushback(Frame f) {
		sendq.pushback(f);
		wakeup();
	}

	void wakeup() {
		synchronized (signal) {
			signal.notifyAll();
		}
	}

	/** Sleep that the account's downlink bandwidth asks for after sending a frame. */
	void policeDownlink(Frame f, int len) {
		Profile p = profile;
		if (p == null)
			return;
		int sleep = p.policeFrameDownlink(f, len);
		if (sleep > 0) {
			try {
				Thread.sleep(sleep);
			} catch (InterruptedException e) {
			}
		}
	}

	@Override
	public void sendFrame(Frame f) {
		sendFrame(f, 0);
	}

	@Override
	public void sendFrame(Frame f, int hogIndex) {
		sendFrame(f, hogIndex, false);
	}

	@Override
	public boolean sendFrame(Frame f, int hogIndex, boolean dontblock) {
		if (stopping)
			return false;
		boolean queued = sendq.enqueue(f, null, hogIndex, dontblock);
		if (queued)
			wakeup();
		return queued;
	}

	void sendMessage(String name, byte[] data) {
		byte[] n = name.getBytes(StandardCharsets.UTF_8);
		byte[] b = new byte[n.length + 1 + data.length];
		System.arraycopy(n, 0, b, 0, n.length);
		System.arraycopy(data, 0, b, n.length + 1, data.length);
		sendFrame(Frame.getInstance(Frame.FRAME_MESSAGE, b));
	}

	void sendMessage(String name, String text) {
		sendMessage(name, text.getBytes(StandardCharsets.UTF_8));
	}

	/** "note" message: a key for the client (AUTH_OK, AUTH_BAD, ...) and an optional text */
	void sendNote(String key, String text) {
		sendMessage("note", text == null ? key : key + '\0' + text);
	}

	void sendChallenge() {
		String c = challenge;
		if (c == null) {
			SecureRandom r = new SecureRandom();
			StringBuilder sb = new StringBuilder(24);
			for (int i = 0; i < 24; i++)
				sb.append((char) ('a' + r.nextInt(26)));
			c = sb.toString();
			challenge = c;
		}
		sendFrame(Frame.getInstance(Frame.FRAME_CHALLENGE, c));
	}

	void sendProfile() {
		Profile p = profile;
		if (p != null)
			sendMessage("profile", p.packUp());
	}

	void sendServerInfo() {
		sendMessage("version", SERVER_VERSION);
		sendMessage("identity", StandIn.BIND + ":" + StandIn.BIND);
		sendMessage("external_ip", Misc.IPDottedToBytes(StandIn.BIND));
		sendMessage("country", "ZZ");
	}

	/* ------------------------------------------------------------------ frames from the client */

	void receiveFrame(Frame f) {
		if (f == null || stopping)
			return;
		lastSeen = System.currentTimeMillis();
		int type = f.getType();
		if (type < 0)
			return;
		if (type == OpenVPNFront.TYPE) { // OpenVPN datagram of an association (stream id)
			OpenVPNFront o = OpenVPNFront.running;
			if (authenticated && o != null)
				o.receive(this, f);
			return;
		}
		if (f.getStreamId() != 0) {
			receiveStreamFrame(f);
			return;
		}
		switch (type) {
		case Frame.FRAME_KEEPALIVE: // keepalive
			break;
		case Frame.FRAME_USERPASS: // authentication
			receiveAuthentication(f.getString());
			break;
		case Frame.FRAME_MESSAGE: // named message
			receiveMessage(f);
			break;
		case Frame.FRAME_UDP: // UDP forward
			if (authenticated)
				forwards.receive(f);
			break;
		case Frame.FRAME_PING: // ping
			sendFrame(Frame.getInstance(Frame.FRAME_PONG, f.getDataBuffer(), f.getDataLength()));
			break;
		case Frame.FRAME_REKEY: // rekey: needs the client's secret, which the stand-in does not have
			StandIn.log("session " + sid + ": client sent REKEY, which the stand-in cannot follow; run the client with rekey false");
			break;
		case Frame.FRAME_SIP: // SIP
			if (authenticated)
				forwards.receive(f);
			break;
		case Frame.FRAME_CONNMETHOD: // connection method report
			StandIn.log("session " + sid + ": connection method reported (" + f.getDataLength() + " bytes)");
			break;
		case Frame.FRAME_VOUCHER: // voucher dialog
			String reply = server.billing.voucherDialog(f.getString());
			if (reply != null)
				sendFrame(Frame.getInstance(Frame.FRAME_VOUCHER, reply.getBytes(StandardCharsets.UTF_8)));
			break;
		case Frame.FRAME_PARAM: // parameter "name value"
			receiveParameter(f.getString());
			break;
		default: // keepalive interval of the client, barf, pong, ...: nothing to do
			break;
		}
	}

	private void receiveStreamFrame(Frame f) {
		int type = f.getType();
		int id = f.getStreamId();
		Stream s = streams.get(id);
		if (s != null) {
			if (type == Frame.FRAME_OPEN_STREAM)
				s.resendOpenAcknowledge();
			else
				s.receiveFrame(f);
			return;
		}
		if (type == Frame.FRAME_OPEN_STREAM) {
			if (!authenticated) {
				sendFrame(Frame.getInstance(Frame.FRAME_REJECT_STREAM, id, "not logged in"));
				return;
			}
			server.streamsFactory.openStream(this, f);
		} else if (type == Frame.FRAME_REJECT_STREAM) {
			Streams.rejectStream(this, f);
		} else if ((type == Frame.FRAME_STREAM_DATA || type == Frame.FRAME_URGENT_DATA) && !isOpenPending(id)) {
			// data for a stream the server does not know (any more)
			sendFrame(Frame.getInstance(Frame.FRAME_REJECT_STREAM, id, "no such stream"));
		}
	}

	private void receiveAuthentication(String text) {
		if (text == null || !text.startsWith("NEW ")) {
			StandIn.log("session " + sid + ": unknown authentication method");
			sendNote("AUTH_BAD", null);
			return;
		}
		if (challenge == null) {
			// an authentication for a challenge of an earlier server run: challenge it again
			sendChallenge();
			return;
		}
		String[] p = Misc.StringSplit(text.substring(4), ':', 5);
		String name = p[0];
		String response = p.length > 1 ? p[1] : null;
		if (!server.account.checkResponse(challenge, name, response)) {
			StandIn.log("session " + sid + ": login of \"" + name + "\" refused (wrong user name or password)");
			sendNote("AUTH_BAD", null);
			return;
		}
		if (!authenticated) {
			Profile pr = server.account.newProfile();
			profile = pr;
			user = name;
			sendq.fairqueue(pr.fairqueue);
			authenticatedAt = System.currentTimeMillis();
			authenticated = true;
			StandIn.log("session " + sid + ": " + name + " logged in (" + transport + "), package " + pr.name);
		}
		sendNote("AUTH_OK", null);
		sendProfile();
		sendFrame(Frame.getInstance(Frame.FRAME_KEEPALIVE_INTERVAL, Integer.toString(server.keepalive)));
	}

	private void receiveMessage(Frame f) {
		byte[] data = f.getDataBuffer();
		int dlen = f.getDataLength();
		if (data == null)
			return;
		int pos = 0;
		while (pos < dlen && data[pos] != 0)
			pos++;
		String name = new String(data, 0, pos, StandardCharsets.UTF_8);
		int mstart = Math.min(pos + 1, dlen);
		byte[] message = new byte[dlen - mstart];
		System.arraycopy(data, mstart, message, 0, message.length);
		if ("version".equals(name)) {
			String cv = new String(message, StandardCharsets.UTF_8);
			StandIn.log("session " + sid + ": client version " + cv);
			sendServerInfo();
			byte[] versions = server.billing.clientVersions(cv);
			if (versions != null)
				sendMessage("cli_ver", versions);
		} else if ("send_version".equals(name)) {
			sendServerInfo();
		} else if ("send_challenge".equals(name)) {
			sendChallenge();
		} else if ("send_profile".equals(name)) {
			if (authenticated)
				sendProfile();
			else
				sendChallenge();
		} else if ("setbwup".equals(name) || "setbwdn".equals(name)) {
			Profile p = profile;
			if (p != null && message.length >= 4) {
				int bw = Misc.bytesToInt(message);
				if ("setbwup".equals(name))
					p.setDesiredUplinkBandwidth(bw);
				else
					p.setDesiredDownlinkBandwidth(bw);
			}
		} else if ("stop".equals(name)) {
			StandIn.log("session " + sid + ": client stopped");
			stop();
		}
		// language, clid_problem: nothing to do
	}

	private void receiveParameter(String s) {
		if (s == null)
			return;
		String[] p = Misc.StringSplitWhitespace(s);
		if (p.length >= 2 && "min_buffersize".equals(p[0])) {
			int v = Misc.extractInt(p[1]);
			if (v > 0)
				minBuffersize = Math.min(v, MAX_BUFFERSIZE);
		}
	}

	void periodic(long now) {
		streams.doPeriodic(now);
		Profile p = profile;
		if (p != null)
			p.periodic();
		forwards.periodic(now);
	}

	/* ------------------------------------------------------------------ Connection */

	@Override
	public String get_session_id() {
		return sid;
	}

	@Override
	public String get_user_name() {
		return user;
	}

	@Override
	public boolean get_user_allow_http() {
		return true;
	}

	@Override
	public boolean get_user_biterrors() {
		return false;
	}

	@Override
	public List<String> getBlockedProtocols() {
		return null;
	}

	@Override
	public ProtocolDetector makeNewProtocolDetector() {
		return null;
	}

	@Override
	public void registerOpenPending(int streamid) {
		synchronized (openPending) {
			openPending.put(streamid, null);
		}
	}

	@Override
	public void unregisterOpenPending(int streamid) {
		synchronized (openPending) {
			openPending.remove(streamid);
		}
	}

	@Override
	public void registerSocketOpenPending(int streamid, Object socket) {
		synchronized (openPending) {
			openPending.put(streamid, socket);
		}
	}

	@Override
	public void closeSocketOpenPending(int streamid) {
		synchronized (openPending) {
			Object s = openPending.get(streamid);
			try {
				if (s instanceof ServerSocket)
					((ServerSocket) s).close();
				else if (s instanceof Socket)
					((Socket) s).close();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public boolean isOpenPending(int streamid) {
		synchronized (openPending) {
			return openPending.containsKey(streamid);
		}
	}

	@Override
	public int getNumOfOpenPending() {
		synchronized (openPending) {
			return openPending.size();
		}
	}

	@Override
	public Object getConfig() {
		return null;
	}

	@Override
	public String figureOutLocalIP() {
		return StandIn.BIND;
	}

	@Override
	public boolean isLocalIPAddress(String ip) {
		try {
			return InetAddress.getByName(ip).isLoopbackAddress();
		} catch (UnknownHostException e) {
			return false;
		}
	}

	/** The client uses even stream ids, the server odd ones. */
	@Override
	public int assignStreamId() {
		return ((lastStreamId.incrementAndGet() << 1) | 1) & 0x7fffffff;
	}

	@Override
	public int getNumOfStreams() {
		return streams.size();
	}

	@Override
	public boolean isServerSide() {
		return true;
	}

	@Override
	public int getState() {
		return authenticated ? 1 : 0;
	}

	@Override
	public void sendUserMessage(String s) {
		sendNote("INFO", s.replace('\t', ' '));
	}

	@Override
	public void sendNotify(String topic, String s) {
		sendNote(topic, s);
	}

	@Override
	public boolean registerStream(Stream s) {
		if (stopping)
			return false;
		streams.add(s);
		return true;
	}

	@Override
	public void unregisterStream(Stream s) {
		streams.remove(s);
	}

	@Override
	public boolean tooManyStreams() {
		Profile p = profile;
		return p != null && p.streams > 0 && streams.size() >= p.streams;
	}

	@Override
	public boolean isActive() {
		return !stopping;
	}

	@Override
	public boolean isStopping() {
		return stopping;
	}

	@Override
	public void stop() {
		if (stopping)
			return;
		stopping = true;
		for (Stream s : streams.getAll())
			if (s != null)
				s.stop(true);
		streams.removeAll();
		forwards.stop();
		sendq.stop();
		Profile p = profile;
		if (p != null)
			p.stop();
		wakeup();
		server.remove(this);
	}

	@Override
	public void underlyingNetworkHasChanged() {
	}

	@Override
	public Profile getProfile() {
		return profile;
	}

	@Override
	public String getProtoName() {
		return transport;
	}

	@Override
	public int txBandwidth() {
		Profile p = profile;
		return p != null ? p.actual_bw_downlink : 0;
	}

	@Override
	public int rxBandwidth() {
		Profile p = profile;
		return p != null ? p.actual_bw_uplink : 0;
	}

	@Override
	public int getDesirableQueueSize() {
		return SEND_QUEUE_SIZE;
	}

	/** Bytes read from a stream's socket per frame: by the downlink bandwidth, as the client does. */
	@Override
	public int txBufferSize() {
		if ("udp".equals(transport))
			return UDP_PAYLOAD;
		int bw = txBandwidth();
		if (bw == 0)
			bw = 65536;
		int size = Math.max(bw / 128, minBuffersize);
		return Math.max(MIN_BUFFERSIZE, Math.min(MAX_BUFFERSIZE, size));
	}

	@Override
	public Dump dump() {
		return null;
	}

	@Override
	public void gc() {
	}

	@Override
	public void report_stream(Stream stream, String what) {
	}

	@Override
	public void report(String what, Map<String, Object> stats) {
		StandIn.log("session " + sid + ": " + what + " " + stats);
	}

	@Override
	public void report_stream_connection(Map<String, Object> stats, String what, int level) {
	}

	@Override
	public String current_server() {
		return StandIn.BIND;
	}

	@Override
	public void backlog(Runq_Runnable task) {
		sendq.backlog(task);
	}

	@Override
	public void removeFromBacklog(Runq_Runnable task) {
		sendq.removeFromBacklog(task);
	}

	@Override
	public Policer getPolicer() {
		return policer;
	}

	@Override
	public boolean fast_retransmit() {
		return !"cgi".equals(transport);
	}

	@Override
	public int getMaxBufferSize() {
		return "udp".equals(transport) ? UDP_PAYLOAD : MAX_BUFFERSIZE;
	}

	@Override
	public int getMinBufferSize() {
		return minBuffersize;
	}

	@Override
	public int getQueueLevel() {
		return sendq.getQueueLevel();
	}

	@Override
	public boolean raise_priority() {
		return false;
	}

	@Override
	public UserInterface getUserInterface() {
		return null;
	}
}
