/*
 * Represents one DNS server endpoint that sends requests over UDP or over TCP with a two-byte
 * length prefix. Each socket is opened lazily on first send, together with a thread that reads
 * replies and forwards them to the resolver. Each received message pushes that socket's idle
 * timeout back; on expiry timeout() closes the socket, ending its listener. A valid truncated
 * reply to a UDP send triggers a resend over TCP. The monitor of the source guards its socket
 * fields.
 */
package de.priritor.dns.resolver;

import de.priritor.TimeOutable;
import de.priritor.TimeOuter;
import de.priritor.TimeOuterFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

class DNSSource implements TimeOutable {
	static final int DEFAULT_PORT = 53;
	static final int MAX_DGRAM_SIZE = 4096;
	static final boolean DEFAULT_TRY_TCP = true;
	static final int TCP_SOCKET_TIMEOUT = 60 * 1000;
	static final int UDP_SOCKET_TIMEOUT = 60 * 1000;

	/**
	 * Held weakly so a source does not keep its resolver alive; replies arriving after it is gone
	 * are discarded.
	 */
	final WeakReference<DNSResolver> w_resolver;
	final InetAddress ia;
	final int port;
	final boolean tryTCP;
	/**
	 * Set when the address cannot be resolved and after stop(); sends then do nothing.
	 */
	boolean illegal;
	int priority;
	DatagramSocket ds;
	Socket ts;
	TimeOuter to_ts;
	TimeOuter to_ds;
	/**
	 * Transport of the latest send, so only truncated replies to UDP sends cause a TCP retry.
	 */
	boolean sentThroughTCP;
	DatagramPacket dp;

	DNSSource(DNSResolver resolver, String ip) {
		this(resolver, ip, DEFAULT_PORT, DEFAULT_TRY_TCP);
	}

	DNSSource(DNSResolver resolver, String ip, int port, boolean tryTCP) {
		w_resolver = new WeakReference<DNSResolver>(resolver);
		InetAddress i = null;
		illegal = true;
		try {
			i = InetAddress.getByName(ip);
			illegal = false;
		} catch (UnknownHostException e) {
		}
		ia = i;
		// Port 0 selects DEFAULT_PORT, 53.
		this.port = port != 0 ? port : DEFAULT_PORT;
		this.tryTCP = tryTCP;
	}

	/**
	 * Each close is wrapped because any field may still be null.
	 */
	synchronized void stop() {
		try {
			ds.close();
		} catch (Exception e) {
		}
		ds = null;
		try {
			ts.close();
		} catch (Exception e) {
		}
		ts = null;
		try {
			to_ts.clear();
		} catch (Exception e) {
		}
		to_ts = null;
		try {
			to_ds.clear();
		} catch (Exception e) {
		}
		to_ds = null;
		illegal = true;
	}

	public boolean equals(Object x) {
		if (x instanceof DNSSource) {
			DNSSource other = (DNSSource) x;
			if (port != other.port)
				return false;
			if (!ia.equals(other.ia))
				return false;
			return true;
		} else
			return false;
	}

	public int hashCode() {
		// Port shifted into the high bits so the same host on different ports tends to hash apart.
		return ia.hashCode() ^ (port << 16);
	}

	boolean isIllegal() {
		return illegal;
	}

	void sendRequest(DNSRequest r, boolean useTCP) {
		if (!useTCP) {
			sentThroughTCP = false;
			dp = new DatagramPacket(r.getRaw(), r.getRawLength(), ia, port);
			sendThroughUDP(dp);
		} else {
			sentThroughTCP = true;
			sendThroughTCP(r.getRaw(), r.getRawLength());
		}
	}

	synchronized void sendThroughUDP(DatagramPacket dp) {
		if (illegal)
			return;
		// A failure to open the socket disables the source.
		if (ds == null) {
			try {
				ds = new DatagramSocket();
			} catch (SocketException e) {
				stop();
				return;
			}
			Thread t = new Thread(new Runnable() {
				public void run() {
					ds_listener();
				}
			});
			t.start();
		}
		try {
			ds.send(dp);
		} catch (java.io.IOException e) {
		}
	}

	/**
	 * Runs until receive fails, for example when timeout() or stop() closes the socket, then
	 * clears ds so the next send opens a fresh socket.
	 */
	void ds_listener() {
		to_ds = TimeOuterFactory.create(this, "DNSSource UDP timeout");
		to_ds.reschedule(UDP_SOCKET_TIMEOUT);
		DatagramPacket pack = new DatagramPacket(new byte[MAX_DGRAM_SIZE],
				MAX_DGRAM_SIZE);
		for (;;) {
			try {
				ds.receive(pack);
				to_ds.reschedule(UDP_SOCKET_TIMEOUT);
			} catch (Exception e) {
				synchronized (this) {
					ds = null;
				}
				return;
			}
			// One buffer serves every datagram; it is safe because the reply is handled on this
			// thread before the next receive.
			byte[] data = pack.getData();
			int dlen = pack.getLength();
			// ignore packets too short to be a reply
			if (dlen < 20)
				continue;
			tellResolverAboutReply(data, 0, dlen);
		}
	}

