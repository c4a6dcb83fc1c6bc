package de.priritor.standin;

import de.priritor.ems.Profile;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/**
 * The one account of the stand-in: the user name and password given at start, and its package,
 * which is the unpaid one. The package is written in the server's own profile language and read
 * by the project's Profile parser; the stand-in never hands out a paid package.
 */
class Account {

	/** name of the unpaid package, as the client's GUI knows it */
	static final String UNPAID = "FreeFreedom";

	final String user;
	private final String password;
	volatile List<Integer> ports = Collections.emptyList();
	volatile int proxyPort;
	/** an OpenVPN server runs behind the OpenVPN frames (OpenVPNFront) */
	volatile boolean openvpn;
	/** the profile permits relaying for other computers (start option --relay) */
	volatile boolean relay;
	/** minutes after login that a session of the unpaid package is ended (0: never) */
	volatile int autodisconnect = StandIn.DEFAULT_AUTODISCONNECT;

	Account(String user, String password) {
		this.user = user;
		this.password = password;
	}

	void setPorts(List<Integer> ports) {
		this.ports = Collections.unmodifiableList(new ArrayList<Integer>(ports));
	}

	void setProxyPort(int port) {
		proxyPort = port;
	}

	/**
	 * Checks the client's response to a challenge: base64 of
	 * md5(challenge, md5(user, password)), the strings in UTF-8. The client sends its user name
	 * in lower case.
	 */
	boolean checkResponse(String challenge, String name, String response) {
		if (challenge == null || name == null || response == null)
			return false;
		if (!user.toLowerCase().equals(name))
			return false;
		byte[] given;
		try {
			given = Base64.getMimeDecoder().decode(response);
		} catch (IllegalArgumentException e) {
			return false;
		}
		byte[] uphash = md5(utf8(name), utf8(password));
		byte[] should = md5(utf8(challenge), uphash);
		return MessageDigest.isEqual(should, given);
	}

	/** A fresh profile of the unpaid package, one per login. */
	Profile newProfile() {
		List<String> lines = new ArrayList<String>(Arrays.asList(
			"name " + UNPAID,
			"bandwidth 131072",
			"streams 20",
			"streams_pending 10",
			"streams_per_sec 10",
			"numports " + ports.size(),
			"bind no",
			"relay " + (relay ? "yes" : "no"),
			"openvpn " + (openvpn ? "yes" : "no"),
			"pptp no",
			"multilogin no",
			"allow_vouchers",
			"servergroup free",
			// this machine only
			"acl_dst permit 127.0.0.0/255.0.0.0",
			"acl_dst deny ANY"));
		if (proxyPort != 0) {
			// port 3128 of the server is its HTTP proxy (ProxyPort opens streams to ":3128")
			lines.add("redirect_port 3128 " + proxyPort);
		}
		if (autodisconnect > 0)
			lines.add("autodisconnect " + autodisconnect);
		Profile p = new Profile();
		p.additionalConfig(lines);
		p.replacePorts(ports);
		return p;
	}

	private static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] md5(byte[] a, byte[] b) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(a);
			md.update(b);
			return md.digest();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
