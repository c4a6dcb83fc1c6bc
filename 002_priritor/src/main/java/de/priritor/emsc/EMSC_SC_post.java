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

/** class for POST connections */
public class EMSC_SC_post extends EMSC_SC implements TimeOutable, Runq_Runnable
{
    static final int READ_TIMEOUT = 10000;
    
    /** default minimum time between connects (ms) */
    public static final int DEFAULT_MIN_HOLDOFF = 5;
    /** default 'regular' time between connects (ms) */
    public static final int DEFAULT_TYP_HOLDOFF = 500;
    /** default maximum time between connects (ms) */
    public static final int DEFAULT_MAX_HOLDOFF = 3000;
    /** default time between connects after error (ms) */
    public static final int DEFAULT_ERR_HOLDOFF = 5000;
    /** sending queue size threshold for DEFAULT_MIN_HOLDOFF */
    public static final int DEFAULT_MIN_QUEUE = 3;
    
    /** max num frames in a post */
    public static final int DEFAULT_MAX_FRAMES = 100;
    /** max number of simultaneous connections */
    public static final int DEFAULT_MAX_CONNECTIONS = 2;
    
    
    /** time to spent uploading (per connection) -- very rough guess */
    public static final int DEFAULT_AVG_UPLINK_DUR = 500;
    
    /** min post size to aim at (in bytes) */
    public static final int DEFAULT_MIN_POST_SIZE = 3000;
    
    
    
    int min_holdoff = getConfigValue("post_min_holdoff", DEFAULT_MIN_HOLDOFF);
    int typ_holdoff = getConfigValue("post_typ_holdoff", DEFAULT_TYP_HOLDOFF);
    int max_holdoff = getConfigValue("post_max_holdoff", DEFAULT_MAX_HOLDOFF);
    int err_holdoff = getConfigValue("post_err_holdoff", DEFAULT_ERR_HOLDOFF);
    int min_queue = getConfigValue("post_min_queue", DEFAULT_MIN_QUEUE);

    int max_frames = getConfigValue("post_max_frames", DEFAULT_MAX_FRAMES);
    int max_connections = getConfigValue("post_max_connections", DEFAULT_MAX_CONNECTIONS);
    
    int avg_uplink_dur = getConfigValue("post_avg_uplink_dur", DEFAULT_AVG_UPLINK_DUR);
    int min_post_size = getConfigValue("post_min_post_size", DEFAULT_MIN_POST_SIZE);

    /** desirable sending queue size for POST connections */
    static final int POST_MAX_QUEUE_SIZE = 50;
    
    Socket lastsocket;
    String sep;
    String boundary;
    volatile long last_activity;
    volatile boolean rx_activity; //received frames other than rekey frames
    TimeOuter to_run;
    volatile boolean stop;
    volatile int running;
    volatile boolean error_condition;
    
    volatile int post_size;
    volatile int current_uplink_speed;
    volatile int average_uplink_speed;
    
    volatile boolean connectionMethodReported;
   
   
    /** construct POST connection */
    public EMSC_SC_post(EMS ems, Connection c, String test_server) {
        super(ems, c, test_server);
        // init
        if (max_connections < 1)
            max_connections = 1;
        if (min_holdoff < 1)
            min_holdoff = 1;
        if (max_holdoff < 20)
            max_holdoff = 20;
        if (typ_holdoff < 5)
            typ_holdoff = 5;
        if (err_holdoff < 1000)
            err_holdoff = 1000;
        if (min_queue < 1)
            min_queue = 1;
        if (max_frames < 1)
            max_frames = 1;
        if (avg_uplink_dur < 1)
            avg_uplink_dur = 1;
        if (min_post_size < 100)
            min_post_size = 100;
        post_size = min_post_size;
    }
    
    /** retrieve additional connection-specific info to be shown to the user */
    @Override
    public String getAdditionalConnectionInfo() {
        return null;
    }
    
    /** returns true if this link is fully operational (not 'connecting') */
    @Override
    public boolean isActive() {
        // The link counts as active when the last connection did not fail and there was activity
        // within the last 180 seconds.
        return !error_condition && System.currentTimeMillis() - last_activity <= 180000;
    }

