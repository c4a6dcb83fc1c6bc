/*
 * Runs a client tunnel link over UDP: it picks a working server from the configured host list,
 * opens a local UDP socket, and sends queued frames to the server while a listener thread decodes
 * incoming datagrams into frames. Three timers share one timeout callback, which dispatches to
 * sending, liveness checking and keepalives. Sending runs through a single-sender loop guarded by
 * a flag, and the local source port can be rotated by packet count, by elapsed time, or on demand.
 * Each source port is a UDPSocket kept in a shared registry. When a newer socket starts, the older
 * ones are given expiry timers, and stopping the link closes them all.
 */
package de.priritor.emsc;

import de.priritor.Log;
import de.priritor.Misc;
import de.priritor.TimeOutable;
import de.priritor.TimeOuter;
import de.priritor.TimeOuterFactory;
import de.priritor.TimeOuterFirer;
import de.priritor.ems.CoDec_UDP;
import de.priritor.ems.CoDec_byteblock;
import de.priritor.ems.Connection;
import de.priritor.ems.Disguiser;
import de.priritor.ems.DisguiserAES;
import de.priritor.ems.DisguiserRandom;
import de.priritor.ems.Frame;
import de.priritor.emsc.lang.Xlate;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Frames reach the server through the send queue, triggerTX and send_a_frame, and come back
 * through UDPSocket.socket_listener and receiveFrame; lastSeen, updated on receive, drives
 * isActive and check.
 */
public class EMSC_SC_udp extends EMSC_SC implements TimeOutable
{
	static final boolean useOldCodec = true;
	static final boolean DEBUG = false;
	static final boolean DUMP_RECEIVED_FRAMES = false;
	static final int KEEPALIVE_INTERVAL = 20000;
	static final int MAX_PAYLOAD_SIZE = 1400;
	static final int CHECK_EVERY = 10000;
	/**
	 * Also feeds UDPSocket.timeOutAllExcept: with fewer than 10 sockets, older ones live
	 * max(10000, 60000) = 60000 ms.
	 */
	static final int ACTIVE_TIMEOUT = 60000;
	static final int MIN_RXBUF_SIZE = 128 * 1024;
	static final int MIN_SLEEP = 0;
	static final int MAX_SLEEP = 10000;
	/**
	 * With MAX_SLEEP_NANOS, this bounds the per-frame pause computed in send_a_frame; the result
	 * is clamped into 0..10000 ns.
	 */
	static final long MIN_SLEEP_NANOS = MIN_SLEEP * 1000L;
	static final long MAX_SLEEP_NANOS = 10000L;
	static final int SOFT_LIMIT_NUMBER_OF_PORTS = 500;
	static final int HARD_LIMIT_KEEPALIVE_TIME = 10000;

	InetAddress server;
	int serverport;
	int new_port_every; // 0 or >0 :  how many UDP packets to send on a single source port
	int new_port_time; // 0 or >0 : how long to use the same source port, in milliseconds
	volatile boolean forceChangeSourcePort; // at least one UDP source port should really not be used AGAIN -> make sure the next one is different,
	/**
	 * Time of the last source port change in ms; it starts at 0, so with a nonzero new_port_time
	 * the first frame sent already opens a new port.
	 */
	volatile long new_port_last;
	/**
	 * Packets sent since the last port change; reset to 0 whenever the port changes.
	 */
	volatile int new_port_counter;
	volatile UDPSocket udpsocket; // volatile: this is being set and reset to null in non-synchronized functions; effect OK?
	CoDec_UDP codec;
	CoDec_byteblock cbb;
	final TimeOuter to_check, to_keepalive, to_send;
	int keepalive_interval;
	boolean greetingSent;
	/**
	 * Set on every decoded frame; isActive and check measure silence against it.
	 */
	volatile long lastSeen;
	volatile boolean stopListener; 	// hard shutdown, stops listener thread immediately,
									// listener thread checks this instead of testing server==null
	final Object lock_send = new Object();

