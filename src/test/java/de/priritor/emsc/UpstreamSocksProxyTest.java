package de.priritor.emsc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The http transport reaches the server stand-in through an upstream SOCKS proxy (proxytype
 * SOCKSv4 or SOCKSv5, with proxyuser/proxypass for SOCKSv5), and a page comes through the web
 * proxy port.
 */
@Timeout(90)
class UpstreamSocksProxyTest
{
	@AfterAll
	static void tearDown()
	{
		// the client set them in this JVM
		System.clearProperty("socksProxyVersion");
		Authenticator.setDefault(null);
	}

	void pageThroughSocks(String type, String user, String... lines) throws Exception
	{
		try (EndToEnd e2e = new EndToEnd(); SocksProxy socks = new SocksProxy(user, "sp")) {
			String[] all = new String[lines.length + 3];
			System.arraycopy(lines, 0, all, 3, lines.length);
			all[0] = "proxyhost 127.0.0.1";
			all[1] = "proxyport " + socks.server.getLocalPort();
			all[2] = "proxytype " + type;
			e2e.pageThroughTransport("http", all);
			String want = type.substring(6) + " " + (user == null ? "" : user) + " 127.0.0.1:" + e2e.standIn.getPort();
			assertTrue(socks.connects.contains(want), want + " not in " + socks.connects);
		}
	}

	@Test
	void socks4() throws Exception
	{
		pageThroughSocks("SOCKSv4", null);
	}

	@Test
	void socks5() throws Exception
	{
		pageThroughSocks("SOCKSv5", null);
	}

	@Test
	void socks5WithUsername() throws Exception
	{
		pageThroughSocks("SOCKSv5", "su", "proxyuser su", "proxypass sp");
	}

	/**
	 * A small SOCKS4/SOCKS5 proxy on 127.0.0.1 (CONNECT only); with a user it asks SOCKS5 clients
	 * for that user and password. Logs each connect as "version user host:port".
	 */
	static class SocksProxy implements AutoCloseable
	{
		final ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		final List<String> connects = new CopyOnWriteArrayList<String>();
		final String user, pass;

		SocksProxy(String user, String pass) throws IOException
		{
			this.user = user;
			this.pass = pass;
			daemon(() -> {
				try {
					while (true) {
						Socket c = server.accept();
						daemon(() -> serve(c));
					}
				} catch (IOException e) {
				}
			});
		}

		static void daemon(Runnable r)
		{
			Thread t = new Thread(r);
			t.setDaemon(true);
			t.start();
		}

		void serve(Socket c)
		{
			try {
				DataInputStream in = new DataInputStream(c.getInputStream());
				OutputStream out = c.getOutputStream();
				int version = in.read(), port;
				String name = "";
				byte[] ip;
				if (version == 4) {
					in.read(); // command: connect
					port = in.readUnsignedShort();
					in.readFully(ip = new byte[4]);
					while (in.read() > 0) ; // SOCKS4 user id
				} else {
					byte[] methods = new byte[in.read()];
					in.readFully(methods);
					boolean userPass = new String(methods, StandardCharsets.ISO_8859_1).indexOf(2) >= 0;
					if (user != null && !userPass) {
						out.write(new byte[] { 5, (byte) 0xff });
						return;
					}
					out.write(new byte[] { 5, (byte) (user == null ? 0 : 2) });
					if (user != null) {
						in.read();
						name = string(in);
						boolean ok = name.equals(user) && string(in).equals(pass);
						out.write(new byte[] { 1, (byte) (ok ? 0 : 1) });
						if (!ok)
							return;
					}
					in.read();
					in.read(); // command: connect
					in.read();
					int type = in.read();
					ip = type == 3 ? InetAddress.getByName(string(in)).getAddress() : new byte[type == 4 ? 16 : 4];
					if (type != 3)
						in.readFully(ip);
					port = in.readUnsignedShort();
				}
				Socket t = new Socket(InetAddress.getByAddress(ip), port);
				connects.add(version + " " + name + " " + t.getInetAddress().getHostAddress() + ":" + port);
				out.write(version == 4 ? new byte[] { 0, 90, 0, 0, 0, 0, 0, 0 } : new byte[] { 5, 0, 0, 1, 0, 0, 0, 0, 0, 0 });
				daemon(() -> relay(c, t));
				relay(t, c);
			} catch (IOException e) {
			} finally {
				try {
					c.close();
				} catch (IOException e) {
				}
			}
		}

		@Override
		public void close() throws IOException
		{
			server.close();
		}

		static String string(InputStream in) throws IOException
		{
			return new String(in.readNBytes(in.read()), StandardCharsets.ISO_8859_1);
		}

		static void relay(Socket from, Socket to)
		{
			try (Socket f = from; Socket t = to) {
				from.getInputStream().transferTo(to.getOutputStream());
			} catch (IOException e) {
			}
		}
	}
}