	/**
	 * Up to two connect attempts. A SocketException disables the source; other I/O failures while
	 * connecting or writing drop the socket and let the loop retry.
	 */
	synchronized void sendThroughTCP(byte[] data, int dlen) {
		if (illegal)
			return;
		int attempts = 2;
		while (ts == null && --attempts >= 0) {
			try {
				ts = new Socket(ia, port);
				Thread t = new Thread(new Runnable() {
					public void run() {
						ts_listener();
					}
				});
				t.start();
			} catch (SocketException e) {
				stop();
				return;
			} catch (IOException e) {
				try {
					ts.close();
				} catch (Exception e1) {
				}
				ts = null;
			}
			if (ts != null) {
				// Two-byte big-endian length prefix; a 300-byte message gets 0x01 0x2C.
				byte[] block = new byte[dlen + 2];
				block[0] = (byte) (dlen >> 8);
				block[1] = (byte) (dlen & 255);
				System.arraycopy(data, 0, block, 2, dlen);
				try {
					OutputStream os = ts.getOutputStream();
					os.write(block, 0, block.length);
				} catch (Exception e) {
					try {
						ts.close();
					} catch (Exception e1) {
					}
					ts = null;
				}
			}
		}
		if (ts == null)
			return;
	}

	void ts_listener() {
		to_ts = TimeOuterFactory.create(this, "DNSSource TCP timeout");
		to_ts.reschedule(TCP_SOCKET_TIMEOUT);
		byte[] buffer = new byte[MAX_DGRAM_SIZE + 2];
		InputStream is;
		int ptr;
		try {
			is = ts.getInputStream();
			to_ts.reschedule(TCP_SOCKET_TIMEOUT);
			ptr = 0;
		} catch (Exception e) {
			try {
				ts.close();
			} catch (Exception e1) {
			}
			ts = null;
			return;
		}
		try {
			for (;;) {
				int n = is.read(buffer, ptr, buffer.length - ptr);
				if (n < 0)
					throw new IOException();
				ptr += n;
				// Splits complete messages off the stream: read the length, enlarge the buffer
				// beyond 4098 bytes when needed, wait if incomplete, else forward and shift the
				// rest forward. With ptr 520 and len 300, bytes 2 to 301 are forwarded and 218
				// remain.
				while(ptr>2)
				{
					int len=(((int)buffer[0])&0xff)<<8|(((int)buffer[1])&0xff);
					if (len + 2 > buffer.length) {
						byte[] larger = new byte[len + 2];
						System.arraycopy(buffer, 0, larger, 0, ptr);
						buffer = larger;
					}
					if (ptr < len + 2)
						break;
					tellResolverAboutReply(buffer,2,len);
					System.arraycopy(buffer, len + 2, buffer, 0, ptr - (len + 2));
					ptr -= len + 2;
				}
			}
		} catch (IOException e) {
			synchronized (this) {
				try {
					ts.close();
				} catch (Exception e1) {
				}
				ts = null;
			}
		}
	}

	void tellResolverAboutReply(byte[] data, int ptr, int len) {
		DNSReply reply = new DNSReply(data, ptr, len, this);
		DNSResolver r = w_resolver.get();
		if (r == null)
			return;
		// Such a reply is not passed on; the pending request with its id is sent again over TCP
		// instead.
		if (reply.valid && reply.truncated && !sentThroughTCP && tryTCP) {
			DNSRequest req = r.getRequest(reply.id);
			if (req != null)
				sendRequest(req, true);
			return;
		}
		r.receivedReply(reply);
	}

	/**
	 * Closing the socket makes the listener's blocking read fail, which ends its thread.
	 */
	public void timeout(TimeOuter to) {
		synchronized (this) {
			if (to == to_ts) {
				try {
					ts.close();
				} catch (Exception e) {
				}
				ts = null;
				to_ts = null;
			}
			if (to == to_ds) {
				try {
					ds.close();
				} catch (Exception e) {
				}
				ds = null;
				to_ds = null;
			}
		}
	}

	public String toString() {
		StringBuilder sb = new StringBuilder(128);
		sb.append("DNSSource");
		sb.append(" ia=");
		sb.append(ia);
		sb.append(" port=");
		sb.append(port);
		return sb.toString();
	}

	void periodic() {
		// Integer halving, so 40 becomes 20, then 10, and any value eventually reaches 0.
		priority /= 2;
	}
}
