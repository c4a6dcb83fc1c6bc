package de.priritor.emsc;

import de.priritor.DNS2;
import de.priritor.Log;
import de.priritor.Misc;
import de.priritor.TimeOuter;
import de.priritor.TimeOuterFirer;
import de.priritor.dns.resolver.DNSRR;
import de.priritor.dns.resolver.DNSReply;
import de.priritor.dns.resolver.DNSResolver;
import de.priritor.ems.CoDec_UDP;
import de.priritor.ems.Connection;
import de.priritor.ems.Disguiser;
import de.priritor.ems.DisguiserAES;
import de.priritor.ems.DisguiserRandom;
import de.priritor.ems.Frame;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The tunnel in DNS queries: every frame, coded as for udp (CoDec_UDP), goes up in the name of a
 * query under dns_domain (base32 labels after a label that keeps the name unique), and the
 * server answers with records of dns_query_type, each carrying one frame coded the same way
 * (TXT: split into character-strings); a frame too long for one name goes up in parts, their unique
 * label followed by "-part-count". As the server can only answer, the client polls with
 * empty frames: at dns_min_tx_interval while frames come in, the interval growing by
 * dns_tx_adaption_factor up to dns_max_tx_interval while the link is idle. Queries go to the
 * tunnel host and port, or with dns_no_direct_connection to the system's name servers; one that
 * gets no answer is repeated after dns_rep_interval.
 */
public class EMSC_SC_dns extends EMSC_SC_udp
{
	static final int DEFAULT_MIN_TX_INTERVAL = 50;
	static final int DEFAULT_MAX_TX_INTERVAL = 1000;
	static final int DEFAULT_REP_INTERVAL = 1000;
	static final float DEFAULT_TX_ADAPTION_FACTOR = 1.5f;
	static final int MAX_NAME_LENGTH = 250;
	static final int LABEL_LENGTH = 63;
	static final String BASE32 = "abcdefghijklmnopqrstuvwxyz234567";

	volatile DNSResolver resolver;
	String domain;
	int query_type;
	int min_tx_interval;
	int max_tx_interval;
	float tx_adaption_factor;
	volatile int tx_interval;
	final AtomicInteger query_counter = new AtomicInteger();

	public EMSC_SC_dns(final EMS pems, final Connection pc, final String ptest_server)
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

		domain = ems.newConfig.get(Config.DNS_DOMAIN);
		query_type = ems.newConfig.get(Config.DNS_QUERY_TYPE, Integer.valueOf(DNSRR.TYPE_TXT)).intValue();
		min_tx_interval = ems.newConfig.get(Config.DNS_MIN_TX_INTERVAL, DEFAULT_MIN_TX_INTERVAL).intValue();
		max_tx_interval = ems.newConfig.get(Config.DNS_MAX_TX_INTERVAL, DEFAULT_MAX_TX_INTERVAL).intValue();
		tx_adaption_factor = ems.newConfig.get(Config.DNS_TX_ADAPTION_FACTOR, DEFAULT_TX_ADAPTION_FACTOR).floatValue();
		tx_interval = min_tx_interval;
		final int rep_interval = ems.newConfig.get(Config.DNS_REP_INTERVAL, DEFAULT_REP_INTERVAL).intValue();
		serverport = ems.newConfig.get(Config.TUNNELPORT, Integer.valueOf(0)).intValue();

		final DNSResolver r = new DNSResolver();
		r.setRecurseCNAMEs(false);
		r.setRecurseNS(false);
		r.setRequeryDelay(rep_interval);
		r.setAlternativeDelay(rep_interval);
		r.setTimeout(3 * rep_interval);
		server = null;
		if (domain != null)
			{
				domain = domain.trim().toLowerCase();
				while (domain.startsWith("."))
					domain = domain.substring(1);
				while (domain.endsWith("."))
					domain = domain.substring(0, domain.length() - 1);
			}
		final String[] ss;
		if (ems.newConfig.get(Config.DNS_NO_DIRECT_CONNECTION, Boolean.valueOf(false)).booleanValue())
			{
				ss = DNS2.getSystemNameServers();
				serverport = 0;
			}
		else
			ss = Misc.StringSplit(U2.decode(ems.newConfig.get(Config.TUNNELHOST)), ';');
		for (int i = 0; domain != null && domain.length() > 0 && ss != null && i < ss.length; i++)
			{
				String ip = ss[i];
				if (ems.newConfig.get(Config.AVOID_DNS, Boolean.valueOf(false)).booleanValue() && !Misc.looksLikeIP(ip))
					{
						final String[] ips = TableResolver.lookupIPs(ss[i], 0);
						if (ips == null || ips.length == 0 || (!Misc.looksLikeIP(ips[0])))
							continue;
						ip = ips[0];
					}
				try
					{
						final InetAddress a = InetAddress.getByName(ip);
						if (r.addSource(a.getHostAddress(), serverport) && server == null)
							{
								server = a;
								addConnectedVia(a.getHostAddress());
							}
					}
				catch (final IOException e)
					{
						Log.getLog().debug("dns via " + ss[i] + ": " + e.getMessage());
					}
			}
		if (server == null)
			{
				Log.getLog().error("Could not connect to server, try again please.");
				_stop();
				signalConnectionStateChanged();
				return;
			}
		resolver = r;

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

