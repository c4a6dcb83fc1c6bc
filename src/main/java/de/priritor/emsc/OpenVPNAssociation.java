package de.priritor.emsc;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

// One OpenVPNAssociation stands for one OpenVPN UDP peer (address and port) seen on a local
// OpenVPNPort. Its number is carried as the stream id of the OpenVPN frames (type 8 + 16), so
// frames coming back through the tunnel find the peer again.
// All associations are kept in a global static map by number; there are only a few peers, so
// a peer is looked up by walking the map.
public class OpenVPNAssociation {
	static final int EXPIRE_AFTER = 120*1000;	// ms of inactivity after which an association is dropped
	static int last_number = 0;
	static final HashMap<Integer, OpenVPNAssociation> byNumber =
		new HashMap<Integer, OpenVPNAssociation>();

	public final int number;
	public final InetAddress openvpn_addr;
	public final int openvpn_port;
	public volatile OpenVPNPort ovpnp;
	volatile long lastUsed;

	private OpenVPNAssociation(int number, OpenVPNPort ovpnp, InetAddress addr, int port) {
		this.number = number;
		this.ovpnp = ovpnp;
		this.openvpn_addr = addr;
		this.openvpn_port = port;
		this.lastUsed = System.currentTimeMillis();
	}

	// Finds the association of this peer on this port, or creates one with a new number.
	public static OpenVPNAssociation get(OpenVPNPort ovpnp, InetAddress addr, int port) {
		synchronized(byNumber) {
			for (OpenVPNAssociation a : byNumber.values()) {
				if (a.ovpnp == ovpnp && a.openvpn_port == port && a.openvpn_addr.equals(addr)) return a;
			}
			int n = last_number;
			do {
				n++;
				if (n <= 0) n = 1;	// stream id 0 is not used, skip it on wrap-around
			} while (byNumber.containsKey(n));
			last_number = n;
			OpenVPNAssociation a = new OpenVPNAssociation(n, ovpnp, addr, port);
			byNumber.put(n, a);
			return a;
		}
	}

	public static OpenVPNAssociation get(int number) {
		synchronized(byNumber) {
			return byNumber.get(number);
		}
	}

	public static int numberOfAssociations() {
		synchronized(byNumber) {
			return byNumber.size();
		}
	}

	// Drops every association not used within EXPIRE_AFTER ms before now.
	public static void expire_all(long now) {
		ArrayList<OpenVPNAssociation> old = new ArrayList<OpenVPNAssociation>();
		synchronized(byNumber) {
			for (OpenVPNAssociation a : byNumber.values()) {
				if (now - a.lastUsed > EXPIRE_AFTER) old.add(a);
			}
		}
		for (OpenVPNAssociation a : old) a.destroy();
	}

	public void used(long now) {
		lastUsed = now;
	}

	public void destroy() {
		synchronized(byNumber) {
			if (byNumber.get(number) == this) byNumber.remove(number);
		}
		ovpnp = null;
	}
}