	public EMSC_SC_udp(final EMS ems, final Connection c, final String test_server)
	{
		super(ems, c, test_server);

		to_check = TimeOuterFactory.create("EMSC_SC_udp check");
		to_keepalive = TimeOuterFactory.create("EMSC_SC_udp keepalive");
		to_send = TimeOuterFactory.create("EMSC_SC_udp send");
	}

	@Override
	protected void startConnection()
	{
		if (refuseToRun())
			return;

		super.startConnection();

		serverport = ems.newConfig.get(Config.TUNNELPORT, Integer.valueOf(0)).intValue();

		String s = ems.newConfig.get(Config.TUNNELHOST);
		s = U2.decode(s);

		// The host setting may hold several hosts separated by ';'; they are tried in order until
		// one passes the UDP test.
		final String[] ss = Misc.StringSplit(s, ';');
		server = null;
		boolean hint_dns = false;
		for (int i = 0; server == null && i < ss.length; i++)
			{
				try
					{
						String ip = ss[i];
						// With DNS avoidance, a host whose table lookup yields nothing IP-like is
						// skipped, and hint_dns is remembered for the error message below.
						if (ems.newConfig.get(Config.AVOID_DNS, Boolean.valueOf(false)).booleanValue())
							{
								final String[] ips = TableResolver.lookupIPs(ss[i], 0);
								if (ips == null || ips.length == 0 || (!Misc.looksLikeIP(ips[0])))
									{
										hint_dns = true;
										continue;
									}
								else
									ip = ips[0];
							}

						final Server sss = new Server(ems, ip);
						// Only a test result of 2 accepts the host; the address actually used is
						// the one the test reports as working, not the configured name.
						if (sss.test_udp(serverport, true) == 2)
							{
								server = InetAddress.getByName(sss.getString("udp_working_address"));
								addConnectedVia(server.getHostAddress());
								break;
							}
					}
				catch (UnknownHostException e)
					{
					}
			}
		if (server == null)
			{
				Log.getLog().error("Could not connect to server, try again please.");
				if (hint_dns)
					Log.getLog().info("(This could be caused by your config setting to avoid DNS.)");
				_stop();
				signalConnectionStateChanged();
				return;
			}

		final String tn = ems.newConfig.get(Config.TWEAKS);
		Tweaks t = null;
		if (tn != null)
			t = Tweaks.get(tn);

		int port = getIntFromConfigOrTweaks("udp_srcport", ems.newConfig, t, 0, 0, 0xFFFF);
		if (port < 0)
			port = 0;

		new_port_every = getIntFromConfigOrTweaks("udp_newsrcportevery", ems.newConfig, t, 0, 0, Integer.MAX_VALUE);
		new_port_time = getIntFromConfigOrTweaks("udp_newsrcporttime", ems.newConfig, t, 0, 0, Integer.MAX_VALUE);
		// A rotation time below one second is raised to it, e.g. 300 becomes 1000.
		if (new_port_time > 0 && new_port_time < 1000)
			new_port_time = 1000;

		if (t != null)
			{
				final int x = t.getOtherInt("udp_dstport");
				if (x > 0)
					serverport = x;
			}

		if (port < 0)
			port = 0;

		udpsocket = new UDPSocket(this, port);

		Disguiser new_rxd = null;
		Disguiser new_txd = null;

		final boolean encryption = ems.newConfig.get(Config.ENCRYPTION, Boolean.valueOf(false)).booleanValue();
		final boolean aes = ems.newConfig.get(Config.AES, Boolean.valueOf(false)).booleanValue() & encryption;

		// Recases the session id before anything else uses it, so the codec and both disguisers
		// see the same form: "abcdef" becomes "Abcdef", or "AbCdef" when AES is on. It needs at
		// least three characters.
		if (encryption)
			{
				final StringBuilder x = new StringBuilder();
				char cc;
				cc = session_id.charAt(0);
				cc = Character.toUpperCase(cc);
				x.append(cc);
				cc = session_id.charAt(1);
				x.append(cc);
				cc = session_id.charAt(2);
				if (aes)
					cc = Character.toUpperCase(cc);
				x.append(cc);
				x.append(session_id.substring(3));
				session_id = x.toString();
			}

		// Receive and transmit disguisers are keyed from the session id with different suffixes,
		// so each direction gets its own key.
		if (encryption)
			{
				final StringBuilder sb = new StringBuilder(64);
				sb.append(session_id);
				sb.append("downlink");
				if (aes)
					new_rxd = new DisguiserAES(sb.toString());
				else
					new_rxd = new DisguiserRandom(sb.toString());
				sb.setLength(0);
				sb.append(session_id);
				sb.append("uplink");
				if (aes)
					new_txd = new DisguiserAES(sb.toString());
				else
					new_txd = new DisguiserRandom(sb.toString());
			}

		codec = new CoDec_UDP(new_rxd, new_txd);
		codec.setSessionID(session_id);

		to_check.init(this);
		to_check.periodic(CHECK_EVERY);

		to_keepalive.init(this);
		keepalive_interval = KEEPALIVE_INTERVAL;
		// Keepalives are sent at least as often as the port rotates, e.g. every 5000 ms when
		// new_port_time is 5000.
		if (new_port_time > 0)
			keepalive_interval = Math.min(KEEPALIVE_INTERVAL, new_port_time);
		to_keepalive.periodic(keepalive_interval);

		to_send.init(this);

		stopListener = false;
		// If the listener cannot create a socket, the link is torn down just as when no server is
		// found.
		if (!udpsocket.startListener())
			{
				server = null;
				serverport = 0;
				_stop();
				signalConnectionStateChanged();
				return;
			}

		txBufferSize();

		scheduleReRequests();

		sendKeepalive();
	}

