/*
 * Carries queued frames to a tunnel server in the bodies of HTTP POST requests and reads the
 * server's frames back from each response. The to_run timer fires do_connection. It takes frames
 * from sendq up to max_frames or about post_size bytes, encodes them with CoDec_HTML, sends them
 * through a WebConnection built by make_connection, checks the status line, and decodes response
 * frames until the body ends or reading fails. triggerTX picks when the timer fires next, using
 * queue length, receive activity and the holdoff settings. It also caps how many requests run at
 * once through the shared running count. Measured upload times feed a smoothed speed that sets the
 * size of the next POST.
 */
package de.priritor.emsc;

import de.priritor.Barfers;
import de.priritor.ByteBuffer;
import de.priritor.Misc;
import de.priritor.Runq_Runnable;
import de.priritor.TimeOutable;
import de.priritor.TimeOuter;
import de.priritor.TimeOuterFactory;
import de.priritor.ems.CoDec_HTML;
import de.priritor.ems.Connection;
import de.priritor.ems.Disguiser;
import de.priritor.ems.DisguiserAES;
import de.priritor.ems.DisguiserRandom;
import de.priritor.ems.Frame;
import de.priritor.utils.Charsets;
import de.priritor.utils.OsArchHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Map;

public class EMSC_SC_post extends EMSC_SC implements TimeOutable, Runq_Runnable {
	
	public EMSC_SC_post(EMS ems_, Connection connection_, String test_server){
		super(ems_, connection_, test_server);
		// Field initializers run before this body, so min_post_size is already set. do_connection
		// later resizes post_size from the measured upload speed.
		post_size = min_post_size;
		to_run=TimeOuterFactory.create("EMSC_SC_post run");
		boolean e = (
			(ems.newConfig.get(Config.ENCRYPTION,false)).booleanValue());
		boolean aes = e && (
			(ems.newConfig.get(Config.AES,false)).booleanValue());
		// Builds the multipart separator as "--" plus session_id. The first character is
		// uppercased when encryption is on, and the third character as well when AES is on. For
		// example, session id "abcdef" with both on gives sep "--AbCdef" and boundary "AbCdef".
		// session_id must have at least three characters.
		StringBuilder buf = new StringBuilder(20);
		buf.append("--");
		if(e) buf.append(Character.toUpperCase(session_id.charAt(0)));
		else buf.append(session_id.charAt(0));
		buf.append(session_id.charAt(1));
		if(aes) buf.append(Character.toUpperCase(session_id.charAt(2)));
		else buf.append(session_id.charAt(2));
		buf.append(session_id.substring(3));
		sep = buf.toString();
		boundary = sep.substring(2);
	}//constructor
	
	@Override
	public String getAdditionalConnectionInfo(){
		return null;
	}
	
	@Override
	public boolean isActive(){
		// Active means the last request did not fail and some activity happened within the last
		// 180000 ms.
		return !error_condition &&
			(System.currentTimeMillis() - last_activity <= 3*60*1000);
	}
	
	@Override
	public void stopLink(){
		// Once stop is set, triggerTX and do_connection return early. Clearing lastsocket makes
		// getServerConnectionLocalIP return null.
		stop=true;
		to_run.cancel();
		sendq.stop();
		lastsocket = null;
	}
	
