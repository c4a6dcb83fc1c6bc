package de.priritor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImplFactory;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;

/** IPC socket.<p>
 * Provides a socket-like environment to make asynchronous byte streams look like 
 * a socket pair.
 */
// TODO: timeout support for reads and connects
public class IPCSocket extends Socket
	implements Runq_Runnable, TimeOutable {
	
	/** Inactivity timeout after which the IPCSocket closes itself.
	 * Set to 0 to disable inactivity timeouts.
	 */
	// See #setInactivityTimeout()
	int timeout;
	// This is a TimeOuter instance used for managing the inactivity timeout.
	TimeOuter to_inactivity;
	
	// Socket status "closed". This flag gets updated when the Socket Object is
	// closed.
	private boolean closed = false;

	// lock for closed
	private final Object closeLock = new Object();

	// local address, or null if none was set
	private InetAddress local_address;
	// local port, only meaningful if local_address is set
	private int local_port;

	// remote address, or null if none was set
	private InetAddress remote_address;
	// remote port, only meaningful if remote_address is set
	private int remote_port;
	
	// helpers
	protected IPC_ByteArrayInputStream is;
	protected IPC_ByteArrayOutputStream os;

	// mirror socket. This is set to non-null by getMirrorSocket() if
	// the caller wants a mirror socket.
	protected IPCSocket mirror;
	// this is set to true if the Socket was created as a secondary (mirror)
	// socket by getMirrorSocket() and false otherwise
	protected boolean secondary;
	
	protected boolean tcp_no_delay;
	// Interconnect state, set by interconnect()
	protected Socket other;
	protected volatile Thread interconnectPollThread;
	protected volatile Thread interconnectWaitThread;
	
	// monitor notified once the output stream has been drained and closed
	protected final Object Sclosed = new Object();
	
	// A string used to improve the usefulness of debug messages
	private String dn;
	
	private static final int HINT_THIS_TO_OTHER = 322248773;
	private static final int HINT_OTHER_TO_THIS = 1462256949;

	public IPCSocket() {
		super();
		is = new IPC_ByteArrayInputStream();
		os = new IPC_ByteArrayOutputStream(Sclosed);
		to_inactivity = TimeOuterFactory.create((TimeOutable)this, "IPCSocket inactivity");
	}
	
	
	/** Mirror socket finalization.
	 * When creating a mirror socket, the local & remote addresses are rolled over.
	 * The reason is that the write/read buffers are mirrored: Anything the primary
	 * socket polls on its output stream will be fed into the mirror socket's buffer;
	 * Anything the mirror socket polls on its output stream will be fed into the primary
	 * socket's input stream.
	 * @param mirror
	 */
	private IPCSocket(IPCSocket mirror) {
		// Addresses are swapped because the mirror is the other end: the primary's local side is
		// the mirror's remote side.
		this();
		this.mirror = mirror;
		this.secondary = true;
		this.remote_address = mirror.local_address;
		this.remote_port = mirror.local_port;
		this.local_address = mirror.remote_address;
		this.local_port = mirror.remote_port;
	}

	public IPCSocket(String host, int port) 
		throws UnknownHostException
	{
		this();
		remote_address = InetAddress.getByName(host);
		remote_port = port;
	}
	
	public IPCSocket(InetAddress host, int port) {
		this();
		remote_address = host;
		remote_port = port;
	}
	
	public IPCSocket(String host, int port, 
			String localAddr, int localPort)
		throws UnknownHostException
	{
		this(InetAddress.getByName(host), port, InetAddress.getByName(localAddr), localPort);
	}
	
	public IPCSocket(String host, int port, 
			InetAddress localAddr, int localPort)
		throws UnknownHostException
	{
		this(InetAddress.getByName(host), port, localAddr, localPort);
	}
	
	public IPCSocket(InetAddress host, int port,
			String localAddr, int localPort)
		throws UnknownHostException
	{
		this(host, port, InetAddress.getByName(localAddr), localPort);
	}
	
	public IPCSocket(InetAddress host, int port,
			InetAddress localAddr, int localPort)
	{
		this();
		remote_address = host;
		remote_port = port;
		local_address = localAddr;
		local_port = localPort;
}
	/* (non-Javadoc)
	 * @see java.net.Socket#connect(java.net.SocketAddress, int)
	 */
	@Override
	@Deprecated
	public void connect(SocketAddress endpoint, int timeout) {
		throw new UnsupportedOperationException("IPC sockets are always connected, you cannot connect");
	}

	/* (non-Javadoc)
	 * @see java.net.Socket#bind(java.net.SocketAddress)
	 * FIXME: this should be oK if the local port and address are set
	 */
	@Override
	@Deprecated
	public void bind(SocketAddress bindpoint) {
		throw new UnsupportedOperationException("You cannot bind an IPCSocket");
	}

	/* (non-Javadoc)
	 * @see java.net.Socket#getRemoteSocketAddress()
	 */
	@Override
	public SocketAddress getRemoteSocketAddress() {
		if (remote_address == null)
			return null;
		return new InetSocketAddress(remote_address, remote_port);
	}

	/* (non-Javadoc)
	 * @see java.net.Socket#getLocalSocketAddress()
	 */
	@Override
	public SocketAddress getLocalSocketAddress() {
		if (local_address == null)
			return null;
		return new InetSocketAddress(local_address, local_port);
	}

	/* (non-Javadoc)
	 * @see java.net.Socket#shutdownInput()
	 */
	@Override
	@Deprecated
	public void shutdownInput() throws IOException {
		// TODO: implement me
		throw new UnsupportedOperationException("Sam was too lazy to implement this");
	}

	/* (non-Javadoc)
	 * @see java.net.Socket#shutdownOutput()
	 */
	@Override
	@Deprecated
	public void shutdownOutput() throws IOException {
		// TODO: implement me
		throw new UnsupportedOperationException("Sam was too lazy to implement this");
	}

	/* (non-Javadoc)
	 * @see java.net.Socket#isBound()
	 */
	@Override
	@Deprecated
	public boolean isBound() {
		throw new UnsupportedOperationException("IPCSockets cannot bind to an address and are therefore never bound");
	}

	/* (non-Javadoc)
	 * @see java.net.Socket#isInputShutdown()
	 */
	@Override
	@Deprecated
	public boolean isInputShutdown() {
		return isClosed();
	}

	/* (non-Javadoc)
	 * @see java.net.Socket#isOutputShutdown()
	 */
	@Override
	@Deprecated
	public boolean isOutputShutdown() {
		return isClosed();
	}

	/* (non-Javadoc)
	 * @see java.net.Socket#setSocketImplFactory(java.net.SocketImplFactory)
	 */
	public static synchronized void setSocketImplFactory(SocketImplFactory fac) {
		// this implementation is fully DIY, there is no underlying Impl factory.
		throw new UnsupportedOperationException("This is home-brewn, not factory-made");
	}

	/* (non-Javadoc)
	 * @see java.net.Socket#getTcpNoDelay()
	 */
	@Override
	public boolean getTcpNoDelay() throws SocketException {
		if (isClosed())
			throw new SocketException("Socket is closed");
		return tcp_no_delay;
	}

	/* (non-Javadoc)
	 * @see java.net.Socket#setTcpNoDelay(boolean)
	 */
	@Override
	public void setTcpNoDelay(boolean flag) throws SocketException {
		if (isClosed())
			throw new SocketException("Socket is closed");
		tcp_no_delay = flag;
	}

	/* (non-Javadoc)
	 * @see java.net.Socket#setSoLinger(boolean, int)
	 */
	@Override
	public void setSoLinger(boolean on, int linger) throws SocketException {
		if (isClosed())
			throw new SocketException("Socket is closed");

		// I don't think I can do anything meaningful with this...
	}

	/* (non-Javadoc)
	 * @see java.net.Socket#getSoLinger()
	 */
	@Override
	public int getSoLinger() throws SocketException {
		if (isClosed())
			throw new SocketException("Socket is closed");

		return -1;
	}

	/* (non-Javadoc)
	 * @see java.net.Socket#sendUrgentData(int)
	 */
	@Override
	public void sendUrgentData(int data) throws IOException {
		// I don't think I can do anything meaningful with this...
		throw new SocketException("Urgent data not supported");
	}

	/* (non-Javadoc)
	 * @see java.net.Socket#setOOBInline(boolean)
	 */
	@Override
	public void setOOBInline(boolean on) throws SocketException {
		// I don't think I can do anything meaningful with this...
		throw new UnsupportedOperationException("IPCSockets cannot deal with OOB data");
	}

	/* (non-Javadoc)
	 * @see java.net.Socket#getOOBInline()
	 */
	@Override
	public boolean getOOBInline() throws SocketException {
		// I don't think I can do anything meaningful with this...
		throw new UnsupportedOperationException("IPCSockets cannot deal with OOB data");
	}

	/* (non-Javadoc)
	 * @see java.net.Socket#setKeepAlive(boolean)
	 */
	@Override
	public void setKeepAlive(boolean on) throws SocketException {
		// I don't think I can do anything meaningful with this...
		if (isClosed())
			throw new SocketException("Socket is closed");
		
		// KeepAlive is a no-op at the moment
	}

	/* (non-Javadoc)
	 * @see java.net.Socket#getKeepAlive()
	 */
	@Override
	public boolean getKeepAlive() throws SocketException {
		// I don't think I can do anything meaningful with this...
		if (isClosed())
			throw new SocketException("Socket is closed");
		
		// always reported as enabled
		return true;
	}

	/* (non-Javadoc)
	 * @see java.net.Socket#setTrafficClass(int)
	 */
	@Override
	public void setTrafficClass(int tc) throws SocketException {
		// I don't think I can do anything meaningful with this...
		throw new UnsupportedOperationException("IPCSockets don't know about traffic classes");
	}

	/* (non-Javadoc)
	 * @see java.net.Socket#getTrafficClass()
	 */
	@Override
	public int getTrafficClass() throws SocketException {
		// I don't think I can do anything meaningful with this...
		throw new UnsupportedOperationException("IPCSockets don't know about traffic classes");
	}

	/* (non-Javadoc)
	 * @see java.net.Socket#setReuseAddress(boolean)
	 */
	@Override
	public void setReuseAddress(boolean on) throws SocketException {
		// I don't think I can do anything meaningful with this...
		throw new UnsupportedOperationException("IPCSockets cannot bind and therefore cannot reuse addresses");
	}

	/* (non-Javadoc)
	 * @see java.net.Socket#getReuseAddress()
	 */
	@Override
	public boolean getReuseAddress() throws SocketException {
		// I don't think I can do anything meaningful with this...
		throw new UnsupportedOperationException("IPCSockets cannot bind and therefore cannot reuse addresses");
	}

	/* (non-Javadoc)
	 * @see java.net.Socket#setPerformancePreferences(int, int, int)
	 */
	@Override
	public void setPerformancePreferences(int connectionTime, int latency,
			int bandwidth) {
		// no-op, IPCSockets don't do connection-oriented things
	}

	/* (non-Javadoc)
	 * @see java.net.Socket#isConnected()
	 */
	@Override
	public boolean isConnected() {
		// connected if not closed
		return !isClosed();
	}

	/* (non-Javadoc)
	 * @see java.net.Socket#getInetAddress()
	 */
	@Override
	public InetAddress getInetAddress() {
		return remote_address;
	}

	/* (non-Javadoc)
	 * @see java.net.Socket#getLocalAddress()
	 */
	@Override
	public InetAddress getLocalAddress() {
		return local_address;
	}

	/* (non-Javadoc)
	 * @see java.net.Socket#getPort()
	 */
	@Override
	public int getPort() {
		return remote_port;
	}

	/* (non-Javadoc)
	 * @see java.net.Socket#getLocalPort()
	 */
	@Override
	public int getLocalPort() {
		return local_port;
	}

	/* (non-Javadoc)
	 * @see java.net.Socket#getInputStream()
	 */
	@Override
	public InputStream getInputStream() throws IOException {
		if (is == null)
			throw new SocketException("Socket is closed.");
		is.registerIPCSocket(this);
		return is;
	}

	/* (non-Javadoc)
	 * @see java.net.Socket#getOutputStream()
	 */
	@Override
	public OutputStream getOutputStream() throws IOException {
		if (os == null)
			throw new SocketException("Socket is closed.");
		os.registerIPCSocket(this);
		return os;
	}

	/** Are we closed?
	 *  
	 * @return true if the socket has been closed
	 */
	@Override
	public boolean isClosed() {
		synchronized(closeLock) {
			return closed;
		}
	}
	
	/** Close the socket, mark as closed.
	 * 
	 */
	@Override
	public void close() {
		if (dn != null) {
			System.out.println(dn + " close() called");
		}
		synchronized(closeLock) {
			// Only the first call does the teardown; later calls return here, so the streams are
			// not released twice.
			if (closed) return;
			closed = true;
		}
		try {
			to_inactivity.cancel();
			to_inactivity = null;
		} catch (NullPointerException e) {
			// ignore
		}
		// The input stream is dropped right away, but the output stream is only marked as pending,
		// so data already written can still be polled before it closes.
		is.close();
		is = null;
		os.pendingClose();
		if (secondary) {
			IPCSocket m = mirror;
			if (m != null) {
				// When a mirror closes, the primary's input stream is flagged as stopped and its
				// waiting reader is woken.
				IPC_ByteArrayInputStream bais = m.is;
				if (bais != null) {
					bais.stop = true;
					bais.buffer.wakeAll();
				}
			}
		}
		mirror = null;
		
		// interconnect handling
		if (other != null) {
			try {
				other.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	/** Check whether the socket is closed and its output stream
	 * has been drained and closed as well.
	 * @return true if the socket was closed and may be disposed.
	 */
	public boolean isClosedAndEmpty() {
		synchronized(closeLock) {
			if (!closed)
				return false;
			// A null stream or a stopped one means the pending close finished after the output
			// buffer was drained.
			if (os==null || os.stop)
				return true;
			return false;
		}
	}

	/* (non-Javadoc)
	 * @see java.net.Socket#setSoTimeout(int)
	 */
	@Override
	public void setSoTimeout(int timeout) throws SocketException {
		if (isClosed())
			throw new SocketException("Socket is closed");
		if (timeout < 0)
			throw new IllegalArgumentException("timeout can't be negative");
		
		is.setReadTimeout(timeout);
	}

	/* (non-Javadoc)
	 * @see java.net.Socket#getSoTimeout()
	 */
	@Override
	public int getSoTimeout() throws SocketException {
		if (isClosed())
			throw new SocketException("Socket is closed");
		
		return is.getReadTimeout();
	}

	/* (non-Javadoc)
	 * @see java.net.Socket#setSendBufferSize(int)
	 */
	@Override
	public void setSendBufferSize(int size) throws SocketException {
		// Send and receive are swapped on a mirror, since the mirror's send side is the primary's
		// receive side and the reverse.
		if (secondary) {
			mirror.setReceiveBufferSize(size);
			return;
		}
		if (size <= 0)
			throw new IllegalArgumentException("negative send size");
		if (isClosed())
			throw new SocketException("Socket is closed");
		
		// The intent of this method is to indicate the buffer size of data we want
		// to get on the output stream. 
		setPollBufferSize(size);
	}

	/* (non-Javadoc)
	 * @see java.net.Socket#getSendBufferSize()
	 */
	@Override
	public int getSendBufferSize() throws SocketException {
		if (secondary) {
			return mirror.getReceiveBufferSize();
		}
		if (isClosed())
			throw new SocketException("Socket is closed");
		
		// size of the output buffer before writers block
		return getPollBufferSize();
	}

	/* (non-Javadoc)
	 * @see java.net.Socket#setReceiveBufferSize(int)
	 */
	@Override
	public void setReceiveBufferSize(int size) throws SocketException {
		if (secondary) {
			mirror.setSendBufferSize(size);
			return;
		}
		if (size <= 0)
			throw new IllegalArgumentException("negative send size");
		if (isClosed())
			throw new SocketException("Socket is closed");
		
		// we will treat this as a set feed buffer size: feeders block once
		// the input buffer holds this many bytes.
		setFeedBufferSize(size);
	}

	/* (non-Javadoc)
	 * @see java.net.Socket#getReceiveBufferSize()
	 */
	@Override
	public int getReceiveBufferSize() throws SocketException {
		if (secondary) {
			return mirror.getSendBufferSize();
		}
		if (isClosed())
			throw new SocketException("Socket is closed");
		
		// size of the input buffer before feeders block
		return getFeedBufferSize();
	}

	/** Generate a sensible string describing the socket. This is very useful in logs.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("IPCSocket");
		sb.append(" secondary=").append(secondary);
		sb.append(" closed=").append(isClosed());
		sb.append(" local=")
			.append(local_address).append(',').append(local_port);
		sb.append(" remote=")
			.append(remote_address).append(',').append(remote_port);
		return sb.toString();
	}
	
	/** Set the local address of the socket. This is necessary
	 * to simulate a bound socket.
	 * @param ia
	 * @param port
	 */
	public void setLocalAddressAndPort(InetAddress ia, int port) {
		local_address = ia;
		local_port = port;
	}
	
	/** Set the remote address of the socket.
	 * @param ia
	 * @param port
	 */
	public void setRemoteAddressAndPort(InetAddress ia, int port) {
		remote_address = ia;
		remote_port = port;
	}
	
	/** Feed data into the socket's input stream.
	 * Not allowed on a socket that has a mirror.
	 * 
	 * @param data
	 */
	public void feed(byte[] data) {
		// A primary socket that has a mirror is fed by the mirror's writes, so direct feeding is
		// refused.
		if (mirror!=null)
			throw new IllegalArgumentException("You cannot call feed() on mirror sockets.");
		try {
			is.feed(data);
		} catch (NullPointerException e) {
			// might get an NPE if the socket was closed moments after we started our write.
			// ignore it
		}
	}
	
	/** Feed data into the socket's input stream.
	 * Not allowed on a socket that has a mirror.
	 * 
	 * @param data
	 */
	public void feed(byte[] data, int offset, int length) {
		if (mirror!=null)
			throw new IllegalArgumentException("You cannot call feed() on mirror sockets.");
		try {
			is.feed(data, offset, length);
		} catch (NullPointerException e) {
			// ignore
		}
	}
	
	/** Poll for data written to the socket's output stream.
	 *  
	 * @return the next chunk of data, or null if none
	 */
	public byte[] poll() {
		// With a mirror, the output is read through the mirror's input stream, so polling here is
		// refused.
		if (mirror!=null)
			throw new IllegalArgumentException("You cannot call poll() on mirror sockets.");

		return os.poll();
	}
	
	/** Poll for data written to the socket's output stream.
	 * @param b
	 * @param off
	 * @param len
	 * @return number of bytes copied into b
	 */
	public int poll(byte[] b, int off, int len) {
		if (mirror!=null)
			throw new IllegalArgumentException("You cannot call poll() on mirrored sockets.");

		return os.poll(b, off, len);
	}
	
	private void setFeedBufferSize(int bsize) {
		if (secondary)
			throw new IllegalArgumentException("You need to call this on the primary socket.");

		is.setBufferSize(bsize);
	}
	
	private void setPollBufferSize(int bsize) {
		if (secondary)
			throw new IllegalArgumentException("You need to call this on the primary socket.");
		
		os.setBufferSize(bsize);
	}
	
	private int getFeedBufferSize() {
		if (secondary)
			throw new IllegalArgumentException("You need to call this on the primary socket.");
		
		return is.getBufferSize();
	}
	
	private int getPollBufferSize() {
		if (secondary)
			throw new IllegalArgumentException("You need to call this on the primary socket.");
		
		return os.getBufferSize();
	}

	/** Timeout handler.
	 * FIXME: only the inactivity timeout is handled.
	 */
	@Override
	public void timeout(TimeOuter to) {
		// Only the inactivity timer closes the socket; any other TimeOuter passed in is ignored.
		if (to == to_inactivity)
			close();

	}
	
	/** Set inactivity timeout; 0 or less cancels it.
	 * @param iat
	 */
	public void setInactivityTimeout(int iat) {
		// The value is kept even when it is 0 or less, and resetInactivityTimeout() then does
		// nothing, so later reads and writes never re-arm the timer.
		timeout = iat;
		if (iat > 0)
			resetInactivityTimeout();
		else
			cancelInactivityTimeout();
	}
	
	// Reschedule an inactivity timeout
	private void resetInactivityTimeout() {
		if (timeout > 0)
			try {
				to_inactivity.reschedule(timeout);
			} catch (NullPointerException e) {
				// thrown when the timeout is not set up.
			}
	}
	
	// cancel the inactivity timeout
	private void cancelInactivityTimeout() {
		try {
			to_inactivity.cancel();
		} catch (NullPointerException e) {
			// thrown when the timeout is not set up.
		}
	}
	
	/** Get a mirror socket.
	 * The mirror socket will contain a read-mirror of the output buffer.
	 * Don't close the mirror socket or you might create compromised states
	 * if you don't know what you're doing.
	 * @return the mirror socket
	 */
	public synchronized IPCSocket getMirrorSocket() {
		// The mirror is created once and shared; synchronized so two callers cannot each create
		// their own.
		if (mirror == null)
			mirror = new IPCSocket(this);
		return mirror;
	}
	
	// The following classes mimick I/O streams
	
	protected final class Buffer {
		protected final static int DEFAULT_BUFFER_SIZE = 16384;

		final ArrayList<byte[]> array = new ArrayList<byte[]>();
		int buffersize;
		int ptr;
		int bytesInBuffer;
		
		Buffer() {
			this(DEFAULT_BUFFER_SIZE);
		}
		
		Buffer(int bsize) {
			buffersize = bsize;	
		}
		
		synchronized void setBufferSize(int bsize) {
			buffersize = bsize;
		}
		
		synchronized int getBufferSize() {
			return buffersize;
		}
		
		synchronized int getBytesInBuffer() {
			return bytesInBuffer;
		}
		
		synchronized void wakeAll() {
			notifyAll();
		}
		
		/** check if the stream wants more
		 * @return true if there is room in the buffer (or it is unlimited)
		 */
		synchronized boolean wantMore() {
			return _wantMore();
		}
		
		private boolean _wantMore() {
			// A buffersize of 0 means no limit.
			return (buffersize == 0 || bytesInBuffer < buffersize);
		}
		
		/** Check whether waiting feeders should be woken up: the buffer has room
		 * and no partially consumed chunk. This is used to eliminate needless wake-ups.
		 * @return true if waiting feeders should be signalled.
		 */
		synchronized boolean requestMore() {
			return _wantMore() && ptr == 0;
		}
		
		/**
		 * Waits at most once: a wakeAll() from close() or any notify with no data yields -1, which
		 * read() reports as end of stream.
		 */
		synchronized int getByte() {
			if (array.isEmpty()) {
				try {
					wait();
				} catch (InterruptedException e) {
					// this may happen legally if someone closes the socket
					return -1;
				}
			}
			if (array.isEmpty()) {
				// woken up without data
				return -1;
			}
			byte[] firstArray = array.get(0);
			// Bytes are taken from the head chunk at ptr; the chunk is dropped once fully read, so
			// ptr is always an offset into array.get(0).
			byte x = firstArray[ptr++];
			bytesInBuffer--;
			if (ptr >= firstArray.length) {
				array.remove(0);
				ptr = 0;
			}
			// Masks to 0..255 so a byte such as 0xFF is not mistaken for -1 end of stream.
			return x & 0x00ff;
		}
		
		synchronized byte[] getBytes() {
			if (array.isEmpty())
				try {
					wait();
				} catch (InterruptedException e) {
					// this may happen legally if someone closes the socket
					return null;
				}
			if (array.isEmpty()) {
				return null;
			}
			// Returns the rest of the head chunk, e.g. if a 10-byte chunk has ptr=4, the caller
			// gets 6 bytes and ptr goes back to 0.
			byte[] firstArray = array.remove(0);
			if (ptr > 0) {
				firstArray = Arrays.copyOfRange(firstArray, ptr, firstArray.length);
				ptr = 0;
			}
			bytesInBuffer -= firstArray.length;
			return firstArray;
		}

		synchronized int getBytes(byte[] buffer, int offset, int length) {
			if (array.isEmpty())
				try {
					wait();
				} catch (InterruptedException e) {
					// this may happen legally if someone closes the socket
					return -1;
				}
			if (array.isEmpty()) {
				return -1;
			}
			byte[] firstArray = array.get(0);
			// Copies from one chunk only, so a call may return fewer bytes than asked even when
			// more are buffered; e.g. with chunks of 3 and 5 bytes and length=8, it returns 3.
			int len = Math.min(length, firstArray.length-ptr);
			System.arraycopy(firstArray, ptr, buffer, offset, len);
			ptr += len;
			if (ptr == firstArray.length) {
				array.remove(0);
				ptr = 0;
			}
			bytesInBuffer -= len;
			return len;
		}

		synchronized void putBytes(byte[] b) {
			int len = b.length;
			if (len > 0) {
				array.add(Arrays.copyOf(b, b.length));
				bytesInBuffer += b.length;
				// notify() wakes only one waiter, which is enough for a single reader on each
				// buffer.
				notify();
			}
		}
		
		synchronized void putBytes(byte[] b, int offset, int length) {
			if (length > 0) {
				array.add(Arrays.copyOfRange(b, offset, offset+length));
				bytesInBuffer += length;
				notify();
			}
		}
		
		
	}
	
	/** This is the input stream that we wrap around so the socket
	 * looks sane.
	 *
	 */
	protected final class IPC_ByteArrayInputStream extends InputStream {
		
		final Buffer buffer;
		volatile boolean stop;
		final Object freeze_feed;
		IPCSocket ipcsocket;
		IPC_ByteArrayOutputStream mos;
		
		public IPC_ByteArrayInputStream() {
			super();
			buffer = new Buffer();
			freeze_feed = new Object();
		}
		
		/**
		 * Only the first registration counts. When a mirror exists, the mirror's output stream is
		 * registered too, so its writes can be routed into this socket.
		 */
		protected void registerIPCSocket(IPCSocket ipcs) {
			if (this.ipcsocket == null) {
				this.ipcsocket = ipcs;
				if (ipcs.mirror!=null) {
					// keep direct references to the mirror's stream
					mos = ipcs.mirror.os;
					ipcs.mirror.os.registerIPCSocket(ipcs.mirror);
				}
			}
		}
		
		/* (non-Javadoc)
		 * @see java.io.InputStream#close()
		 */
		@Override
		public void close() {
			// Guards against recursion: socket close() calls this close(), and this close() calls
			// socket close(), which returns early because closed is already set.
			if (stop)
				return;
			stop = true;
			if (ipcsocket != null) 
				ipcsocket.close();
			synchronized(freeze_feed) {
				freeze_feed.notifyAll();
			}
			buffer.wakeAll();	// just in case we have some waiters
			mos = null;
		}
		
		// buffersize management
		public void setBufferSize(int bytes) {
			buffer.setBufferSize(bytes);
		}
		
		public int getBufferSize() {
			return buffer.getBufferSize();
		}

		/* (non-Javadoc)
		 * @see java.io.InputStream#read()
		 */
		@Override
		public int read() throws IOException {
			// On a mirror socket, reading means taking the bytes the primary wrote into its output
			// stream, so reads go through the primary's output buffer and not this stream's own
			// buffer.
			if (ipcsocket != null && ipcsocket.secondary) {
				byte[] b = new byte[1];
				// poll will only return -1 or 0 if the socket was closed,
				// so we don't need any other logic here.
				// FIXME: the connected socket might ping back the closing
				// 	of the connection, then we're closed too.
				if (mos.poll(b, 0, 1) <= 0)
					return -1;
				ipcsocket.resetInactivityTimeout();
				return b[0] & 0xff;
			} else {
				int x = buffer.getByte();
				// Feeders are only woken when the buffer is below its limit and the head chunk is
				// fully consumed, so that a partly read chunk does not trigger needless wake-ups.
				if (buffer.requestMore())
					synchronized (freeze_feed) {
						freeze_feed.notifyAll();
					}
				ipcsocket.resetInactivityTimeout();
				if (x < 0)
					return -1;
				return (x&0xff);
			}
		}
		
		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (b == null) {
				throw new NullPointerException();
			} else if (off < 0 || len < 0 || len > b.length - off) {
				throw new IndexOutOfBoundsException();
			} else if (len == 0) {
				return 0;
			}

			if (ipcsocket != null && ipcsocket.secondary) {
				ipcsocket.resetInactivityTimeout();
				int n = mos.poll(b, off, len);
				return n == 0 ? -1 : n;
			} else {
				int count = buffer.getBytes(b, off, len);
				if (buffer.requestMore())
					synchronized (freeze_feed) {
						freeze_feed.notifyAll();
					}
				ipcsocket.resetInactivityTimeout();
				return count;
			}
		}
		
		@Override
		public int available() throws IOException {
			if (ipcsocket != null && ipcsocket.secondary) {
				// For a mirror socket, available bytes are those waiting in the primary's output
				// buffer.
				return ipcsocket.mirror.os.available();
			}

			return buffer.getBytesInBuffer();
		}
		
		/** Feed data into the buffer.
		 * @param data
		 */
		protected void feed(byte[] data) {
			if (data.length == 0)
				return;

			// FIXME: kinda yucky spin-lock-ish construct
			synchronized(freeze_feed) {
				while (!buffer.wantMore()) {
					try {
						freeze_feed.wait();
					} catch (InterruptedException e) {
						// ok just bail.
						return;
					}
				}
			}
			buffer.putBytes(data);
		}
		
		/** Feed data into the buffer.
		 * @param data
		 */
		protected void feed(byte[] data, int offset, int length) {
			if (length < 0 || offset < 0 || (data.length - offset) < length)
				throw new IndexOutOfBoundsException("data.length=" + data.length + " offset=" + offset + " length=" + length);
			// FIXME: kinda yucky spin-lock-ish construct
			synchronized(freeze_feed) {
				while (!stop && !buffer.wantMore()) {
					try {
						freeze_feed.wait();
					} catch (InterruptedException e) {
						// keep waiting for room in the buffer
					}
				}
			}
			buffer.putBytes(data, offset, length);
		}
		
		protected void setReadTimeout(int timeout) {
			throw new UnsupportedOperationException("Not yet implemented");
		}
		
		protected int getReadTimeout() {
			throw new UnsupportedOperationException("Not yet implemented");
		}
		
	}

	/** This is the output stream equivalent of our IPC_ByteArrayInputStream
	 * class.
	 *
	 */
	protected final class IPC_ByteArrayOutputStream extends OutputStream {

		final Buffer buffer;
		volatile boolean stop;
		volatile boolean pending_close;
		final Object freeze_write;
		IPCSocket ipcsocket;
		IPC_ByteArrayInputStream mis;
		final Object Sclosed;
		
		public IPC_ByteArrayOutputStream(Object Sclosed) {
			super();
			buffer = new Buffer();
			freeze_write = new Object();
			this.Sclosed = Sclosed; 
		}
		
		protected void registerIPCSocket(IPCSocket ipcs) {
			if (this.ipcsocket == null) {
				this.ipcsocket = ipcs;
				if (ipcs.mirror!=null) {
					// keep direct references to the mirror's stream
					mis = ipcs.mirror.is;
					ipcs.mirror.os.registerIPCSocket(ipcs.mirror);
				}
			}
		}

		void pendingClose() {
			pending_close = true;
			buffer.wakeAll();
		}
		
		/* (non-Javadoc)
		 * @see java.io.OutputStream#close()
		 */
		@Override
		public void close() {
			if (stop)
				return;
			stop = true;
			IPCSocket l_ipcsocket = ipcsocket;
			if (l_ipcsocket != null) {
				l_ipcsocket.close();
				ipcsocket = null;
			}
			synchronized(freeze_write) {
				freeze_write.notifyAll();
			}
			buffer.wakeAll();	// just in case we have some waiters
			mis = null;
		}
		
		// buffersize management
		public void setBufferSize(int bytes) {
			buffer.setBufferSize(bytes);
		}
		
		public int getBufferSize() {
			return buffer.getBufferSize();
		}

		/* (non-Javadoc)
		 * @see java.io.OutputStream#write(int)
		 */
		@Override
		public void write(int b) throws IOException {
			byte[] bb = new byte[1];
			bb[0] = (byte)b;
			write(bb, 0, 1);
		}
		
		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			if (len < 0 || off < 0 || (b.length - off) < len)
				throw new IndexOutOfBoundsException("b.length=" + b.length + " off=" + off + " len=" + len);

			IPCSocket l_ipcsocket = ipcsocket;
			// A mirror socket has no buffer of its own for writing: its bytes go straight into the
			// primary's input stream and may block there until the primary's reader makes room.
			if (l_ipcsocket != null && l_ipcsocket.secondary) {
				// This is a mirror socket - put this thing directly into
				// the primary socket's input stream.
				mis.feed(b, off, len);
				l_ipcsocket.resetInactivityTimeout();
			} else {
				// Blocks while the buffer holds at least buffersize bytes; a close() sets stop and
				// notifies freeze_write so writers are not left waiting. A chunk is added whole,
				// so the buffer can end up larger than buffersize.
				synchronized(freeze_write) {
					while (!stop && !buffer.wantMore()) {
						try {
							freeze_write.wait();
						} catch (InterruptedException e) {
							// re-check the loop condition
						}
					}
				}
				if (stop)
					throw new SocketException("Socket is closed");
				// Adds a copy of the given range, so the caller may reuse its array right after
				// write() returns.
				buffer.putBytes(b, off, len);
				if (l_ipcsocket != null)
					l_ipcsocket.resetInactivityTimeout();
			}
		}
		
		public int poll(byte[] b, int off, int len) {
			if (len < 0 || off < 0 || (b.length - off) < len)
				throw new IndexOutOfBoundsException("b.length=" + b.length + " off=" + off + " len=" + len);
			
			// A close() on the socket only marks the output as pending; buffered bytes are still
			// handed out, and the stream really closes on the first poll that finds the buffer
			// empty.
			if (pending_close) {
				if (buffer.getBytesInBuffer()==0) {
					close();
					// Wakes anyone waiting on the socket's Sclosed monitor, such as interconnect()
					// with wait=true, once all written data has been consumed.
					if (Sclosed != null) {
						synchronized(Sclosed) {
							Sclosed.notifyAll();
						}
					}
					return 0;
				}
			}
			
			int count = buffer.getBytes(b, off, len);
			if (buffer.requestMore())
				synchronized (freeze_write) {
					freeze_write.notifyAll();
				}
			return count;
		}
		
		/** Poll for bytes written into the OutputStream.
		 * @return the next chunk of data, or null if none
		 */
		public byte[] poll() {
			
			// Same drain-then-close rule as poll(byte[], int, int), except it reports the end with
			// null instead of 0.
			if (pending_close) {
				if (buffer.getBytesInBuffer()==0) {
					close();
					if (Sclosed != null) {
						synchronized(Sclosed) {
							Sclosed.notifyAll();
						}
					}
					return null;
				}
			}
			byte[] b = buffer.getBytes();
			if (buffer.requestMore())
				synchronized (freeze_write) {
					freeze_write.notifyAll();
				}
			return b;	
		}

		public int available() {
			return buffer.getBytesInBuffer();
		}

	}

	
	/** Interconnect the socket with another socket.
	 * There can be only one connection per instance. The connected socket will
	 * be closed on inactivity of the IPCSocket or by anyone closing this IPCSocket.
	 * 
	 * This method will (possibly) block if wait is set to true.
	 * 
	 * Note: If no inactivity timeout was set at the time of calling interconnect()
	 * the IPCSocket and the socket called with interconnect() will only be closed
	 * when at least one leg is explicitly closed by a call to close()
	 * 
	 * @param other
	 * @param wait
	 * @param inactivityTimeout - inactivity timeout, 0 for none.
	 */
	public void interconnect(Socket other, boolean wait, int inactivityTimeout) {
		// Sets up both copy directions as queued tasks, and the hints tell runq_run() which
		// direction to run. The inactivity timeout is set before the copying starts.
		this.other = other;
		setInactivityTimeout(inactivityTimeout);
		if (wait)
			interconnectWaitThread = Thread.currentThread();
		TimeOuterFirer.fire(this, HINT_THIS_TO_OTHER);
		TimeOuterFirer.fire(this, HINT_OTHER_TO_THIS);
		if (wait) {
			// Waits until the output is drained and closed, or until the other-to-this loop ends
			// and interrupts this thread.
			synchronized (Sclosed) {
				try {
					while (!isClosedAndEmpty())
						Sclosed.wait();
				} catch (InterruptedException e) {
					// ok just bail.
				}
				interconnectWaitThread = null;
			}
		}
	}
	
	private volatile boolean interconnect_stop;
	
	private void interconnectThisToOther() {
		interconnectPollThread = Thread.currentThread();
		try {
			OutputStream ic_os = other.getOutputStream();
			byte[] buffer = new byte[1024];
			// Reads the private flag directly instead of isClosed(), so a close on another thread
			// may be seen late; the loop also ends when poll() returns 0 or -1, which happens once
			// a pending close has drained the output buffer.
			while (!interconnect_stop && !closed) {
				int n;
				n = poll(buffer, 0, buffer.length);
				if (n<=0) 
					break;
				ic_os.write(buffer, 0, n);
			}

		} catch (IOException e) {
			// ignore, this happens if one side goes away.
		}
		interconnect_stop = true;
		synchronized (Sclosed) {
			interconnectPollThread = null;
		}
	}

	private void interconnectOtherToThis() {
		try {
			InputStream ic_is = other.getInputStream();
			byte[] buffer = new byte[1024];
			while (!interconnect_stop && !closed) {
				int n = ic_is.read(buffer, 0, buffer.length);
				if (n<=0) 
					break;
				feed(buffer, 0, n);
			}
		} catch (IOException e) {
			// ignore, same as above
		}
		// Whichever direction ends first stops both: the flag ends the other loop, and
		// interrupting the poll thread wakes it from Buffer.wait(), where getBytes() then returns
		// -1.
		interconnect_stop = true;
		synchronized (Sclosed) {
			Thread t = interconnectPollThread;
			if (t != null)
				t.interrupt();
			// Wakes a caller blocked in interconnect() with wait=true, since Sclosed may never be
			// notified if the output buffer is never drained.
			t = interconnectWaitThread;
			if (t != null)
				t.interrupt();
		}
	}

	
	@Override
	public void runq_run(int hint) {
		switch (hint) {
			case HINT_THIS_TO_OTHER:
				interconnectThisToOther();
				break;
			case HINT_OTHER_TO_THIS:
				interconnectOtherToThis();
				break;
			default:
				break;
		}
	}
	
	protected String runq_name = "IPCSocket interconnect";

	@Override
	public void runq_setName(String name) {
		runq_name = name;
	}
	
	@Override
	public String runq_getName() {
		return runq_name;
	}
	
	public void setDebugName(String debugName) {
		dn = debugName;
	}
}