	/** send a frame w/o any data to keep the link alive */
	void sendKeepalive()
	{
		final Frame f = Frame.getInstance(Frame.FRAME_KEEPALIVE);
		sendFrame(f);
	}

	@Override
	void restartConnection()
	{
		super.restartConnection();
		forceChangeSourcePort = true;
	}

	@Override
	boolean hasRestartConnection()
	{
		return true;
	}

	@Override
	void noMoreReauth()
	{
		// Credentials are handed to the codec before the parent class continues its own handling.
		startUsingCredentials();

		super.noMoreReauth();
	}

	protected void _stop()
	{
		// Set first so that the listener loops exit; closeAll then closes every registered socket,
		// not only the current one.
		stopListener = true;
		to_check.cancel();
		to_keepalive.cancel();
		to_send.cancel();
		udpsocket = null;
		UDPSocket.closeAll();
		server = null;
		serverport = 0;
		greetingSent = false;
		// A new session id is prepared, so a later start derives fresh disguiser keys.
		generateSessionId();
	}

	protected void startUsingCredentials()
	{
		if (codec != null)
			{
				codec.setEncryptionSecret(encryption_secret);
				codec.startUsingCredentials();
			}
		if (cbb != null)
			cbb.setEncryptionKey(encryption_secret);
	}

	@Override
	public boolean sendFrame(final Frame f, final int hogIndex, final boolean dontblock)
	{
		// Frames are refused once the link is stopping or has no server; otherwise they are
		// queued, and sending is only triggered when the queue accepted the frame.
		if (stopListener)
			return false;
		if (server == null)
			return false;

		final boolean queued = sendq.enqueue(f, null, hogIndex, dontblock);
		if (queued)
			triggerTX();

		return queued;
	}

	/**
	 * Guarded by lock_send; true while one thread drains the queue, so triggerTX and concurrent
	 * timeouts do not start a second sender.
	 */
	volatile boolean currently_sending;

