package de.priritor.emsc;

import de.priritor.Barfers;
import de.priritor.Log;
import de.priritor.LogFacilityStdOut;
import de.priritor.ems.AbstractPort;
import de.priritor.ems.Connection;
import de.priritor.ems.ConnectionStatistics;
import de.priritor.ems.Dump;
import de.priritor.ems.Policer;
import de.priritor.ems.Profile;
import de.priritor.ems.Stream;
import de.priritor.ems.Streams;
import de.priritor.ems.StreamsFactory;
import de.priritor.emsc.lang.Xlate;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The client engine. It owns the config, the connection to the server (c), the statistics, the
 * dump and the policer, opens the local ports the config names while a connection runs, keeps the
 * server recommendations and reports its events to the front end. Without a front end (headless)
 * the events are logged and a failed connection is retried after RECONNECT_DELAY.
 */
public class EMS
{
	static final String CLIENT_VERSION = "1.0";

	static volatile EMS instance;

	public final Config newConfig;
	public volatile Connection c;
	public final List<ConnectionOption> connections = new ArrayList<ConnectionOption>();
	public final ConnectionStatistics cs = new ConnectionStatistics();
	public Dump dump;
	public final Policer policer = new Policer() {
		public String getPolicerType() {
			return "client";
		}
	};
	public volatile Profile profile;
	public String debug_info;
	public volatile boolean have_clid_problem;
	public volatile long whenLastServerChange;

	final EmsOptions options;
	volatile EMS_Frontend frontend;
	volatile boolean stoppedByUser = true;
	volatile OpenVPN openvpn;
	volatile long lastNotIdle = System.currentTimeMillis();
	String clid_problem;
	static boolean stdoutLog;

	/** open local ports by port number: ClientPort, SIPPort or OpenVPNPort */
	final Map<Integer, Object> ports = new HashMap<Integer, Object>();
	/** server recommendations: address, name and load */
	final List<Alternative> alternatives = new ArrayList<Alternative>();
	final List<VoucherMgr> voucherMgrs = new ArrayList<VoucherMgr>();

	static final class Alternative
	{
		final String name;
		final String address;
		final int load;

		Alternative(String name, String address, int load)
		{
			this.name = name;
			this.address = address;
			this.load = load;
		}
	}

	/** A local port whose connections go through the tunnel to a fixed host and port. */
	static final class ForwardPort extends ClientPort
	{
		ForwardPort(Connection sc, int localport, String remotehost, int remoteport) throws IOException
		{
			super(sc, localport, remotehost, remoteport);
		}

		@Override
		protected void _client_create_stream(Socket s)
		{
			try {
				Stream ss = Streams.createStream(s, remotehost, remoteport, sc);
				ss.start();
			} catch (IOException e) {
				Log.getLog().error("could not forward local port " + localport + ": " + e.getMessage());
				try {
					s.close();
				} catch (IOException e1) {
				}
			}
		}
	}

	public EMS(Config config, EmsOptions options)
	{
		newConfig = config;
		this.options = options;
		if (options != null && options.dump != null) {
			dump = new Dump(options.dump);
			dump.short_dump = options.shortDump;
			Dump.setGlobalDump(dump);
			Log.getLog().add(dump);
		}
		if (options != null && options.log != null) {
			Log.getLog().setMinLevel(options.log.intValue());
		}
		StreamsFactory.setDefault(new ClientStreamsFactory());
		instance = this;
	}

	public static EMS getInstance()
	{
		return instance;
	}

	public static String getClientVersion()
	{
		return CLIENT_VERSION;
	}

	/** Called once the config is settled: makes sure a client id exists and loads the name table. */
	public void init()
	{
		getCLID();
		TableResolver.init();
	}

	public void setFrontEnd(EMS_Frontend frontend)
	{
		this.frontend = frontend;
	}

	/* ************************** connection ************************** */

