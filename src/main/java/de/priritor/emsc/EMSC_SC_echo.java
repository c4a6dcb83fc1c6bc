package de.priritor.emsc;

import de.priritor.Log;
import de.priritor.Misc;
import de.priritor.TimeOuter;
import de.priritor.TimeOuterFirer;
import de.priritor.ems.CoDec_UDP;
import de.priritor.ems.Connection;
import de.priritor.ems.Disguiser;
import de.priritor.ems.DisguiserAES;
import de.priritor.ems.DisguiserRandom;
import de.priritor.ems.Frame;

import java.io.IOException;
import java.net.InetAddress;

/**
 * The tunnel in ICMP echo packets: every frame, coded as for udp (CoDec_UDP), is the payload of
 * an echo request, and the server answers each request with one echo reply carrying one frame.
 * As the server can only answer, the client polls with empty frames: at echo_min_tx_interval
 * while frames come in, the interval growing by echo_tx_adaption_factor up to
 * echo_max_tx_interval while the link is idle. The raw socket is an EchoSocket.
 */
public class EMSC_SC_echo extends EMSC_SC_udp
{
	static final int DEFAULT_MIN_TX_INTERVAL = 20;
	static final int DEFAULT_MAX_TX_INTERVAL = 1000;
	static final float DEFAULT_TX_ADAPTION_FACTOR = 1.5f;
	static final int DEFAULT_MAX_PAYLOAD_SIZE = 1024;

	volatile EchoSocket socket;
	int min_tx_interval;
	int max_tx_interval;
	float tx_adaption_factor;
	volatile int tx_interval;

	public EMSC_SC_echo(final EMS pems, final Connection pc, final String ptest_server)
	{
		super(pems, pc, ptest_server);
	}

	@Override
	protected void startConnection()
	{
		if (refuseToRun())
			return;

		// what EMSC_SC.startConnection does
		if (ems.cs != null)
			ems.cs.addConnectionStatisticsListener(this);

		min_tx_interval = ems.newConfig.get(Config.ECHO_MIN_TX_INTERVAL, DEFAULT_MIN_TX_INTERVAL).intValue();
		max_tx_interval = ems.newConfig.get(Config.ECHO_MAX_TX_INTERVAL, DEFAULT_MAX_TX_INTERVAL).intValue();
		tx_adaption_factor = ems.newConfig.get(Config.ECHO_TX_ADAPTION_FACTOR, DEFAULT_TX_ADAPTION_FACTOR).floatValue();
		tx_interval = min_tx_interval;

		final String[] ss = Misc.StringSplit(U2.decode(ems.newConfig.get(Config.TUNNELHOST)), ';');
		server = null;
		for (int i = 0; server == null && i < ss.length; i++)
			{
				String ip = ss[i];
				if (ems.newConfig.get(Config.AVOID_DNS, Boolean.valueOf(false)).booleanValue())
					{
						final String[] ips = TableResolver.lookupIPs(ss[i], 0);
						if (ips == null || ips.length == 0 || (!Misc.looksLikeIP(ips[0])))
							continue;
						ip = ips[0];
					}
				try
					{
						final InetAddress a = InetAddress.getByName(ip);
						socket = EchoSocket.open(a);
						server = a;
						addConnectedVia(a.getHostAddress());
					}
				catch (final IOException e)
					{
						Log.getLog().debug("echo to " + ss[i] + ": " + e.getMessage());
					}
			}
		if (server == null)
			{
				Log.getLog().error("Could not connect to server, try again please.");
				_stop();
				signalConnectionStateChanged();
				return;
			}

		Disguiser new_rxd = null;
		Disguiser new_txd = null;
		final boolean encryption = ems.newConfig.get(Config.ENCRYPTION, Boolean.valueOf(false)).booleanValue();
		final boolean aes = ems.newConfig.get(Config.AES, Boolean.valueOf(false)).booleanValue() & encryption;
		// as for udp: encryption is flagged by upper case letters in the session id, keys per direction
		if (encryption)
			{
				session_id = Character.toUpperCase(session_id.charAt(0)) + session_id.substring(1, 2)
						+ (aes ? Character.toUpperCase(session_id.charAt(2)) : session_id.charAt(2)) + session_id.substring(3);
				new_rxd = aes ? new DisguiserAES(session_id + "downlink") : new DisguiserRandom(session_id + "downlink");
				new_txd = aes ? new DisguiserAES(session_id + "uplink") : new DisguiserRandom(session_id + "uplink");
			}
		codec = new CoDec_UDP(new_rxd, new_txd);
		codec.setSessionID(session_id);

		to_check.init(this);
		to_check.periodic(CHECK_EVERY);
		keepalive_interval = Math.max(KEEPALIVE_INTERVAL, max_tx_interval);
		to_keepalive.init(this);
		to_send.init(this);

		stopListener = false;
		final EchoSocket s = socket;
		TimeOuterFirer.fire(new Runnable()
		{
			@Override
			public void run()
			{
				listen(s);
			}
		});

		txBufferSize();

		scheduleReRequests();

		sendKeepalive();
		to_keepalive.reschedule(tx_interval);
	}