	/**
	 * Drains the send queue until it is empty, a pause is needed or the socket fails. The exit
	 * block rearms to_send if frames arrived meanwhile and no run is scheduled.
	 */
	private void send_a_frame()
	{
		if (detectStandby())
			return; // hope the timer gets restarted by signal tx ready :/

		if (server == null)
			{
				return;
			}

		synchronized (lock_send)
		{
			if (currently_sending)
				return;
			currently_sending = true;
		}

		Thread.currentThread().setPriority(Thread.NORM_PRIORITY + 1);

		int len;
		Frame f = sendq.dequeue();
		while (f != null)
			{
				sendFrame_dump(f);

				final byte[] b = new byte[f.getDataLength() + 29];

				len = codec.Client_encode(b, f);

				try
					{
						// The port changes before this packet when a change is forced, the count
						// is reached or the time ran out. With new_port_every 100, the 100th
						// packet opens a new port and resets the count.
						boolean csp = forceChangeSourcePort;
						if (forceChangeSourcePort)
							{
								forceChangeSourcePort = false;
							}
						if (new_port_every > 0 && ++new_port_counter >= new_port_every)
							{
								csp = true;
							}
						if (new_port_time > 0)
							{
								final long now = System.currentTimeMillis();
								if (new_port_last + new_port_time <= now)
									{
										csp = true;
									}
							}
						if (csp)
							{
								changeSourcePort();
								new_port_last = System.currentTimeMillis();
								new_port_counter = 0;
							}

						final DatagramPacket dp = new DatagramPacket(b, b.length, server, serverport);
						udpsocket.socket.send(dp);

						// Traffic accounting adds 28 to the encoded length.
						final int dlen = len + 28;
						sentBytes(dlen);

						// The pause is clamped into 0..10000 ns. A value of 10 ns or less sleeps
						// inline and sends the next frame; larger values, e.g. 5000, reschedule
						// to_send that far ahead and end this run.
						long sleep = calculateSleepNanos(f, dlen);
						if (sleep < MIN_SLEEP_NANOS)
							sleep = MIN_SLEEP_NANOS;
						if (sleep > MAX_SLEEP_NANOS)
							sleep = MAX_SLEEP_NANOS;

						if (sleep <= 10L)
							{
								if (sleep > 0)
									try
										{
											Thread.sleep(sleep / 1000000, (int) (sleep % 1000000));
										}
									catch (final InterruptedException e)
										{
										}

								f = sendq.dequeue();
							}
						else
							{
								to_send.pushbackNanos(sleep);
								break;
							}
					}
				catch (final IOException e)
					{
						break;
					}
				catch (final NullPointerException e)
					{
						// the socket may be cleared concurrently by _stop(); stop sending
						break;
					}

			}

		synchronized (lock_send)
		{
			currently_sending = false;
			if (sendq.size() > 0 && to_send != null && !to_send.scheduled())
				to_send.advance(-1);
		}
	}

	void changeSourcePort()
	{
		// The old socket is not closed at once: it gets an expiry timer so late replies can still
		// arrive on it.
		if (udpsocket != null)
			udpsocket.setTimeout(CHECK_EVERY);

		final UDPSocket s = new UDPSocket(this);
		// If the new socket fails, the old one stays in use; a successful start also sets expiry
		// timers on all other registered sockets.
		if (s.startListener())
			udpsocket = s;
		else
			s.close();

		if (ems.dump != null)
			ems.dump.dumpSingleLine("EMSC_SC_udp.UDPSocket", "changed source port to " + s.port);
	}

	@Override
	public String getServerConnectionLocalIP()
	{
		niy("getServerConnectionLocalIP");
		return null;
	}

	private void niy(final String name)
	{
		Log.getLog().debug("not yet implemented in UDP connection code: " + name);
	}

	@Override
	public boolean avoidServerHopping()
	{
		return true;
	}

	@Override
	public void triggerTX()
	{
		// While a send run is active, nothing is rescheduled; that run's exit check picks up newly
		// queued frames.
		if (!currently_sending)
			{
				final TimeOuter l_to_send = to_send;
				if (l_to_send != null)
					l_to_send.reschedule(-1);
			}
	}

	@Override
	public void stopLink()
	{
		_stop();
	}

	@Override
	public boolean isActive()
	{
		if (server == null)
			return false;

		// Active means heard from within 1.5 keepalive intervals, e.g. 30000 ms for the default
		// 20000 ms interval.
		if (System.currentTimeMillis() - lastSeen < 1.5f * keepalive_interval)
			return true;
		else
			return false;
	}