	/**
	 * Starts a connection to the configured server with the configured protocol and opens the
	 * configured local ports on it. A running connection is stopped first.
	 */
	public synchronized void start()
	{
		if (frontend == null && !stdoutLog) {
			stdoutLog = true;
			Log.getLog().add(new LogFacilityStdOut());
		}
		not_idle();
		stopConnection();
		stoppedByUser = false;
		EMSC_ServerConnection esc;
		try {
			esc = new EMSC_ServerConnection(this);
		} catch (IllegalArgumentException e) {
			// an unknown protocol: no connection is made
			stoppedByUser = true;
			Log.getLog().error(e.getMessage());
			EMS_Frontend fe = frontend;
			if (fe != null) {
				fe.userMessage(Xlate.get("ConnectionFailed"));
				fe.connectionStateChanged();
			}
			return;
		}
		c = esc;
		openPorts();
		esc.startConnection();
		connectionStateChanged();
	}

	/** Stops the connection; byUser keeps a headless engine from reconnecting. */
	public synchronized void stop(String reason, boolean byUser)
	{
		if (byUser) {
			stoppedByUser = true;
		}
		Log.getLog().info("stopping connection: " + reason);
		stopConnection();
		connectionStateChanged();
	}

	/** Drops the current connection and connects again. */
	public void restart()
	{
		Log.getLog().info("restarting connection");
		start();
	}