    /** called by client on disconnect to stop the link */
    @Override
    public void stopLink() {
        stop = true;
        try {to_run.cancel();} catch (NullPointerException npe) {}
        to_run = null;
        try {sendq.stop();} catch (NullPointerException npe) {}
        try {lastsocket.close();} catch (IOException ioe) {} catch (NullPointerException npe) {}
    }

    /** triggers transmission of frames from queue */
    @Override
    void triggerTX() {
        triggerTX(false);
    }

    /** triggers transmission of frames from queue
     * @param no_max_holdoff do not use max_holdoff (e.g. a frame has just been queued)
     */
    void triggerTX(boolean no_max_holdoff) {
        // Maximum number of concurrent POST connections; before authentication only one is
        // allowed.
        int mc = max_connections;
        if (mc == 0)
            mc = 1;
        
        // only one connection before authentication
        if (!authenticated)
            mc = 1;
        
        synchronized(this) {
            // No new connection is scheduled while the allowed number is already running, after
            // stopLink(), or before startConnection() created the timer.
            if (running >= mc)
                return;
            if (stop)
                return;
            if (to_run == null)
                return;
            long now = TimeOuterFactory.currentTimeMillis();
            long firenext = 0;
            // After a failed connection, the next attempt is delayed by err_holdoff (at least 1000
            // ms).
            if (error_condition) {
                // after error use error holdoff
                firenext = now + err_holdoff;
                to_run.reschedule(err_holdoff);
            } else {
                // no error
                int ho = max_holdoff;
                int qs = sendq.size();
                // Received traffic or a queue of at least min_queue frames selects the shortest
                // holdoff; a few frames or a newly queued frame selects typ_holdoff; otherwise
                // max_holdoff is used to poll, unless a connection is already running.
                if (rx_activity || qs >= min_queue) {
                    // RX or full queue -> use min holdoff
                    ho = min_holdoff;
                } else {
                    // no RX, few frames -> use typ holdoff if there are frames or new frames were queued
                    if (qs >0 || no_max_holdoff)
                        ho = typ_holdoff;
                    else {
                        // nothing to send and a connection is still running -> do nothing
                        if (running >= 1) 
                            return;
                    }
                }
                
                // The holdoff counts from the last activity; if it has already passed, the
                // connection fires immediately, e.g. last activity 300 ms ago with ho 500 fires
                // 200 ms from now.
                if (now - last_activity >= ho) {
                    // fire asap
                    firenext = now;
                } else {
                    firenext = last_activity + ho;
                }
                // to_run might have been cleared by stopLink() meanwhile
                try {to_run.advance_IKnowWhatIAmDoing(firenext);} catch (NullPointerException npe) {}
            }
        }
    }
    
    /** this protocol always avoids server hopping */
    @Override
    boolean avoidServerHopping() {
        return true;
    }

    /** returns the name of the underlying protocol */
    @Override
    public String getProtoName() {
        return "post";
    }

    /** sends an EMS frame and returns true if it was handed to the
     * internal sending queue, false otherwise
     * @param f the frame
     * @param hogIndex HOG_RELAXED, HOG_DONT_CARE, HOG_ANY or the index into HOG_FRACTIONS, see Frame.java
     * @param dontblock don't block while acquiring lock on sending queue
     * @return true if the frame has been queued and false otherwise
     */
    @Override
    public boolean sendFrame(Frame f, int hogIndex, boolean dontblock)  {
        boolean queued = sendq.enqueue(f, null, hogIndex, dontblock);
        triggerTX(queued);
        return queued;
    }
    
    /** returns the local IP of the last server connection as a string, if known, or null otherwise */
    @Override
    public String getServerConnectionLocalIP() {
        Socket s = lastsocket; // caution: race condition (null)
        if (s == null)
            return null;
        InetAddress ia = s.getLocalAddress();
        String addr = ia.getHostAddress();
        return addr;
    }
    
