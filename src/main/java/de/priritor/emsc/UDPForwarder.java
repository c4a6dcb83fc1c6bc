package de.priritor.emsc;

import de.priritor.Barfers;
import de.priritor.Log;
import de.priritor.Misc;
import de.priritor.SparseArray;
import de.priritor.TimeOutable;
import de.priritor.TimeOuter;
import de.priritor.TimeOuterFactory;
import de.priritor.ems.Connection;
import de.priritor.ems.Frame;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.net.UnknownHostException;

// One UDPForwarder is started per forwarded UDP association.
// We listen out for stuff, and send it to the far end, with a prefix header.
// We also listen for stuff from the connection, and send it out
// the UDP socket.
// All UDPForwarder objects are contained in a global static map, which allows
// us to receiveFromConnection using the uaid as a key.
public class UDPForwarder implements TimeOutable {
	final static int PORTRANGE_START = 64000;
	final static int PORTRANGE_END = 65000;
	final static int PORT_TRIES = 200;
	final static int DEFAULT_EXPIRY = 10000;	// ms to allow EMS datagrams to live in queue
	final static int DEFAULT_TIMEOUT = 60000;	// default inactivity timeout
	static volatile int last_port = 0;
	static final boolean DEBUG = false;
	static volatile public int last_uaid = 0; // global unique association id
	final static public SparseArray<UDPForwarder> forwarders =
		new SparseArray<UDPForwarder>();
	public volatile String sourcehost;
	public volatile int sourceport;
	public String desthost;
	public int destport;
	DatagramSocket ss;
	public DatagramSocket ss_rtcp;	// corresponding rtcp port
	Connection c;
	int uaid;
	int sport = 0;
	char oddeven; // o = odd, e = even
	boolean need_rtcp;
	boolean socks5;	// whether doing socks delivery
	Thread t;
	InetAddress client;
	volatile boolean stop = false;
	Config config;
	String untranslated_destaddr;	// before redirect, for localhost fixup
	byte[] r_last_srcaddrX;		// last srcaddr we handled incoming
	String r_last_srcaddr;
	byte r_last_addrtype;

	volatile String serveraddress; // actual address far-end UDP packets orginate from
	volatile int serverport;	// actual port for same

	TimeOuter to_timeout;
	int timeout = 0; // ms of inactivity to wait
	boolean fixup_desthost = false;