	@Override
	protected void receiveFrame(final Frame f)
	{
		if (f == null)
			return;

		if (ems.dump != null)
			ems.dump.dumpSingleLine("rf", f.dump());

		lastSeen = System.currentTimeMillis();

		super.receiveFrame(f);

		// The first frame received after a start triggers the greeting once; _stop clears the flag
		// for the next connection.
		if (!greetingSent)
			{
				greetingSent = true;
				sendLanguage();
				sendVersion();
				reportConnectionMethod();
				signalConnectionStateChanged();
			}
	}

	// report own UDP port settings to server
	@Override
	void reportConnectionMethod()
	{
		// Reports only the rotation settings that are enabled, one key=value line each.
		if (connMethodReported)
			return;

		final StringBuilder sb = new StringBuilder();
		int port = ems.newConfig.get(Config.UDP_SRCPORT, Integer.valueOf(0)).intValue();
		if (port > 0)
			{
				sb.append("udp_srcport=");
				sb.append(port);
				sb.append('\n');
			}
		if (new_port_every > 0)
			{
				sb.append("udp_newsrcportevery=");
				sb.append(new_port_every);
				sb.append('\n');
			}
		if (new_port_time > 0)
			{
				sb.append("udp_newsrcporttime=");
				sb.append(new_port_time);
				sb.append('\n');
			}

		reportConnectionMethod(sb);
	}

	@Override
	protected int txBufferSize()
	{
		// All buffer sizes are pinned to the fixed maximum payload of 1400 bytes.
		MAX_BUFFERSIZE = MAX_PAYLOAD_SIZE;
		MIN_BUFFERSIZE = MAX_PAYLOAD_SIZE;
		buffersize = MAX_PAYLOAD_SIZE;
		return MAX_PAYLOAD_SIZE;
	}

	@Override
	public void timeout(final TimeOuter to)
	{
		if (to == to_send)
			send_a_frame();
		else if (to == to_check)
			check();
		else if (to == to_keepalive)
			sendKeepalive();
		else
			super.timeout(to);
	}

	@Override
	void setKeepaliveInterval(final int kai)
	{
		/* do nothing, value cannot be set.*/
		Log.getLog().debug(Xlate.get("SC_UDP_KEEPALIVE"));
	}

	/**
	 * Runs every CHECK_EVERY ms: 180000 ms of silence stops the link and reports failure, and
	 * 60000 ms only signals a state change.
	 */
	void check()
	{
		final long now = System.currentTimeMillis();
		final long ago = now - lastSeen;
		if (ago >= ACTIVE_TIMEOUT * 3)
			{
				stopLink();
				ems.connectionFailed();
				return;
			}
		if (ago >= ACTIVE_TIMEOUT)
			signalConnectionStateChanged();
	}

	@Override
	public String getProtoName()
	{
		return "udp";
	}

	@Override
	public String getAdditionalConnectionInfo()
	{
		// After _stop cleared it, the port is refilled from config so the info text stays
		// meaningful.
		if (serverport == 0)
			serverport = ems.newConfig.get(Config.TUNNELPORT, Integer.valueOf(0)).intValue();
		return "(port " + serverport + ")";
	}

	@Override
	public boolean fast_retransmit()
	{
		return true;
	}

	@Override
	public boolean protocolUsesIVInsteadOfRekey()
	{
		return false;
	}

	/**
	 * One local UDP source port with its own listener thread; every started instance is kept in
	 * the static registry all until it expires or closeAll runs.
	 */
	static class UDPSocket implements TimeOutable
	{
		static final int EXPIRE_SOCKET = 10 * 1000;
		static final int EXPIRE_SOCKET_SHORT = 1 * 1000;
		static final ArrayList<UDPSocket> all = new ArrayList<UDPSocket>();
		int port;
		final EMSC_SC_udp l;
		DatagramSocket socket;
		TimeOuter to_timeout;

		UDPSocket(final EMSC_SC_udp l)
		{
			this(l, 0);
		}

		UDPSocket(final EMSC_SC_udp l, final int port)
		{
			this.l = l;
			this.port = port;
		}

