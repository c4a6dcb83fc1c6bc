package de.priritor.standin;

import de.priritor.ems.Frame;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The server end of the client's OpenVPN port. Frames of the OpenVPN type (8 + 16) carry the
 * UDP datagrams of the client's OpenVPN, tagged with the client's association number as stream
 * id; each association gets a UDP socket of its own towards an OpenVPN server on this machine,
 * and what the server answers goes back to the client as a frame of the same type and id.
 *
 * The OpenVPN server is started here with a TLS setup made at run time in a temp folder (a CA,
 * server and client certificates made with openssl). The client's copies (ca.crt, client.crt,
 * client.key, server.crt) are written as the resources the client's OpenVPN class copies
 * (de/priritor/emsc/OpenVPN/ under the folder logged as "openvpn client classpath"). The
 * server's tun device is moved into a network namespace of its own and given the tunnel
 * address there, so that a packet from this machine to that address really crosses the tunnel.
 */
class OpenVPNFront {

	static final int TYPE = Frame.FRAME_OPENVPN;

	/** the one front of this process, or null */
	static volatile OpenVPNFront running;

	final Path dir;
	final int serverPort;
	final String dev;
	final String netns;
	final String address;
	final Map<String, DatagramSocket> sockets = new HashMap<String, DatagramSocket>();
	Process process;

	private OpenVPNFront(Path dir, int serverPort, String dev, String netns, String address) {
		this.dir = dir;
		this.serverPort = serverPort;
		this.dev = dev;
		this.netns = netns;
		this.address = address;
	}

	/** Makes the setup, starts the OpenVPN server and waits until it is ready. */
	static OpenVPNFront start(StandIn s) throws IOException, InterruptedException {
		Path dir = Files.createTempDirectory("standin-openvpn");
		int serverPort;
		try (DatagramSocket ds = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			serverPort = ds.getLocalPort();
		}
		SecureRandom r = new SecureRandom();
		String net = "10." + (64 + r.nextInt(180)) + "." + r.nextInt(256) + ".";
		String tag = Long.toString(ProcessHandle.current().pid() % 100000);
		OpenVPNFront o = new OpenVPNFront(dir, serverPort, "ovs" + tag, "standin" + tag, net + "1");
		o.makeSetup(net);
		o.startServer();
		running = o;
		Runtime.getRuntime().addShutdownHook(new Thread(o::stop));
		s.account.openvpn = true;
		StandIn.log("openvpn server on 127.0.0.1:" + serverPort + ", tunnel address " + o.address
				+ " in network namespace " + o.netns);
		StandIn.log("openvpn client classpath " + dir.resolve("client"));
		return o;
	}

	private void makeSetup(String net) throws IOException, InterruptedException {
		String ec = "-newkey ec -pkeyopt ec_paramgen_curve:prime256v1 -nodes";
		Files.writeString(dir.resolve("server.ext"), "nsCertType = server\nkeyUsage = digitalSignature, keyEncipherment\n"
				+ "extendedKeyUsage = serverAuth\n");
		Files.writeString(dir.resolve("client.ext"), "keyUsage = digitalSignature\nextendedKeyUsage = clientAuth\n");
		run("openssl req -x509 " + ec + " -keyout ca.key -out ca.crt -subj /CN=standin-ca -days 2");
		for (String n : new String[] { "server", "client" }) {
			run("openssl req -new " + ec + " -keyout " + n + ".key -out " + n + ".csr -subj /CN=standin-" + n);
			run("openssl x509 -req -in " + n + ".csr -CA ca.crt -CAkey ca.key -CAcreateserial -days 2 -extfile " + n
					+ ".ext -out " + n + ".crt");
		}
		Path c = dir.resolve("client/de/priritor/emsc/OpenVPN");
		Files.createDirectories(c);
		for (String n : new String[] { "ca.crt", "client.crt", "client.key", "server.crt" })
			Files.copy(dir.resolve(n), c.resolve(n));
		// the counterpart of the client's config (OpenVPN.createConfig with openvpn_udp): TLS,
		// udp with fragment, no compression; the tunnel address is set in the namespace
		Files.writeString(dir.resolve("server.conf"), String.join("\n",
				"server " + net + "0 255.255.255.0",
				"topology subnet",
				"ifconfig-noexec",
				"proto udp4",
				"local 127.0.0.1",
				"port " + serverPort,
				"dev-type tun",
				"dev " + dev,
				"disable-dco",
				"ca ca.crt",
				"cert server.crt",
				"key server.key",
				"dh none",
				"fragment 1400",
				"mssfix 1350",
				"comp-lzo no",
				"keepalive 20 120",
				"reneg-sec 0",
				"verb 3",
				""));
	}