	/** Receives the echo replies of the server until the link stops or gets another socket. */
	void listen(final EchoSocket s)
	{
		final byte[] b = new byte[65536];
		while (!stopListener && s == socket)
			{
				int len;
				try
					{
						len = s.receive(b);
					}
				catch (final IOException e)
					{
						break;
					}
				// IPv4 and ICMP headers, as on the send side
				receivedBytes(len + 28);
				final Frame f = codec.Client_decode(b, len);
				if (f != null)
					receiveFrame(f);
			}
	}

	@Override
	protected void receiveFrame(final Frame f)
	{
		super.receiveFrame(f);
		// the server may have more: poll at the shortest interval again
		if (f != null && f.getType() != Frame.FRAME_KEEPALIVE)
			{
				tx_interval = min_tx_interval;
				to_keepalive.advance(min_tx_interval);
			}
	}

	/** Sends the queued frames in echo requests, paced as the udp transport paces its datagrams. */
	void sendQueued()
	{
		if (detectStandby())
			return;
		final EchoSocket s = socket;
		if (s == null)
			return;

		synchronized (lock_send)
		{
			if (currently_sending)
				return;
			currently_sending = true;
		}

		Frame f = sendq.dequeue();
		while (f != null)
			{
				sendFrame_dump(f);
				final byte[] b = new byte[f.getDataLength() + 29];
				final int len = codec.Client_encode(b, f);
				try
					{
						s.send(b, len);
					}
				catch (final IOException e)
					{
						break;
					}
				// every request lets the server answer: no poll needed before the interval is over
				to_keepalive.reschedule(tx_interval);
				final int dlen = len + 28;
				sentBytes(dlen);
				final long sleep = Math.min(Math.max(calculateSleepNanos(f, dlen), MIN_SLEEP_NANOS), MAX_SLEEP_NANOS);
				if (sleep > 10L)
					{
						to_send.pushbackNanos(sleep);
						break;
					}
				f = sendq.dequeue();
			}

		synchronized (lock_send)
		{
			currently_sending = false;
			if (sendq.size() > 0 && !to_send.scheduled())
				to_send.advance(-1);
		}
	}

	@Override
	protected void _stop()
	{
		super._stop();
		final EchoSocket s = socket;
		socket = null;
		if (s != null)
			s.close();
	}

	@Override
	public void timeout(final TimeOuter to)
	{
		if (to == to_send)
			sendQueued();
		else if (to == to_keepalive)
			{
				if (server == null)
					return; // stopped
				// idle: poll less often
				tx_interval = Math.min(max_tx_interval, Math.max(tx_interval + 1, (int) (tx_interval * tx_adaption_factor)));
				sendKeepalive();
				to_keepalive.reschedule(tx_interval);
			}
		else
			super.timeout(to);
	}

	@Override
	protected int txBufferSize()
	{
		// a frame and the codec's 29 bytes fill one echo payload
		final int size = ems.newConfig.get(Config.ECHO_MAX_PAYLOAD_SIZE, DEFAULT_MAX_PAYLOAD_SIZE).intValue() - 29;
		MAX_BUFFERSIZE = size;
		MIN_BUFFERSIZE = size;
		buffersize = size;
		return size;
	}

	@Override
	public String getProtoName()
	{
		return "echo";
	}

	@Override
	public String getAdditionalConnectionInfo()
	{
		return null;
	}
}
