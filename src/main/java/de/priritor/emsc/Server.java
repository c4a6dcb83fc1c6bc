package de.priritor.emsc;

import de.priritor.Log;
import de.priritor.Misc;
import de.priritor.TimeOuterFirer;
import de.priritor.dns.resolver.DNSRR;
import de.priritor.dns.resolver.DNSReply;
import de.priritor.dns.resolver.DNSResolver;
import de.priritor.ems.CoDec_UDP;
import de.priritor.ems.Frame;
import de.priritor.utils.Charsets;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A candidate tunnel server found by the server search. Its facts are properties read by key:
 * name, address, usable, and per protocol (https, http, ftp, udp, cgir, dns, echo)
 * state_X (0 = not tested, 1 = does not work, 2 = works), X_delay (ms), X_working_address,
 * plus https_port and udp_port.
 */
public class Server
	{
	public static final int STATE_UNTESTED = 0;
	public static final int STATE_FAILS = 1;
	public static final int STATE_WORKS = 2;
	
	static final int TIMEOUT = 10000;
	static final int UDP_WAIT = 2000;
	static final int UDP_TRIES = 3;
	static final int HTTPS_PORT = 443;
	static final int HTTPS_NONSTANDARD_PORT = 8443;
	static final int HTTP_PORT = 80;
	static final int FTP_PORT = 21;
	static final int UDP_PORT = 80;
	static final int DNS_PORT = 53;
	static final byte SAVE_VERSION = 1;
	static final String[] PROTOS = { "https", "http", "ftp", "udp", "cgir", "dns", "echo" };
	
	final HashMap<String,Object> props = new HashMap<String,Object>();
	EMS ems;
	Config config;
	SearchStatus status;
	SearchServersParallel search;
	boolean enable_https, enable_http, enable_ftp, enable_udp, enable_dns, enable_echo, enable_https_nonstandard;
	
	/**
	 * Reads a server back from the form written by toSaveable().
	 * @throws IllegalArgumentException on data that is not such a form
	 */
	public Server (byte[] saved)
		{
		if (saved == null) throw new IllegalArgumentException("no data");
		try
			{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(saved));
			if (in.readByte() != SAVE_VERSION) throw new IllegalArgumentException("unknown version");
			int n = in.readInt();
			if (n < 0 || n > 10000) throw new IllegalArgumentException("bad count");
			for (int i = 0; i < n; i++)
				{
				String key = in.readUTF();
				char t = (char)in.readByte();
				Object v;
				if (t == 'S') v = in.readUTF();
				else if (t == 'I') v = Integer.valueOf(in.readInt());
				else if (t == 'L') v = Long.valueOf(in.readLong());
				else if (t == 'B') v = Boolean.valueOf(in.readBoolean());
				else if (t == 'A')
					{
					int m = in.readInt();
					if (m < 0 || m > 10000) throw new IllegalArgumentException("bad array");
					String[] a = new String[m];
					for (int j = 0; j < m; j++) a[j] = in.readUTF();
					v = a;
					}
				else throw new IllegalArgumentException("bad type "+t);
				props.put(key, v);
				}
			}
		catch (IOException e)
			{
			throw new IllegalArgumentException("truncated data", e);
			}
		}
	
	/**
	 * A server to test for UDP only (test_udp).
	 */
	public Server (EMS ems, String address)
		{
		this.ems = ems;
		this.config = ems.newConfig;
		props.put("address", address);
		props.put("name", address);
		}
	
	/**
	 * A server to test with start() for the enabled protocols. name may be null: then the
	 * address names it. An address holding a '/' is a CGI relay (host[:port]/path).
	 */
	public Server (EMS ems, String address, String name, Config config, SearchStatus status, SearchServersParallel search,
			boolean enable_https, boolean enable_http, boolean enable_ftp, boolean enable_udp, boolean enable_dns, boolean enable_echo, boolean enable_https_nonstandard)
		{
		this.ems = ems;
		this.config = config != null ? config : ems.newConfig;
		this.status = status;
		this.search = search;
		this.enable_https = enable_https;
		this.enable_http = enable_http;
		this.enable_ftp = enable_ftp;
		this.enable_udp = enable_udp;
		this.enable_dns = enable_dns;
		this.enable_echo = enable_echo;
		this.enable_https_nonstandard = enable_https_nonstandard;
		props.put("address", address);
		props.put("name", name != null ? name : address);
		}
	
	// properties
	public Object getObject (String key)
		{
		synchronized (props)
			{
			return props.get(key);
			}
		}
	
	public String getString (String key)
		{
		Object o = getObject(key);
		if (o == null) return null;
		if (o instanceof String[]) return String.join(",", (String[])o);
		return o.toString();
		}
	
	public int getInt (String key)
		{
		Object o = getObject(key);
		if (o instanceof Number) return ((Number)o).intValue();
		if (o instanceof String) return Misc.extractInt((String)o);
		return 0;
		}
	
	public long getLong (String key)
		{
		Object o = getObject(key);
		if (o instanceof Number) return ((Number)o).longValue();
		if (o instanceof String) return Misc.extractInt((String)o);
		return 0;
		}
	
	public boolean getBoolean (String key)
		{
		Object o = getObject(key);
		if (o instanceof Boolean) return ((Boolean)o).booleanValue();
		if (o instanceof String) return "true".equalsIgnoreCase((String)o);
		return false;
		}
	
	void set (String key, Object value)
		{
		synchronized (props)
			{
			if (value == null) props.remove(key);
			else props.put(key, value);
			}
		}
	
	/** whether a protocol worked in the test */
	public boolean isReachable ()
		{
		return getBoolean("usable");
		}
	
	/**
	 * @throws IllegalArgumentException when a property is of a kind that cannot be saved
	 */
	public byte[] toSaveable ()
		{
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bo);
		try
			{
			synchronized (props)
				{
				out.writeByte(SAVE_VERSION);
				out.writeInt(props.size());
				for (Map.Entry<String,Object> e : props.entrySet())
					{
					out.writeUTF(e.getKey());
					Object v = e.getValue();
					if (v instanceof String) { out.writeByte('S'); out.writeUTF((String)v); }
					else if (v instanceof Integer) { out.writeByte('I'); out.writeInt(((Integer)v).intValue()); }
					else if (v instanceof Long) { out.writeByte('L'); out.writeLong(((Long)v).longValue()); }
					else if (v instanceof Boolean) { out.writeByte('B'); out.writeBoolean(((Boolean)v).booleanValue()); }
					else if (v instanceof String[])
						{
						String[] a = (String[])v;
						out.writeByte('A');
						out.writeInt(a.length);
						for (String s : a) out.writeUTF(s);
						}
					else throw new IllegalArgumentException("cannot save "+e.getKey());
					}
				}
			out.flush();
			}
		catch (IOException e)
			{
			throw new IllegalArgumentException(e);
			}
		return bo.toByteArray();
		}
	
	/**
	 * One server out of two results for the same name: per protocol the working (or else the
	 * better tested) result, for two working ones the faster; the addresses of both.
	 */
	public static Server merge (Server a, Server b)
		{
		Server m = new Server(a.toSaveable());
		m.ems = a.ems;
		m.config = a.config;
		for (String p : PROTOS)
			{
			int sa = a.getInt("state_"+p);
			int sb = b.getInt("state_"+p);
			boolean takeB;
			if (sa == STATE_WORKS && sb == STATE_WORKS) takeB = b.getLong(p+"_delay") < a.getLong(p+"_delay");
			else takeB = sb == STATE_WORKS || (sa == STATE_UNTESTED && sb != STATE_UNTESTED);
			if ( ! takeB) continue;
			synchronized (b.props)
				{
				for (Map.Entry<String,Object> e : b.props.entrySet())
					if (e.getKey().equals("state_"+p) || e.getKey().startsWith(p+"_")) m.set(e.getKey(), e.getValue());
				}
			}
		// addresses of both, without duplicates
		ArrayList<String> addrs = new ArrayList<String>();
		for (Server s : new Server[] { a, b })
			{
			String ad = s.getString("address");
			if (ad == null) continue;
			for (String x : Misc.StringSplit(ad, ';'))
				if (x.length() > 0 && ! addrs.contains(x)) addrs.add(x);
			}
		m.set("address", String.join(";", addrs));
		// facts only one of them has
		synchronized (b.props)
			{
			for (Map.Entry<String,Object> e : b.props.entrySet())
				if (m.getObject(e.getKey()) == null) m.set(e.getKey(), e.getValue());
			}
		m.set("usable", Boolean.valueOf(a.getBoolean("usable") || b.getBoolean("usable")));
		return m;
		}
	
	public String dump ()
		{
		StringBuilder sb = new StringBuilder();
		TreeMap<String,Object> sorted;
		synchronized (props)
			{
			sorted = new TreeMap<String,Object>(props);
			}
		for (Map.Entry<String,Object> e : sorted.entrySet())
			{
			sb.append(e.getKey()).append('=');
			Object v = e.getValue();
			if (v instanceof String[]) sb.append(String.join(",", (String[])v));
			else sb.append(v);
			sb.append("\r\n");
			}
		return sb.toString();
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////
	// probing
	////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Tests the enabled protocols one after the other (blocking) and records the results.
	 */
	public void start ()
		{
		String address = getString("address");
		if (address == null) return;
		boolean u2 = address.startsWith("U2");
		int slash = u2 ? -1 : address.indexOf('/');
		if (slash >= 0)
			{
			// CGI relay: host[:port]/path
			String host = address.substring(0, slash);
			int port = HTTP_PORT;
			int colon = host.lastIndexOf(':');
			if (colon > 0 && host.indexOf(':') == colon)
				{
				port = Misc.extractInt(host.substring(colon + 1));
				host = host.substring(0, colon);
				}
			String uri = address.substring(slash) + "?" + sidTag() + "=" + sessionId();
			probeWeb("cgir", "http", host, port, uri, address);
			}
		else
			{
			String host = U2.decode(address);
			if (host == null) return; // U2 refused
			// a U2 server is used by its U2 address, so its plain address is never handed out
			String shown = u2 ? address : null;
			if (enable_https)
				{
				if (probeWeb("https", "https", host, HTTPS_PORT, "/" + sessionId() + ".html", shown) != STATE_WORKS && enable_https_nonstandard)
					probeWeb("https", "https", host, HTTPS_NONSTANDARD_PORT, "/" + sessionId() + ".html", shown);
				}
			if (enable_http) probeWeb("http", "http", host, HTTP_PORT, "/" + sessionId() + ".html", shown);
			if (enable_ftp) probeFtp(host, shown);
			if (enable_udp)
				{
				int port = UDP_PORT;
				Tweaks t = config == null || config.get(Config.TWEAKS) == null ? null : Tweaks.get(config.get(Config.TWEAKS));
				if (t != null && t.getOtherInt("udp_dstport") > 0) port = t.getOtherInt("udp_dstport");
				if (test_udp(host, port, false) == STATE_WORKS && shown != null) set("udp_working_address", shown);
				}
			if (enable_dns) test_dns(host, shown);
			if (enable_echo) test_echo(host, shown);
			}
		boolean usable = false;
		for (String p : PROTOS)
			if (getInt("state_"+p) == STATE_WORKS) usable = true;
		set("usable", Boolean.valueOf(usable));
		if (ems != null && ems.dump != null) ems.dump.dump("Server tested", dump());
		}
	
	/**
	 * Downlink request of the http transports: a tunnel server answers it with 200.
	 * @param shown the address to record as working, null for the one connected to
	 */
	int probeWeb (String name, String protocol, String host, int port, String uri, String shown)
		{
		WebConnection wc = new WebConnection(ems.dump);
		wc.fool_pix(config.get(Config.FOOL_PIX, Boolean.valueOf(false)).booleanValue());
		wc.setProtocol(protocol);
		wc.setHTTP10();
		wc.setIPVersion(config.get(Config.SERVER_CONNECTION_PROTOCOL, Integer.valueOf(0)).intValue());
		wc.setAvoidDNS(config.get(Config.AVOID_DNS, Boolean.valueOf(false)).booleanValue());
		if (config.get(Config.PROXYHOST) != null && config.get(Config.PROXYPORT, Integer.valueOf(0)).intValue() != 0)
			{
			wc.setProxy(config.get(Config.PROXYHOST), config.get(Config.PROXYPORT, Integer.valueOf(0)).intValue());
			wc.setProxyType(config.get(Config.PROXYTYPE));
			if (config.get(Config.PROXYUSER) != null)
				wc.setProxyAuth(config.get(Config.PROXYUSER), config.get(Config.PROXYPASS), config.get(Config.PROXYDOMAIN), config.get(Config.PROXYAUTH));
			}
		if (config.get(Config.USERAGENT) != null) wc.setUserAgent(config.get(Config.USERAGENT));
		wc.setTarget(host, port);
		wc.setURI(uri);
		wc.setMethod("GET");
		int state = STATE_FAILS;
		long t0 = System.currentTimeMillis();
		try
			{
			wc.request(TIMEOUT);
			if (wc.errcode() == 200)
				{
				state = STATE_WORKS;
				set(name+"_port", Integer.valueOf(port));
				String wa = shown;
				if (wa == null) wa = wc.connectedVia();
				if (wa == null) wa = host;
				works(name, t0, wa);
				}
			}
		catch (Exception e)
			{
			Log.getLog().debug("testing "+name+" at "+host+":"+port+": "+e);
			}
		finally
			{
			try { if (wc.getSocket() != null) wc.getSocket().close(); } catch (Exception e) {}
			}
		// a working result is not overwritten by a later failing port
		if (state == STATE_WORKS || getInt("state_"+name) != STATE_WORKS) set("state_"+name, Integer.valueOf(state));
		return state;
		}
	
	/** the FTP port must answer with a 220 greeting */
	int probeFtp (String host, String shown)
		{
		int state = STATE_FAILS;
		long t0 = System.currentTimeMillis();
		Socket s = new Socket();
		try
			{
			s.connect(new InetSocketAddress(host, FTP_PORT), TIMEOUT);
			s.setSoTimeout(TIMEOUT);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), Charsets.US_ASCII));
			String line = in.readLine();
			if (line != null && line.startsWith("220"))
				{
				state = STATE_WORKS;
				works("ftp", t0, shown != null ? shown : s.getInetAddress().getHostAddress());
				}
			}
		catch (Exception e)
			{
			Log.getLog().debug("testing ftp at "+host+": "+e);
			}
		finally
			{
			try { s.close(); } catch (Exception e) {}
			}
		set("state_ftp", Integer.valueOf(state));
		return state;
		}
	
	/**
	 * Sends keepalive datagrams of a fresh session to the address at the port; a tunnel server
	 * answers a new session (with a challenge).
	 * @param all try every address the name resolves to, not only the first
	 * @return the udp state, 2 = works (udp_working_address, udp_port and udp_delay are set)
	 */
	public int test_udp (int port, boolean all)
		{
		String a = U2.decode(getString("address"));
		if (a == null) return STATE_UNTESTED;
		return test_udp(a, port, all);
		}
	
	int test_udp (String host, int port, boolean all)
		{
		int state = STATE_FAILS;
		DatagramSocket ds = null;
		try
			{
			InetAddress[] targets;
			if (all) targets = InetAddress.getAllByName(host);
			else targets = new InetAddress[] { InetAddress.getByName(host) };
			ds = new DatagramSocket();
			ds.setSoTimeout(UDP_WAIT);
			byte[] rx = new byte[8192];
			for (int i = 0; state != STATE_WORKS && i < targets.length; i++)
				{
				CoDec_UDP codec = new CoDec_UDP(null, null);
				byte[] b = keepalive(codec);
				for (int tr = 0; state != STATE_WORKS && tr < UDP_TRIES; tr++)
					{
					long t0 = System.currentTimeMillis();
					ds.send(new DatagramPacket(b, b.length, targets[i], port));
					long end = t0 + UDP_WAIT;
					while (System.currentTimeMillis() < end)
						{
						DatagramPacket dp = new DatagramPacket(rx, rx.length);
						try
							{
							ds.receive(dp);
							}
						catch (java.net.SocketTimeoutException e)
							{
							break;
							}
						if ( ! targets[i].equals(dp.getAddress())) continue;
						if (codec.Client_decode(dp.getData(), dp.getLength()) == null) continue;
						state = STATE_WORKS;
						set("udp_port", Integer.valueOf(port));
						works("udp", t0, targets[i].getHostAddress());
						break;
						}
					}
				}
			}
		catch (IOException e)
			{
			Log.getLog().debug("testing udp at "+host+":"+port+": "+e);
			}
		finally
			{
			if (ds != null) ds.close();
			}
		set("state_udp", Integer.valueOf(state));
		return state;
		}
	
	/**
	 * Asks for an empty frame of a fresh session in a query under dns_domain, as the dns transport
	 * does, of the address at the DNS port; a tunnel server answers it.
	 */
	int test_dns (String host, String shown)
		{
		int state = STATE_FAILS;
		String domain = config.get(Config.DNS_DOMAIN);
		int type = config.get(Config.DNS_QUERY_TYPE, Integer.valueOf(DNSRR.TYPE_TXT)).intValue();
		DNSResolver r = new DNSResolver();
		r.setRecurseCNAMEs(false);
		r.setRecurseNS(false);
		try
			{
			InetAddress a = InetAddress.getByName(host);
			r.addSource(a.getHostAddress(), DNS_PORT);
			CoDec_UDP codec = new CoDec_UDP(null, null);
			byte[] b = keepalive(codec);
			long t0 = System.currentTimeMillis();
			DNSReply reply = domain == null ? null : r.query(EMSC_SC_dns.queryName(sessionId(), b, 0, b.length, domain), type, DNSRR.CLASS_IN);
			for (int i = 0; reply != null && state != STATE_WORKS && i < reply.getAnswers().size(); i++)
				{
				byte[] d = EMSC_SC_dns.answerData(reply.getAnswers().get(i), type);
				if (d == null || codec.Client_decode(d, d.length) == null) continue;
				state = STATE_WORKS;
				works("dns", t0, shown != null ? shown : a.getHostAddress());
				}
			}
		catch (IOException e)
			{
			Log.getLog().debug("testing dns at "+host+": "+e);
			}
		finally
			{
			r.removeAllSources();
			}
		set("state_dns", Integer.valueOf(state));
		return state;
		}
	
	/** Sends an empty frame of a fresh session in an echo request through the echo transport's EchoSocket; a tunnel server answers it. */
	int test_echo (String host, String shown)
		{
		int state = STATE_FAILS;
		try
			{
			InetAddress a = InetAddress.getByName(host);
			final EchoSocket s = EchoSocket.open(a);
			// the socket has no timeout: closing it ends the wait
			TimeOuterFirer.fire(new Runnable()
				{
				public void run()
					{
					try { Thread.sleep(UDP_WAIT * UDP_TRIES); } catch (InterruptedException e) {}
					s.close();
					}
				});
			CoDec_UDP codec = new CoDec_UDP(null, null);
			byte[] b = keepalive(codec);
			byte[] rx = new byte[65536];
			long t0 = System.currentTimeMillis();
			s.send(b, b.length);
			while (state != STATE_WORKS)
				if (codec.Client_decode(rx, s.receive(rx)) != null)
					{
					state = STATE_WORKS;
					works("echo", t0, shown != null ? shown : a.getHostAddress());
					}
			s.close();
			}
		catch (IOException e)
			{
			Log.getLog().debug("testing echo at "+host+": "+e);
			}
		set("state_echo", Integer.valueOf(state));
		return state;
		}
	
	/** records a protocol that works: its delay since t0 and the address it worked at */
	void works (String p, long t0, String address)
		{
		set(p+"_delay", Long.valueOf(Math.max(1, System.currentTimeMillis() - t0)));
		set(p+"_working_address", address);
		}
	
	/** an empty frame of a fresh session, coded as the udp, dns and echo transports code their frames */
	static byte[] keepalive (CoDec_UDP codec)
		{
		codec.setSessionID(sessionId());
		Frame f = Frame.getInstance(Frame.FRAME_KEEPALIVE);
		byte[] b = new byte[f.getDataLength() + 29];
		return Arrays.copyOf(b, codec.Client_encode(b, f));
		}
	
	/** a fresh session id as the transports make them: 9..12 lower case letters */
	static String sessionId ()
		{
		SecureRandom rg = new SecureRandom();
		int len = 9 + rg.nextInt(4);
		char[] ch = new char[len];
		for (int i = 0; i < len; i++) ch[i] = (char)('a' + rg.nextInt(26));
		return new String(ch);
		}
	
	/** query tag of a cgi downlink: letters whose sum is a multiple of 100 but not of 200 */
	static String sidTag ()
		{
		SecureRandom rg = new SecureRandom();
		StringBuilder tag = new StringBuilder(32);
		int sum;
		do
			{
			sum = 0;
			tag.setLength(0);
			while ((tag.length() < 6 || sum % 100 != 0) && tag.length() < 30)
				{
				char c = (char)('a' + rg.nextInt(26));
				tag.append(c);
				sum += c;
				}
			}
		while (sum % 100 != 0 || sum % 200 == 0);
		return tag.toString();
		}
	}
