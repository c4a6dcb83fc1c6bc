package de.priritor.standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * The https port of the stand-in: TLS in front of HttpFront's handling, for the https transport
 * (EMSC_SC_https, the http transport's POST uplink and GET downlink over TLS).
 * <p>
 * The key is made at start: the JDK's keytool generates a self-signed RSA key pair for
 * 127.0.0.1 into a keystore in a fresh temp folder (random password), loaded and deleted. Its
 * certificate is written to a trust store (PKCS12, password {@link #TRUST_PASSWORD}); the client
 * verifies the server certificate, so its JVM is pointed at that file with
 * -Djavax.net.ssl.trustStore=FILE -Djavax.net.ssl.trustStorePassword=standin.
 */
public class TlsFront implements Runnable {

	public static final String TRUST_PASSWORD = "standin";
	static final String ALIAS = "standin";

	final StandIn server;
	final SSLServerSocket ss;
	final File trustStore;
	volatile boolean stopped;

	TlsFront(StandIn server, int port, File trustStore) throws IOException {
		this.server = server;
		File keyDir = Files.createTempDirectory("standin-tls").toFile();
		keyDir.deleteOnExit();
		File keyStore = new File(keyDir, "key.p12");
		byte[] rnd = new byte[18];
		new SecureRandom().nextBytes(rnd);
		String pass = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(rnd);
		keytool("-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "7",
			"-dname", "CN=" + StandIn.BIND, "-ext", "SAN=ip:" + StandIn.BIND,
			"-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", pass, "-keypass", pass);
		File cert = new File(keyDir, "cert.pem");
		keytool("-exportcert", "-rfc", "-alias", ALIAS, "-keystore", keyStore.getPath(), "-storetype", "PKCS12",
			"-storepass", pass, "-file", cert.getPath());
		this.trustStore = trustStore != null ? trustStore : new File(keyDir, "trust.p12");
		Files.deleteIfExists(this.trustStore.toPath());
		keytool("-importcert", "-noprompt", "-alias", ALIAS, "-file", cert.getPath(),
			"-keystore", this.trustStore.getPath(), "-storetype", "PKCS12", "-storepass", TRUST_PASSWORD);

		SSLContext ctx;
		try (InputStream in = new FileInputStream(keyStore)) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, pass.toCharArray());
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pass.toCharArray());
			ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
		} catch (GeneralSecurityException e) {
			throw new IOException("no TLS context: " + e, e);
		} finally {
			// the key lives on in memory only
			keyStore.delete();
			cert.delete();
		}
		ss = (SSLServerSocket)ctx.getServerSocketFactory().createServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(InetAddress.getByName(StandIn.BIND), port));
	}

	private static void keytool(String... args) throws IOException {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool");
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		byte[] out = p.getInputStream().readAllBytes();
		int rc;
		try {
			rc = p.waitFor();
		} catch (InterruptedException e) {
			p.destroy();
			throw new IOException("keytool interrupted");
		}
		if (rc != 0)
			throw new IOException("keytool " + args[0] + " failed: " + new String(out));
	}

	/**
	 * Starts TLS on 127.0.0.1:port (0 = any free port) in front of the running stand-in's
	 * HttpFront; the certificate goes to trustStore (null = a file in the temp folder).
	 */
	public static TlsFront start(StandIn server, int port, File trustStore) throws IOException {
		TlsFront f = new TlsFront(server, port, trustStore);
		Thread t = new Thread(f, "stand-in https " + f.getPort());
		t.setDaemon(true);
		t.start();
		StandIn.log("https (tls: http) on " + StandIn.BIND + ":" + f.getPort() + ", certificate in trust store "
			+ f.trustStore.getAbsolutePath() + " (password " + TRUST_PASSWORD + ")");
		return f;
	}

	public int getPort() {
		return ss.getLocalPort();
	}

	public File getTrustStore() {
		return trustStore;
	}

	public void stop() {
		stopped = true;
		try {
			ss.close();
		} catch (IOException e) {
		}
	}

	@Override
	public void run() {
		while (!stopped && !server.stopped) {
			final Socket s;
			try {
				s = ss.accept();
			} catch (IOException e) {
				break;
			}
			Thread t = new Thread(() -> {
				try {
					server.http.serve(s);
				} catch (IOException e) {
					// the client went away or the handshake failed
				} finally {
					try {
						s.close();
					} catch (IOException e) {
					}
				}
			}, "stand-in https request");
			t.setDaemon(true);
			t.start();
		}
	}
}