	/** Restart requested by the connection itself, e.g. to follow a server recommendation. */
	public void restartConnection()
	{
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					restart();
				} catch (Exception e) {
					Barfers.barf("EMS.restartConnection", e);
				}
			}
		});
		t.setName("EMS restart");
		t.start();
	}

	synchronized void stopConnection()
	{
		closePorts();
		OpenVPN ov = openvpn;
		openvpn = null;
		if (ov != null) {
			ov.stop();
		}
		Connection old = c;
		c = null;
		if (old != null) {
			old.stop();
		}
		profile = null;
	}

	public boolean isConnected()
	{
		Connection conn = c;
		return conn != null && conn.isActive();
	}

	/**
	 * 0 not connected, 1 connecting or failing, 2 connected (profile received), 3 connected with
	 * OpenVPN up.
	 */
	public int connectionState()
	{
		Connection conn = c;
		if (conn == null) {
			return 0;
		}
		if (!conn.isActive() || profile == null) {
			return 1;
		}
		OpenVPN ov = openvpn;
		if (ov != null && ov.isConnected()) {
			return 3;
		}
		return 2;
	}

	public void connectionStateChanged()
	{
		EMS_Frontend fe = frontend;
		if (fe != null) {
			fe.connectionStateChanged();
		} else {
			Log.getLog().debug("connection state: " + connectionState());
		}
	}

	public void connectionFailed()
	{
		final Connection old = c;
		if (old == null) {
			return;
		}
		EMS_Frontend fe = frontend;
		if (fe != null) {
			fe.connectionFailed();
		} else {
			Log.getLog().error(Xlate.get("ConnectionFailed"));
		}
		synchronized (this) {
			if (c == old || c == null) {
				c = null;
				closePorts();
			}
		}
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					old.stop();
					connectionStateChanged();
					if (frontend == null && !stoppedByUser) {
						Thread.sleep(newConfig.get(Config.RECONNECT_DELAY, Integer.valueOf(5000)).intValue());
						if (!stoppedByUser && c == null) {
							start();
						}
					}
				} catch (InterruptedException e) {
				} catch (Exception e) {
					Barfers.barf("EMS.connectionFailed", e);
				}
			}
		});
		t.setName("EMS connection failed");
		t.start();
	}

	public void not_idle()
	{
		lastNotIdle = System.currentTimeMillis();
	}

	EMSC_SC currentSC()
	{
		Connection conn = c;
		if (!(conn instanceof EMSC_ServerConnection)) {
			return null;
		}
		return ((EMSC_ServerConnection) conn).getSC();
	}

	public String current_server()
	{
		EMSC_SC sc = currentSC();
		return sc == null ? null : sc.current_server;
	}

	public String current_server_external_ip()
	{
		EMSC_SC sc = currentSC();
		return sc == null ? null : sc.current_server_external_ip;
	}

	public String current_server_country()
	{
		EMSC_SC sc = currentSC();
		return sc == null ? null : sc.current_server_country_code;
	}

	/* ************************** local ports ************************** */

	/** Opens every local port the config names on the current connection. */
	synchronized void openPorts()
	{
		Integer port = newConfig.get(Config.PROXY);
		if (port != null) {
			addProxyPort(port.intValue());
		}
		port = newConfig.get(Config.WEBPROXY);
		if (port != null) {
			addWebProxyPort(port.intValue());
		}
		port = newConfig.get(Config.SOCKS);
		if (port != null) {
			addSocksPort(port.intValue());
		}
		port = newConfig.get(Config.OPENVPN);
		if (port != null) {
			addOpenVPNPort(port.intValue());
		}
		for (PortForward pf : newConfig.get(Config.PORTFORWARD)) {
			addPortForward(pf);
		}
		for (SIPForward sf : newConfig.get(Config.SIPFORWARD)) {
			addSIPForward(sf);
		}
	}

	synchronized void closePorts()
	{
		for (Object p : ports.values()) {
			closePort(p);
		}
		ports.clear();
	}

	static void closePort(Object p)
	{
		try {
			if (p instanceof AbstractPort) {
				((AbstractPort) p).stop();
			} else if (p instanceof SIPPort) {
				((SIPPort) p).stop();
			} else if (p instanceof OpenVPNPort) {
				((OpenVPNPort) p).stop();
			}
		} catch (Exception e) {
			Barfers.barf("EMS.closePort", e);
		}
	}

	/**
	 * Registers an opened port; a port already open on the same number is closed first. Without a
	 * connection nothing is opened: start() opens the configured ports.
	 */
	private synchronized void putPort(int port, Object p)
	{
		Object old = ports.put(Integer.valueOf(port), p);
		if (old != null && old != p) {
			closePort(old);
		}
		Log.getLog().info("listening on local port " + port);
	}

	private void portFailed(int port, Exception e)
	{
		Log.getLog().error("could not open local port " + port + ": " + e.getMessage());
	}

	/** The web proxy port; PROXY_OLDIMPL selects the older proxy implementation. */
	public synchronized void addProxyPort(int port)
	{
		Connection conn = c;
		if (conn == null) {
			return;
		}
		removePort(port);
		try {
			ClientPort cp;
			if (newConfig.get(Config.PROXY_OLDIMPL, Boolean.FALSE).booleanValue()) {
				cp = new ProxyPort(conn, port);
			} else {
				cp = new WebProxyPort(conn, port);
			}
			cp.start();
			putPort(port, cp);
		} catch (IOException e) {
			portFailed(port, e);
		}
	}

	synchronized void addWebProxyPort(int port)
	{
		Connection conn = c;
		if (conn == null || ports.containsKey(Integer.valueOf(port))) {
			return;
		}
		try {
			ClientPort cp = new WebProxyPort(conn, port);
			cp.start();
			putPort(port, cp);
		} catch (IOException e) {
			portFailed(port, e);
		}
	}

	public synchronized void addSocksPort(int port)
	{
		Connection conn = c;
		if (conn == null) {
			return;
		}
		removePort(port);
		try {
			ClientPort cp = new SocksPort(conn, port);
			cp.start();
			putPort(port, cp);
		} catch (IOException e) {
			portFailed(port, e);
		}
	}

	public synchronized void addOpenVPNPort(int port)
	{
		Connection conn = c;
		if (conn == null) {
			return;
		}
		removePort(port);
		OpenVPNPort op = new OpenVPNPort(this, conn, port);
		if (op.start()) {
			putPort(port, op);
		}
	}

	public synchronized void addPortForward(PortForward pf)
	{
		Connection conn = c;
		if (conn == null) {
			return;
		}
		removePort(pf.localport);
		try {
			ClientPort cp = new ForwardPort(conn, pf.localport, pf.remotehost, pf.remoteport);
			cp.start();
			putPort(pf.localport, cp);
		} catch (IOException e) {
			portFailed(pf.localport, e);
		}
	}

	public synchronized void addSIPForward(SIPForward sf)
	{
		Connection conn = c;
		if (conn == null) {
			return;
		}
		removePort(sf.localport);
		try {
			SIPPort sp = new SIPPort(conn, sf.localport, sf.remotehost, sf.remoteport);
			sp.start();
			putPort(sf.localport, sp);
		} catch (IOException e) {
			portFailed(sf.localport, e);
		}
	}

	public synchronized void removePort(int port)
	{
		Object p = ports.remove(Integer.valueOf(port));
		if (p != null) {
			closePort(p);
			Log.getLog().info("closed local port " + port);
		}
	}

	/** Housekeeping of the SIP and OpenVPN ports, called from the connection's timer. */
	public void portsPeriodic(long now)
	{
		ArrayList<Object> l;
		synchronized (this) {
			l = new ArrayList<Object>(ports.values());
		}
		for (Object p : l) {
			if (p instanceof SIPPort) {
				((SIPPort) p).periodic(now);
			}
		}
		OpenVPNPort.periodic(now);
	}

	/** Starts OpenVPN through the OpenVPN port when one is configured and the profile permits it. */
	public OpenVPN startOpenVPN()
	{
		Integer port = newConfig.get(Config.OPENVPN);
		Profile p = profile;
		if (port == null || p == null || !p.openvpn_permitted) {
			return null;
		}
		if (!OpenVPN.isAvailable()) {
			Log.getLog().error(Xlate.get("OPENVPN_NOEXEC", OpenVPN.getOpenVPNCommand()));
			return null;
		}
		OpenVPN ov = new OpenVPN(this, port.intValue());
		openvpn = ov;
		ov.start();
		return ov;
	}

	/** There is no built-in VPN endpoint in this client; a configured VPN is reported. */
	public VPN startVPN()
	{
		if (newConfig.get(Config.VPN, Boolean.FALSE).booleanValue()) {
			Log.getLog().warn("the built-in VPN is not available in this client");
		}
		return null;
	}

	/**
	 * True when a port forward leads to remote port 25 (SMTP); the client then refuses to connect.
	 */
	public boolean check_tcp25()
	{
		for (PortForward pf : newConfig.get(Config.PORTFORWARD)) {
			if (pf.remoteport == 25) {
				Log.getLog().error("a port forward to port 25 (SMTP) is configured: " + pf);
				return true;
			}
		}
		return false;
	}

	/* ************************** servers ************************** */

	public boolean followServerRecommendations()
	{
		return newConfig.get(Config.FOLLOW_SERVER_RECOMMENDATIONS, Boolean.FALSE).booleanValue();
	}

	/** Notes a server the connected server recommends; an entry for the same address is replaced. */
	public void registerAlternativeServer(String name, String address, int load)
	{
		synchronized (alternatives) {
			for (int i = alternatives.size() - 1; i >= 0; i--) {
				if (alternatives.get(i).address.equals(address)) {
					alternatives.remove(i);
				}
			}
			alternatives.add(new Alternative(name, address, load));
		}
	}

	/** Drops the recommendation with this address or name (null is ignored). */
	public void removeAlternativeServer(String server)
	{
		if (server == null) {
			return;
		}
		synchronized (alternatives) {
			for (int i = alternatives.size() - 1; i >= 0; i--) {
				Alternative a = alternatives.get(i);
				if (server.equalsIgnoreCase(a.address) || server.equalsIgnoreCase(a.name)) {
					alternatives.remove(i);
				}
			}
		}
	}

	public boolean alternativesAvailable()
	{
		synchronized (alternatives) {
			return followServerRecommendations() && !alternatives.isEmpty();
		}
	}

	/**
	 * The server to connect to: while server recommendations are followed, the recommended server
	 * with the lowest load (its address, or its name when AVOID_DNS is off and it has one);
	 * otherwise the configured TUNNELHOST.
	 */
	public String getAlternativeServer()
	{
		if (followServerRecommendations()) {
			Alternative best = null;
			synchronized (alternatives) {
				for (Alternative a : alternatives) {
					if (a.load >= 0 && (best == null || a.load < best.load)) {
						best = a;
					}
				}
			}
			if (best != null) {
				if (best.name != null && !newConfig.get(Config.AVOID_DNS, Boolean.FALSE).booleanValue()) {
					return best.name;
				}
				return best.address;
			}
		}
		return newConfig.get(Config.TUNNELHOST);
	}

	/** IPv6 is used when the "ipv6" server criterion is set above neutral. */
	public boolean enable_ipv6()
	{
		Collection<ServerCriterion> sca = newConfig.get(Config.SERVER_CRITERION);
		if (sca == null) {
			return false;
		}
		for (ServerCriterion sc : sca) {
			if ("ipv6".equals(sc.tag)) {
				return sc.value > 5;
			}
		}
		return false;
	}

	/* ************************** events ************************** */

	public void signalServerInfoMayHaveChanged()
	{
		EMS_Frontend fe = frontend;
		if (fe != null) {
			fe.serverInfoMayHaveChanged();
		}
	}

	public void signalReceivedProfile(Profile p)
	{
		profile = p;
		EMS_Frontend fe = frontend;
		if (fe != null) {
			fe.receivedProfile(p);
		} else {
			Log.getLog().info("received profile " + p.name);
		}
	}

	/** The server ended the session; key is a MSG_* text key. */
	public void receivedStop(String key)
	{
		String text = Xlate.get(key);
		stop(key, true);
		notifyStop(text);
	}

	void notifyStop(String text)
	{
		EMS_Frontend fe = frontend;
		if (fe != null) {
			fe.receivedStop(text);
		} else {
			Log.getLog().error(Xlate.get("ConnTermServerSays", text));
		}
	}

	public void receivedUserMessage(String message)
	{
		EMS_Frontend fe = frontend;
		if (fe != null) {
			fe.receivedUserMessage(message);
		}
	}

	public void receivedErrorMessage(String message)
	{
		EMS_Frontend fe = frontend;
		if (fe != null) {
			fe.receivedErrorMessage(message);
		}
	}

	/** A message for the user: a text key, optionally followed by tab-separated arguments. */
	public void userMessage(String message)
	{
		String[] parts = message.split("\t");
		Object[] args = new Object[parts.length - 1];
		System.arraycopy(parts, 1, args, 0, args.length);
		String text = Xlate.get(parts[0], args);
		EMS_Frontend fe = frontend;
		if (fe != null) {
			fe.userMessage(text);
		} else {
			Log.getLog().notice(text);
		}
	}

	/** A translatable message from the server: logged at its level, shown from NOTICE up. */
	public void tmessage(String message, Object[] args, int level)
	{
		if (message == null) {
			return;
		}
		String text = Xlate.get(message, args == null ? new Object[0] : args);
		Log.getLog().log(level, text);
		EMS_Frontend fe = frontend;
		if (fe != null && level >= Log.LEVEL_NOTICE) {
			fe.userMessage(text);
		}
	}

	/**
	 * The server's list of current client versions (separated by white space or commas); when this
	 * client's version is not among them, the first one is reported as the latest.
	 */
	public void receivedClientVersionsMessage(byte[] message)
	{
		String[] versions = new String(message, StandardCharsets.UTF_8).trim().split("[\\s,]+");
		if (versions.length == 0 || versions[0].length() == 0) {
			return;
		}
		for (String v : versions) {
			if (v.equals(getClientVersion())) {
				return;
			}
		}
		EMS_Frontend fe = frontend;
		if (fe != null) {
			fe.latestClientVersion(versions[0]);
		} else {
			Log.getLog().notice(Xlate.get("NotLatestVersionLong", versions[0]));
		}
	}

	/** The server recommends a lower uplink bandwidth (bytes per second). */
	public void reduceUplinkBandwidth(int bw)
	{
		EMS_Frontend fe = frontend;
		if (fe != null) {
			fe.reduceUplinkBandwidth(bw);
		} else {
			Log.getLog().notice(Xlate.get("LowerBandwidthRecommended"));
			newConfig.set(Config.BW_UPLINK, bw);
			signalBandwidthUplink(bw);
		}
	}

	public void signalBandwidthUplink(int bw)
	{
		Connection conn = c;
		if (conn instanceof EMSC_ServerConnection) {
			((EMSC_ServerConnection) conn).sendBandwidthUplink(bw);
		}
	}

	public void signalBandwidthDownlink(int bw)
	{
		Connection conn = c;
		if (conn instanceof EMSC_ServerConnection) {
			((EMSC_ServerConnection) conn).sendBandwidthDownlink(bw);
		}
	}

	/* ************************** vouchers ************************** */

	public void registerVoucherMgr(VoucherMgr vm)
	{
		synchronized (voucherMgrs) {
			if (!voucherMgrs.contains(vm)) {
				voucherMgrs.add(vm);
			}
		}
	}

	public void unregisterVoucherMgr(VoucherMgr vm)
	{
		synchronized (voucherMgrs) {
			voucherMgrs.remove(vm);
		}
	}

	/** Sends a voucher dialog request to the server; without a connection nothing is sent. */
	public void sendVoucherDialog(String data)
	{
		EMSC_SC sc = currentSC();
		if (sc == null) {
			Log.getLog().notice("voucher dialog not sent, not connected");
			return;
		}
		sc.sendVoucherDialog(data);
	}

	/** A voucher dialog reply from the server goes to every registered VoucherMgr. */
	public void processVoucherDialog(String data)
	{
		VoucherMgr[] vms;
		synchronized (voucherMgrs) {
			vms = voucherMgrs.toArray(new VoucherMgr[0]);
		}
		if (vms.length == 0) {
			Log.getLog().debug("voucher dialog reply without receiver: " + data);
		}
		for (VoucherMgr vm : vms) {
			vm.receive_reply(data);
		}
	}

	/* ************************** client id ************************** */

	/**
	 * The client id stored in the config (CLID); a missing or malformed one is replaced by a new
	 * random id, and a malformed one is remembered as a problem to report to the server.
	 */
	public synchronized String getCLID()
	{
		String clid = newConfig.get(Config.CLID);
		if (clid != null && clid.matches("[0-9a-f]{32}")) {
			return clid;
		}
		if (clid != null && clid.length() > 0) {
			clid_problem = "bad clid: " + clid;
			have_clid_problem = true;
		}
		byte[] b = new byte[16];
		new java.security.SecureRandom().nextBytes(b);
		StringBuilder sb = new StringBuilder(32);
		for (byte x : b) {
			sb.append(Character.forDigit((x >> 4) & 15, 16));
			sb.append(Character.forDigit(x & 15, 16));
		}
		clid = sb.toString();
		newConfig.set(Config.CLID, clid);
		return clid;
	}

	/** The client id problem to report to the server, or null when there is none. */
	public synchronized String getCLIDProblem()
	{
		return have_clid_problem ? clid_problem : null;
	}

	/* ************************** helpers ************************** */

	/** True for an address of this machine (loopback, wildcard or one of its interfaces). */
	public static boolean isLocalIPAddress(String ip)
	{
		if (ip == null) {
			return false;
		}
		if ("localhost".equalsIgnoreCase(ip)) {
			return true;
		}
		// only literal addresses, so no name is looked up
		if (!ip.matches("[0-9.]+") && ip.indexOf(':') < 0) {
			return false;
		}
		try {
			InetAddress a = InetAddress.getByName(ip);
			return a.isLoopbackAddress() || a.isAnyLocalAddress() || NetworkInterface.getByInetAddress(a) != null;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Opens a bundled asset relative to the class's package; null when there is no such asset.
	 */
	public static InputStream readAsset(Class<?> cls, String path) throws IOException
	{
		return cls.getResourceAsStream(path);
	}

	/**
	 * The names of the assets in a directory, read from its "index.txt" (one name a line; empty
	 * lines and lines starting with '#' are skipped).
	 */
	public String[] getAssetList(Class<?> cls, String path) throws IOException
	{
		InputStream is = readAsset(cls, path + "/index.txt");
		if (is == null) {
			throw new FileNotFoundException(path + "/index.txt");
		}
		ArrayList<String> names = new ArrayList<String>();
		BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
		try {
			String line;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.charAt(0) == '#') {
					continue;
				}
				names.add(line);
			}
		} finally {
			br.close();
		}
		return names.toArray(new String[0]);
	}
}
