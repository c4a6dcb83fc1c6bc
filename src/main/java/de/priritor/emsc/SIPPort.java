/*
 * Relays SIP signalling between local UDP clients and a remote server reached through a framed
 * connection, rewriting addresses and media ports so that each side talks only to this relay.
 * start() binds one UDP socket per local IPv4 address and runs a listener thread on each, and
 * every datagram goes through dealWithClientPacket, which finds or creates the client's
 * SendResponseTo, waits for a server-assigned address and port, rewrites headers and SDP, and
 * sends a FRAME_SIP frame. Frames coming back enter at the static receiveFrame, which finds the
 * owning SIPPort through the static uaid table and calls _receiveFrame to rewrite in the other
 * direction and send a datagram to the client. Both directions share the sendResponseTo map and
 * the media map of UDPForwarder objects, while periodic() expires idle clients and stop() shuts
 * everything down.
 */
package de.priritor.emsc;

import de.priritor.Barfers;
import de.priritor.Log;
import de.priritor.Misc;
import de.priritor.SparseArray;
import de.priritor.ems.Connection;
import de.priritor.ems.Dump;
import de.priritor.ems.Frame;
import de.priritor.utils.Charsets;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SIPPort {

    /**
     * Size of each receive buffer; _receiveFrame also drops any server frame whose SIP part is
     * longer than this.
     */
    static final int BUFSIZE = 1500;

    EMSC_ServerConnection sc;
    int port;
    String sip_proxy;
    int sip_proxy_port;

    String media_endpoint_ip;

    /**
     * Shared by every listener thread; set by stop() or by a receive error on any socket, which
     * ends all listener loops at their next check.
     */
    volatile boolean stop;

    /**
     * Each client is stored under two keys, "host:port" of its datagrams and its uaid as a decimal
     * string, and periodic() removes both; all access synchronizes on the map itself.
     */
    final Map<String, SendResponseTo> sendResponseTo;
    /**
     * One forwarder per media type taken from an SDP m= line (for example "audio"), shared by both
     * directions, so later messages for the same media type reuse it.
     */
    final Map<String, UDPForwarder> media;
    final ArrayList<DatagramSocket> sockets;

    /**
     * Maps a uaid to the SIPPort that owns it; filled by the SendResponseTo constructor and
     * emptied by SendResponseTo.stop, and used by receiveFrame to route server frames.
     */
    static final SparseArray<SIPPort> sip_port_by_uaid = new SparseArray<SIPPort>();

    Dump dump;

    final static boolean DO_RTCP = false;

    static final boolean DEBUG = true;
    static final boolean MOREDEBUG = true;

    /**
     * Only stores settings, and no socket is opened until start(). A ClassCastException is thrown
     * if c is not an EMSC_ServerConnection; dump stays null when sc is null or sc.dump() throws a
     * NullPointerException, and every use of dump checks for null.
     */
    public SIPPort(Connection c, int localport, String sip_proxy, int sip_proxy_port) throws IOException {
	this.sc = (EMSC_ServerConnection) c;
	this.port = localport;
	this.sip_proxy = sip_proxy;
	this.sip_proxy_port = sip_proxy_port;
	try {
	    if (sc != null)
		dump = sc.dump();
	} catch (NullPointerException npe) {
	}

	sendResponseTo = new HashMap<String, SendResponseTo>();
	media = new HashMap<String, UDPForwarder>();
	sockets = new ArrayList<DatagramSocket>();

    }

    /**
     * Binds the same port separately on each IPv4 address instead of the wildcard address, so each
     * listener can pass its own address on as own_ip_address for the rewrites sent back to
     * clients.
     */
    public void start() throws SocketException {

	Enumeration<NetworkInterface> intf;
	intf = NetworkInterface.getNetworkInterfaces();

	while (intf.hasMoreElements()) {
	    NetworkInterface netintf = intf.nextElement();

	    Enumeration<InetAddress> iaddrs;
	    iaddrs = netintf.getInetAddresses();
	    while (iaddrs.hasMoreElements()) {
		InetAddress ia = iaddrs.nextElement();
		if (!(ia instanceof Inet4Address))
		    continue;

		new InetSocketAddress(ia, port);

		final String addr = ia.getHostAddress();

		DatagramSocket ds;
		try {
		    // A bind failure on one address is logged and skipped, and the other addresses still
		    // get listeners, so start() does not fail for a port already in use.
		    ds = new DatagramSocket(port, ia);
		} catch (java.net.SocketException se) {
		    Log.getLog().error(
		            "Could not create UDP socket on IP " + addr
		                    + " port " + port
		                    + ", some other application is probably using it");
		    continue;
		}
		sockets.add(ds);
		// A final copy is needed for the anonymous Runnable to capture the socket.
		final DatagramSocket dds = ds;

		Thread t_listen = new Thread(new Runnable() {
		    public void run() {
			try {
			    listenOnPort(dds, addr);
			} catch (Exception e) {
			    // An exception ends only this listener thread; it is reported and the other
			    // sockets keep running.
			    Barfers.barf("SIPPort", e);
			}
		    }
		});
		t_listen.setName("SIPPort " + addr + " " + port);
		t_listen.start();

	    }
	}
    }

    /**
     * Closing the sockets makes any blocked receive throw, which listenOnPort turns into an exit.
     * Forwarders and clients are stopped from array snapshots of the maps; the maps themselves are
     * not cleared here.
     */
    public void stop() {
	stop = true;

	if (sockets != null && sockets.size() > 0) {
	    for (int i = 0; i < sockets.size(); i++) {
		DatagramSocket ds = sockets.get(i);
		ds.close();
	    }
	}

	if (media != null) {
	    synchronized (media) {
		Map.Entry<String, UDPForwarder>[] ee;
		ee = new Map.Entry[media.size()];
		media.entrySet().toArray(ee);
		for (Map.Entry<String, UDPForwarder> ee1 : ee) {
		    UDPForwarder udpf = ee1.getValue();
		    udpf.stop();
		}
	    }
	}

	if (sendResponseTo != null) {
	    synchronized (sendResponseTo) {
		Map.Entry<String, SendResponseTo>[] ee;
		ee = new Map.Entry[sendResponseTo.size()];
		sendResponseTo.entrySet().toArray(ee);
		for (Map.Entry<String, SendResponseTo> ee1 : ee) {
		    SendResponseTo srt = ee1.getValue();
		    srt.stop();
		}
	    }
	}
    }

    /**
     * One buffer and packet are reused for every datagram; this works because each packet is
     * handled to completion on this thread before the next receive overwrites the buffer.
     */
    private void listenOnPort(DatagramSocket ds, String own_ip_address) {
	byte[] buffer = new byte[BUFSIZE];
	DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
	while (!stop) {
	    try {
		ds.receive(dp);
	    } catch (IOException io) {
		// Any receive error, including the socket closed by stop(), sets the shared flag and so
		// stops the listeners on every address.
		stop = true;
	    }
	    if (stop)
		break;

	    if (MOREDEBUG && dump != null)
		dump.dump("SIP", dp.getData(), dp.getLength());

	    dealWithClientPacket(dp, ds, own_ip_address);

	}
    }

    /**
     * Handles one client datagram: parses it, finds or creates the client state, may block up to
     * ten seconds waiting for a server port, rewrites Via, Contact, Record-Route and SDP to point
     * at the server side, and sends the result as a frame.
     */
    private void dealWithClientPacket(DatagramPacket dp, DatagramSocket ds, String own_ip_address) {

	Map<String, Object> h = getHeaders(dp.getData(), dp.getLength());

	InetAddress ia = dp.getAddress();
	String host = ia.getHostAddress();
	int l_port = dp.getPort();

	final String srtkey = host + ":" + l_port;

	SendResponseTo srt = null;

	final Map<String, SendResponseTo> srt_map = sendResponseTo;
	synchronized (srt_map) {
	    srt = srt_map.get(srtkey);
	    if (srt == null) {
		if (dump != null)
		    dump.dump("SIPPort", "found the packet is from " + host + " port "
			    + l_port);

		srt = new SendResponseTo(host, l_port, srtkey, this, ds, own_ip_address);
		srt_map.put(srtkey, srt);
		// The second key lets _receiveFrame find this client from the uaid at the start of a
		// server frame.
		srt_map.put("" + srt.uaid, srt);

		// The bandwidth check runs only when a new client appears, and it rate-limits itself.
		checkBandwidth();
	    } else {
		srt.resetTimeout();
	    }
	}

	// A serverport of 0 means the server has not assigned one yet; the request payload is just
	// "uaid::", such as "7::", and the reply sets serveraddress and serverport through
	// _receiveFrame.
	if (srt.serverport == 0) {

	    // ask server to assign us a port

	    StringBuilder sb = new StringBuilder();
	    sb.append(srt.uaid);
	    sb.append("::");
	    final byte[] payload = sb.toString().getBytes();
	    Frame f = Frame.getInstance(Frame.FRAME_SIP, payload);
	    sc.sendFrame(f);

	    // Polls every 500 ms for at most 10000 ms, so at most 20 sleeps; this listener thread
	    // handles no other packet meanwhile, and an interrupt ends the wait early.
	    int wait = 10000;
	    int tick = 500;

	    try {
		while (wait > 0 && srt.serverport <= 0) {
		    Thread.sleep(tick);
		    wait -= tick;
		}
	    } catch (InterruptedException ie) {
	    }

	    // On timeout this packet is dropped; the next packet from the same client sends a new port
	    // request because serverport is still 0.
	    if (srt.serverport == 0) {
		if (dump != null)
		    Log.getLog().error("SIPPort: server did not assign a port, dropping packet");
		return;
	    }
	}

	boolean createForwarder = false;

	// getHeaders always stores the first line as CMD, so cmd is never null here. Requests starting
	// with INVITE and responses containing " 200 ", such as "SIP/2.0 200 OK", record the client's
	// media endpoint in the forwarder; other messages only look up or create it.
	final String cmd = (String) h.get("CMD");
	if (cmd.indexOf("INVITE") == 0) {
	    createForwarder = true;
	} else if (cmd.indexOf(" 200 ") > 0) {
	    createForwarder = true;
	}

	try {

	    Object obj;
	    String thisone;

	    // Only the last Via value is rewritten, since repeated headers are kept in arrival order.
	    // Offset 1 keeps the transport token, and in the rest a host:port segment becomes the
	    // server address and port while received= and rport= values become the proxy's.
	    obj = h.get("via");
	    if (obj != null) {
		thisone = null;
		if (obj instanceof ArrayList<?>) {
		    @SuppressWarnings("unchecked")
		    ArrayList<String> al = (ArrayList<String>) obj;
		    if (al.isEmpty()) {
			thisone = null;
		    } else
			thisone = al.get(al.size() - 1);
		} else
		    thisone = (String) obj;

		Map<String, String> rewrite = new HashMap<String, String>();
		rewrite.put("", srt.serveraddress + ":" + srt.serverport);
		rewrite.put("received", sip_proxy);
		rewrite.put("rport", "" + sip_proxy_port);
		thisone = rewriteHeaderline(thisone, rewrite, 1);

		if (obj instanceof ArrayList<?>) {
		    @SuppressWarnings("unchecked")
		    ArrayList<String> obj_v = (ArrayList<String>) obj;
		    obj_v.set(obj_v.size() - 1, thisone);
		} else
		    obj = thisone;

		h.put("via", obj);
	    }

	    obj = h.get("contact");
	    if (obj != null) {
		if (!(obj instanceof String)) {
		    if (dump != null)
			Log.getLog().error(
			        "SIPPort: huh? multiple Contact headers, don't know what to do");
		    return;
		}

		String contact = (String) obj;

		StringBuilder sb = new StringBuilder();
		int at = contact.indexOf('@');
		if (at > 0) {
		    contact = contact.substring(0, at + 1);
		    sb.append(contact);
		} else {
		    sb.append("<sip:");
		}
		sb.append(srt.serveraddress);
		sb.append(':');
		sb.append(srt.serverport);
		sb.append('>');
		contact = sb.toString();

		h.put("contact", contact);
	    }

	    // Any Record-Route, even a repeated one, is replaced by a single loose-routing entry that
	    // points at the server address.
	    obj = h.get("record-route");
	    if (obj != null) {
		StringBuilder sb = new StringBuilder();
		sb.append("<sip:");
		sb.append(srt.serveraddress);
		sb.append(";lr=on>");
		String rr = sb.toString();
		h.put("record-route", rr);
	    }

	} catch (Exception e) {
	    if (dump != null)
		dump.dumpException(e);
	    return;
	}

	// The body is parsed again from the raw bytes, independently of the header map.
	ArrayList<String> body = getBody(dp.getData(), dp.getLength());

	String med = null, key = null;
	UDPForwarder udpf = null;

	for (int i = 0; i < body.size(); i++) {
	    String line = body.get(i);
	    if (dump != null)
		Log.getLog().debug("<<< " + line);
	    // Lines set to null are left out when the body is joined again below.
	    if (line.indexOf("a=alt:", 0) == 0) {
		body.set(i, null);
		continue;
	    }
	    final String[] a = Misc.StringSplitWhitespace(line);
	    if (a.length == 0)
		continue;

	    // The media type after "m=" is the forwarder key. The SDP port is replaced with the
	    // forwarder's server port, so "m=audio 46296 RTP/AVP 0 8" becomes "m=audio 50000 RTP/AVP 0
	    // 8" if that port is 50000.
	    if (a[0].indexOf("m=", 0) == 0) {
		// m=audio 46296 RTP/AVP 0 3 8 9 98 97 101 102 99 100

		if (a.length >= 2) {
		    med = a[0].substring(2);

		    int cport = Misc.extractInt(a[1]);
		    key = med;
		    if (createForwarder) {
			udpf = ensureUDPForwarder(key, srt.host, cport, null, 0, 'e');
		    } else {
			udpf = ensureUDPForwarder(key, null, 0, null, 0);
		    }
		    // allow client to connect to the server port
		    a[1] = udpf.getServerPort() + "";
		    if (dump != null)
			Log.getLog().debug(
			        "rewriting media stream, use server port " + a[1]
			                + " instead of " + udpf.getClientPort());
		}

	    } else if (a[0].indexOf("a=rtcp:") == 0) {
		// RTCP is not forwarded, drop the attribute
		body.set(i, null);
		continue;
	    } else if (a[0].indexOf("a=alt:") == 0) {
		body.set(i, null);
		continue;
	    }

	    for (int j = 0; j < a.length - 1; j++) {
		if ("IP4".equals(a[j])) {
		    a[j + 1] = srt.serveraddress;
		}
	    }

	    // Tokens are joined again with single spaces, so the original spacing and tabs are not
	    // kept.
	    StringBuilder sb = new StringBuilder();
	    for (int j = 0; j < a.length; j++) {
		if (j != 0)
		    sb.append(' ');
		sb.append(a[j]);
	    }
	    line = sb.toString();
	    if (dump != null)
		Log.getLog().debug(">>> " + line);
	    body.set(i, line);
	}

	// Each kept line ends with CRLF, and content-length below counts the characters of this
	// rebuilt body.
	StringBuilder sb = new StringBuilder();
	for (int i = 0; i < body.size(); i++) {
	    String line = body.get(i);
	    if (line == null)
		continue;
	    sb.append(line);
	    sb.append("\r\n");
	}
	String bodystring = sb.toString();

	if (h.size() > 0) {
	    h.put("content-length", "" + bodystring.length());
	}

	sb.setLength(0);
	// The prefix "uaid:proxy:proxyport:" tells the server which client sent the message and where
	// to deliver it.
	sb.append(srt.prefix);

	if (h.size() > 0) {
	    sb.append((String) h.get("CMD"));
	    h.remove("CMD");
	    sb.append("\r\n");

	    // Well-known headers come first in a fixed order; stitch_header removes each header it
	    // writes, so the loop over the remaining keys writes every other header exactly once.
	    stitch_header(sb, h, "via");
	    stitch_header(sb, h, "from");
	    stitch_header(sb, h, "to");
	    stitch_header(sb, h, "contact");
	    stitch_header(sb, h, "call-id");
	    stitch_header(sb, h, "cseq");
	    stitch_header(sb, h, "content-type");
	    stitch_header(sb, h, "user-agent");
	    stitch_header(sb, h, "content-length");

	    // A key snapshot is needed because stitch_header removes entries from h; iterating the
	    // live key set would throw ConcurrentModificationException.
	    String[] k = new String[h.size()];
	    h.keySet().toArray(k);
	    for (String k1 : k) {
		stitch_header(sb, h, k1);
	    }

	    sb.append("\r\n");
	    sb.append(bodystring);
	}

	String  string = sb.toString();

	if (dump != null)
	    dump.dump("client to server, parsed", string);

	final byte[] data = string.getBytes(Charsets.UTF_8);
	Frame f = Frame.getInstance(Frame.FRAME_SIP, data);
	sc.sendFrame(f);
    }

    /**
     * Defaults oddeven to 0 and the socket to null.
     */
    private UDPForwarder ensureUDPForwarder(String key, String caddr, int cport, String saddr,
            int sport) {
	return ensureUDPForwarder(key, caddr, cport, saddr, sport, (char) 0);
    }

    private UDPForwarder ensureUDPForwarder(String key, String caddr, int cport, String saddr,
            int sport, char oddeven) {
	return ensureUDPForwarder(key, caddr, cport, saddr, sport, oddeven, null);
    }

    /**
     * Supplies a caller's own socket instead of letting the forwarder open one.
     */
    private UDPForwarder ensureUDPForwarder(String key, String caddr, int cport, String saddr,
            int sport, DatagramSocket ds) {
	return ensureUDPForwarder(key, caddr, cport, saddr, sport, (char) 0, ds);
    }

    /**
     * Creates the forwarder for the key if none exists. On an existing forwarder a non-zero sport
     * replaces the server-side destination, but the client side is filled in only while sourceport
     * is 0, so the first known client endpoint is kept. The fixup option is read only when a
     * forwarder is created.
     */
    private synchronized UDPForwarder ensureUDPForwarder(String key, String caddr, int cport, String saddr,
            int sport, char oddeven, DatagramSocket ds) {

	UDPForwarder udpf = null;
	Map<String, UDPForwarder> udpfm = media;
	synchronized (udpfm) {
	    udpf = udpfm.get(key);
	}

	if (udpf == null) {
	    if (ds == null) {
		udpf = new UDPForwarder(sc, caddr, cport, saddr, sport, oddeven);
	    } else {
		udpf = new UDPForwarder(sc, caddr, cport, saddr, sport, ds);
	    }

	    if (sc.ems.newConfig.get(Config.SIP_FIXUP_AUDIOSTREAM, false)) {
		udpf.fixup_desthost(true);
	    }

	    if (MOREDEBUG && dump != null)
		dump.dump("NEW UDPForwarder", "key=" + key + " caddr=" + caddr + " cport=" + cport
		        + " saddr=" + saddr + " sport=" + sport);
	    synchronized (udpfm) {
		udpfm.put(key, udpf);
	    }
	} else {
	    if (MOREDEBUG && dump != null)
		dump.dump("OLD UDPForwarder", "key=" + key + " caddr=" + caddr + " cport=" + cport
		        + " saddr=" + saddr + " sport=" + sport);

	    // A server port of 0 means the caller knows no server endpoint, so the current destination
	    // is left alone.
	    if (sport != 0) {
		udpf.desthost = saddr;
		udpf.destport = sport;
	    }
	    // A call without a client endpoint passes null and 0 here, which leaves sourceport at 0
	    // for a later call to fill.
	    if (udpf.sourceport == 0) {
		udpf.sourcehost = caddr;
		udpf.client = null;
		udpf.sourceport = cport;
	    }

	}

	return udpf;
    }

    /**
     * A String value is written as one line and a list as one line per value, in stored order; the
     * key is removed in every case where it was present, so later passes skip it.
     */
    private void stitch_header(StringBuilder sb, Map h, String key) {
	Object v = h.get(key);
	if (v == null)
	    return;

	final String ckey = capitalize(key);

	if (v instanceof String) {
	    sb.append(ckey);
	    sb.append(": ");
	    sb.append((String) v);
	    sb.append("\r\n");
	} else if (v instanceof ArrayList<?>) {
	    @SuppressWarnings("unchecked")
	    ArrayList<String> vv = (ArrayList<String>) v;
	    for (int i = 0; i < vv.size(); i++) {
		sb.append(ckey);
		sb.append(": ");
		sb.append(vv.get(i));
		sb.append("\r\n");
	    }
	}

	h.remove(key);
    }

    /**
     * The uaid is the number at the start of the frame data; frames for a uaid no longer in the
     * table, for example after it expired, are ignored.
     */
    public static void receiveFrame(Frame f) {

	if (sip_port_by_uaid == null)
	    return;
	if (f.getType() != Frame.FRAME_SIP)
	    return;

	final byte[] b = f.getDataBuffer();
	if (b == null)
	    return;

	int uaid = Misc.extractInt(b, 0, f.getDataLength());
	SIPPort sp = null;
	synchronized (sip_port_by_uaid) {
	    sp = sip_port_by_uaid.get(uaid);
	}
	if (sp != null)
	    sp._receiveFrame(f);
    }

    /**
     * Names whose usual form is not plain title case are spelled out. Otherwise the first letter
     * and each letter after '-' are upper-cased: for "record-route", p=0 gives 'R', the '-' at
     * index 6 moves p to 7 and gives 'R', and the next search returns -1. An empty key throws
     * StringIndexOutOfBoundsException.
     */
    private String capitalize(String key) {
	if ("call-id".equals(key))
	    return "Call-ID";
	if ("cseq".equals(key))
	    return "CSeq";
	if ("content-type".equals(key))
	    return "Content-Type";
	if ("user-agent".equals(key))
	    return "User-Agent";
	if ("content-length".equals(key))
	    return "Content-Length";
	if ("max-forwards".equals(key))
	    return "Max-Forwards";
	if ("www-authenticate".equals(key))
	    return "WWW-Authenticate";

	StringBuilder sb = new StringBuilder(key);
	int p = 0;
	while (p >= 0) {
	    sb.setCharAt(p, Character.toUpperCase(sb.charAt(p)));
	    p = sb.indexOf("-", p + 1);
	    if (p >= 0)
		p++;
	}

	return sb.toString();
    }

    /**
     * Per-client state; uaid comes from a counter shared with UDPForwarder under its lock, so
     * uaids are unique across all SIPPort instances in the process. EXPIRE is five minutes of idle
     * time.
     */
    static class SendResponseTo {
	final static int EXPIRE = 5 * 60 * 1000;
	SIPPort sipp;
	String key, host;
	int port;
	long when;
	/**
	 * Written by the frame thread in _receiveFrame and polled by the listener thread waiting in
	 * dealWithClientPacket, hence volatile.
	 */
	volatile String serveraddress;
	volatile int serverport;
	int uaid;
	String prefix;
	DatagramSocket ds;
	String own_ip_address;
	String call_tag;

	public SendResponseTo(String host, int port, String key, SIPPort sipp, DatagramSocket ds, String own_ip_address) {
	    this.host = host;
	    this.port = port;
	    this.key = key;
	    this.sipp = sipp;
	    this.ds = ds;
	    this.own_ip_address = own_ip_address;
	    synchronized (UDPForwarder.forwarders) {
		uaid = ++UDPForwarder.last_uaid;
	    }
	    synchronized (sip_port_by_uaid) {
		sip_port_by_uaid.put(uaid, sipp);
	    }

	    StringBuilder sb = new StringBuilder(64);
	    sb.append(uaid);
	    sb.append(':');
	    sb.append(sipp.sip_proxy);
	    sb.append(':');
	    sb.append(sipp.sip_proxy_port);
	    sb.append(':');
	    prefix = sb.toString();
	}

	public void resetTimeout() {
	    when = System.currentTimeMillis();
	}

	/**
	 * Removing the uaid makes receiveFrame ignore later frames for this client; the sendResponseTo
	 * entries are removed by periodic().
	 */
	public void stop() {
	    synchronized (sip_port_by_uaid) {
		sip_port_by_uaid.remove(uaid);
	    }
	    sipp = null;
	}
    };

    private synchronized void _receiveFrame(Frame f) {

	final byte[] fdata = f.getDataBuffer();
	if (fdata == null)
	    return;
	final int dlen = f.getDataLength();

	int pos, uaidpos;
	pos = 0;
	uaidpos = pos;
	while (pos < dlen && fdata[pos] != ':')
	    pos++;

	SendResponseTo srt = null;

	// pos works as the length here only because uaidpos is 0.
	String uaid = new String(fdata, uaidpos, pos, Charsets.US_ASCII);
	synchronized (sendResponseTo) {
	    srt = sendResponseTo.get(uaid);
	}

	if (srt == null)
	    return;

	srt.resetTimeout();

	pos++;
	int pos2;
	pos2 = pos;
	while (pos2 < dlen && fdata[pos2] != ':')
	    pos2++;

	String source = null;
	source = new String(fdata, pos, pos2 - pos, Charsets.US_ASCII);
	pos = pos2 + 1;

	// The port is parsed from the field after the address, and the scan below then finds where the
	// SIP message begins.
	int l_port = Misc.extractInt(fdata, pos, dlen);

	while (pos < dlen && fdata[pos] != ':')
	    pos++;

	// no payload: the server only told us the address and port it assigned
	if (pos == dlen) {
	    srt.serveraddress = source;
	    srt.serverport = l_port;
	    return;
	}
	pos++;

	// The SIP part cannot exceed the client buffer size, so larger frames are dropped.
	if ((dlen - pos) > BUFSIZE)
	    return;

	if (MOREDEBUG && dump != null) {
	    dump.dump("SIP from server", fdata, dlen);
	}

	Map<String, Object> h = getHeaders(fdata, pos, dlen);

	boolean createForwarder = false;

	String cmd = (String) h.get("CMD");
	if (cmd.indexOf("INVITE") == 0) {
	    createForwarder = true;

	    int start = "INVITE ".length();
	    int end = start <= cmd.length() ? cmd.indexOf(' ', start) : -1;
	    if (end >= start)
		srt.call_tag = cmd.substring(start, end);
	    if (dump != null)
		Log.getLog().info("inbound call tag: " + srt.call_tag);
	} else if (cmd.indexOf("BYE") == 0 && srt.call_tag != null) {
	    cmd = "BYE " + srt.call_tag + " SIP/2.0";
	    h.put("CMD", cmd);
	} else if (cmd.indexOf(" 200 ") > 0) {
	    createForwarder = true;
	}

	try {

	    Object obj;
	    String thisone;

	    obj = h.get("via");
	    if (obj != null) {
		thisone = null;
		if (obj instanceof ArrayList<?>) {
		    @SuppressWarnings("unchecked")
		    ArrayList<String> al = (ArrayList<String>) obj;
		    if (al.isEmpty()) {
			thisone = null;
		    } else
			thisone = al.get(al.size() - 1);
		} else
		    thisone = (String) obj;

		Map<String, String> rewrite = new HashMap<String, String>();
		// Toward the client, the Via host:port becomes this socket's own address with the frame's
		// port, and received= and rport= become the client's address and port.
		rewrite.put("", srt.own_ip_address + ":" + l_port);

		rewrite.put("received", srt.host);
		rewrite.put("rport", "" + srt.port);
		thisone = rewriteHeaderline(thisone, rewrite, 1);

		if (obj instanceof ArrayList<?>) {
		    @SuppressWarnings("unchecked")
		    ArrayList<String> obj_v = (ArrayList<String>) obj;
		    obj_v.set(obj_v.size() - 1, thisone);
		} else
		    obj = thisone;

		h.put("via", obj);
	    }

	    obj = h.get("contact");
	    if (obj != null) {
		if (!(obj instanceof String)) {
		    if (dump != null)
			Log.getLog().error(
			        "SIPPort: huh? multiple Contact headers, don't know what to do");
		    return;
		}

		// Unlike the client direction, no port is appended, so the result is "<sip:alice@own_ip>".
		String contact = (String) obj;

		int at = contact.indexOf('@');
		StringBuilder sb = new StringBuilder();
		if (at > 0) {
		    contact = contact.substring(0, at + 1);
		    sb.append(contact);
		} else {
		    sb.append("<sip:");
		}
		sb.append(srt.own_ip_address);
		sb.append('>');
		contact = sb.toString();

		h.put("contact", sb.toString());
	    }

	    obj = h.get("record-route");
	    if (obj != null) {
		StringBuilder sb = new StringBuilder();
		sb.append("<sip:");
		sb.append(srt.own_ip_address);
		sb.append(";lr=on>");
		String rr = sb.toString();

		h.put("record-route", rr);
	    }

	} catch (Exception e) {
	    if (dump != null)
		dump.dumpException(e);
	    return;
	}

	ArrayList<String> body = getBody(fdata, pos, dlen);

	// Starts at the proxy address for each message; a "c=... IP4 addr" line then applies to every
	// m= line that follows it.
	media_endpoint_ip = sip_proxy;

	String key = null;
	UDPForwarder udpf = null;

	for (int i = 0; i < body.size(); i++) {
	    String line = body.get(i);
	    if (dump != null)
		Log.getLog().debug("<<< " + line);
	    if (line.indexOf("a=alt:", 0) == 0) {
		body.set(i, null);
		continue;
	    }

	    final String[] a = Misc.StringSplitWhitespace(line);
	    if (a.length == 0)
		continue;

	    // The address is captured here before the IP4 loop below rewrites this same c= line.
	    if (a[0].indexOf("c=", 0) == 0) {
		for (int j = 1; j < a.length - 1; j++) {
		    if ("IP4".equals(a[j])) {
			media_endpoint_ip = a[j + 1];
		    }
		}
	    }

	    if (a[0].indexOf("m=", 0) == 0) {
		// m=audio 46296 RTP/AVP 0 3 8 9 98 97 101 102 99 100
		String med = a[0].substring(2);
		if (a.length >= 2) {
		    int sport = Misc.extractInt(a[1]);
		    key = med;
		    if (createForwarder) {
			// The server-side endpoint is the captured address and the SDP port; the client is
			// then given the forwarder's local port, so its media reaches this host.
			udpf = ensureUDPForwarder(key, null, 0, media_endpoint_ip, sport, 'e');
		    } else {
			udpf = ensureUDPForwarder(key, null, 0, null, 0);
		    }
		    a[1] = udpf.getLocalPort() + "";
		    if (dump != null)
			Log.getLog().debug(
			        "rewriting media stream, use my local port " + a[1]
			                + " instead of proxy's port " + sport);
		}
	    } else if (a[0].indexOf("a=rtcp:") == 0) {
		body.set(i, null);
		continue;
	    } else if (a[0].indexOf("a=alt:") == 0) {
		body.set(i, null);
		continue;
	    }

	    for (int j = 0; j < a.length - 1; j++) {
		if ("IP4".equals(a[j])) {
		    a[j + 1] = srt.own_ip_address;
		}
	    }

	    StringBuilder sb = new StringBuilder();
	    for (int j = 0; j < a.length; j++) {
		if (j != 0)
		    sb.append(' ');
		sb.append(a[j]);
	    }
	    line = sb.toString();
	    if (dump != null)
		Log.getLog().debug(">>> " + line);
	    body.set(i, line);
	}

	StringBuilder sb = new StringBuilder();
	for (int i = 0; i < body.size(); i++) {
	    String line = body.get(i);
	    if (line == null)
		continue;
	    sb.append(line);
	    sb.append("\r\n");
	}
	String bodystring = sb.toString();

	if (h.size() > 0) {
	    h.put("content-length", "" + bodystring.length());
	}

	sb.setLength(0);

	if (h.size() > 0) {
	    sb.append((String) h.get("CMD"));
	    h.remove("CMD");
	    sb.append("\r\n");

	    stitch_header(sb, h, "via");
	    stitch_header(sb, h, "from");
	    stitch_header(sb, h, "to");
	    stitch_header(sb, h, "contact");
	    stitch_header(sb, h, "call-id");
	    stitch_header(sb, h, "cseq");
	    stitch_header(sb, h, "content-type");
	    stitch_header(sb, h, "user-agent");
	    stitch_header(sb, h, "content-length");

	    String[] k = new String[h.size()];
	    h.keySet().toArray(k);
	    for (String k1 : k) {
		stitch_header(sb, h, k1);
	    }

	    sb.append("\r\n");
	    sb.append(bodystring);
	}

	if (dump != null)
	    dump.dump("server to client parsed", sb.toString());

	// The reply goes out on the socket that received the client's first packet, so it comes from
	// the address and port the client contacted.
	final byte[] data = sb.toString().getBytes();
	DatagramPacket dp = new DatagramPacket(data, data.length);
	try {
	    final InetAddress target = InetAddress.getByName(srt.host);
	    dp.setAddress(target);
	} catch (UnknownHostException uhe) {
	}

	dp.setPort(srt.port);
	try {
	    srt.ds.send(dp);
	} catch (IOException se) {
	    // A send failure stops the whole SIPPort, including every client and every forwarder.
	    stop();
	}
    }

    /**
     * Uses offset 0, so every token is passed to rewriteArgs.
     */
    private String rewriteHeaderline(String line, Map data) {
	return rewriteHeaderline(line, data, 0);
    }

    /**
     * Splits on whitespace, passes tokens from offset on through rewriteArgs, and joins them with
     * single spaces.
     */
    private String rewriteHeaderline(String line, Map data, int offset) {
	String[] a = Misc.StringSplitWhitespace(line);
	StringBuilder sb = new StringBuilder();
	for (int i = 0; i < a.length; i++) {
	    if (i > 0)
		sb.append(' ');
	    sb.append((i >= offset) ? rewriteArgs(a[i], data) : a[i]);
	}

	return sb.toString();
    }

    /**
     * Splits on ';', replaces the value of each key=value segment whose key is in data, and
     * replaces a segment without '=' that starts with a digit (a host:port) with the "" mapping.
     * Segments matching neither case, such as a bare "rport", are kept unchanged.
     */
    private String rewriteArgs(String orig, Map data) {
	String[] a = Misc.StringSplit(orig, ';');
	for (int i = 0; i < a.length; i++) {
	    String[] b = Misc.StringSplit(a[i], '=');
	    if (b.length == 2) {
		String val = (String) data.get(b[0]);
		if (val != null)
		    a[i] = b[0] + "=" + val;
	    } else if (b.length == 1 && b[0].length() > 0 && Character.isDigit(b[0].charAt(0))) {
		// a bare host:port entry is replaced by the "" mapping
		String val = (String) data.get("");
		if (val != null)
		    a[i] = val;
	    }
	}

	StringBuilder result = new StringBuilder();
	for (int i = 0; i < a.length; i++) {
	    if (i > 0)
		result.append(';');
	    result.append(a[i]);
	}

	return result.toString();
    }

    public static void receiveRTPCONNECT(Frame f) {
    }

    Map<String, Object> getHeaders(byte[] data, int len) {
	return getHeaders(data, 0, len);
    }

    /**
     * len is an end index, not a length; _receiveFrame passes the frame data length with a
     * non-zero offset. The first line is stored as "CMD", header names are lowercased, and a
     * repeated header becomes an ArrayList in arrival order.
     */
    Map<String, Object> getHeaders(byte[] data, int offset, int len) {
	Map<String, Object> h = new HashMap<String, Object>();
	int pos = offset;
	while (pos < len && (data[pos] != 13 && data[pos] != 10))
	    pos++;

	String line = null;
	line = new String(data, offset, pos - offset, Charsets.US_ASCII);
	h.put("CMD", line);

	String last = null;
	for (;;) {

	    int cnt = 0;
	    while (pos < len && (data[pos] == 13 || data[pos] == 10)) {
		if (data[pos] == 10)
		    cnt++;
		pos++;
	    }
	    // cnt counts the LFs in one run of CR and LF, so "\r\n\r\n" gives 2 and ends the header
	    // block, as does the end of the data.
	    if (cnt > 1 || pos >= len)
		return h;

	    int start = pos;
	    while (pos < len && (data[pos] != 13 && data[pos] != 10)) {
		pos++;
	    }

	    // continuation line: append to the previous header
	    if (last != null && (data[start] == ' ' || data[start] == '\t')) {
		while (start < len && (data[start] == ' ' || data[start] == '\t')) {
		    start++;
		}
		String s = new String(data, start, pos - start, Charsets.US_ASCII);
		Object o1 = h.get(last);
		if (o1 instanceof String) {
		    String old = (String) o1;
		    StringBuilder sb = new StringBuilder(old.length() + s.length());
		    sb.append(old);
		    sb.append(s);
		    s = sb.toString();
		    h.put(last, s);
		} else if (o1 instanceof ArrayList<?>) {
		    @SuppressWarnings("unchecked")
		    ArrayList<String> v = (ArrayList<String>) o1;
		    String old = v.get(v.size() - 1);
		    StringBuilder sb = new StringBuilder(old.length() + s.length());
		    sb.append(old);
		    sb.append(s);
		    s = sb.toString();
		    v.set(v.size() - 1, s);
		}
		continue;
	    }

	    int tpos = start;
	    while (tpos < pos && data[tpos] != ':') {
		tpos++;
	    }
	    String tag = new String(data, start, tpos - start, Charsets.US_ASCII);
	    // Lowercasing lets the lookups of "via", "contact" and "record-route" match any case; a
	    // line with no ':' becomes a header named by the whole line with an empty value.
	    last = tag.toLowerCase();
	    if (tpos < pos)
		tpos++;

	    while (tpos < pos && (data[tpos] == ' ' || data[tpos] == '\t')) {
		tpos++;
	    }
	    String val = new String(data, tpos, pos - tpos, Charsets.US_ASCII);

	    Object o1 = h.get(last);
	    if (o1 != null && o1 instanceof String) {
		ArrayList<String> v = new ArrayList<String>();
		v.add((String) o1);
		v.add(val);
		h.put(last, v);
	    }
	    else if (o1 != null && o1 instanceof ArrayList<?>) {
		@SuppressWarnings("unchecked")
		ArrayList<Object> v = (ArrayList<Object>) o1;
		v.add(val);
	    } else {
		h.put(last, val);
	    }
	}
    }

    ArrayList<String> getBody(byte[] data, int len) {
	return getBody(data, 0, len);
    }

    /**
     * Skips the header block using the same rule as getHeaders, then returns each remaining line;
     * runs of CR and LF collapse, so blank lines in the body disappear, and data with no blank
     * line gives an empty list.
     */
    ArrayList<String> getBody(byte[] data, int offset, int len) {
	int pos = offset;

	// skip the header block up to the first empty line
	while (pos < len) {
	    int cnt = 0;
	    while (pos < len && (data[pos] != 13 && data[pos] != 10))
		pos++;
	    while (pos < len && (data[pos] == 13 || data[pos] == 10)) {
		if (data[pos] == 10)
		    cnt++;
		pos++;
	    }
	    if (cnt > 1) {
		break;
	    }
	}
	int start = pos;
	ArrayList<String> lines = new ArrayList<String>();
	while (pos < len) {
	    while (pos < len && (data[pos] != 13 && data[pos] != 10))
		pos++;
	    String s = new String(data, start, pos - start, Charsets.US_ASCII);
	    lines.add(s);
	    while (pos < len && (data[pos] == 13 || data[pos] == 10))
		pos++;
	    start = pos;
	}
	return lines;
    }

    /**
     * Starts at 0, so the first check runs at once.
     */
    volatile long lastTimeCheckedBandwidth;
    static final int WARN_BANDWIDTH_EVERY = 1000 * 60 * 2;
    static final int MINIMUM_BANDWIDTH = 80000;

    public void periodic() {
	periodic(System.currentTimeMillis());
    }

    /**
     * Expired clients are collected under the lock and then stopped and removed. Each client sits
     * under two keys, so it is collected twice; the second stop and removals find nothing left.
     */
    public void periodic(long now) {

	if (sendResponseTo == null)
	    return;

	ArrayList<SendResponseTo> kill = new ArrayList<SendResponseTo>();
	synchronized (sendResponseTo) {
	    Iterator<Map.Entry<String, SendResponseTo>> i;
	    for (i = sendResponseTo.entrySet().iterator(); i.hasNext();) {
		Map.Entry<String, SendResponseTo> e = i.next();
		SendResponseTo srt = e.getValue();
		if (now - srt.when >= SIPPort.SendResponseTo.EXPIRE) {
		    kill.add(srt);
		}
	    }
	}

	if (kill.size() > 0) {
	    for (int ii = 0; ii < kill.size();) {
		SendResponseTo srt = kill.get(ii);
		srt.stop();
		synchronized (sendResponseTo) {
		    sendResponseTo.remove(srt.key);
		    sendResponseTo.remove("" + srt.uaid);
		    ii++;
		}
	    }
	}
    }

    /**
     * Runs at most once every two minutes; a bandwidth of 0 is ignored, and a positive value below
     * the minimum in either direction triggers the user message.
     */
    void checkBandwidth() {
        long now = System.currentTimeMillis();
        if (now - lastTimeCheckedBandwidth >= WARN_BANDWIDTH_EVERY) {
            lastTimeCheckedBandwidth = now;
            int rxb = sc.rxBandwidth();
            int txb = sc.txBandwidth();
            if ((rxb > 0 && rxb < MINIMUM_BANDWIDTH)
                    || (txb > 0 && txb < MINIMUM_BANDWIDTH)) {
                sc.getEMS().userMessage("NOT_ENOUGH_BANDWIDTH_FOR_SIP");
            }
        }
    }
}