	static final int READ_TIMEOUT = 10000;
	public static final int DEFAULT_MIN_HOLDOFF = 5;
	public static final int DEFAULT_TYP_HOLDOFF = 500;
	public static final int DEFAULT_MAX_HOLDOFF = 3000;
	public static final int DEFAULT_ERR_HOLDOFF = 5000;
	public static final int DEFAULT_MIN_QUEUE = 3;
	public static final int DEFAULT_MAX_FRAMES = 100;
	public static final int DEFAULT_MAX_CONNECTIONS = 2;
	public static final int DEFAULT_AVG_UPLINK_DUR = 500; // 500 ms for an uplink
	public static final int DEFAULT_MIN_POST_SIZE = 3000; // 3000 bytes
	/**
	 * Each tuning value comes from the config and is clamped to a floor. For example, a
	 * post_typ_holdoff of 0 becomes 5 ms and a post_min_post_size of 50 becomes 100 bytes.
	 */
	final int min_holdoff = Math.max(getConfigValue("post_min_holdoff", DEFAULT_MIN_HOLDOFF), 1);
	final int typ_holdoff = Math.max(getConfigValue("post_typ_holdoff", DEFAULT_TYP_HOLDOFF), 5);
	final int max_holdoff = Math.max(getConfigValue("post_max_holdoff", DEFAULT_MAX_HOLDOFF), 20);
	final int err_holdoff = Math.max(getConfigValue("post_err_holdoff", DEFAULT_ERR_HOLDOFF), 1000);
	final int min_queue = Math.max(getConfigValue("post_min_queue", DEFAULT_MIN_QUEUE), 1);
	final int max_frames = Math.max(getConfigValue("post_max_frames", DEFAULT_MAX_FRAMES), 1);
	final int max_connections = Math.max(getConfigValue("post_max_connections", DEFAULT_MAX_CONNECTIONS), 1);
	final int avg_uplink_dur = Math.max(getConfigValue("post_avg_uplink_dur", DEFAULT_AVG_UPLINK_DUR), 1);
	final int min_post_size = Math.max(getConfigValue("post_min_post_size", DEFAULT_MIN_POST_SIZE), 100);
	final String sep;
	final String boundary;
	volatile long last_activity;
	volatile boolean rx_activity;
	final TimeOuter to_run;
	volatile boolean stop;
	/**
	 * Number of do_connection runs in progress; it is changed only while holding the lock on this.
	 */
	volatile int running;
	volatile boolean error_condition;
	/**
	 * Target size in bytes for one POST body; the send loop stops adding frames once the body
	 * reaches it.
	 */
	volatile int post_size;
	volatile int current_uplink_speed;
	volatile int average_uplink_speed;
	volatile boolean connectionMethodReported;
	static final int POST_MAX_QUEUE_SIZE = 50;
	
	@Override
	void triggerTX(){
		int mc = this.max_connections;
		// Until authentication, at most one request may run at a time.
		if (authenticated != true)
			mc = 1;
		synchronized(this){
			if(running >= mc) return;
			if(stop) return;
			long now = System.currentTimeMillis();
			// After a failed request, a retry is scheduled err_holdoff ms later, and only if the
			// timer is not already pending.
			if(error_condition){
				if(!to_run.scheduled())
					to_run.reschedule(err_holdoff);
				return;
			}
			// Holdoff choice: min_holdoff when the last response carried data or the queue holds
			// at least min_queue frames. typ_holdoff for a shorter non-empty queue. max_holdoff
			// for an empty queue, and then only when no request is running, which keeps one idle
			// poll going for downlink data.
			int ho = max_holdoff;
			int qs = sendq.size();
			if(!rx_activity && qs<min_queue){
				if(qs > 0){
					ho = typ_holdoff;
				}
				else{
					// nothing to send
					if(running >= 1) return;
				}
			}//if
			else{
				ho = min_holdoff;
				}					
			long firenext;
			// The holdoff counts from last_activity. With ho 500 and last activity 200 ms ago, the
			// delay is 300 ms; 600 ms ago gives 0, meaning fire now.
			if(now - last_activity >= ho)
				firenext=now; //immediate
			else
				firenext=last_activity+ho;
			int delay = (int)(firenext - now);
			to_run.advance(delay);
		}
	}//triggerTX
	
	@Override
	boolean avoidServerHopping(){
		return true;
	}
	
	@Override
	public String getProtoName(){
		return "post";
	}
	
	@Override
	public boolean sendFrame(Frame f, int hogIndex, boolean dontblock){
		// Transmission is triggered only when the queue accepted the frame.
		boolean queued = sendq.enqueue(f, null, hogIndex, dontblock);
		if (queued)
			triggerTX();
		return queued;
	}//sendFrame
	
