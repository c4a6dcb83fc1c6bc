package de.priritor.ems;

import de.priritor.Misc;
import de.priritor.utils.Charsets;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * One destination access rule of a profile ({@code acl_dst} line): permit or deny an IPv4 address
 * under a mask, a port range and, for permit, optionally the protocol the stream must speak.
 * <p>
 * The rules of a list are tried in order and the first one that matches host and port decides;
 * without a match, or without a list, access is denied. Host and mask 255.255.255.255 (SERVER in
 * the profile) stand for the addresses of the machine that checks, 0.0.0.0/0.0.0.0 (ANY) for all.
 * <p>
 * Wire form ({@link #packUp(ACL[])}, embedded in a Profile record, so it has no '\n'): the rules
 * joined by ';', each {@code permit|deny,host,mask,startport,endport,proto,hide} with an empty
 * proto for none and hide 0 or 1.
 */
public class ACL {

	static final String SERVER = "255.255.255.255";
	static final String ANY = "0.0.0.0";

	final boolean permit;
	final String host;
	final String mask;
	final int sport;
	final int eport;
	final String proto;
	boolean hide;

	private final byte[] addr;
	private final byte[] maskbytes;

	/**
	 * @param proto protocol the stream must speak (Streams' ckproto, e.g. "http"), null for any
	 */
	public ACL(boolean permit, String host, String mask, int sport, int eport, String proto) {
		this.permit = permit;
		this.host = host;
		this.mask = mask;
		this.sport = sport;
		this.eport = eport;
		this.proto = (proto == null || proto.isEmpty()) ? null : proto;
		addr = new byte[4];
		if (!Misc.extractQuadrupel(host, addr, 0))
			Misc.extractQuadrupel(ANY, addr, 0);
		maskbytes = new byte[4];
		if (mask.indexOf('.') < 0) {
			// prefix length, as in 10.0.0.0/8
			int bits = Misc.extractInt(mask);
			for (int i = 0; i < 4; i++) {
				int b = Math.max(0, Math.min(8, bits - 8 * i));
				maskbytes[i] = (byte) (0xff00 >> b);
			}
		} else if (!Misc.extractQuadrupel(mask, maskbytes, 0)) {
			Misc.extractQuadrupel(SERVER, maskbytes, 0);
		}
	}

	/** A hidden rule shows neither its address nor its ports. */
	public void setHide(boolean hide) {
		this.hide = hide;
	}

	private boolean isServer() {
		return SERVER.equals(host) && SERVER.equals(mask);
	}

	boolean matches(String ip, int port) {
		if (port < sport || port > eport)
			return false;
		if (isServer())
			return isLocalAddress(ip);
		byte[] b = new byte[4];
		if (ip == null || ip.indexOf(':') >= 0 || !Misc.extractQuadrupel(ip, b, 0)) {
			// not an IPv4 address: only a rule with an empty mask covers it
			for (int i = 0; i < 4; i++)
				if (maskbytes[i] != 0)
					return false;
			return true;
		}
		for (int i = 0; i < 4; i++)
			if ((b[i] & maskbytes[i]) != (addr[i] & maskbytes[i]))
				return false;
		return true;
	}

	/** True for an address of this machine; ip is a numeric address, never a name. */
	static boolean isLocalAddress(String ip) {
		if (ip == null || (ip.indexOf(':') < 0 && !ip.matches("[0-9.]+")))
			return false;
		try {
			InetAddress ia = InetAddress.getByName(ip);
			if (ia.isLoopbackAddress() || ia.isAnyLocalAddress())
				return true;
			return NetworkInterface.getByInetAddress(ia) != null;
		} catch (UnknownHostException e) {
			return false;
		} catch (SocketException e) {
			return false;
		}
	}

	private static ACL firstMatch(ACL[] acl, String host, int port) {
		if (acl == null)
			return null;
		for (ACL a : acl)
			if (a != null && a.matches(host, port))
				return a;
		return null;
	}

	/** True if the first rule matching host (a numeric address) and port permits. */
	public static boolean test(ACL[] acl, String host, int port) {
		ACL a = firstMatch(acl, host, port);
		return a != null && a.permit;
	}

	/**
	 * The decision of the first rule matching host (a numeric address) and port: "deny", "permit",
	 * or for a permit bound to a protocol the name of that protocol.
	 */
	public static String testProto(ACL[] acl, String host, int port) {
		ACL a = firstMatch(acl, host, port);
		if (a == null || !a.permit)
			return "deny";
		return a.proto != null ? a.proto : "permit";
	}

	/** The wire form of the list; empty for none. */
	public static byte[] packUp(ACL[] acl) {
		StringBuilder sb = new StringBuilder(64);
		if (acl != null) {
			for (ACL a : acl) {
				if (a == null)
					continue;
				if (sb.length() > 0)
					sb.append(';');
				sb.append(a.permit ? "permit" : "deny").append(',');
				sb.append(a.host).append(',');
				sb.append(a.mask).append(',');
				sb.append(a.sport).append(',');
				sb.append(a.eport).append(',');
				if (a.proto != null)
					sb.append(a.proto);
				sb.append(',');
				sb.append(a.hide ? '1' : '0');
			}
		}
		return sb.toString().getBytes(Charsets.UTF_8);
	}

	/** Reads the wire form of {@link #packUp(ACL[])}; null for an empty list. Malformed rules are skipped. */
	public static ACL[] unpack(byte[] data) {
		if (data == null || data.length == 0)
			return null;
		String s = new String(data, Charsets.UTF_8);
		List<ACL> l = new ArrayList<ACL>();
		for (String rule : s.split(";")) {
			String[] f = rule.split(",", -1);
			if (f.length != 7)
				continue;
			int sport, eport;
			try {
				sport = Integer.parseInt(f[3]);
				eport = Integer.parseInt(f[4]);
			} catch (NumberFormatException e) {
				continue;
			}
			ACL a = new ACL("permit".equals(f[0]), f[1], f[2], sport, eport, f[5]);
			a.setHide("1".equals(f[6]));
			l.add(a);
		}
		if (l.isEmpty())
			return null;
		return l.toArray(new ACL[l.size()]);
	}

	public String dump_permitdeny() {
		return permit ? "permit" : "deny";
	}

	/** ANY, SERVER, a host, or address/mask; "hidden" for a hidden rule. */
	public String dump_addrmask() {
		if (hide)
			return "hidden";
		if (isServer())
			return "SERVER";
		if (ANY.equals(host) && ANY.equals(mask))
			return "ANY";
		if (SERVER.equals(mask))
			return host;
		return host + "/" + mask;
	}

	/** "any", one port, or start-end; "hidden" for a hidden rule. */
	public String dump_ports() {
		if (hide)
			return "hidden";
		if (sport <= 0 && eport >= 65535)
			return "any";
		if (sport == eport)
			return Integer.toString(sport);
		return sport + "-" + eport;
	}

	/** One line: decision, address, ports and protocol. */
	public String dump() {
		StringBuilder sb = new StringBuilder(64);
		sb.append(dump_permitdeny()).append(' ').append(dump_addrmask()).append(' ').append(dump_ports());
		if (proto != null)
			sb.append(' ').append(proto);
		return sb.toString();
	}
}