		txBufferSize();

		scheduleReRequests();

		sendKeepalive();
		to_keepalive.reschedule(tx_interval);
	}

	/** Sends the queued frames in queries, paced as the udp transport paces its datagrams. */
	void sendQueued()
	{
		if (detectStandby())
			return;
		if (resolver == null)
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
				// a frame longer than a name can carry goes up in parts, each labelled "-part-count"
				final int chunk = txBufferSize() + 29;
				final int parts = (len + chunk - 1) / chunk;
				final String label = Integer.toString(query_counter.incrementAndGet() & 0xFFFFFF, 36)
						+ Integer.toString(Misc.randomInt() & 0xFFFF, 36);
				int dlen = 0;
				for (int i = 0; i < parts; i++)
					{
						final String name = queryName(parts == 1 ? label : label + "-" + i + "-" + parts, b, i * chunk,
								Math.min(len, (i + 1) * chunk), domain);
						TimeOuterFirer.fire(new Runnable()
						{
							@Override
							public void run()
							{
								query(name);
							}
						});
						// IPv4, UDP and DNS headers
						dlen += name.length() + 2 + 4 + 40;
					}
				// every query lets the server answer: no poll needed before the interval is over
				to_keepalive.reschedule(tx_interval);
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

	/** the query name for bytes from..to of an encoded frame: the unique label, the bytes in base32 labels, the domain */
	static String queryName(final String label, final byte[] b, final int from, final int len, final String domain)
	{
		final StringBuilder sb = new StringBuilder(MAX_NAME_LENGTH);
		sb.append(label);
		int bits = 0;
		int nbits = 0;
		int inLabel = LABEL_LENGTH;
		for (int i = from; i < len || nbits > 0; )
			{
				if (nbits < 5 && i < len)
					{
						bits = (bits << 8) | (b[i++] & 0xFF);
						nbits += 8;
					}
				final int c = nbits >= 5 ? (bits >> (nbits - 5)) & 31 : (bits << (5 - nbits)) & 31;
				nbits = Math.max(0, nbits - 5);
				if (inLabel == LABEL_LENGTH)
					{
						sb.append('.');
						inLabel = 0;
					}
				sb.append(BASE32.charAt(c));
				inLabel++;
			}
		sb.append('.');
		sb.append(domain);
		return sb.toString();
	}

	/** Runs one query and hands the frames in its answers on. */
	void query(final String name)
	{
		final DNSResolver r = resolver;
		if (r == null)
			return;
		final DNSReply reply = r.query(name, query_type, DNSRR.CLASS_IN);
		if (reply == null || stopListener)
			return;
		receivedBytes(reply.getRawLength() + 28);
		for (final DNSRR rr : reply.getAnswers())
			{
				final byte[] d = answerData(rr, query_type);
				if (d == null)
					continue;
				final Frame f = codec.Client_decode(d, d.length);
				if (f != null)
					receiveFrame(f);
			}
	}

	/** the coded frame that an answer record of the query's type carries (TXT: joined character-strings), else null */
	static byte[] answerData(final DNSRR rr, final int query_type)
	{
		byte[] d = rr.getBinary();
		if (d == null || rr.getType() != query_type)
			return null;
		if (query_type == DNSRR.TYPE_TXT)
			{
				final ByteArrayOutputStream bo = new ByteArrayOutputStream(d.length);
				for (int p = 0; p < d.length; p += 1 + (d[p] & 0xFF))
					bo.write(d, p + 1, Math.min(d[p] & 0xFF, d.length - p - 1));
				d = bo.toByteArray();
			}
		return d;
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

	@Override
	protected void _stop()
	{
		super._stop();
		resolver = null;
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
		// what is left of a query name for the frame, in base32 labels, less the codec's 29 bytes
		final int chars = MAX_NAME_LENGTH - (domain == null ? 0 : domain.length()) - 20;
		final int size = (chars - chars / (LABEL_LENGTH + 1)) * 5 / 8 - 29;
		MAX_BUFFERSIZE = size;
		MIN_BUFFERSIZE = size;
		buffersize = size;
		return size;
	}

	@Override
	public String getProtoName()
	{
		return "dns";
	}

	@Override
	public String getAdditionalConnectionInfo()
	{
		return domain == null ? null : "(domain " + domain + ")";
	}
}
