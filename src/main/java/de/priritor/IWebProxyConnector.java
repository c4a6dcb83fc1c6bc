package de.priritor;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * The connection a WebProxy uses to reach the requested host.
 */
public interface IWebProxyConnector {
	/**
	 * Connect to remotehost:remoteport; afterwards isConnected() tells the result and
	 * getErrorCode()/getErrorMessage() why it failed.
	 */
	void connect(String debugName, String remotehost, int remoteport) throws UnknownHostException, IOException;

	void disconnect();

	/**
	 * Pipe data between s and the connection in both directions.
	 */
	void interconnect(Socket s, boolean wait, int inactivityTimeout);

	String getErrorMessage();

	int getErrorCode();

	boolean isConnected();

	boolean isConnectedTo(String remotehost, int remoteport);

	void write(byte[] data, int offset, int length);

	/**
	 * @return the number of bytes read, -1 when the connection is gone
	 */
	int read(byte[] buffer, int offset, int length);
}