    /** protocol-specific start-up procedure */
    @Override
    protected void startConnection() {
        if (refuseToRun())
            return;
        
        boolean encryption = ems.newConfig.get(Config.ENCRYPTION, false);
        boolean aes = encryption && ems.newConfig.get(Config.AES, false);

        // generate fake MIME separator 
        StringBuilder sb = new StringBuilder(20);
        sb.append("--");
        if (encryption)
            sb.append(Character.toUpperCase(session_id.charAt(0)));
        else
            sb.append(session_id.charAt(0));
        sb.append(session_id.charAt(1));
        if (aes)
            sb.append(Character.toUpperCase(session_id.charAt(2)));
        else
            sb.append(session_id.charAt(2));
        sb.append(session_id.substring(3));
        sep = sb.toString();

        to_run = TimeOuterFactory.create(this, "EMSC_SC_post run");
        sendVersion();
    }
    
    /** callback for TimeOutable */
    @Override
    public void timeout(TimeOuter to) {
        if (to == to_run)
            do_connection();
        else
            super.timeout(to);
    }

    /** 'run' the connection */
    private void do_connection() {
        if (detectStandby())
            return;
        
        if (stop) {
            return;
        }
        synchronized(this) {
            // running counts connections in progress and is checked by triggerTX(); it is
            // decremented in the final cleanup.
            running++;
            last_activity = System.currentTimeMillis();
        }
        rx_activity = false;
        boolean new_error_condition = false;
        
        // fill message with frames until max_frames or post_size is reached
        
        // create codec, used for all frames of this connection
        CoDec_HTML codec = new CoDec_HTML();
        codec.setSep(sep);
        Disguiser txdisguiser = null;
        boolean rekeyAsSoonAsPossible = false;
        // Each connection creates a new uplink disguiser from the session id, so its state starts
        // fresh for every post.
        if (ems.newConfig.get(Config.ENCRYPTION, false)) {
            if (ems.newConfig.get(Config.AES, false))
                txdisguiser = new DisguiserAES(session_id + "uplink");
            else
                txdisguiser = new DisguiserRandom(session_id + "uplink");
            codec.setTXDisguiser(txdisguiser);
            codec.clearTX(); // reset TX disguiser link mode
            rekeyAsSoonAsPossible = ems.newConfig.get(Config.REKEY, false);
        }

        // fill frames into ArrayList (for requeue in case of error)
        int count = max_frames;
        ArrayList<Frame> frames = new ArrayList<Frame>();

        ByteBuffer bb = new ByteBuffer();
        
        // Shared encode and receive buffer; its 25000 bytes cap a single read of the reply.
        byte[] buffer = new byte[25000];
        // Frames are collected until the queue is empty, max_frames were taken, or the body
        // reaches post_size; the decrement happens only after the queue check passes.
        while (sendq.size() > 0 && --count >= 0 && bb.length() < post_size) {
            Frame f;
            // When rekeying is enabled and the link is authenticated, the first frame of the post
            // is a fresh rekey frame, encoded before any queued frame.
            if (rekeyAsSoonAsPossible && authenticated) {
                rekeyAsSoonAsPossible = false;
                f = generateRekeyFrame();
            } else {
                f = sendq.dequeue();
                if (f != null)
                    frames.add(f);
            }
            if (f == null)
                break;
            if (ems.dump != null) {
                ems.dump.dumpSingleLine("S", f.dump());
            }
            int l = codec.Client_encode(buffer, f);
            bb.append(buffer, 0, l);
            // rekey frame: reseed TX disguiser
            if (f.getType() == 18) {
                txdisguiser.seed(session_id, encryption_secret, f.getDataBuffer(), f.getDataLength());
                continue;
            }
            
            // with few frames, wait as calculateSleep() suggests and send what we have
            int sleep = calculateSleep(f, l);

            // With fewer than three queued frames collected, the connection waits the suggested
            // time and then sends what it has rather than filling further.
            if (sleep > 0 && frames.size() < 3) {
                try {
                    Thread.sleep(sleep);
                } catch (InterruptedException ie) {}
                break;
            }
        }
        
        // The Content-Length is the size of the prepared body, which is also sent in the URI as
        // the l parameter.
        WebConnection wc = make_connection(bb.length());
        boolean allwell = true;
        try {
            allwell = wc.request(ems.newConfig.get(Config.CONNECT_TIMEOUT, 0), true);
        } catch (Exception e) {
            allwell = false;
            new_error_condition = true;
            if (ems.dump != null) {
                Barfers.barf("EMSC_SC_post do_connection() request", e);
            }
        }
        addConnectedVia(wc.connectedVia());
        Socket s = wc.getSocket();
        // Recorded even when null, so stopLink() closes the most recent socket.
        lastsocket = s; // record for connection info and stopLink()
        if (s == null) {
            allwell = false;
            new_error_condition = true;
            if (ems.dump != null)
                ems.dump.dumpSingleLine("EMSC_SC_post do_connection", "no socket");
        }
        InputStream is = null;
        OutputStream os = null;
        long ul_start = System.currentTimeMillis();
        int ul_size = bb.length();

        if (allwell) {
            try {
                // tune connection
                s.setTcpNoDelay(true);                
                if (OsArchHelper.windows) {
                    // larger socket buffers on Windows
                    s.setReceiveBufferSize(256 * 1024);
                    s.setSendBufferSize(256 * 1024);
                }
                is = s.getInputStream();
                os = s.getOutputStream();
            } catch (IOException ioe) {
                allwell = false;
                Barfers.barf("EMSC_SC_post do_connection() tuning", ioe);
            }
            
            // write message as prepared
            try {
                byte[] body = bb.getBytes();
                if (ems.dump != null) {
                    ems.dump.dumpSingleLine("EMSC_SC_post do_connection", "sending "+body.length+" bytes of body data");
                }
                write(os, body);
                bb = null; // free memory
            } catch (IOException ioe) {
                allwell = false;
                new_error_condition = true;
                if (ems.dump != null) {
                    ems.dump.dumpSingleLine("EMSC_SC_post do_connection writing frames");
                    ems.dump.dumpException(ioe);
                }
            }
            
        }
        if (!allwell) {
            // put back frames
            try {
            // requeue -- in reverse order
            for (int i = frames.size()-1; i>=0; i--) {
                sendq.pushback(frames.get(i));
            }
            } catch (NullPointerException npe) {}
        }

        if (allwell) {
            // receive reply

            Disguiser rxdisguiser = null;
            // The downlink disguiser is likewise created fresh per connection from the session id.
            if (ems.newConfig.get(Config.ENCRYPTION, false)) {
                if (ems.newConfig.get(Config.AES, false))
                    rxdisguiser = new DisguiserAES(session_id + "downlink");
                else
                    rxdisguiser = new DisguiserRandom(session_id + "downlink");
                codec.setRXDisguiser(rxdisguiser);
                codec.clearRX(); // reset RX disguiser link mode
            }

            boolean header_read = false;
            int content_length = Integer.MIN_VALUE;
            int bpos = 0;
            TimeOuter tos = TimeOuterFactory.create(s, "EMSC_SC_post read timeout");
            while (!stop && allwell) {
                int bytes = 0;
                // While the header is unread, every pass reads more; once it is read, a read
                // happens only after the buffer was drained, so a stream that ends right after the
                // header still reaches a read and ends the loop through an exception.
                if (!header_read || bpos == 0) { // always try to read if bpos is 0, so an empty stream at header_read is caught as exception
                    // read as much as possible
                    try {
                        // The read is limited by the free space left in the buffer and, once
                        // known, by the remaining Content-Length; when nothing remains the loop
                        // stops.
                        int rlen = buffer.length - bpos;
                        if (content_length != Integer.MIN_VALUE) {
                            rlen = Math.min(rlen, content_length);
                        } else {
                            rlen = Math.min(rlen, Integer.MAX_VALUE);
                        }
                        // A zero or negative limit means the body is complete (or the buffer is
                        // full), so no read is attempted.
                        if (rlen <=0 ) {
                            break;
                        }
                        if (ems.dump != null) {
                            ems.dump.dumpSingleLine("EMSC_SC_post do_connection", "waiting for server reply");
                        }
                        // The read timer is pushed back before each read, so the 10 s limit
                        // applies per read, not to the whole reply.
                        tos.pushback(READ_TIMEOUT);
                        bytes = is.read(buffer, bpos, rlen);
                        if (ems.dump != null) {
                            ems.dump.dumpSingleLine("EMSC_SC_post do_connection", "received "+bytes+" bytes");
                            if (!header_read && bytes > 0)
                                ems.dump.dump("EMSC_SC_post do_connection server reply", buffer, bpos, bytes);
                        }
                        bpos += bytes;
                    } catch (IOException ioe) {
                        allwell = false;
                        new_error_condition = true;
                        // count timeout error, if no data is coming back
                        if (bpos == 0) {
                            if (ems.dump != null) {
                                ems.dump.dumpSingleLine("EMSC_SC_post do_connection", "caught IOException while waiting for reply and nothing received; probably a timeout");
                            }
                            wc.markLastRepresentationAsBad();
                        }
                        break;
                    }
                    
                    if (bytes > 0) {
                        receivedBytes(bytes);
                    }
                }
                if (header_read) {
                    // decode frames from the body
                    content_length -= bpos;
                    // The codec keeps partial frames between calls, so the whole buffer is handed
                    // over and bpos is reset; further frames from the same data are taken with a
                    // null buffer.
                    Frame f = codec.Client_decode(buffer, bpos);
                    bpos = 0;
                    while (f != null) {
                        last_activity = System.currentTimeMillis();
                        if (ems.dump != null) {
                            ems.dump.dumpSingleLine("R", f.dump());
                        }
                        // rekey frame: reseed RX disguiser
                        if (f.getType() == 18) {
                            rxdisguiser.seed(session_id, encryption_secret, f.getDataBuffer(), f.getDataLength());
                        } else {
                            rx_activity = true;
                            receiveFrame(f);
                        }
                        f = codec.Client_decode(null);
                    }
                } else {
                    // read until two newlines (either \n or \r\n) in a row
                    int nlc = 0;
                    int i;
                    for (i=0; (nlc < 2) && (i < bpos); i++) {
                        if (buffer[i] == '\n')
                            nlc++;
                        else if (buffer[i] != '\r') {
                            nlc = 0;
                        }
                    }
                    if (nlc == 2) {
                        // header read
                        // measure uplink speed
                        long ul_took = System.currentTimeMillis()-ul_start;
                        // A zero elapsed time would divide by zero, so it is clamped to 1 ms.
                        if (ul_took == 0)
                            ul_took = 1;
                        // Upload speed in bytes per second, measured from just before the request
                        // until the reply header arrives, so it includes the connect and server
                        // latency; e.g. 6000 bytes in 1500 ms gives 4000.
                        current_uplink_speed = (int)(ul_size * 1000L / ul_took);

                        // check response for validity
                        header_read = true;
                        boolean looks_ok = true;
                        // check HTTP return code
                        if (buffer[0] == 'H' && buffer[1] == 'T' && buffer[2] == 'T' && buffer[3] == 'P') {
                            // we need an answer like "HTTP/1.1 200"
                            int j = 4;
                            while (j < bpos && buffer[j] != ' ')
                                j++;
                            if (j >= bpos) {
                                looks_ok = false;
                            } else {
                                j++; // consume space
                                // At least four more bytes must be present after the space, so a
                                // three-digit code followed by something is available to parse.
                                if (j+3 >= bpos) {
                                    looks_ok = false;                         
                                } else {
                                    int ec = Misc.extractInt(buffer, j, bpos);
                                    if (ec != 200) {
                                        looks_ok = false;                         
                                    }
                                }                                
                            }
                            
                        } else {
                            looks_ok = false;
                        }
                        if (!looks_ok) {
                            if (ems.dump != null) {
                                String reply = null;
                                reply = new String(buffer, 0, bpos, Charsets.ISO_8859_1);
                                ems.dump.dump("received bad server reply", reply);
                                wc.markLastRepresentationAsBad();
                            }
                            new_error_condition = true;
                            allwell = false;
                            // A bad reply means the server did not take the frames, so they are
                            // put back at the front of the queue in reverse order, keeping their
                            // original order.
                            try {
                                // requeue -- in reverse order
                                for (int k = frames.size()-1; k>=0; k--) {
                                    sendq.pushback(frames.get(k));
                                }
                            } catch (NullPointerException npe) {}
                        } else {
                            wc.markConnectionMethodAsGood();
                            if (ems.dump != null) {
                                String reply = null;
                                reply = new String(buffer, 0, bpos, Charsets.ISO_8859_1);
                                ems.dump.dump("received good server reply", reply);
                            }
                            // extract content-length
                            byte[] needle = null;
                            needle = "Content-Length: ".getBytes(Charsets.US_ASCII);
                            int cl = Misc.find_bytes(buffer, 0, bpos, needle, false);
                            // Without a Content-Length header content_length stays at
                            // Integer.MIN_VALUE and reading continues until the stream ends or
                            // fails.
                            if (cl >= 0) {
                                cl += needle.length;
                                content_length = Misc.extractInt(buffer, cl, bpos);
                            }
                            // shift array to beginning
                            System.arraycopy(buffer, i, buffer, 0, bpos-i);
                            bpos -= i;                    
                        }
                    }
                }
            }
            tos.cancel();
        }
        // The connection method is reported once, after the first successful authenticated
        // exchange.
        if (allwell && authenticated && !connectionMethodReported) {
            connectionMethodReported = true;
            reportConnectionMethod(wc);
            signalConnectionStateChanged();
        }

        // final cleanup
        synchronized(this) {
            last_activity = System.currentTimeMillis();
            running--;
            
            // trigger again
            triggerTX(rx_activity);
            
            // update average uplink speed
            average_uplink_speed = (int) (average_uplink_speed * 0.7f + current_uplink_speed * 0.3f);
            
        }
        // The error state is set outside the lock and is used by the next triggerTX() call to pick
        // err_holdoff.
        error_condition = new_error_condition;
        
        // aim at a post size that takes about avg_uplink_dur ms to upload, scaled by the running connections
        int calc_post_size = (int) ((long)avg_uplink_dur * average_uplink_speed / 1000L * (running > 0 ? running : 1));

        post_size = Math.max(calc_post_size, min_post_size);
        if (ems.dump != null) {
            ems.dump.dumpSingleLine("POST_SIZE", "post_size="+post_size+" avg_uplink_speed="+average_uplink_speed+" current_uplink_speed="+current_uplink_speed+" running="+running);
        }
    }

