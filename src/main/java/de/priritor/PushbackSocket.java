package de.priritor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

/**
 * A connected Socket whose input can be pushed back: bytes read from it for a look at the request
 * are returned by pushback() and read again by whoever reads next. All else is passed on to the
 * wrapped socket.
 */
public class PushbackSocket extends Socket {
	private final Socket s;
	private final PushbackInputStream is;

	private PushbackSocket(Socket s, int size) throws IOException {
		this.s = s;
		is = new PushbackInputStream(s.getInputStream(), size) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				// pushed-back bytes are returned alone, without waiting on the socket for more
				return super.read(b, off, pos < buf.length ? Math.min(len, buf.length - pos) : len);
			}
		};
	}

	/**
	 * @param s
	 *            a connected socket
	 * @param size
	 *            the most bytes that may be pushed back at a time
	 */
	public static PushbackSocket createFromSocket(Socket s, int size) throws IOException {
		return new PushbackSocket(s, size);
	}

	/**
	 * Put len bytes of b from off back in front of the input.
	 */
	public void pushback(byte[] b, int off, int len) throws IOException {
		is.unread(b, off, len);
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return is;
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return s.getOutputStream();
	}

	@Override
	public synchronized void close() throws IOException {
		s.close();
	}

	@Override
	public void shutdownInput() throws IOException {
		s.shutdownInput();
	}

	@Override
	public void shutdownOutput() throws IOException {
		s.shutdownOutput();
	}

	@Override
	public boolean isConnected() {
		return s.isConnected();
	}

	@Override
	public boolean isBound() {
		return s.isBound();
	}

	@Override
	public boolean isClosed() {
		return s.isClosed();
	}

	@Override
	public boolean isInputShutdown() {
		return s.isInputShutdown();
	}

	@Override
	public boolean isOutputShutdown() {
		return s.isOutputShutdown();
	}

	@Override
	public InetAddress getInetAddress() {
		return s.getInetAddress();
	}

	@Override
	public int getPort() {
		return s.getPort();
	}

	@Override
	public InetAddress getLocalAddress() {
		return s.getLocalAddress();
	}

	@Override
	public int getLocalPort() {
		return s.getLocalPort();
	}

	@Override
	public SocketAddress getRemoteSocketAddress() {
		return s.getRemoteSocketAddress();
	}

	@Override
	public SocketAddress getLocalSocketAddress() {
		return s.getLocalSocketAddress();
	}

	@Override
	public synchronized void setSoTimeout(int timeout) throws SocketException {
		s.setSoTimeout(timeout);
	}

	@Override
	public synchronized int getSoTimeout() throws SocketException {
		return s.getSoTimeout();
	}

	@Override
	public void setTcpNoDelay(boolean on) throws SocketException {
		s.setTcpNoDelay(on);
	}

	@Override
	public boolean getTcpNoDelay() throws SocketException {
		return s.getTcpNoDelay();
	}

	@Override
	public void setKeepAlive(boolean on) throws SocketException {
		s.setKeepAlive(on);
	}

	@Override
	public void setSoLinger(boolean on, int linger) throws SocketException {
		s.setSoLinger(on, linger);
	}

	@Override
	public synchronized void setReceiveBufferSize(int size) throws SocketException {
		s.setReceiveBufferSize(size);
	}

	@Override
	public synchronized void setSendBufferSize(int size) throws SocketException {
		s.setSendBufferSize(size);
	}

	@Override
	public String toString() {
		return s.toString();
	}
}
