/*
 * Stand-in for the native raw-socket part of the echo transport, for runs and tests on this machine.
 *
 * The client's echo transport (EMSC_SC_echo) sends ICMP echo requests through raw sockets of the
 * native library that de.priritor.EMSLIB loads; neither that library nor the privilege for raw
 * sockets is here. This EchoSocket carries each echo request's payload as one UDP datagram to
 * 127.0.0.1:<standin.echo.port> (the stand-in server's EchoFront) and takes each datagram that
 * comes back as the payload of an echo reply. It only reaches 127.0.0.1.
 *
 * Plugged in by system properties of the client's JVM:
 *   -Demsc.echo.socket=de.priritor.standin.EchoSocketStandIn -Dstandin.echo.port=N
 */
package de.priritor.standin;

import de.priritor.emsc.EchoSocket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;

public class EchoSocketStandIn implements EchoSocket {

	public static final String PORT_PROPERTY = "standin.echo.port";

	final DatagramSocket socket;

	public EchoSocketStandIn(InetAddress server) throws IOException {
		if (!server.isLoopbackAddress())
			throw new IOException("the echo stand-in reaches 127.0.0.1 only, not " + server.getHostAddress());
		String port = System.getProperty(PORT_PROPERTY);
		if (port == null)
			throw new IOException("system property " + PORT_PROPERTY + " (the stand-in's --echo-port) is not set");
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(StandIn.BIND), 0));
		socket.connect(new InetSocketAddress(InetAddress.getByName(StandIn.BIND), Integer.parseInt(port)));
	}

	@Override
	public void send(byte[] payload, int len) throws IOException {
		socket.send(new DatagramPacket(payload, len));
	}

	@Override
	public int receive(byte[] buf) throws IOException {
		DatagramPacket dp = new DatagramPacket(buf, buf.length);
		while (true) {
			try {
				socket.receive(dp);
				return dp.getLength();
			} catch (PortUnreachableException e) {
				// the server's port was not open yet: ICMP would have been lost the same way
			}
		}
	}

	@Override
	public void close() {
		socket.close();
	}
}
