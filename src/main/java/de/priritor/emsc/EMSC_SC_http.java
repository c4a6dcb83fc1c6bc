/*
 * Runs a tunnel session over two HTTP connections: a long POST whose body carries encoded client
 * frames upward, and a GET whose response body carries frames downward. startConnection builds the
 * connect id, fixes the POST body size and creates the timers, then starts one thread per
 * direction. Each thread reconnects on its own but shares the socket fields, ready flags,
 * auth_sent and the current server. Callers enqueue frames via sendFrame and triggerTX thaws the
 * uplink thread, which writes them until length_post is reached and then opens a new POST. Timer
 * expiries arrive through timeout(), and stopLink sets both stop flags, interrupts the threads and
 * closes the sockets.
 */
package de.priritor.emsc;

import de.priritor.Barfers;
import de.priritor.Log;
import de.priritor.Misc;
import de.priritor.ThreadFreezer;
import de.priritor.TimeOutable;
import de.priritor.TimeOuter;
import de.priritor.TimeOuterFactory;
import de.priritor.ems.CoDec_HTML;
import de.priritor.ems.Connection;
import de.priritor.ems.DisguiserAES;
import de.priritor.ems.DisguiserRandom;
import de.priritor.ems.Frame;
import de.priritor.emsc.lang.Xlate;
import de.priritor.utils.Charsets;
import de.priritor.utils.OsArchHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class EMSC_SC_http extends EMSC_SC implements TimeOutable{
	
	/**
	 * Used as the POST body size when the configured initial size is 1000 or less.
	 */
	static final int DEFAULT_INITIAL_POST_SIZE = 20000000;
	static final int defaultKeepalive=20000;  // initial keep-alive interval in milliseconds
	static final int defaultDownlinkTimeout= 30000; // initial downlink timeout, which is overwritten by server statements
	static final boolean USE_CHUNKED = false;
	static final boolean DEBUG_VERBOSE = false;
	/**
	 * Static, so one value is shared by every instance in the JVM. It is set only while zero, is
	 * shrunk by 413/500/403 replies, and keeps any reduction across reconnects and later sessions.
	 */
	static int length_post=0;
	/**
	 * Milliseconds without a send before a keepalive frame is queued; setKeepaliveInterval clamps
	 * it to 500..120000.
	 */
	volatile int keepalive=defaultKeepalive;
	/**
	 * Milliseconds the downlink may go without a decoded frame before to_downlink closes it;
	 * recomputed by processKeepaliveInterval.
	 */
	volatile int downlinkTimeout= defaultDownlinkTimeout;
	String host_after_proxy;
	int port_after_proxy;
	volatile CoDec_HTML codec_uplink;
	volatile CoDec_HTML codec_downlink;
	boolean use_proxy=false;
	boolean use_proxyauth=false;
	boolean use_auth=false;
	boolean version_sent=false;
	volatile boolean stop_uplink;
	volatile Thread t_uplink;
	volatile Socket uplink;
	volatile TimeOuter to_keepalive;
	final TimeOuter to_adjust;
	/**
	 * Bytes written into the current POST body; reset to zero for each new uplink and checked
	 * against length_post by write_and_count.
	 */
	volatile int writecounter;
	int sleeptime=10;
	/**
	 * Wall-clock time in milliseconds at which the current POST is closed when HTTP_FLUSH is
	 * positive; 0 means no deadline is pending.
	 */
	long flushWhen;
	boolean flushed;
	boolean auth_sent=false;
	int uplink_retries_failed;
	/**
	 * The idle uplink thread freezes on this object and triggerTX thaws it; reconnect delays on
	 * the uplink also sleep on it, so a trigger can shorten them.
	 */
	final ThreadFreezer uplinkThreadFreezer = new ThreadFreezer();
	volatile boolean uplink_ready;
	volatile Thread t_downlink;
	volatile boolean stop_downlink;
	volatile Socket downlink;
	TimeOuter to_downlink;
	int downlink_retries_failed;
	volatile boolean downlink_ready;
	/**
	 * Path name for both links, built in startConnection from session_id with case flags for the
	 * encryption settings.
	 */
	String session_id_connect;
	
	public EMSC_SC_http(final EMS pems, final Connection pc, final String ptest_server) {
		super(pems,pc,ptest_server);
		this.to_adjust = TimeOuterFactory.create("EMSC_SC_http adjust");
	}

	@Override
	protected void startConnection() {
		if (refuseToRun()) {
			return;
		}
		
		super.startConnection();

		this.to_adjust.init(this);
		this.to_adjust.setPrecision(5000);
		
		boolean e = ems.newConfig.get(Config.ENCRYPTION, Boolean.valueOf(false)).booleanValue();
		// AES only counts when encryption is on, so the third character is never raised without
		// the first.
		boolean a = e && ems.newConfig.get(Config.AES, Boolean.valueOf(false)).booleanValue();
		
		// Example: session_id "abcdef" gives "AbCdef" with encryption and AES, "Abcdef" with
		// encryption only, and "abcdef" without it. session_id must have at least three characters
		// or charAt throws.
		StringBuilder sb= new StringBuilder(16);
		char cc;
		cc = session_id.charAt(0);
		if (e) cc = Character.toUpperCase(cc);
		sb.append(cc); 
		cc = session_id.charAt(1);
		sb.append(cc);
		cc = session_id.charAt(2);
		if (a) cc = Character.toUpperCase(cc);
		sb.append(cc);
		
		sb.append(session_id.substring(3));
		session_id_connect=sb.toString();
		
		int config_initial_post_size = getIntFromConfigOrTweak(Config.INITIAL_POST_SIZE,0);
		// Only the first start in the JVM picks the size; later starts keep the current, possibly
		// reduced, value. A configured 500 yields 20000000, while 50000 yields 50000.
		if (length_post==0){
			length_post = config_initial_post_size > 1000 ? config_initial_post_size : DEFAULT_INITIAL_POST_SIZE;
		}
		
		if (!this.flag_test) {
			// Cancels a keepalive timer left from an earlier start before it is replaced, so the
			// old one cannot fire into this session.
			stopKeepalive();
			this.to_keepalive = TimeOuterFactory.create("EMSC_SC_http keepalive");
			this.to_keepalive.init(this);
			this.to_keepalive.setPrecision(500);
			
			this.to_downlink = TimeOuterFactory.create("EMSC_SC_http downlink");
			this.to_downlink.init(this);
			this.to_downlink.setPrecision(500);
		}
		startLink();
	}
	
	/**
	 * Get option from main config or from used tweak set
	 * @return option value or default (if none could be found)
	 */
	int getIntFromConfigOrTweak(final Config.ValueDef<Integer> def, final int a_default) {
		// The main config wins. A tweak value is used only when it is 0 or more, so a negative
		// tweak value counts as absent and a_default is returned.
		Integer v = this.ems.newConfig.get(def,null);
		if (v!=null)
			return v.intValue();
		final String ts = this.ems.newConfig.get(Config.TWEAKS,null);
		if (ts != null) {
			final Tweaks tweaks = Tweaks.get(ts);
			if (tweaks != null) {
				final int value = tweaks.getOtherInt(def.getName());
				if (value >= 0)
					return value;
			}
		}
		return a_default;
	}
	
	@Override
	void restartConnection() {
		// Closing both sockets makes the blocked link threads fail their I/O, and their own loops
		// then reconnect.
		super.restartConnection();
		try {
			this.uplink.close();
		} catch (IOException e) {
		}
		try {
			this.downlink.close();
		} catch (IOException e) {
		}
	}
	
	@Override
	boolean hasRestartConnection() {
		return true;
	}

	void startLink() {
		startUplink();
		startDownlink();
	}
	
	void startUplink() {
		// Clearing the socket first makes the new thread's loop begin with the connect stage.
		this.uplink=null;
		this.t_uplink = new Thread(new Runnable(){
			@Override
			public void run() {
				Thread.yield();
				try {
					uplinkThread();
				} catch (final Exception e) {
					// Any exception escaping uplinkThread is reported here and ends the thread;
					// nothing restarts it.
					Barfers.barf("EMSC_SC_http.startUplink", e);
				}
			}
		});
		this.t_uplink.setName("EMSC_SC_http uplink");
		this.t_uplink.start();
	}
		
	void startDownlink() {
		this.downlink=null;
		this.t_downlink = new Thread(new Runnable(){
			@Override
			public void run() {
				Thread.yield();
				try {
					downlinkThread();
				} catch (final Exception e) {
					Barfers.barf("EMSC_SC_http.startDownlink", e);
				}
			}
		});
		this.t_downlink.setName("EMSC_SC_http downlink");
		this.t_downlink.start();
	}
	
	
	private void uplink_close() {
		try {
			if (this.uplink!=null) this.uplink.close();
			this.uplink=null;
		} catch (final IOException e) {
		}
		signalConnectionStateChanged();
		// In test mode a single close also ends the uplink loop, so a test makes one attempt only.
		if (this.flag_test) {
			this.stop_uplink=true;
		}
	}
	
	private void uplink_close_and_sleep() {
		uplink_close();
		this.uplinkThreadFreezer.sleep(this.ems.newConfig.get(Config.RECONNECT_DELAY, Integer.valueOf(5000)).intValue());
	}
	
	void resetKeepalive(){
		this.to_keepalive.reschedule(this.keepalive);
	}
	
	void stopKeepalive(){
		if (this.to_keepalive!=null) try {
			this.to_keepalive.cancel();
		} catch (NullPointerException e) {
		}
	}
	
	@Override
	void setKeepaliveInterval(int kai){
		// Zero is ignored. Otherwise 200 becomes 500 and 300000 becomes 120000 before the value is
		// sent to the peer as decimal UTF-8 text.
		if (kai==0) return;
		if (kai<500) kai=500; else if (kai>120000) kai=120000; // just in case ;)
		this.keepalive=kai;
		byte[] data=Integer.toString(kai).getBytes(Charsets.UTF_8);
		Frame f=Frame.getInstance(Frame.FRAME_KEEPALIVE_INTERVAL,data); // keepalive interval frame
		sendFrame(f);
		// Rescheduling to 50 ms makes a keepalive go out almost at once under the new interval.
		if (this.to_keepalive!=null) this.to_keepalive.reschedule(50);
	}
	
	@Override
	void processKeepaliveInterval(Frame f){
		String kai=f.getString();
		if (kai==null) return;
		int cto;
		// The timeout is 1.5 times the peer's interval but at least 3000 ms above it. Example:
		// 10000 gives 15000, 4000 gives 6000 raised to 7000, and 0 restores 30000.
		int ki=Misc.extractInt(kai);
		if (ki==0) this.downlinkTimeout=defaultDownlinkTimeout;
		else {
		  cto = ((int)(ki * 1.5));
		  if (cto-ki<3000) cto=ki+3000;
		  if (cto<3000) cto=3000;
		  this.downlinkTimeout = cto;
		}
		return;
	}

	@Override
	public void timeout(final TimeOuter timeouter) {
		// Dispatches on which timer fired; timers this class does not own are passed to the base
		// class.
		if (timeouter == this.to_keepalive) {
			// if the uplink is established and nothing was sent within
			// the keepalive interval, send a keepalive frame
			if (this.t_uplink!=null && this.uplink!=null) {
				final Frame f = Frame.getInstance(Frame.FRAME_KEEPALIVE);
				sendq.enqueue(f);
				triggerTX();
			}
		} else if (timeouter == this.to_downlink) {
			// No frame arrived within downlinkTimeout: the socket is closed and the thread
			// interrupted so downlinkThread reconnects.
			if (this.t_downlink!=null && this.downlink!=null){
				downlink_close();
				this.t_downlink.interrupt();
			}
		} else if (timeouter == this.to_retry) {
			// give up on both links and report the failed connection
			downlink_close();
			this.t_downlink.interrupt();
			uplink_close();
			interruptUplinkThread();

			stopKeepalive();
			this.ems.connectionFailed();
		} else if (timeouter == this.to_adjust) {
			adjustUplinkBwToPOSTLength();
		} else {
			super.timeout(timeouter);
		}

	}
	
	/**
	 * Loop of the uplink thread. When there is no socket it connects and checks the HTTP reply,
	 * idles while nothing is queued, and otherwise encodes one frame per pass into the POST body.
	 * It runs until stop_uplink is set or standby is detected.
	 */
	void uplinkThread() {
		OutputStream os = null;
		final byte[] sendbuffer = new byte[25000];
		while (!this.stop_uplink) {
			{
				// Waits up to 10 × 500 ms = 5 s for the downlink to exist before opening the
				// uplink.
				int w = 10;
				this.uplink_ready=false;
				while (this.downlink==null && w-- > 0) {
					try {
						Thread.sleep(500);
					} catch (final InterruptedException e) {
					}
				}
				/* --------------------- CONNECT --------------------- */
				if (this.uplink==null) {
					// Ends the thread outright when detectStandby reports standby.
					if (detectStandby()) return;

					final WebConnection wc = new WebConnection(this.ems.dump);

					// Unless server recommendations are followed, each reconnect goes back to the
					// configured tunnel host.
					if (!this.ems.newConfig.get(Config.FOLLOW_SERVER_RECOMMENDATIONS, Boolean.valueOf(false)).booleanValue())
						this.current_server=ems.newConfig.get(Config.TUNNELHOST);

					wc.fool_pix(this.ems.newConfig.get(Config.FOOL_PIX, Boolean.valueOf(false)).booleanValue());
					wc.setProtocol(getProtoName());
					if (ems.newConfig.get(Config.USE_HTTP11, Boolean.valueOf(false)).booleanValue()){
						wc.setHTTP11();
					} else {
						wc.setHTTP10();
					}
					wc.setIPVersion(ems.newConfig.get(Config.SERVER_CONNECTION_PROTOCOL, Integer.valueOf(0)).intValue());
					wc.setAvoidDNS(ems.newConfig.get(Config.AVOID_DNS, Boolean.valueOf(false)).booleanValue());
					wc.setMethod("POST");

					wc.setTarget(U2.decode(this.current_server),ems.newConfig.get(Config.TUNNELPORT, Integer.valueOf(0)).intValue());
					final Map<String, Object> headers = new HashMap<String, Object>();
					if (this.ems.newConfig.get(Config.PROXYHOST)!=null && this.ems.newConfig.get(Config.PROXYPORT, Integer.valueOf(0)).intValue()!=0){
						wc.setProxy(this.ems.newConfig.get(Config.PROXYHOST),this.ems.newConfig.get(Config.PROXYPORT, Integer.valueOf(0)).intValue());
						wc.setProxyType(this.ems.newConfig.get(Config.PROXYTYPE));
						if (this.ems.newConfig.get(Config.PROXYUSER)!=null){
							wc.setProxyAuth(this.ems.newConfig.get(Config.PROXYUSER),this.ems.newConfig.get(Config.PROXYPASS),this.ems.newConfig.get(Config.PROXYDOMAIN),this.ems.newConfig.get(Config.PROXYAUTH));
						}
						headers.put("Connection", "close");
					}
					if (this.ems.newConfig.get(Config.USERAGENT)!=null){ wc.setUserAgent(this.ems.newConfig.get(Config.USERAGENT)); }

					final StringBuilder sb = new StringBuilder(128);
					// URI is "/<session_id_connect>.cgi", followed by "?" and the postfix when one
					// is configured.
					sb.append('/'); sb.append(this.session_id_connect); sb.append(".cgi");
					if (this.ems.newConfig.get(Config.HTTP_POSTFIX)!=null){
						sb.append('?'); sb.append(ems.newConfig.get(Config.HTTP_POSTFIX));
					}
					final String uri = sb.toString();

					wc.setURI(uri);
					// The declared length is the full length_post, so the body can never exceed
					// it; write_and_count enforces this.
					headers.put("Content-Length",""+(length_post));

					// Each POST gets a fresh codec with its own random multipart boundary, and
					// that boundary is announced in Content-Type.
					this.codec_uplink=new CoDec_HTML(false);
					this.codec_uplink.setRandomSep();
					final String sep=this.codec_uplink.getSep();

					headers.put("Content-Type","multipart/form-data; boundary="+sep);

					wc.setHeaders(headers);
					final Map<String, String> ahs = this.ems.newConfig.get(Config.HEADER);
					final String[] ah = new String[ahs.size()];
					int i=0;
					for (final Iterator<Map.Entry<String, String>> it=ahs.entrySet().iterator(); it.hasNext();){
						final Map.Entry<String, String> en = it.next();
						ah[i++]=en.getKey()+": "+en.getValue();
					}
				   wc.setAdditionalHeaders(ah);
				   wc.setTweaks(this.ems.newConfig.get(Config.TWEAKS));
				   try{
					wc.request(this.ems.newConfig.get(Config.CONNECT_TIMEOUT, Integer.valueOf(0)).intValue(), true);
				   } catch (final UnknownHostException e) {
					if (!this.flag_test){
						Log.getLog().error(Xlate.get("SC_UNKNOWN_HOST",this.current_server));
					}
					// An unknown host is not retried; the loop ends at its next check.
					this.stop_uplink=true;
					continue;
				   } catch (final IllegalArgumentException e) {
					// There is no continue here, so execution goes on with the socket from wc
					// while both stop flags are already set.
					stopLink();
				   } catch (final Exception e) {
					if (this.flag_test) { this.stop_uplink=true; continue; }
					// Retries the same server while at most 6 retries have failed and some link is
					// active, or when no alternative exists. Otherwise it switches to an
					// alternative, resets the counter and closes the downlink so both directions
					// move to the new server.
					if ((this.uplink_retries_failed<=6 && !nothing_active()) || !this.ems.alternativesAvailable()) {
						if (this.stop_uplink) return;
						Log.getLog().warn(Xlate.get("SC_FAILED_AGAIN",this.current_server));
						this.uplink_retries_failed++;
						this.uplinkThreadFreezer.sleep(this.ems.newConfig.get(Config.RECONNECT_DELAY, Integer.valueOf(5000)).intValue());
						continue;
					}
					this.uplink_retries_failed=0;
					Log.getLog().notice(Xlate.get("SC_FAILED_ALTERNATIVE",this.current_server));
					this.ems.removeAlternativeServer(this.current_server_external_ip);
					this.ems.removeAlternativeServer(this.current_server);
					this.current_server=this.ems.getAlternativeServer();

					downlink_close();
					continue;
				   }
				   this.uplink=wc.getSocket();
				   this.tweak_keepalive=wc.getTweakKeepalive();
				   // A request that yields no socket is simply attempted again on the next pass.
				   if (this.uplink==null) continue;
				   try {
					this.uplink.setTcpNoDelay(true);
					if (OsArchHelper.windows) {
						this.uplink.setReceiveBufferSize(256*1024);
						this.uplink.setSendBufferSize(256*1024);
					}
					os=this.uplink.getOutputStream();
				   } catch (final IOException e1) {
					uplink_close_and_sleep();
					continue;
				   }
				   this.writecounter=0;
				   addConnectedVia(wc.connectedVia());
				   // Starts the keepalive period from the moment the connection exists.
				   resetKeepalive();
				   signalConnectionStateChanged();
				this.codec_uplink.clearTX();
				// Each new POST gets a new TX disguiser seeded from session_id plus "uplink",
				// attached to the fresh codec.
				if (this.ems.newConfig.get(Config.ENCRYPTION, Boolean.valueOf(false)).booleanValue()){
					final StringBuffer sbe = new StringBuffer(64);
					sbe.append(this.session_id); sbe.append("uplink");
					if (this.ems.newConfig.get(Config.AES, Boolean.valueOf(false)).booleanValue()){
						this.txd=new DisguiserAES(sbe.toString());
					} else {
						this.txd=new DisguiserRandom(sbe.toString());
					}
					this.codec_uplink.setTXDisguiser(this.txd);
				}
				int ec;
				ec=wc.errcode();
				// Each such reply shrinks the POST by 20%, e.g. 20000000, then 16000000, then
				// 12800000. Since the check comes before shrinking, the size can drop once below
				// MINIMUM_POST_SIZE before the uplink stops.
				if (ec==413 || ec==500 || ec==403) { // Request Entity Too Large, Internal Server Error or Forbidden: retry with a smaller POST
					uplink_close();
					if (length_post>=ems.newConfig.get(Config.MINIMUM_POST_SIZE, Integer.valueOf(0)).intValue()){
						length_post = (int)(length_post*0.8);
						if (!this.flag_test) {
							final StringBuffer sb3 = new StringBuffer(128);
							sb3.append("Proxy says POST too big (or at least this could be the reason for the denial), trying with smaller size ");
							sb3.append(length_post);
							Log.getLog().debug(sb3);
						}
					} else {
						if (!this.flag_test) Log.getLog().error("Proxy has very tough POST size limitation or is generally refusing the POST, we really cannot do much about it");
						this.stop_uplink=true;
					}
					this.auth_sent=false;
					continue;
				}
				// Status 0, 100 and any 2xx are accepted; anything else closes, waits
				// RECONNECT_DELAY and retries, and a 302 also marks the last representation as
				// bad.
				if ((ec<200 || ec>299) && ec!=100 && ec!=0) {
					if (!this.flag_test) {
						final StringBuffer sb4 = new StringBuffer(128);
						sb4.append("Your proxy complained, will try again: ");
						sb4.append(wc.errtext());
						Log.getLog().warn(sb4);
						if (ec==302) wc.markLastRepresentationAsBad();
					}
					uplink_close_and_sleep();
					continue;
				}

				// Both threads call the report below; whichever link becomes ready second actually
				// triggers it.
				this.uplink_ready=true;

				conditionallyReportConnectionMethod(wc);
			}

			// Collect message(s) before sending out
			if ((this.sendq.size()<=0 && !this.rekeyFlag) 
					|| (this.ems.newConfig.get(Config.HTTP_FLUSH, Integer.valueOf(0)).intValue()!=0 && this.flushWhen!=0 && System.currentTimeMillis()>=this.flushWhen)) {
				// Reached when nothing is queued and no rekey is pending, or when the flush
				// deadline has passed. The thread freezes unless _wakeup sees sendable work. After
				// waking, a passed HTTP_FLUSH deadline closes the stream and clears uplink, so the
				// next pass opens a new POST.
				if (!_wakeup()) try {
					this.uplinkThreadFreezer.freeze();
				} catch (final NullPointerException e) {
					// A failure inside freeze is treated as a lost uplink and forces a reconnect.
					this.uplink=null;
				}
				if (this.ems.newConfig.get(Config.HTTP_FLUSH, Integer.valueOf(0)).intValue()>0){
					long now = System.currentTimeMillis();
					if (this.flushWhen>0 && this.flushWhen<=now) {
						try {
							if (os!=null) os.close();
						} catch (final IOException e2) {
						} catch (final NullPointerException e2) {
						}
						this.uplink=null;
						this.flushWhen=0;
					}
				}
				continue;
			}
			}

			if (detectStandby()) break;

			// Every send restarts the keepalive timer, so keepalive frames appear only while the
			// uplink is idle.
			resetKeepalive();

			Frame f;
			// A pending rekey goes out before any queued frame.
			if (this.rekeyFlag) {
				f=generateRekeyFrame();
			} else {
				f=this.sendq.dequeue();
			}
			if (f==null) continue;
			int l;

			// Encodes the frame into the 25000-byte buffer and returns the number of bytes to
			// write.
			l=this.codec_uplink.Client_encode(sendbuffer,f);
			try {
				write_and_count(os, sendbuffer,l);
			} catch (final UnsupportedEncodingException e) {
			} catch (final IOException e) {
				if (!this.flag_test && !this.stop_uplink) Log.getLog().notice("uplink failed, will re-open it");
				// The frame goes back into the queue so it is sent again on the next POST instead
				// of being lost.
				this.sendq.pushback(f);
				uplink_close();
				continue;
			} catch (final IllegalArgumentException e) {
				// thrown by write_and_count once the POST body limit is reached;
				// closing and re-opening the uplink starts a new POST
				if (!this.flag_test) Log.getLog().debug("maximum POST size reached, closing and re-opening uplink");
				this.sendq.pushback(f);
				uplink_close();
				continue;
			}

			// after a rekey frame was transmitted, reseed the TX disguiser
			int t=f.getType();
			if (t == 18) {
				// Seeding after the write keeps the rekey frame itself encoded under the previous
				// disguiser state.
				this.txd.seed(this.session_id, this.encryption_secret, f.getDataBuffer(), f.getDataLength());
				this.rekeyFlag=false;
			}

			// The deadline is set by the first frame after it was cleared. With HTTP_FLUSH 2000, a
			// POST is closed about 2 s after its first frame.
			if (this.ems.newConfig.get(Config.HTTP_FLUSH, Integer.valueOf(0)).intValue()>0 && this.flushWhen==0){
				this.flushWhen=System.currentTimeMillis()+this.ems.newConfig.get(Config.HTTP_FLUSH, Integer.valueOf(0)).intValue();
			}

			int sleep = calculateSleep(f, l);
			while (sleep>0) {
				long now = System.currentTimeMillis();
				try {
					Thread.sleep(sleep);
					sleep=0;
				} catch (final InterruptedException e1) {
					// An interrupt does not shorten the throttle; only the time still left is
					// slept again, e.g. 70 ms remain of 100 ms interrupted after 30 ms.
					sleep-= System.currentTimeMillis()-now;
				}
			}
		}
	}


	private void conditionallyReportConnectionMethod(final WebConnection wc) {
		// version_sent is never cleared in this class, so the version and connection method are
		// sent only once per instance, even across reconnects. The bandwidth check runs 5 s later.
		if (this.version_sent || !this.uplink_ready || !this.downlink_ready){
			return;
		}
		this.version_sent=true;
		sendVersion();
		reportConnectionMethod(wc);
		if (!this.flag_test) {
			this.to_adjust.reschedule(5000);
		}
	}


	private boolean _wakeup(){
		// True when a frame or rekey is waiting and no flush deadline has passed; with HTTP_FLUSH
		// 0, any non-empty queue is enough.
		if ((this.sendq.size()>0 || this.rekeyFlag) && (this.ems.newConfig.get(Config.HTTP_FLUSH, Integer.valueOf(0)).intValue()==0 || this.flushWhen==0 || System.currentTimeMillis()<this.flushWhen)){
			return true;
		} else return false;
	}

	void adjustUplinkBwToPOSTLength(){
		if (this.profile==null) return;
		int recommended_bw=0;
		// Assumes one POST per second: length_post bytes × 8 bits. The bound keeps the product
		// below int overflow, e.g. 100000 gives 800000 bit/s.
		if (length_post<100000000) recommended_bw=length_post*8;
		// Only limits below 4000000 bit/s apply, so the 20000000-byte default (160000000) never
		// reduces bandwidth, and the uplink is only ever lowered, never raised.
		if (recommended_bw>0 && recommended_bw<4000000 && (recommended_bw<this.profile.actual_bw_uplink || this.profile.actual_bw_uplink==0)) {
			final StringBuilder sb=new StringBuilder(128);
			sb.append("Your proxy uses a tough POST size limitation of "); sb.append(length_post); sb.append(", adjusting the uplink bandwidth to "); sb.append(recommended_bw); sb.append(" bits/sec");
			Log.getLog().warn(sb);
			this.ems.reduceUplinkBandwidth(recommended_bw);
		}

	}


	private void downlink_close() {
		try {
			if (this.downlink!=null) this.downlink.close();
			this.downlink=null;
		} catch (final IOException e) {
		} catch (final NullPointerException e) {
		}
		signalConnectionStateChanged();
		if (this.flag_test) {
			this.stop_downlink=true;
		}
	}
	
	private void downlink_close_and_sleep() {
		downlink_close();
		
		try {
			// Uses a plain sleep, not the freezer, so triggerTX cannot shorten it; an interrupt
			// ends it early.
			Thread.sleep(this.ems.newConfig.get(Config.RECONNECT_DELAY, Integer.valueOf(5000)).intValue());
		} catch (final InterruptedException e1) {
		}
	}

	
	/**
	 * Loop of the downlink thread. It opens a GET when there is no socket, reads the response
	 * body, and passes each decoded frame to receiveFrame. Zero or negative reads close both links
	 * so a fresh pair is set up.
	 */
	void downlinkThread() {
		InputStream is=null;
		final byte[] buffer = new byte[25000];
		while (!this.stop_downlink) {
			/* --------------------- CONNECT --------------------- */
			if (this.downlink==null) do {
				// Any challenge from the previous connection is dropped before reconnecting.
				this.challenge = null;
				this.downlink_ready=false;
				final WebConnection wc = new WebConnection(this.ems.dump);
				
				if (!this.ems.newConfig.get(Config.FOLLOW_SERVER_RECOMMENDATIONS, Boolean.valueOf(false)).booleanValue())
					this.current_server=ems.newConfig.get(Config.TUNNELHOST);

				wc.fool_pix(this.ems.newConfig.get(Config.FOOL_PIX, Boolean.valueOf(false)).booleanValue());
				wc.setProtocol(getProtoName());
				if (ems.newConfig.get(Config.USE_HTTP11, Boolean.valueOf(false)).booleanValue()){
					wc.setHTTP11();
				} else {
					wc.setHTTP10();
				}
				wc.setIPVersion(ems.newConfig.get(Config.SERVER_CONNECTION_PROTOCOL, Integer.valueOf(0)).intValue());
				wc.setAvoidDNS(ems.newConfig.get(Config.AVOID_DNS, Boolean.valueOf(false)).booleanValue());
				wc.setMethod("GET");
				final Map<String, Object> headers =new HashMap<String, Object>();
				do {
					wc.setTarget(U2.decode(this.current_server),ems.newConfig.get(Config.TUNNELPORT, Integer.valueOf(0)).intValue());
					if (this.ems.newConfig.get(Config.PROXYHOST)!=null && this.ems.newConfig.get(Config.PROXYPORT, Integer.valueOf(0)).intValue()!=0){
						wc.setProxy(this.ems.newConfig.get(Config.PROXYHOST),this.ems.newConfig.get(Config.PROXYPORT, Integer.valueOf(0)).intValue());
						wc.setProxyType(this.ems.newConfig.get(Config.PROXYTYPE));
						if (this.ems.newConfig.get(Config.PROXYUSER)!=null){
							wc.setProxyAuth(this.ems.newConfig.get(Config.PROXYUSER),this.ems.newConfig.get(Config.PROXYPASS),this.ems.newConfig.get(Config.PROXYDOMAIN),this.ems.newConfig.get(Config.PROXYAUTH));
						}
						headers.put("Connection", "close");
					}
					if (this.ems.newConfig.get(Config.USERAGENT)!=null){ wc.setUserAgent(this.ems.newConfig.get(Config.USERAGENT)); }
					
					final StringBuilder sb = new StringBuilder(128);
					// Same id as the uplink, but with ".html", so the server can pair the two
					// connections.
					sb.append('/'); sb.append(this.session_id_connect); sb.append(".html");
					
					if (this.ems.newConfig.get(Config.HTTP_POSTFIX)!=null){
						sb.append('?'); sb.append(ems.newConfig.get(Config.HTTP_POSTFIX));
					}
					final String uri = sb.toString();

					wc.setURI(uri);
					wc.setHeaders(headers);

					this.codec_downlink=new CoDec_HTML(false);

					final Map<String, String> ahs = this.ems.newConfig.get(Config.HEADER);
					final String[] ah = new String[ahs.size()];
					int i=0;
					for (final Iterator<Map.Entry<String, String>> it=ahs.entrySet().iterator(); it.hasNext();){
						final Map.Entry<String, String> en = it.next();
						ah[i++]=en.getKey()+": "+en.getValue();
					}
					wc.setAdditionalHeaders(ah);
					wc.setTweaks(this.ems.newConfig.get(Config.TWEAKS));
					try {
						wc.request(ems.newConfig.get(Config.CONNECT_TIMEOUT, Integer.valueOf(0)).intValue());
					} catch (final UnknownHostException e) {
						if (!this.flag_test){
							Log.getLog().error(Xlate.get("SC_UNKNOWN_HOST",this.current_server));
						}
						this.stop_downlink=true;
						break;
					} catch (final Exception e) {
						if (this.flag_test) { this.stop_downlink=true; break; }
						if ((this.downlink_retries_failed<=6 && !nothing_active()) || !this.ems.alternativesAvailable()) {
							if (this.stop_downlink) return;
							Log.getLog().warn(Xlate.get("SC_FAILED_AGAIN",this.current_server));
							this.downlink_retries_failed++;
							try {
								Thread.sleep(this.ems.newConfig.get(Config.RECONNECT_DELAY, Integer.valueOf(5000)).intValue());
							} catch (final InterruptedException e1) {
							}
							// After the delay the break leads back around the outer loop for a new
							// attempt on the same server.
							break;
						}
						this.downlink_retries_failed=0;
						Log.getLog().notice(Xlate.get("SC_FAILED_ALTERNATIVE",this.current_server));
						this.ems.removeAlternativeServer(this.current_server_external_ip);
						this.ems.removeAlternativeServer(this.current_server);
						this.current_server=this.ems.getAlternativeServer();
						// Closing the uplink makes it reconnect to the newly chosen server as
						// well.
						uplink_close();
						break;
					}
					wc.markConnectionMethodAsGood();
					this.downlink=wc.getSocket();
					this.tweak_keepalive=wc.getTweakKeepalive();
					if (this.downlink==null) break;
					try {
						this.downlink.setTcpNoDelay(true);
						if (OsArchHelper.windows) {
							this.downlink.setReceiveBufferSize(256*1024);
							this.downlink.setSendBufferSize(256*1024);
						}
						is=this.downlink.getInputStream();
					} catch (final IOException e1) {
						// sleep some to avoid 100% CPU usage in case of error
						downlink_close_and_sleep();
						break;
					}
					this.downlink_ready=true;
					conditionallyReportConnectionMethod(wc);
					
					signalConnectionStateChanged();

					// A new RX disguiser seeded from session_id plus "downlink" is attached for
					// every new connection.
					if (this.ems.newConfig.get(Config.ENCRYPTION, Boolean.valueOf(false)).booleanValue()){
						final StringBuffer sbe = new StringBuffer(64);
						sbe.append(this.session_id); sbe.append("downlink");
						if (this.ems.newConfig.get(Config.AES, Boolean.valueOf(false)).booleanValue()){
							this.rxd=new DisguiserAES(sbe.toString());
						} else {
							this.rxd=new DisguiserRandom(sbe.toString());
						}
						this.codec_downlink.setRXDisguiser(this.rxd);
					}
					this.codec_downlink.clearRX();
				} while (false);
			} while (false);

			/* --------------------- RECEIVE --------------------- */
			if (this.stop_downlink || this.downlink==null) continue;
			int bytes=0;
			try {
				if (is!=null) bytes=is.read(buffer);
			} catch (final IOException e) {
				if (!this.flag_test){
					Log.getLog().notice("downlink failed, closing connection");
				}
				// Once frames have been received (auth_sent), a failed read reconnects at once;
				// before that it waits RECONNECT_DELAY.
				if (this.auth_sent){
					downlink_close();
				} else {
					downlink_close_and_sleep();
				}
				continue;
			}

			// A read of zero or end of stream means the server ended the response, so both links
			// are closed.
			if (bytes>0) {
				receivedBytes(bytes);
			} else {
				if (!this.flag_test && !this.stop_downlink){
					Log.getLog().notice("downlink closed by other end, closing connection and re-opening it");
				}
				downlink_close_and_sleep();
				uplink_close();
				continue;
			}

			// The first call feeds the newly read bytes; calls with null then drain further
			// complete frames. Each frame restarts the downlink timeout.
			Frame f = this.codec_downlink.Client_decode(buffer,bytes);
			bytes=0;
			while (f!=null) {
				resetTimeout();
				this.sleeptime=1000;
				this.auth_sent=true;
				receiveFrame(f);
				f=this.codec_downlink.Client_decode(null);
			}
		}
	}

	void resetTimeout() {
	    // Restarts the no-data timer for the downlink with the current downlinkTimeout.
	    this.to_downlink.reschedule(this.downlinkTimeout);
	}
	
	void stopTimeout() {
	    this.to_downlink.cancel();
	}

	@Override
	public boolean sendFrame(final Frame f,final int hogIndex, final boolean dontblock) {
		sendFrame_dump(f);
		// The uplink thread is thawed only when the frame was actually queued; dontblock is passed
		// through to the queue.
		final boolean queued = this.sendq.enqueue(f,null,hogIndex,dontblock);
		if (queued) triggerTX();
		return queued;
	}
	
	@Override
	public boolean isActive() {
		// Active only while both directions have a socket.
		return this.uplink!=null && this.downlink!=null;
	}
	
	@Override
	public String getServerConnectionLocalIP() {
		// Prefers the uplink socket and falls back to the downlink; returns null when neither
		// exists.
		Socket s=this.uplink;
		if (s==null) s=this.downlink;
		if (s==null) return null;
		InetAddress ia=s.getLocalAddress();
		return ia.getHostAddress();
	}

	@Override
	public void stopLink() {
		// Order matters: flags first, then the thaw so a frozen uplink thread sees them, then
		// interrupts. After a 200 ms grace period the sockets are closed to unblock reads still
		// waiting, and finally the timers and queue are stopped.
		this.stop_uplink=true;
		this.stop_downlink=true;
		triggerTX();
		interruptUplinkThread();
		if (this.t_downlink != null)
			this.t_downlink.interrupt();
		try {
			Thread.sleep(200);
		} catch (final InterruptedException e1) {
		}
		try {
			if (this.uplink!=null) this.uplink.close();
			if (this.downlink!=null) this.downlink.close();
		} catch (final NullPointerException e) {        // may occur if neither uplink nor
		} catch (final IOException e) {                 // downlink were ever established
		}
		this.to_adjust.cancel();
		this.to_retry.cancel();
		this.sendq.stop();
		super.stopThreads();
	}

	void write(final OutputStream os, final byte[] b, final int l) throws IOException {
		os.write(b,0,l);
		// Only bytes passed to the stream are counted by sentBytes.
		sentBytes(l);
	}

	void write(final OutputStream os, final byte[] b) throws IOException {
		os.write(b);
		sentBytes(b.length);
	}
	
	void write_and_count(final OutputStream os, final byte[] b, final int l) throws IOException {
		// The counter grows before the check, so a frame that would overflow is not written.
		// Example: length_post 1000, writecounter 900, l 200 gives 1100 and throws, and the uplink
		// loop pushes the frame back and starts a new POST.
		this.writecounter+=l;
		if (this.writecounter > length_post) throw new IllegalArgumentException("body limit exceeded");
		write(os, b, l);
	}
	
	void write_and_count(final OutputStream os, final byte[] b) throws IOException {
		this.writecounter+=b.length;
		if (this.writecounter > length_post) throw new IllegalArgumentException("body limit exceeded");
		write(os, b);
	}

	/**
	 * wakes the uplink thread so it picks up frames from the sendq queue
	 */
	@Override
	protected void triggerTX(){
		this.uplinkThreadFreezer.thaw();
	}
	
	/**
	 * avoid interrupting uplink thread
	 * while its refreezing because this
	 * could lead to lost frames
	 */
	private void interruptUplinkThread(){
		// The freezer is locked so the interrupt cannot hit the uplink thread while it is
		// refreezing.
		final Thread t = this.t_uplink;
		if (t==null) return;
		synchronized(this.uplinkThreadFreezer){
			t_uplink.interrupt();
		}
	}
	
	@Override
	boolean avoidServerHopping(){
		return false;
	}

	@Override
	public String getProtoName(){
		return "http";
	}
	
	@Override
	public String getAdditionalConnectionInfo(){
		return null;
	}
	
	@Override
	public int getDesirableQueueSize(){
		return 200;
	}
	
	@Override
	public boolean protocolUsesIVInsteadOfRekey(){
		return false;
	}
	
	@Override
	public boolean fast_retransmit(){
		return true;
	}

}