	@Override
	public String getServerConnectionLocalIP(){
		// Reading the field once into a local keeps a concurrent stopLink from nulling it between
		// the null check and its use.
		Socket s = lastsocket;
		if (s == null)
			return null;
		InetAddress ia = s.getLocalAddress();
		return ia.getHostAddress();
	}//getServerConnectionLocalIP
	
	///////////////////////////////////////////////////////////////////////////
	
	Socket lastsocket;
	
	@Override
	protected void startConnection(){
		if(refuseToRun()) return;
		super.startConnection();
		// Attaches this object to the timer so that its expiry reaches timeout() and then
		// do_connection.
		to_run.init(this);
		sendVersion();
	}//startConnection
	
	@Override
	public void timeout(TimeOuter to){
		// Any other timer is handled by the superclass.
		if(to == to_run)
			do_connection();
		else
			super.timeout(to);
	}//timeout
	
	private void do_connection(){
		if (detectStandby()){
			return;
		}
		
		if(stop) return;
		
		Frame f;
		int count;
		int l;
		// running is counted under the lock so triggerTX sees this request. Setting last_activity
		// now makes holdoffs count from the start of the request.
		synchronized(this){
			running++;
			last_activity = System.currentTimeMillis();
		}
		
		// rx_activity becomes true again only if this response carries a frame that is not a
		// rekey.
		rx_activity=false;
		boolean new_error_condition=false;
		CoDec_HTML codec = new CoDec_HTML();
		
		codec.setSep(sep);
		Disguiser txdisguiser = null;
		
		// When rekeying is configured, a generated rekey frame is put first in the body once
		// authenticated. The uplink disguiser is keyed with session_id plus "uplink".
		boolean rekeyAsSoonAsPossible = false;
		if (ems.newConfig.get(Config.ENCRYPTION,false).booleanValue()) {
			if (ems.newConfig.get(Config.AES,false).booleanValue())
				txdisguiser = new DisguiserAES(session_id+"uplink");
			else
				txdisguiser = new DisguiserRandom(session_id+"uplink");
			codec.setTXDisguiser(txdisguiser);
			codec.clearTX();

		    rekeyAsSoonAsPossible = ems.newConfig.get(Config.REKEY,false).booleanValue();
		}
		
		count = max_frames;
		ArrayList<Frame> frames = new ArrayList<Frame>();
		ByteBuffer bb = new ByteBuffer(1024);
		byte[] buffer = new byte[25000];
		// --count allows at most max_frames passes, and a generated rekey frame uses one of them.
		while(sendq.size()>0 && --count >= 0 && bb.length() < post_size){
			f = null;
			if (rekeyAsSoonAsPossible && (authenticated == true)) {
				rekeyAsSoonAsPossible = false;
				f = generateRekeyFrame();
			}
			else {
				// Only frames taken from sendq go into frames, so a generated rekey frame is never
				// requeued after a failure.
				f = sendq.dequeue();
				if (f != null)
					frames.add(f);
			}
			if(f==null)
				break;
			if(ems.dump != null)
				ems.dump.dumpSingleLine("S", f.dump());
			// The 25000-byte buffer holds each encoded frame here and is reused later for the
			// response.
			l = codec.Client_encode(buffer, f);
			bb.append(buffer, 0, l);
			// seed frames reseed the uplink disguiser and never cause a pause
			if(txdisguiser != null && f.getType() == Frame.FRAME_REKEY){
				txdisguiser.seed(session_id, encryption_secret, f.getDataBuffer(), f.getDataLength());
				continue;
			}//if
			
			// When calculateSleep asks for a pause and at least three frames are collected,
			// packing continues without sleeping. Otherwise the thread sleeps and the frames
			// gathered so far are sent.
			int sleep = calculateSleep(f, l);
			if(sleep > 0){
				if(frames.size() >= 3) continue;
				try{ Thread.sleep(sleep); } catch(InterruptedException ie){}
				break;
			}//if
		}//while
		// bb now contains the concated frames

		int ul_size=bb.length();
		
		WebConnection wc = make_connection(bb.length());
		boolean allwell;
		try {
			// A thrown request counts as an error, and the frames are requeued below.
			allwell = wc.request(ems.newConfig.get(Config.CONNECT_TIMEOUT,0), true);
		} catch (Exception e) {
			allwell = false;
			new_error_condition=true;
			if(ems.dump!=null)
				Barfers.barf("EMSC_SC_post do_connection() request", e);
		}
		addConnectedVia(wc.connectedVia());
		Socket s = wc.getSocket();
		lastsocket = s;
		if(s==null){
			allwell=false;
			new_error_condition=true;
			if(ems.dump!=null)
				ems.dump.dumpSingleLine("EMSC_SC_post do_connection", "no socket");
		}
		InputStream is=null;
		OutputStream os=null;
		
		// Timing starts before the write, so the uplink time covers writing plus waiting for the
		// response header.
		final long ul_start = System.currentTimeMillis();
		if(allwell){
			try {
				s.setTcpNoDelay(true);
				// larger TCP buffers on Windows
				if(OsArchHelper.windows){
					s.setReceiveBufferSize(256*1024);
					s.setSendBufferSize(256*1024);
				}//if
				is = s.getInputStream();
				os = s.getOutputStream();
			    }
			catch(IOException e){
				allwell=false;
				Barfers.barf("EMSC_SC_post do_connection() tuning", e);
				}
			if(allwell)
			try {
				byte[] body = bb.getBytes();
				if(ems.dump != null)
					ems.dump.dumpSingleLine("EMSC_SC_post do_connection", "sending "+body.length+" bytes of body data");
				write(os, body);

				}

			catch(IOException e){
				allwell=false;
				new_error_condition=true;
				if(ems.dump!=null){
					ems.dump.dumpSingleLine("EMSC_SC_post do_connection writing frames");
					ems.dump.dumpException(e);
				}//if
			}//catch
		}//if
		// The request, tuning or write failed, so the dequeued frames go back to sendq, taken from
		// last to first.
		if(!allwell){
			// put the unsent frames back into the queue
			try{
				for(int i=frames.size()-1; i>=0; --i)
				    sendq.pushback(frames.get(i));
			}
			catch(NullPointerException npe){}
		}
		
		if(allwell){
			// read server response from is
			boolean header_read = false;
			// Integer.MIN_VALUE marks an unknown body length. Once the length is known, each read
			// is limited to the bytes that remain.
			int content_length = Integer.MIN_VALUE;
			int bpos = 0;
			TimeOuter tos = TimeOuterFactory.create("EMSC_SC_post read timeout");
			tos.init(s);

			Disguiser rxdisguiser = null;
			if (ems.newConfig.get(Config.ENCRYPTION,false).booleanValue()) {
				if (ems.newConfig.get(Config.AES,false).booleanValue())
					rxdisguiser = new DisguiserAES(session_id+"downlink");
				else
					rxdisguiser = new DisguiserRandom(session_id+"downlink");
				codec.setRXDisguiser(rxdisguiser);
				codec.clearRX();
			}//if
			long ul_took;
			while(!stop && allwell){
				// Body bytes left over from the header read are decoded first, with no new read.
				if(header_read && bpos != 0){
					// skip reading from socket
					}
				else{
					int rlen;
					int bytes;
					try{
						rlen = buffer.length - bpos;
						if(content_length!=Integer.MIN_VALUE)
							rlen = Math.min(rlen, content_length);
						// Stops when the remaining Content-Length is used up or the buffer is
						// full.
						if(rlen<=0) break;
						if(ems.dump!=null)
							ems.dump.dumpSingleLine("EMSC_SC_post do_connection", "waiting for server reply");
						// Restarts the read timeout before each blocking read.
						tos.pushback(READ_TIMEOUT);
						bytes=is.read(buffer, bpos, rlen);
						if(ems.dump!=null){
							ems.dump.dumpSingleLine("EMSC_SC_post do_connection", "received "+bytes+" bytes");
							if(!header_read && bytes>0)
								ems.dump.dump("EMSC_SC_post do_connection server reply", buffer, bpos, bytes);
							}
						bpos+=bytes;
						}
					catch(IOException e){
						allwell=false;
						new_error_condition=true;
						// A failure before any reply byte arrived marks the connection
						// representation as bad.
						if(bpos==0){
							if(ems.dump!=null)
								ems.dump.dumpSingleLine("EMSC_SC_post do_connection", "caught IOException while waiting for reply and nothing received; probably a timeout");
							wc.markLastRepresentationAsBad();
							}
						break;
						}//catch

					if(bytes > 0) receivedBytes(bytes);
					}//else
				if(header_read){
					// The remaining length shrinks by the bytes about to be decoded.
					// Client_decode(null) then takes further frames from data already given to the
					// codec.
					content_length-=bpos;

					// parse frames
					f = codec.Client_decode(buffer, bpos);
					// Resetting bpos makes the next read fill the buffer from the start.
					bpos=0;
					while(f!=null){
						last_activity = System.currentTimeMillis();
						if(ems.dump!=null)
							ems.dump.dumpSingleLine("R", f.dump());
						// A downlink rekey frame reseeds the receive disguiser and is not passed
						// on.
						if(f.getType() == Frame.FRAME_REKEY) {
							rxdisguiser.seed(session_id, encryption_secret, f.getDataBuffer(), f.getDataLength());
							}
						else {
							rx_activity=true;
							receiveFrame(f);
							}
						f=codec.Client_decode(null);
						}//while
					continue;
					}//if
				
				// find CRLF CRLF
				int nlc = 0;
				int i;
				// Counts line feeds, letting CR keep the count and resetting it on any other byte.
				// The scan stops after the second LF, so "\r\n\r\n" and "\n\n" both end the
				// header. For "HTTP/1.0 200 OK\r\n\r\nX", i ends at the index of X.
				for(i=0; nlc<2 && i<bpos; ++i){
					if(buffer[i]=='\012') ++nlc;
					else if(buffer[i]!='\015') nlc=0;
					}//for
				// at this point, i points just behind the CRLF CRLF
				if(nlc==2){
					// Speed in bytes per second. For example, 30000 bytes in 600 ms gives 50000. A
					// zero duration is raised to 1 to avoid division by zero.
					ul_took = System.currentTimeMillis() - ul_start;
					if(ul_took == 0) ul_took = 1;
					// assume that ul_size == to the number of bytes
					//   that were sent
					current_uplink_speed = (int)((ul_size*1000L)/ul_took);
					header_read=true;
					boolean looks_ok = true;
					// parse buffer[0..i-1] here
					if(buffer[0]=='H' && buffer[1]=='T' && buffer[2]=='T' && buffer[3]=='P'){
						// skip version
						for(nlc=4; nlc<bpos && buffer[nlc]!=' '; ++nlc);
						if(nlc>=bpos)
							looks_ok=false;
						else{
							++nlc;
							if(nlc+3>=bpos)
								looks_ok=false;
							else{
								int ec = Misc.extractInt(buffer, nlc, bpos);
								if(ec!=200)
									looks_ok=false;
								}//else
							}//else
						}//if
					else{
						looks_ok=false;
						}//else
					// A bad status requeues the sent frames. Setting allwell to false ends the
					// read loop at the next check.
					if(!looks_ok) {
						if(ems.dump != null) {
							String reply = new String(buffer, 0, bpos, Charsets.ISO_8859_1);
							ems.dump.dump("received bad server reply", reply);
							wc.markLastRepresentationAsBad();
						}
						new_error_condition=true;
						allwell = false;
						try{
							for(int k=frames.size()-1; k>=0; --k)
								sendq.pushback(frames.get(k));
						}
						catch(NullPointerException npe){}
						continue;
					}
					wc.markConnectionMethodAsGood();
					if(ems.dump != null) {
						String reply = new String(buffer, 0, bpos, Charsets.ISO_8859_1);
						ems.dump.dump("received good server reply", reply);
					}
					// Without a Content-Length header, content_length stays unknown and reading
					// goes on until stop or a read failure.
					byte[] needle="Content-Length: ".getBytes(Charsets.US_ASCII);
					int cl=Misc.find_bytes(buffer, 0, bpos, needle, false);
					if(cl>=0){
						cl+=needle.length;
						content_length = Misc.extractInt(buffer, cl, bpos);
					}//if
					// Moves the body bytes after the header to the start of the buffer for the
					// next pass to decode.
					System.arraycopy(buffer, i, buffer, 0, bpos-i);
					bpos-=i;
				} //if(nlc==2)
				continue;
			} //while
			tos.cancel();
		}//if

		if(allwell){
			// The connection method is reported once per object, after the first successful
			// exchange while authenticated.
			if ( authenticated == true && !connectionMethodReported ) {
				connectionMethodReported = true;
				reportConnectionMethod(wc);
				signalConnectionStateChanged();
			}
		}
		
		synchronized(this){
			last_activity = System.currentTimeMillis();
			// running is lowered and the next request scheduled inside one locked step, so
			// triggerTX sees the updated count.
			running--;
			triggerTX();
			
			// Exponential smoothing that keeps 70% of the old value. For example, old 40000 and
			// new 50000 give 43000.
			average_uplink_speed = (int)((0.7f * average_uplink_speed) + (0.3f * current_uplink_speed));
		}
		error_condition = new_error_condition;
		// The next body size is the bytes sent in avg_uplink_dur ms at the average speed, times
		// the number of running requests (at least 1). For example, 500 ms at 43000 B/s gives
		// 21500, and min_post_size is the floor.
		int calc_post_size = (int)(
			(long)(avg_uplink_dur) * (long)(average_uplink_speed) / 1000L *
				(running > 0?(long)(running):1L));
		post_size = Math.max(calc_post_size, min_post_size); 
		
		if(ems.dump != null) {
			ems.dump.dumpSingleLine("POST_SIZE", "post_size="+post_size+
											" avg_uplink_speed="+average_uplink_speed+
											" current_uplink_speed="+current_uplink_speed+
											" running="+running);
		}
	}//do_connection
	private final void write(OutputStream os, byte[] b) throws IOException{
		os.write(b);
		// Counts every written byte toward the sent-bytes total.
		sentBytes(b.length);
	}
	
	
	WebConnection make_connection(int length){
		String host = ems.newConfig.get(Config.TUNNELHOST);
		// TUNNELHOST may be "host:port/path". For example, "example.org:8080/t" gives host
		// example.org, port 8080 and uri "/t". Without a slash, the whole value is the host and
		// TUNNELPORT is the port.
		int pos = host.indexOf('/');
		if (pos >= 0) host = host.substring(0, pos);
		int port = ems.newConfig.get(Config.TUNNELPORT,0);
		String uri = null;
		if (ems.newConfig.get(Config.TUNNELHOST).indexOf('/') > 0) {
			int posslash = ems.newConfig.get(Config.TUNNELHOST).indexOf('/');			
			if (posslash >= 0) {
				host = ems.newConfig.get(Config.TUNNELHOST).substring(0, posslash);		
				uri = ems.newConfig.get(Config.TUNNELHOST).substring(posslash);
				
				int poscol = host.indexOf(':');
				if (poscol > 0) {
					port =Misc.extractInt(host.substring(poscol + 1)); 
					host = host.substring(0, poscol);
				}
			}
		}
		WebConnection wc = new WebConnection(ems.dump);
		if(!ems.newConfig.get(Config.FOLLOW_SERVER_RECOMMENDATIONS,false))
			current_server = ems.newConfig.get(Config.TUNNELHOST);
		// check PIX fool
		wc.fool_pix(ems.newConfig.get(Config.FOOL_PIX,false).booleanValue());
		wc.setProtocol("http");
		wc.setIPVersion(ems.newConfig.get(Config.SERVER_CONNECTION_PROTOCOL,0));
		wc.setAvoidDNS(ems.newConfig.get(Config.AVOID_DNS,false));
		wc.setMethod("POST");
		wc.setTarget(U2.decode(host), port);
		if (ems.newConfig.get(Config.USE_HTTP11,false)) {
			wc.setHTTP11();
		} else {
			wc.setHTTP10();
		}
		
		// A proxy is used only when both its host and a non-zero port are configured.
		if((ems.newConfig.get(Config.PROXYHOST)!=null) && (ems.newConfig.get(Config.PROXYPORT,0) != 0)){
				wc.setProxy(ems.newConfig.get(Config.PROXYHOST), ems.newConfig.get(Config.PROXYPORT,0));
				wc.setProxyType(ems.newConfig.get(Config.PROXYTYPE));
				if (ems.newConfig.get(Config.PROXYUSER) != null) {
					wc.setProxyAuth(ems.newConfig.get(Config.PROXYUSER),
							ems.newConfig.get(Config.PROXYPASS), ems.newConfig.get(Config.PROXYDOMAIN),
							ems.newConfig.get(Config.PROXYAUTH));
				}
		}
		String useragent = ems.newConfig.get(Config.USERAGENT);
		{
			if(useragent!=null) wc.setUserAgent(useragent);
			}
		// With no path in TUNNELHOST, the URI is "/" with no query.
		if (uri == null) {
			uri = "/";
			} 
		else {
			StringBuilder u = new StringBuilder(uri);
			u.append('?');
			u.append(genSidTag(true));
			u.append('=');
			// Here the first character of the session id is uppercased for encryption and the
			// second for AES. This differs from sep, where AES marks the third character. l
			// carries the body length.
			if (ems.newConfig.get(Config.ENCRYPTION,false)) {
				u.append(Character.toUpperCase(session_id.charAt(0)));
				if (ems.newConfig.get(Config.AES,false)) {
					u.append(Character.toUpperCase(session_id.charAt(1)));
					u.append(session_id.substring(2));
					}
				else u.append(session_id.substring(1));
				}
			else u.append(session_id);
			u.append("&l=");
			u.append(length);
			uri = u.toString();
			}
		wc.setURI(uri);
		wc.addHeader("Content-Length", "" + length);
		wc.addHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
		wc.addHeader("Accept", "text/html");
		wc.addHeader("Pragma", "no-cache");
		// Each configured extra header becomes one "name: value" line.
		Map<String, String> ahs = ems.newConfig.get(Config.HEADER);
		String[] ah = new String[ahs.size()];
		int i = 0;
		for(Map.Entry<String, String> entry : ahs.entrySet())
			ah[i++] = entry.getKey() + ": " + entry.getValue();
		wc.setAdditionalHeaders(ah);
		wc.setTweaks(ems.newConfig.get(Config.TWEAKS));
		
		return wc;
		}

	@Override
	protected void calcTxBufferSize() {
		// This protocol always uses the maximum queue and buffer sizes.
		desirableQueueSize = MAX_QUEUESIZE;
		buffersize = MAX_BUFFERSIZE;
	}
	
	@Override
	public int getDesirableQueueSize(){
		return POST_MAX_QUEUE_SIZE;
	}
	
	@Override
	public boolean fast_retransmit() {
		return true;
	}
	
	@Override
	public boolean protocolUsesIVInsteadOfRekey(){
		// Uses rekey frames, which do_connection handles by reseeding the disguisers.
		return false; // use rekey
	}
}//EMSC_SC_post