	// Things with no knowledge for address
	// Will use the source addr once found
	public UDPForwarder(
			Connection c,
			String sourcehost, int sourceport) {
		this(c, sourcehost, sourceport, true, null, 0, '\0');
	}
	public UDPForwarder(
			Connection c,
			String sourcehost, int sourceport,
			String desthost, int destport,
			char oddeven) {
		this(c, sourcehost, sourceport, false, desthost, destport, oddeven);
	}
	// Udp reuse: allocated DatagramSocket re-used
	public UDPForwarder(
			Connection c,
			String sourcehost, int sourceport,
			String desthost, int destport,
			DatagramSocket ds) {
		this(c, sourcehost, sourceport, false, desthost, destport, '\0', ds);
	}
	UDPForwarder(
			Connection c,
			String sourcehost, int sourceport,
			boolean socks5,
			String desthost, int destport,
			char oddeven) {
		this(c, sourcehost, sourceport, socks5, desthost, destport, oddeven, null);
	}
	UDPForwarder(
			Connection c,
			String sourcehost, int sourceport,
			boolean socks5,
			String desthost, int destport,
			char oddeven,
			DatagramSocket ds
			) {
		this.c = c;
		this.sourcehost = sourcehost;
		this.sourceport = sourceport;
		this.socks5 = socks5;
		this.desthost = desthost;
		this.destport = destport;
		this.oddeven = oddeven;
		if (oddeven == 'E') {
			oddeven = 'e'; // even
			need_rtcp = true;
		}

		config = (Config) c.getConfig();
		synchronized(forwarders) {
			uaid = ++last_uaid;
			forwarders.put(uaid,this);
		}

		// Allocate UDP socket
		if (ds == null) {
			try {
				ss = null; ss_rtcp = null;
				int maxtries = PORT_TRIES;
				while((ss == null) && (--maxtries > 0)) {
					synchronized(forwarders) {
						Thread.yield();
						sport = ++last_port;
						if (last_port < PORTRANGE_START ||
							last_port > PORTRANGE_END) {
							last_port = PORTRANGE_START;
							sport = PORTRANGE_START;
						}
						if (oddeven == 'o' && (sport&1) == 0) continue;
						if (oddeven == 'e' && (sport&1) != 0) continue;
					}
					try {
						ss = new DatagramSocket(sport);
						if (need_rtcp) ss_rtcp = new DatagramSocket(sport+1);
					} catch (SocketException e2) {
						if (ss != null) ss.close();
						ss = null;
						if (ss_rtcp != null) ss_rtcp.close();
						ss_rtcp = null;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (ss == null) {
				stop();
				sport = 0;
				return;
			}
		} else {
			// Expect UDP reuse
			ss = ds;
			sport = ss.getLocalPort();
		}

		// Look up source address so far
		try { 
			if (sourcehost != null && !"0.0.0.0".equals(sourcehost)) {
				client = InetAddress.getByName(sourcehost);
				if (sourceport != 0) ss.connect(client,sourceport);
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

		t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
					receive();
					} catch (Exception e) {
						if (c instanceof EMSC_ServerConnection) {
							// client doesn't care
							Barfers.barf("UDPForwarder",e);
						}
						stop();
					}
				}
			});
		t.setName("UDPForwarder");
		t.start();
	}
	public void useTimeout() { useTimeout(DEFAULT_TIMEOUT); }
	public void useTimeout(int timeout) {
		this.timeout = timeout;
		resetTimeout();
	}
	public void fixup_desthost(boolean yn) { fixup_desthost = yn; }
	void resetTimeout() {
		if (timeout == 0) return;
		if (to_timeout == null) { 
			to_timeout = TimeOuterFactory.create(UDPForwarder.this,"UDPForwarder timeout");
		}
		to_timeout.reschedule(timeout);
	}
	@Override
	public void timeout(TimeOuter to) {
		if (to == to_timeout) {
			close();
		}
	}
	void stop() {
		if (stop) return;
		stop = true;
		try { 
			if (to_timeout != null) { 
				try { to_timeout.cancel(); } catch (NullPointerException e) {}
				to_timeout = null;
			}
			if (t != null) t.interrupt();
			ss.close(); ss_rtcp = null; ss = null;
		} catch (NullPointerException ex) {} // don't care
		synchronized(forwarders) {
			forwarders.remove(uaid);
		}
	}
	public int getLocalPort() { return sport; }

	private void figureOutServerDetails() {
		StringBuilder sb = new StringBuilder();
		sb.append(uaid);
		sb.append("::");
		if (oddeven != '\0') sb.append(oddeven);
		sb.append("0:");
		byte[] payload = sb.toString().getBytes();
		Frame f = Frame.getInstance(Frame.FRAME_UDP,payload);
		f.setExpiry(DEFAULT_EXPIRY);
		c.sendFrame(f);
		int wait = DEFAULT_EXPIRY;
		int tick = 500;
		try {
			while (wait > 0 && serverport <= 0) {
				Thread.sleep(500);
				wait -= 500;
			}
		} catch (InterruptedException e) {}
		if (serverport == 0) return;	// timeout or error
	}
	public int getClientPort() { return sourceport; }
	public String getClientAddress() { return sourcehost; }
	public int getServerPort() {
		if (serverport == 0) figureOutServerDetails();
		return serverport;
	}
	public String getServerAddress() {
		if (serveraddress == null) figureOutServerDetails();
		return serveraddress;
	}
	
	void receive() {
		byte[] buffer = new byte[2048];
		DatagramPacket dp = new DatagramPacket(buffer,buffer.length);
		String last_desthost = null;
		int last_destport = 0;
		byte[] prefixX = null;
		while(!stop) {
			try {
				ss.receive(dp);
			} catch (PortUnreachableException | NoRouteToHostException e) { 
				// client has gone away
			} catch (IOException e) {
				// Something unexpected has terminated the socket
				stop();
				return;
			}
			if (client == null || sourcehost == null || sourceport == 0) {
				// No address information set up yet
				client = dp.getAddress();
				sourcehost = client.getHostAddress();
				sourceport = dp.getPort();
			}
			int len = 0;
			byte[] spd = null;
			int length = 0;
			int totallength = 0;	// length + starting offset
			spd = dp.getData();
			length = dp.getLength();
			if (dp.getOffset() != 0) {
				Log.getLog().error("datagram offset != 0, not supported");
				continue;
			}
			if (socks5) {
				// RFC1928 section 7
				// +----+------+------+----------+----------+----------+
				// |RSV | FRAG | ATYP | DST.ADDR | DST.PORT |   DATA   |
				// +----+------+------+----------+----------+----------+
				// | 2  |  1	 |  1   | Variable |    2     | Variable |
				// +----+------+------+----------+----------+----------+
				if (length < 10) continue;
				if (spd[2] != 0) continue; // FRAG
				if (spd[3] == 0x01) {
					// IPv4
					desthost = Misc.IPBytesToDotted(spd,4);
					int ppos = 8;
					destport = ((spd[ppos]&0xff) << 8) | (spd[ppos+1]&0xff);
					totallength = ppos+2;
				} else if (spd[3] == 0x03) {
					// DOMAINNAME from DST.ADDR first octet
					int slen = spd[4]&0xff;
					if (5+slen+2 > length) continue;
					desthost = new String(spd,5,slen);
					int ppos = 5+slen;
					destport = ((spd[ppos]&0xff) << 8) | (spd[ppos+1]&0xff);
					totallength = ppos+2;
				} else {
					// IPv6 not handled
					continue;
				}
			}
			if (destport == 53 && config.get(Config.REDIRECT_DNS).booleanValue() == true) {
				untranslated_destaddr = desthost;
				// Redirect DNS queries to 8.8.8.8.
				desthost = "8.8.8.8";
			}
			if (prefixX == null || last_desthost == null ||
				last_destport != destport ||
				!last_desthost.equals(desthost)) {
				StringBuilder sb = new StringBuilder(128);
				sb.append(uaid);
				sb.append(':');
				sb.append(desthost);
				sb.append(':');
				if (oddeven != '\0') sb.append(oddeven);
				sb.append(destport);
				sb.append(':');
				String prefix = sb.toString();
				prefixX = prefix.getBytes();
				last_destport = destport;
				last_desthost = desthost;
			}
			if (socks5) len = prefixX.length + length - totallength;
			else len = prefixX.length + length;
			byte[] fdata = new byte[len];
			System.arraycopy(prefixX,0,fdata,0,prefixX.length);
			if (socks5) System.arraycopy(spd,totallength,fdata,prefixX.length,length-totallength);
			else System.arraycopy(spd,0,fdata,prefixX.length,length);
			Frame f = Frame.getInstance(Frame.FRAME_UDP,fdata);
			f.setExpiry(DEFAULT_EXPIRY);
			c.sendFrame(f);
			resetTimeout();
		}
	}
	public void close() {
		if (stop) return;
		byte[] data = (""+uaid).getBytes();
		Frame f = Frame.getInstance(Frame.FRAME_UDP,data);
		c.sendFrame(f,0,true);
		stop();
	}
	// Find the correct UDPForwarder object and let it fire off the datagram
	public static void receiveFromConnection(Frame f) {
		if (forwarders == null) return;
		int pos = 0;
		byte[] data = f.getDataBuffer();
		int dlen = f.getDataLength();
		// First part is the UDPForwarder object id
		while(pos < dlen && data[pos] != ':') pos++;	// skip uaid
		int offset,uaid;
		offset = 0; uaid = Misc.extractInt(data,offset,dlen);
		UDPForwarder udpf;
		synchronized(forwarders) {
			udpf = forwarders.get(uaid);
		}
		if (udpf == null) {
			return;
		}
		pos++;
		// Now the far-end src address
		offset = pos;
		while(pos < dlen && data[pos] != ':') pos++;	// skip srcaddr
		String srcaddr = new String(data,offset,pos-offset);
		// Now the far-end src port
		pos++;
		offset = pos;
		int srcport = Misc.extractInt(data,offset,dlen);
		while(pos < dlen && data[pos] != ':') pos++;	// skip srcport
		if (dlen - pos != 0) {
			pos++;
			// We have a datagram!
			udpf.receiveFromConnection(srcaddr,srcport,data,pos,dlen-pos);
		} else {
			// Initial response without payload --
			// We get to find out what address/port the other end is
			udpf.serveraddress = srcaddr;
			udpf.serverport = srcport;
		}
	}
	void receiveFromConnection(String srcaddr, int srcport, byte[] data, int offset, int length) {
		if (sourceport == 0) {
			return;
		}
		if (r_last_srcaddr == null || !r_last_srcaddr.equals(srcaddr)) {
			r_last_srcaddrX = Misc.IPDottedToBytes(srcaddr);
			if (r_last_srcaddrX != null) {
				r_last_addrtype = 0x01;
			} else {
				r_last_addrtype = 0x03; // domain name
				// First byte is length
				int addrlen = srcaddr.length();
				r_last_srcaddrX = new byte[addrlen+1];
				r_last_srcaddrX[0] = (byte) addrlen;
				System.arraycopy(srcaddr.getBytes(),0,r_last_srcaddrX,1,addrlen);
				// Optionally take the reply's source as the new destination
				if (fixup_desthost) {
					desthost = srcaddr;
					destport = srcport;
				}
			}
			// Replies from localhost or the DNS redirect server report the address before redirect
			if (srcaddr.equals("127.0.0.1") ||
				(untranslated_destaddr != null && srcaddr.equals("8.8.8.8"))) {
				r_last_srcaddrX = Misc.IPDottedToBytes(untranslated_destaddr);
			}
		}
		// RFC1928 section 7
		// +----+------+------+----------+----------+----------+
		// |RSV | FRAG | ATYP | DST.ADDR | DST.PORT |   DATA   |
		// +----+------+------+----------+----------+----------+
		// | 2  |  1	 |  1   | Variable |    2     | Variable |
		// +----+------+------+----------+----------+----------+
		if (socks5) {
			if (r_last_srcaddrX == null) r_last_srcaddrX = Misc.IPDottedToBytes(srcaddr);
			int totallength = r_last_srcaddrX.length + 6;
			byte[] sf = new byte[totallength + length];
			sf[0] = 0;
			sf[1] = 0;
			sf[2] = 0; // FRAG
			sf[3] = r_last_addrtype;
			System.arraycopy(r_last_srcaddrX,0,sf,4,r_last_srcaddrX.length);
			sf[r_last_srcaddrX.length+4] = (byte) ((srcport >> 8)&0xff);
			sf[r_last_srcaddrX.length+5] = (byte) ((srcport)&0xff);
			System.arraycopy(data,offset,sf,totallength,length);
			DatagramPacket out = new DatagramPacket(sf,sf.length,client,sourceport);
			try {
				ss.send(out);
			} catch (PortUnreachableException e) {
				Log.getLog().info("can't send forwarded UDP packet to " + client.getHostAddress() + " port " + sourceport + ", got ICMP Port Unreachable");
				return;
			} catch (NoRouteToHostException e) {
				Log.getLog().info("can't send forwarded UDP packet to " + client.getHostAddress() + " port " + sourceport + ", got ICMP No Route To Host");
				return;
			} catch (IOException e) {
				e.printStackTrace();
				stop();
				return;
			}
		} else {
			byte[] pdata = new byte[length];
			System.arraycopy(data,offset,pdata,0,length);
			try {
				if (client == null) client = InetAddress.getByName(sourcehost);
				DatagramPacket out = new DatagramPacket(pdata,pdata.length,client,sourceport);
				ss.send(out);
			} catch (PortUnreachableException e) {
				Log.getLog().info("can't send forwarded UDP packet to " + client.getHostAddress() + " port " + sourceport + ", got ICMP Port Unreachable");
				return;
			} catch (NoRouteToHostException e) {
				Log.getLog().info("can't send forwarded UDP packet to " + client.getHostAddress() + " port " + sourceport + ", got ICMP No Route To Host");
				return;
			} catch (IOException e) {
				e.printStackTrace();
				stop();
				return;
			}
		}
		resetTimeout();
	}
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(128);
		sb.append("UDPForwarder ");
		sb.append("sourcehost="); sb.append(sourcehost); sb.append(' ');
		sb.append("sourceport="); sb.append(sourceport); sb.append(' ');
		sb.append("desthost="); sb.append(desthost); sb.append(' ');
		sb.append("destport="); sb.append(destport); sb.append(' ');
		sb.append("serverport="); sb.append(serverport);
		return sb.toString();
	}
	public static String list() {
		if (forwarders.size() == 0) return ("No UDPForwarders\n");
		StringBuilder sb = new StringBuilder(512);
		synchronized(forwarders) {
			int nsize = forwarders.size();
			for(int i = 0; i < nsize; i++) {
				UDPForwarder f = forwarders.valueAt(i);
				sb.append(f); sb.append("\n");
			}
		}
		return sb.toString();
	}
	public static int numberOfForwarders() {
		int size;
		synchronized(forwarders) {
			size = forwarders.size();
		}
		return size;
	}
}