	private void startServer() throws IOException, InterruptedException {
		process = new ProcessBuilder("openvpn", "--config", "server.conf").directory(dir.toFile())
				.redirectErrorStream(true).start();
		BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		String line;
		while ((line = br.readLine()) != null) {
			StandIn.log("openvpn: " + line);
			if (line.contains("Initialization Sequence Completed"))
				break;
		}
		if (line == null)
			throw new IOException("the OpenVPN server ended");
		final BufferedReader rest = br;
		Thread t = new Thread(() -> {
			try {
				String l;
				while ((l = rest.readLine()) != null)
					StandIn.log("openvpn: " + l);
			} catch (IOException e) {
			}
		}, "openvpn server log");
		t.setDaemon(true);
		t.start();
		run("ip netns add " + netns);
		run("ip link set dev " + dev + " netns " + netns);
		run("ip -n " + netns + " addr add " + address + "/24 dev " + dev);
		run("ip -n " + netns + " link set dev " + dev + " up");
		run("ip -n " + netns + " link set dev lo up");
	}

	private void run(String cmd) throws IOException, InterruptedException {
		Process p = new ProcessBuilder(cmd.split(" ")).directory(dir.toFile()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (!p.waitFor(30, TimeUnit.SECONDS) || p.exitValue() != 0)
			throw new IOException(cmd + " failed: " + out);
	}

	/** A frame of the OpenVPN type from the client: its datagram goes to the OpenVPN server. */
	void receive(Session session, Frame f) {
		DatagramSocket ds;
		try {
			ds = socket(session, f.getStreamId());
			ds.send(new DatagramPacket(f.getDataBuffer(), f.getDataLength(), InetAddress.getLoopbackAddress(), serverPort));
		} catch (IOException e) {
			StandIn.log("openvpn: " + e);
		}
	}

	private DatagramSocket socket(final Session session, final int id) throws IOException {
		String key = session.sid + "/" + id;
		synchronized (sockets) {
			DatagramSocket ds = sockets.get(key);
			if (ds != null)
				return ds;
			final DatagramSocket nds = new DatagramSocket(0, InetAddress.getLoopbackAddress());
			sockets.put(key, nds);
			Thread t = new Thread(() -> {
				while (!session.stopping) {
					// a fresh buffer each time: the frame keeps the array
					byte[] buf = new byte[2048];
					DatagramPacket dp = new DatagramPacket(buf, buf.length);
					try {
						nds.receive(dp);
					} catch (IOException e) {
						break;
					}
					session.sendFrame(Frame.getInstance(TYPE, id, 0, dp.getData(), dp.getLength()), dp.getLength(), true);
				}
				nds.close();
			}, "openvpn " + key);
			t.setDaemon(true);
			t.start();
			return nds;
		}
	}

	void stop() {
		running = null;
		synchronized (sockets) {
			for (DatagramSocket ds : sockets.values())
				ds.close();
		}
		if (process != null)
			process.destroy();
		try {
			run("ip netns del " + netns);
			// the keys made at start go with the server
			try (java.util.stream.Stream<Path> w = Files.walk(dir)) {
				w.sorted(java.util.Comparator.reverseOrder()).forEach(x -> x.toFile().delete());
			}
		} catch (Exception e) {
		}
	}
}
