package de.priritor.emsc;

import java.io.IOException;
import java.net.InetAddress;

/**
 * The raw socket of the echo transport (EMSC_SC_echo): ICMP echo requests to the server carrying
 * a payload, and the payloads of the echo replies that come back from it.
 * <br>Raw sockets need the native library that EMSLIB loads; EMSLIB declares no functions for
 * them, so open fails unless the system property "emsc.echo.socket" names a class implementing
 * this interface with a public constructor taking the server's address.
 */
public interface EchoSocket {

	String PROPERTY = "emsc.echo.socket";

	/** Sends one echo request to the server carrying the first len bytes of payload. */
	void send(byte[] payload, int len) throws IOException;

	/** Waits for the next echo reply of the server, puts its payload into buf and returns its length. */
	int receive(byte[] buf) throws IOException;

	void close();

	static EchoSocket open(final InetAddress server) throws IOException {
		final String impl = System.getProperty(PROPERTY);
		if (impl == null)
			throw new IOException("ICMP echo needs raw sockets, which the native library does not offer");
		try {
			return (EchoSocket) Class.forName(impl).getConstructor(InetAddress.class).newInstance(server);
		} catch (final java.lang.reflect.InvocationTargetException e) {
			throw new IOException("echo socket " + impl + ": " + e.getCause().getMessage());
		} catch (final ReflectiveOperationException | ClassCastException e) {
			throw new IOException("echo socket " + impl + ": " + e);
		}
	}
}