		boolean startListener()
		{
			// The socket is registered before it is created, under the same lock that timeout()
			// and closeAll use.
			synchronized (all) // this way, no conflict/race condition with timeout()
			{
				all.add(this);
			}
			try
				{
					if (port != 0)
						try
							{
								socket = new DatagramSocket(port);
							}
						catch (final SocketException se)
							{
								Log.getLog().notice("could not create local socket on port " + port + ", will try other port");
								socket = new DatagramSocket();
							}
					else
						{
							socket = new DatagramSocket();
							port = socket.getLocalPort();
						}
				}
			catch (final SocketException e)
				{
					if (l.ems.dump != null)
						l.ems.dump.dumpSingleLine("EMSC_SC_udp.UDPSocket", "could not create socket " + port);
					return false;
				}

			TimeOuterFirer.fire(new Runnable()
			{
				@Override
				public void run()
				{
					socket_listener();
				}
			});

			timeOutAllOthers();
			return true;
		}

		void setTimeout(final int kat)
		{
			if (to_timeout == null)
				{
					to_timeout = TimeOuterFactory.create("EMSC_SC_udp UDPSocket timeout");
					to_timeout.init(this);
				}
			// Each call pushes the expiry to kat ms; the timer object is created on the first call
			// only.
			to_timeout.advance(kat);
		}

		void timeout()
		{
			synchronized (all) // this way, no conflict/race condition with startListener()
			{
				all.remove(this);
			}
			close();
		}

		void close()
		{
			if (l.ems.dump != null)
				l.ems.dump.dumpSingleLine("EMSC_SC_udp.UDPSocket", "shutting down " + port);

			try
				{
					socket.close();
				}
			catch (final Exception e)
				{
				}

			socket = null;
			to_timeout = null;
		}

		static void closeAll()
		{
			synchronized (all)
			{
				final Iterator<UDPSocket> ui = all.iterator();
				while (ui.hasNext())
					{
						final UDPSocket u = ui.next();
						u.close(); // sets socket=null, the listener thread then ends on the resulting exception
						ui.remove();
					}
			}
		}

		@Override
		public void timeout(final TimeOuter to)
		{
			if (to == to_timeout)
				timeout();
		}

		void timeOutAllOthers()
		{
			timeOutAllExcept(this);
		}

		/**
		 * Expiry scales with the number of sockets: below 10 they get 60000 ms, below 200 they get
		 * 10000 ms, otherwise 1000 ms. The given socket is skipped.
		 */
		static void timeOutAllExcept(final UDPSocket exception)
		{
			synchronized (all)
			{
				int kat;
				final int size = all.size();
				// keep old sockets longest if there are few
				if (size < 10)
					kat = Math.max(EXPIRE_SOCKET, ACTIVE_TIMEOUT);
				else if (size < 200)
					kat = EXPIRE_SOCKET;
				else // be very aggressive, not to waste too much resources
					kat = EXPIRE_SOCKET_SHORT;
				for (final UDPSocket u : all)
					{
						if (exception != null && exception == u)
							continue;
						u.setTimeout(kat);
					}
			}
		}

		void socket_listener()
		{
			int rxbs;
			try
				{
					// The receive buffer is raised to at least 128 KiB; a failure to set it is
					// ignored.
					rxbs = socket.getReceiveBufferSize();
					if (rxbs < MIN_RXBUF_SIZE)
						{
							socket.setReceiveBufferSize(MIN_RXBUF_SIZE);
						}
				}
			catch (final SocketException e)
				{
				}
			catch (final NullPointerException e)
				{
					// socket already closed
					return;
				}

			Thread.currentThread().setPriority(Thread.NORM_PRIORITY + 1);

			// One 8192-byte buffer and packet are reused for every datagram; each is decoded
			// before the next receive.
			final byte[] data = new byte[8192];
			final DatagramPacket dp = new DatagramPacket(data, 0, data.length);
			Frame f;

			while (!l.stopListener)
				{
					try
						{
							socket.receive(dp);
							l.receivedBytes(dp.getLength() + 28);
					}
					catch (final IOException e)
						{
							break;
					}
					catch (final NullPointerException e)
						{
							// socket already closed
							break;
					}

					f = l.codec.Client_decode(dp.getData(), dp.getLength());

					// Datagrams that the codec cannot decode yield null and are dropped.
					if (f != null)
						l.receiveFrame(f);
				}
		}
	}
}