    /** write bytes to os and record byte count */
    private void write(OutputStream os, byte[] b) throws IOException {
        os.write(b);
        sentBytes(b.length);
    }
    
    /** makes a connection to the server */
    WebConnection make_connection(int length) {
        String host = ems.newConfig.get(Config.TUNNELHOST);
        // The host part ends at the first slash; anything after it is the URI path.
        int pos = host.indexOf('/');
        if (pos >= 0)
            host = host.substring(0,pos);

        int port = ems.newConfig.get(Config.TUNNELPORT, 0);
        String uri = null;

        // check if there is a port/URI part in the server host
        if (ems.newConfig.get(Config.TUNNELHOST).indexOf('/') > 0) {
            int posslash = ems.newConfig.get(Config.TUNNELHOST).indexOf('/');
            if (posslash >= 0) {
                host = ems.newConfig.get(Config.TUNNELHOST).substring(0, posslash);
                uri = ems.newConfig.get(Config.TUNNELHOST).substring(posslash);
                // host now contains the hostname (maybe with a :port) and uri the connect path
                int poscol = host.indexOf(':');
                if (poscol > 0) {
                    port = Misc.extractInt(host.substring(poscol + 1));
                    host = host.substring(0, poscol);
                }
            }
        }

        WebConnection wc = new WebConnection(ems.dump);
        // unless server recommendations are followed, always use the server in "tunnelhost"
        if (!ems.newConfig.get(Config.FOLLOW_SERVER_RECOMMENDATIONS, false)) {
            current_server = ems.newConfig.get(Config.TUNNELHOST);
        }
        
        wc.fool_pix(ems.newConfig.get(Config.FOOL_PIX, false));
        wc.setProtocol("http");
        wc.setIPVersion(ems.newConfig.get(Config.SERVER_CONNECTION_PROTOCOL, 0));
        wc.setAvoidDNS(ems.newConfig.get(Config.AVOID_DNS, false));
        wc.setMethod("POST");
        wc.setTarget(U2.decode(host), port);
        if (ems.newConfig.get(Config.USE_HTTP11, false)) {
            wc.setHTTP11();
        } else {
            wc.setHTTP10();
        }
        if (ems.newConfig.get(Config.PROXYHOST) != null && ems.newConfig.get(Config.PROXYPORT, 0) != 0) {
            wc.setProxy(ems.newConfig.get(Config.PROXYHOST), ems.newConfig.get(Config.PROXYPORT, 0));
            if (ems.newConfig.get(Config.PROXYUSER) != null) {
                wc.setProxyAuth(ems.newConfig.get(Config.PROXYUSER), ems.newConfig.get(Config.PROXYPASS), ems.newConfig.get(Config.PROXYDOMAIN), ems.newConfig.get(Config.PROXYAUTH));
            }
        }
        if (ems.newConfig.get(Config.USERAGENT) != null) {
            wc.setUserAgent(ems.newConfig.get(Config.USERAGENT));
        }
        
        // create URI
        if (uri == null) {
            uri = "/";
        } else {
            StringBuilder u = new StringBuilder(uri);
            u.append('?');
            u.append(genSidTag(true));
            u.append('=');
            // In the query the session id's first character is upper-cased for encryption and its
            // second for AES.
            if (ems.newConfig.get(Config.ENCRYPTION, false)) {
                u.append(Character.toUpperCase(session_id.charAt(0)));
                if (ems.newConfig.get(Config.AES, false)) {
                    u.append(Character.toUpperCase(session_id.charAt(1)));
                    u.append(session_id.substring(2));
                } else {
                    u.append(session_id.substring(1));
                }
            } else {
                u.append(session_id);
            }
            u.append("&l=");
            u.append(length);
            uri = u.toString();
        }
        wc.setURI(uri);
        wc.addHeader("Content-Length", ""+length);
        // The boundary is the separator without its leading "--", computed once and reused for
        // later connections.
        if (boundary == null) {
            if (sep.charAt(0) == '-')
                boundary = sep.substring(2);
            else
                boundary = sep;
        }
        wc.addHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
        wc.addHeader("Accept", "text/html");
        wc.addHeader("Pragma", "no-cache");

        // get additional headers from config
        Map<String,String> ahs = ems.newConfig.get(Config.HEADER);
        String[] ah = new String[ahs.size()];
        int i = 0;
        for(Map.Entry<String,String> e : ahs.entrySet()) {
            ah[i++] = e.getKey() + ": " + e.getValue();
        }
        wc.setAdditionalHeaders(ah);

        // debug/tuning options
        wc.setTweaks(ems.newConfig.get(Config.TWEAKS));
        
        return wc;        
    }


    /** sets desirable queue size and buffersize to their maximum values */
    @Override
    protected void calcTxBufferSize() {
        desirableQueueSize = MAX_QUEUESIZE;
        buffersize = MAX_BUFFERSIZE;
    }

    /** returns the desirable queue size */
    @Override
    public int getDesirableQueueSize() {
        return POST_MAX_QUEUE_SIZE;
    }
    

    /** returns true if protocol uses IV to get state synchronization instead of sending REKEY frames */
    @Override
    public boolean protocolUsesIVInsteadOfRekey() {
        return false;
    }
 
    // post protocol uses fast retransmits
    @Override
    public boolean fast_retransmit() {
        return true;
    }
}
