/*
 * Runs one proxied stream of a client connection. start() takes the stream's settings from the
 * Connection and registers the stream, assigning an id if it has none. When the low two bits of
 * fake are set, it first performs a SOCKS4/SOCKS5 handshake on the local socket to learn the
 * target host and port. It then starts either a fakeStream thread (UDP associate) or a reader
 * thread, and either waits on the open timer (outgoing) or sends an acknowledge (incoming).
 * close() tears the same resources down in reverse and unregisters from the Connection.
 * requireUserAuth and userAuthOK check SOCKS5 credentials against the LOCALAUTH config list.
 */
package de.priritor.emsc;

import de.priritor.Barfers;
import de.priritor.Log;
import de.priritor.Misc;
import de.priritor.TimeOuterFactory;
import de.priritor.ems.Connection;
import de.priritor.ems.FrameBufferArray;
import de.priritor.ems.Profile;
import de.priritor.ems.StreamStats;
import de.priritor.ems.Streams;
import de.priritor.utils.Charsets;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.List;

public class ClientStreams extends Streams {

	
	// socks stuff ...
	protected UDPForwarder udpforwarder;
	

	/*
	 * method to close this stream
	 */
	@Override
	protected final void close (String reason){
		// Each marker appended during teardown (" 1", " 2", " 2a", and so on up to " 6") records
		// the last step reached, so runq_name shows how far a close got.
		runq_name += " close("+reason+")";
		
		if (dump != null) {
			String cs = "closing stream "+stream_id;
			if (reason != null)
				cs += ", reason: "+reason;
			dump.dumpSingleLine(cs);
		}

		whenClose = 0L;
		whenRetransmit = 0L;

		// Each resource below is handled the same way: release it inside a try that swallows
		// NullPointerException (and IOException for streams and socket), then null the field so a
		// second close skips it.
		if (to_open != null) {
			try {
				to_open.clear();
			} catch (NullPointerException e) {}
			to_open = null;
		}

		if (to_speedtest != null) {
			try {
				to_speedtest.clear();
			} catch (NullPointerException e) {}
			to_speedtest = null;
		}
		

		// State values used in this file: 0 after close, 1 for an outgoing stream awaiting open, 2
		// for an incoming or UDP stream, and 4 only while sps_policer runs.
		state = 0;
		
		runq_name += " 1";

		if (udpforwarder != null) {
			try {
				udpforwarder.close();
			} catch (NullPointerException e) {}
			udpforwarder = null;
		}

		runq_name += " 2";

		// Closing the streams and socket before interrupting t_read_from_stream makes a reader
		// blocked in a socket read return with an exception.
		if (is != null) {
			try {
				is.close();
			} catch (IOException | NullPointerException e) {}
			is = null;
		}

		if (os != null) {
			try {
				os.close();
			} catch (IOException | NullPointerException e) {}
			os = null;
		}

		if (socket != null) {
			try {
				socket.close();
			} catch (IOException | NullPointerException e) {}
			socket = null;
		}

		if (t_read_from_stream != null) {
			try {
				t_read_from_stream.interrupt();
			} catch (NullPointerException e) {}
			t_read_from_stream = null;
		}

		runq_name += " 2a";

		if (sendq != null) {
			try {
				sendq.stop();
			} catch (NullPointerException e) {}
			sendq = null;
		}

		runq_name += " 2b";

		// recvq is assumed non-null and, unlike sendq, is only stopped and never nulled.
		if (!recvq.stopped()) {
			try {
				recvq.stop();
			} catch (NullPointerException e) {}
		}

		runq_name += " 3";

		// The stream is removed from the backlog and reported "closed" before it is unregistered;
		// conn is nulled afterwards, which the null checks in start() rely on.
		if (conn != null) {
			
			runq_name += " 4";
			
			try {
				conn.removeFromBacklog(this);
			} catch (NullPointerException e) {}
			
			runq_name += " 5a";

			try {
				conn.report_stream(this,"closed");
				runq_name += " 5b";
				conn.unregisterStream(this);
			} catch (NullPointerException e) {}
			conn = null;
		}
		
		runq_name += " 6";

		// Later uses of dump in start() are all guarded by null checks, so clearing it here is
		// tolerated there.
		stats = null;
		dump = null;
		
		protocol_detector = null;
		
	}

	
	/*
	 * start the threads etc
	 */
	@Override
	public void start() throws IOException {
		
		//
		// here we detect if we want to speak to the "special" hostname
		// so we start a server for speedtest purposes.
		//
		
		if (
			socket == null ||
			(this.remoteport == 0 && this.remotehost != null && this.remotehost.equals("speedtest"))
			)
		{
				// Speedtest mode applies when there is no socket, or when the remote port is 0 and
				// the host is "speedtest"; a 60000 ms to_speedtest timer is armed.
				localhost = "speedtest";
				to_speedtest = TimeOuterFactory.create("speedtest");
				to_speedtest.init(this);
				to_speedtest.reschedule(60000);
				speedtest = true;
		}
		
		when_opened = System.currentTimeMillis();
		
		session_id = conn.get_session_id();
		user = conn.get_user_name();
		StringBuilder sb = new StringBuilder(128);
		// userstring prefixes log lines, e.g. user "x" gives "user x ", and it is empty when there
		// is no user.
		userstring = (user != null) ? sb.append("user ").append(user).append(' ').toString() : "";
		max_buffersize = conn.getMaxBufferSize();
		// The minimum buffer size is overridden only when the connection reports a positive value.
		int ms = conn.getMinBufferSize();
		if (ms > 0)
			min_buffersize = ms;

		// The "deny_http" value becomes the deny_http flag and is removed from checkproto.
		if (checkproto != null && checkproto.equals("deny_http")) {
			checkproto = null;
			deny_http = true;
		}

		
		biterrors = conn.get_user_biterrors();
		stats = new StreamStats();
		
		sendq = new FrameBufferArray(conn.getDesirableQueueSize());
		
		Profile p = conn.getProfile();

		boolean isIncomingConnection = false;
		
		// A nonzero stream_id marks an incoming stream; if registration fails, the stream is
		// stopped quietly.
		if (stream_id != 0) {
			
			//
			// we have been passed a stream id, thus we have got an incoming
			// connection
			//
			
			isIncomingConnection = true;
			if (!conn.registerStream(this)) {
				stop(true);
				return;
			} 

		} else {

			// we got no stream id, thus we have to assign one
			stream_id = conn.assignStreamId();
			// An id of 0 means none could be assigned; the stream stops and start() fails with
			// IOException.
			if (stream_id == 0) {
				stop(true);
				throw new IOException();
			}
			
			if (!conn.registerStream(this)) {
				stop(true);
				return;
			}
			
			// SPS protection
			if (p != null) {
				// state is 4 only for the duration of the policer call, which receives open plus
				// pending streams.
				int oldstate = state;
				state = 4;
				p.sps_policer(conn.getNumOfStreams() + conn.getNumOfOpenPending());
				state = oldstate;
			}
			
			if (p != null) {

				// check if there are too many streams
				int maxstreams = p.streams;
				int maxpending = p.streams_pending;
				int noop = conn.getNumOfOpenPending();
				if (maxstreams != 0 &&
					maxstreams <= conn.getNumOfStreams() + noop) {
					conn.sendNotify("INFO",
						"INBOUND_PENDING_STREAMS_LIMIT_EXCEEDED "
							+ socket.getLocalPort());
					conn.unregisterStream(this);
					stop();
					return;
				}

				// check if there are too many pending streams (streams which
				// have not been answered yet)
				if (maxpending != 0 && maxpending <= noop) {
					conn.sendNotify("INFO",
						"INBOUND_STREAMS_LIMIT_EXCEEDED " + socket.getLocalPort());
					conn.unregisterStream(this);
					stop();
					return;
				}
			}
			
			if (fake == 0) {
			}
		}

		to_open = TimeOuterFactory.create("to_open");
		to_open.init(this);

		byte [] preload = null;
		int preload_offset=0, preload_bytes=0;

		if (socket != null){
			is = socket.getInputStream();
			os = socket.getOutputStream();
		}

		// SOCKS negotiation state st is 0 before the version is known, 2 during SOCKS5
		// authentication and 1 when the request is parsed; bytes counts the unconsumed data at the
		// front of buffer.
		if (fake != 0 && (fake & 3) != 0) {
			try {
				byte[] buffer = new byte[1024];
				int bytes = 0;
				int st = 0;
				boolean fake_done = false;
				boolean reparse = false; // the buffer holds a request for the new state: no read
				while (fake_done == false) {

					// Reads append after unconsumed data. With reparse set, b is 0 and the
					// buffered request is parsed again without blocking.
					int b = reparse ? 0 : is.read(buffer, bytes, buffer.length - bytes);
					
					if (b <= 0 && !reparse){
						conn.unregisterStream(this);
						stop();
						return;
					}
					reparse = false;
					bytes += b;
					// wait until we have at least three bytes
					if (bytes < 3)
						continue;

					if (dump != null)
						dump.dump("S->C " + stream_id + " " + bytes, buffer, bytes);

					// what SOCKS and which negotiation state?
					switch (st) {
					
					// we do not know what SOCKS yet
					case 0:
						// SOCKS5 greeting: version, method count, methods. Method 0 (no auth) or 2
						// (username/password) is picked; otherwise 0xFF (-1) is sent. E.g. 05 02
						// 00 02 without auth required gives reply 05 00 and st=1.
						if (buffer[0] == 5) {
							
							//
							// SOCKS5
							//
							
							int methods = buffer[1] & 0xff;
							if (bytes - 2 < methods) continue;
							byte[] reply = new byte[2];
							boolean fail = true;
							reply[0] = 5;
							reply[1] = -1;

							boolean needAuth = requireUserAuth();
							
							for (int i = 0; i < methods; i++) {
								if (buffer[i + 2] == 0 && !needAuth) {
									reply[1] = 0;
									fail = false;
									break;
								} else if (buffer[i + 2] == 2 && needAuth) {
									reply[1] = 2;
									fail = false;
								}
							}
							
							// The reply goes out even on failure, so the client sees 0xFF before
							// the stream is closed.
							os.write(reply);
							conn.getPolicer().TX_sleepy(reply.length);
							
							if (dump != null)
								dump.dump("C->S " + stream_id + " " + reply.length, reply);
							
							if (reply[1] == 0) {
								st = 1;
							} else {
								st = 2;
							}
							
							// The greeting is consumed; any leading zero bytes left after it are
							// skipped before the next parse.
							System.arraycopy(buffer, 2 + methods, buffer, 0, bytes - 2 - methods);
							bytes -= 2 + methods;
							if (bytes > 0 && buffer[0] == 0) {
								Log.getLog().info("syntactically malformed SOCKS5 request, trying to continue using a workaround");
								int bptr = 0;
								for (bptr = 0 ; bptr < bytes && buffer[bptr] == 0 ; bptr++);
								System.arraycopy(buffer, bptr, buffer, 0, bytes - bptr);
								bytes -= bptr;
							}
							
							if (fail) {
								close("unsupported SOCKS5 authentication request");
								if (conn != null)
									conn.unregisterStream(this);
								stop();
								return;
							}
							continue;
						} else if (buffer[0] == 4) {
							// okay, looks more like SOCKS4
							if (requireUserAuth()) {
								// SOCKS4 does not support authentication
								if (bytes < 8)
									continue;
								// A SOCKS4 request is refused with code 0x91, echoing bytes 1 to 7
								// of the request, once at least 8 bytes arrived.
								byte[] reply = new byte[8];
								reply[0] = (byte) 0x91;
								System.arraycopy(buffer, 1, reply, 1, 7);
								os.write(reply);
								conn.getPolicer().TX_sleepy(reply.length);
								if (dump != null)
									dump.dump("C->S " + stream_id + " " + reply.length, reply);
									close("authentication required and SOCKS4 does not support it");
									if (conn != null)
										conn.unregisterStream(this);
									stop();
								return;
							}
							// the request is the SOCKS4 CONNECT itself: parse it in state 1
							st = 1;
							reparse = true;
							continue;
						} else {
							// Any first byte other than 4 or 5 is rejected with a hex dump in the
							// log.
							sb.setLength(0);
							sb.append(userstring);
							sb.append("stream ").append(stream_id).append(" illegal SOCKS4/5 request: ")
								.append(Misc.hex(buffer, bytes));
							Log.getLog().error(sb);
							close("illegal SOCKS4/5 request");
							if (conn != null)
								conn.unregisterStream(this);
							stop();
							return;
						}

					case 2:
						
						//
						// SOCKS5 user authentication negotiation
						//

						boolean fail = false;

						// Auth request layout: version 1, ULEN, username, PLEN, password. With
						// ULEN 3 and PLEN 4, the PLEN byte is at index 5 and 10 bytes are needed.
						if (bytes < 3)
							continue;
						if (buffer[0] != 1)
							fail = true;
						else {
							int ulen = buffer[1] & 0xff;

							if (bytes < ulen + 3) {
								continue;
							}

							int plen = buffer[2 + ulen] & 0xff;

							if (bytes < ulen + plen + 3) {
								continue;
							}

							// try UTF-8 first, then ISO-8859-1
							String username = new String(buffer, 2, ulen, Charsets.UTF_8);
							// Credentials are decoded as UTF-8 first and retried as ISO-8859-1;
							// each failed check logs a refusal line.
							String password = new String(buffer, 2 + ulen + 1, plen, Charsets.UTF_8);
							if (!userAuthOK(username, password)) {
								username = new String(buffer, 2, ulen, Charsets.ISO_8859_1);
								password = new String(buffer, 2 + ulen + 1, plen, Charsets.ISO_8859_1);
								if (!userAuthOK(username, password))
									fail = true;
							}
							
							System.arraycopy(buffer, 2 + ulen + 1 + plen, buffer, 0, bytes - 2 - ulen
								- 1 - plen);
							bytes -= 2 + ulen + 1 + plen;
						}
						// Reply 01 00 accepts and moves to st=1; 01 01 refuses and closes the
						// stream. A version byte other than 1 consumes nothing and fails.
						byte[] areply = new byte[2];
						areply[0] = 1;
						if (fail) {
							areply[1] = 1;
						} else {
							areply[1] = 0;
							st = 1;
						}
						os.write(areply);
						conn.getPolicer().TX_sleepy(areply.length);
						if (dump != null)
							dump.dump("C->S " + stream_id + " " + areply.length, areply);
						if (fail) {
							close("failed SOCKS5 authentication request");
							if (conn != null)
								conn.unregisterStream(this);
							stop();
							return;
						}
						break;

					case 1:
						
						/*
						 * we are ready to parse the SOCKS5 CONNECT request
						 */
						
						if (buffer[0] == 5) {
							// SOCKS5 request layout: version, command, reserved, address type,
							// address, big-endian port. The IPv4 form is exactly 10 bytes.
							if (bytes < 10)
								continue;

							// Commands 1 CONNECT, 2 BIND and 3 UDP ASSOCIATE are accepted; others
							// get the request echoed back with reply code 7.
							if (buffer[1] != 1 && buffer[1] != 2 && buffer[1] != 3) {
								byte[] reply = new byte[bytes];
								System.arraycopy(buffer, 0, reply, 0, bytes);
								reply[1] = 7;
								if (dump != null)
									dump.dump("C->S " + stream_id + " " + bytes, reply);
								os.write(reply);
								sb.setLength(0);
								sb.append(userstring).append("unsupported command type ")
									.append(buffer[1]).append(" in SOCKS5 request");
								Log.getLog().notice(sb);
								sb.setLength(0);
								sb.append("  additional info: ").append(Misc.hex(buffer, bytes));
								Log.getLog().debug(sb);
								close("unsupported SOCKS5 command type");
								conn.unregisterStream(this);
								stop();
								return;
							}
							int totallength = -1;
							int atyp = buffer[3];
							if (atyp == 1) {
								totallength = 10;

								remotehost =
									Misc.IPBytesToDotted(buffer, 4);
								
								int ppos = 8;
								remoteport = ((buffer[ppos] & 0x00ff) << 8 | buffer[ppos + 1] & 0x00ff) & 0x0000ffff;
							} else if (atyp == 3) {
								// Domain form: length byte at 4, name at 5, port after it. For
								// slen 11 the total is 18 and the port is at bytes 16 and 17.
								int slen = buffer[4] & 0xff;
								if (bytes < 7 + slen)
									continue;
								totallength = 7 + slen;
								remotehost = new String(buffer, 5, slen, "US-ASCII");
								
								int ppos = 5 + slen;
								remoteport = ((buffer[ppos] & 0x00ff) << 8 | buffer[ppos + 1] & 0x00ff) & 0x0000ffff;
							} else {
								// Other address types are answered with the request echoed back
								// and reply code 8.
								byte[] reply = new byte[bytes];
								System.arraycopy(buffer, 0, reply, 0, bytes);
								reply[1] = 8;
								if (dump != null)
									dump.dump("C->S " + stream_id + " " + bytes, reply);
								os.write(reply);
								conn.getPolicer().TX_sleepy(reply.length);
								sb.setLength(0);
								sb.append(userstring).append("unsupported address type ")
									.append(atyp).append(" in SOCKS5 request:")
									.append(' ').append(Misc.hex(buffer, bytes));
								Log.getLog().notice(sb);
								close("unsupported address type in SOCKS5 request");
								try {
									conn.unregisterStream(this);
								}
								catch (NullPointerException e){
								}
								stop();
								return;
							}

							// BIND clears localport. UDP ASSOCIATE sets fake=4 and skips opening a
							// stream. The reply carries the socket's local address and the
							// forwarder port, and port 0 yields reply code 1 and a close.
							fake = 2;
							if (buffer[1] == 2) {
								localport = 0;
							} else if (buffer[1] == 3) {
								fake = 4;
								dontopenstream = true;
								byte[] reply = new byte[10];
								reply[0] = 5;
								reply[2] = 0;
								reply[3] = 1;
								udpforwarder = new UDPForwarder(conn, remotehost, remoteport);
								int po = udpforwarder.getLocalPort();
								if (po != 0) {
									reply[8] = (byte) ((po >> 8) & 255);
									reply[9] = (byte) (po & 255);
									reply[1] = 0;
								} else {
									reply[1] = 1;
								}
								byte[] addr = socket.getLocalAddress().getAddress();
								System.arraycopy(addr, 0, reply, 4, 4);
								if (dump != null)
									dump.dump("C->S " + stream_id + " " + bytes, reply);
								os.write(reply);
								if (reply[1] == 1) {
									sb.setLength(0);
									sb.append(userstring).append(
										"could not get UDP forwarder port on local machine");
									Log.getLog().notice(sb);
									close("could not get UDP forwarder port on local machine");
									conn.unregisterStream(this);
									stop();
									return;
								}
							} else if (buffer[1] == 1) {
								// For CONNECT, bytes received after the request become preload,
								// handed to threadReadFromStream so early client data is
								// forwarded.
								if (totallength < bytes) {
									preload = buffer;
									preload_offset = totallength;
									preload_bytes = bytes - totallength;
								}								
							}

							fake_done = true;
							continue;

						} else if (buffer[0] == 4) {
							// SOCKS4 CONNECT request
							if (bytes < 9)
								continue;
							
							// SOCKS4 layout: version, command, port, IPv4, user id ending in NUL.
							// totallength is the index just past that NUL.
							int totallength = 0;
							boolean found0 = false;
							for (int i = 8; i < bytes; i++)
								if (buffer[i] == 0) {
									i++;
									totallength = i;
									found0 = true;
									break;
								}
							
							if (!found0){
								Log.getLog().info("failed to find the end of the SOCKS4 connect request");
								continue;
							}

							remoteport = (Misc.bytesToShort(buffer, 2)) & 0x0000ffff;
							// An address starting with 0 (SOCKS4a) is followed by a NUL-terminated
							// hostname. E.g. empty user id and name "ab": NUL at 8, totallength 9,
							// fl=2, then totallength 12.
							if (buffer[4] == 0) {
								found0 = false;
								int fl = 0;
								for (fl = 0; totallength + fl < bytes; fl++)
									if (buffer[totallength + fl] == 0) {
										found0 = true;
										break;
									}
								if (found0 == false) continue;
								remotehost = new String(buffer, totallength,
									fl, Charsets.US_ASCII);
								totallength += 1 + fl;
							} else {
								remotehost = Misc.IPBytesToDotted(buffer, 4);
							}
							if (buffer[1] == 2)
								remoteport = 0;

							fake = 1;
							fake_done = true;
							if (totallength < bytes) {
								preload = buffer;
								preload_offset = totallength;
								preload_bytes = bytes - totallength;
							}
							continue;
						}

						/*
						 * this is no SOCKS request, we do not support protocols
						 * other than SOCKS
						 */

						sb.setLength(0);
						// Only reached in state 1 when the first byte is neither 4 nor 5.
						sb.append(userstring).append("stream ").append(stream_id)
							.append(" illegal SOCKS4/5 request: ").append(Misc.hex(buffer, bytes));
						Log.getLog().error(sb);
						close("illegal SOCKS4/5 request");
						conn.unregisterStream(this);
						stop();
						return;
					}
				}

			} catch (IOException e) {
				sb.setLength(0);
				sb.append(userstring).append("IO errror while faking SOCKS");
				Log.getLog().debug(sb);
				close("IO error while faking SOCKS");
				
				// close() has already unregistered and nulled conn, so the null check keeps the
				// later call from failing.
				Connection cc = this.conn;
				
				if (cc != null)
					cc.unregisterStream(this);
				stop();
				return;
			}
		}

		// UDP associate streams run fakeStream in their own thread as state 2 and skip the
		// protocol detector and reader thread.
		if (dontopenstream) {
			state = 2;

			final Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						fakeStream();
					}
					catch (NullPointerException e) {
					}
					catch (Exception e) {
						Barfers.barf("_Stream.fakeStream", e);
					}
				}
			});
			
			t.setName("Stream fake");
			t.start();
			t_read_from_stream = t;
			return;
		}
		
		// Final copies let the anonymous Runnable capture the preload values.
		final byte [] _preload = preload;
		final int _preload_offset = preload_offset;
		final int _preload_bytes = preload_bytes;
		
		protocol_detector = conn.makeNewProtocolDetector();

		// The reader thread is built here, but this method starts it only for incoming streams.
		final Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					threadReadFromStream(_preload, _preload_offset, _preload_bytes);
				}
				catch (NullPointerException e) {
				}
				catch (Exception e) {
					Barfers.barf("_Stream.threadReadFromStream", e);
				}
			}
		});
		t.setName("Stream read from stream");
		if (raised_priority)
			t.setPriority(Thread.NORM_PRIORITY + 1);
		t_read_from_stream = t;
		
		if (!isIncomingConnection) {
			
			state = 1;
			timeout(to_open);
			
		} else {
		
			state = 2;

			String message;
			if (socket != null) {
				SocketAddress sa = socket.getLocalSocketAddress();
				InetAddress ia = ((InetSocketAddress)sa).getAddress();
				sb.setLength(0);
				sb.append(ia.getHostAddress()).append('/').append(((InetSocketAddress)sa).getPort());
				message = sb.toString();
			}
			else
				message = "speedtest/0";
				
			sendAcknowledge(message);
			
			messageAcknowledgeOpen = message;
		}
		
		// For port 23 on either side, urgent data is kept inline in the normal input and
		// processUrgent is set.
		if (socket != null && (socket.getPort() == 23 || this.remoteport == 23)
			) {
			processUrgent = true;
			socket.setOOBInline(true);
		}

		if (isIncomingConnection) {
			try {
				t_read_from_stream.start();
			}
			catch (NullPointerException e) {}
		}
	}
	
	/**
	 * Clients connecting from a local address skip authentication unless LOCALAUTH_LOCAL is true;
	 * otherwise authentication is needed exactly when the LOCALAUTH list has entries.
	 */
	@Override
	protected boolean requireUserAuth() {
		InetAddress ia = socket.getInetAddress();
		String ias = ia.getHostAddress();
		Config config = ((EMSC_ServerConnection)conn).getConfig();
		if (conn.isLocalIPAddress(ias) && !config.get(Config.LOCALAUTH_LOCAL, Boolean.valueOf(false)))
			return false;
		return !config.get(Config.LOCALAUTH).isEmpty();
	}
	
	/**
	 * Each LOCALAUTH entry is "user<TAB>password", split at the first tab, so "u\tp\tq" has
	 * password "p\tq"; an entry with no tab accepts any password for that user.
	 */
	@Override
	protected boolean userAuthOK(String username, String password) {
		Config config = ((EMSC_ServerConnection)conn).getConfig();
		List<String> up = config.get(Config.LOCALAUTH);
		for (String uprr : up) {
			String upr = uprr;
			String [] a = upr.split("\\t", 2);
			if (username.equals(a[0])) {
				if (a.length < 2 || password.equals(a[1]))
					return true;
			}
		}

		Log.getLog().info("Refusing connection on SOCKS port, authentication failed");
		return false;
	}

	/**
	 * All arguments go unchanged to Streams; sid 0 means an id is assigned in start().
	 */
	ClientStreams(Socket sock, String remotehost, int remoteport, Connection c, int sid,
		int fake, String ckproto) throws IOException {
		
		super(sock, remotehost, remoteport, c, sid, fake, ckproto);

	}
}
