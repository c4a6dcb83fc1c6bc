package de.priritor.emsc;

import de.priritor.Barfers;
import de.priritor.Log;
import de.priritor.Misc;
import de.priritor.Runq_Runnable;
import de.priritor.TimeOutable;
import de.priritor.TimeOuter;
import de.priritor.TimeOuterFactory;
import de.priritor.TimeOuterFirer;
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
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Map;
import java.util.StringTokenizer;

public class EMSC_SC_cgi extends EMSC_SC implements TimeOutable, Runq_Runnable {

   static final boolean DEBUG = false;
   static final boolean DEBUG_FRAMES = false;

   static final int defaultKeepalive = 20000;
   static final int defaultDownlinkTimeout = 30000;

   /**
   * threshold in milliseconds after which a connection without replies is considered inactive
   */
   static final int THRESHOLD_INACTIVE = 10000;

   // settings to control uplink behaviour that could possibly use further tuning

   /**
   * delay before queued uplink data is sent when nothing more pressing is queued */
   static final int DEFAULT_UPLINK_MAXDELAY               = 500;

   /**
   * delay to wait when urgent data is in the uplink queue */
   static final int DEFAULT_UPLINK_URGENTDELAY            = 20;

   /**
   * number of frames in the queue which makes the client check the queue
   * more frequently */
   static final int DEFAULT_UPLINK_THRESHOLD              = 3;

   /* time to wait when the above threshold is exceeded */
   static final int DEFAULT_UPLINK_MINDELAY               = 1;

   /** time to wait after the downlink has been closed before reconnecting */
   static final int DEFAULT_DOWNLINK_RECONNECT_DELAY      = 500;
   static final int DEFAULT_DOWNLINK_CONNECTION_TIMEOUT   = 0;

   int uplink_maxdelay;
   int uplink_urgentdelay;
   int uplink_threshold;
   int uplink_mindelay;
   int downlink_reconnect_delay;
   int downlink_connect_timeout;

   static final int UPLINK_DELAY_LONG              =  2000;

   static final int RUNQ_UPLINK                    = 173474;

   static int length_post                          =   0;
   volatile int keepalive                          =   defaultKeepalive;
   volatile int downlinkTimeout                    =   defaultDownlinkTimeout;

   String host_after_proxy;
   int port_after_proxy;

   volatile CoDec_HTML codec_uplink;
   volatile CoDec_HTML codec_downlink;

   boolean use_proxy                               = false;
   boolean use_proxyauth                           = false;
   boolean use_auth                                = false;
   boolean version_sent                            = false;

   volatile int  inUplink;
   volatile boolean stop_uplink;
   final TimeOuter to_uplink;
   final Object mutex_uplink = new Object();
   volatile Socket uplink;
   final TimeOuter   to_keepalive;
   final TimeOuter   to_adjust;


   boolean uplink_cgihack;
   volatile int uplink_cgihack_count;
   volatile boolean  uplink_flush;
   volatile int  writecounter;
   int           sleeptime                          =    10;
   long          flushWhen;
   boolean       flushed;

   boolean       auth_sent                          =   false;

   volatile Thread t_downlink;
   volatile boolean stop_downlink;
   volatile Socket downlink;
   final TimeOuter   to_downlink;

   volatile long uplinkLastReply;
   volatile long downlinkLastReply;

   String session_id_connect;

   public EMSC_SC_cgi(EMS ems, Connection c, String test_server) {
      super(ems, c, test_server);
      uplink_maxdelay            = getConfigValue("cgi_uplink_maxdelay", DEFAULT_UPLINK_MAXDELAY);
      uplink_urgentdelay         = getConfigValue("cgi_uplink_urgentdelay", DEFAULT_UPLINK_URGENTDELAY);
      uplink_threshold           = getConfigValue("cgi_uplink_threshold", DEFAULT_UPLINK_THRESHOLD);
      uplink_mindelay            = getConfigValue("cgi_uplink_mindelay", DEFAULT_UPLINK_MINDELAY);
      downlink_reconnect_delay   = getConfigValue("cgi_downlink_reconnect_delay", DEFAULT_DOWNLINK_RECONNECT_DELAY);
      downlink_connect_timeout   = getConfigValue("cgi_downlink_connect_timeout",
         (int)ems.newConfig.get(Config.CONNECT_TIMEOUT,0));

      // create timers that are running during the entire lifetime of the connection

      to_adjust = TimeOuterFactory.create("EMSC_SC_cgi adjust");
      to_keepalive = TimeOuterFactory.create("EMSC_SC_cgi keepalive");
      to_uplink = TimeOuterFactory.create("EMSC_SC_cgi uplink");
      to_downlink = TimeOuterFactory.create("EMSC_SC_cgi downlink");
   }

   @Override
   protected void startConnection() {
      if (refuseToRun())
         return;

      super.startConnection();

      // (re-) initialize timers

      to_uplink.init(this);
      to_downlink.init(this);
      to_adjust.init(this);
      to_adjust.setPrecision(5000);
      to_keepalive.init(this);
      to_keepalive.setPrecision(500);

      boolean encryption = (boolean)ems.newConfig.get(Config.ENCRYPTION,false);
      boolean aes = encryption && (boolean)ems.newConfig.get(Config.AES,false);

      StringBuilder sb = new StringBuilder(16);

      // the case of the first three characters of the session id signals encryption and AES

      if (encryption)
         sb.append(Character.toUpperCase(session_id.charAt(0)));
      else
         sb.append(session_id.charAt(0));

      sb.append(Character.toUpperCase(session_id.charAt(1)));
      if (aes)
         sb.append(Character.toUpperCase(session_id.charAt(2)));
      else
         sb.append(session_id.charAt(2));

      sb.append(session_id.substring(3));
      session_id_connect = sb.toString();

      // length_post is static, so a POST size that has been reduced carries over to later
      // connections in the same process. It is read from the config only while it is still 0.
      if (length_post == 0)
         length_post = (int)ems.newConfig.get(Config.INITIAL_POST_SIZE,0);

      update_stats_every = 2000;

      startLink();
   }
   //----------------------------------------------------------------------------------------------

   void startLink() {
      startUplink();
      startDownlink();
   }
   //----------------------------------------------------------------------------------------------

   void startUplink() {
      detectStandby();
      sendVersion();
      version_sent = true;
      if (!flag_test)
         to_adjust.reschedule(5000);
   }
   //----------------------------------------------------------------------------------------------

   void startDownlink() {
      downlink = null;
      t_downlink = new Thread(new Runnable() {
         @Override
         public void run() {
            try {
               downlinkThread();
            } catch (Exception e) {
               Barfers.barf("EMSC_SC_cgi.startDownlink", e);
            }
         }
      });
      t_downlink.setName("EMSC_SC_cgi downlink");
      t_downlink.start();
   }
   //----------------------------------------------------------------------------------------------

   WebConnection get_connection(boolean isUplink) {
      return get_connection(isUplink, 0);
   }
   //----------------------------------------------------------------------------------------------

   WebConnection get_connection(boolean isUplink, int length) {
      String config_tunnelhost = ems.newConfig.get(Config.TUNNELHOST, "");

      String host = config_tunnelhost;
      int pos = host.indexOf('/');
      if (pos >= 0)
         host = host.substring(0, pos);

      int port = (int)ems.newConfig.get(Config.TUNNELPORT, 0);

      String suffix = null;
      String uri = null;

      if (isUplink && length == 0) {
         System.out.println("DEPRECATED! Don't use length=0 in an uplink!");
         try {
            throw new Exception("stack trace");
         } catch (Exception e) {
            e.printStackTrace();
         }
      }


      if (config_tunnelhost.indexOf('/') > 0) {
         int posslash = config_tunnelhost.indexOf('/');
         if (posslash >= 0) {
            host = config_tunnelhost.substring(0, posslash);
            uri = config_tunnelhost.substring(posslash);
            int poscol = host.indexOf(':');
            if (poscol > 0) {
               port = Misc.extractInt(host.substring(poscol+1));
               host = host.substring(0, poscol);
            }
         }
      }

      WebConnection wc = new WebConnection(ems.dump);

      if (!(boolean)ems.newConfig.get(Config.FOLLOW_SERVER_RECOMMENDATIONS, false))
         current_server = config_tunnelhost;

      wc.fool_pix((boolean)ems.newConfig.get(Config.FOOL_PIX,false));
      wc.setProtocol("http");

      if ((boolean)ems.newConfig.get(Config.USE_HTTP11, false))
         wc.setHTTP11();
      else
         wc.setHTTP10();

      wc.setIPVersion((int)ems.newConfig.get(Config.SERVER_CONNECTION_PROTOCOL,0));
      wc.setAvoidDNS((boolean)(ems.newConfig.get(Config.AVOID_DNS,false)));

      if (isUplink) {
         wc.setMethod("POST");
         suffix = "cgi";
      } else {
         wc.setMethod("GET");
         suffix = "html";
      }

      wc.setTarget(U2.decode(host), port);

      if ((boolean)ems.newConfig.get(Config.USE_HTTP11,false))
         wc.setHTTP11();
      else
         wc.setHTTP10();

      if (ems.newConfig.get(Config.PROXYHOST) != null && (int)ems.newConfig.get(Config.PROXYPORT,0) != 0) {
         wc.setProxy(
            ems.newConfig.get(Config.PROXYHOST),
            (int)ems.newConfig.get(Config.PROXYPORT, 0));
         wc.setProxyType(ems.newConfig.get(Config.PROXYTYPE));
         if (ems.newConfig.get(Config.PROXYUSER) != null) {
            wc.setProxyAuth(
               ems.newConfig.get(Config.PROXYUSER),
               ems.newConfig.get(Config.PROXYPASS),
               ems.newConfig.get(Config.PROXYDOMAIN),
               ems.newConfig.get(Config.PROXYAUTH));
         }
      }

      if (ems.newConfig.get(Config.USERAGENT) != null)
         wc.setUserAgent(ems.newConfig.get(Config.USERAGENT));
      String sep = null;

      if (isUplink) {
         if (codec_uplink == null) {
            codec_uplink = new CoDec_HTML();
            codec_uplink.setRandomSep();
         }

         sep = codec_uplink.getSep();
         // The multipart boundary in the header leaves out the leading "--" that the body uses in
         // front of each separator.
         if (sep.charAt(0) == '-' && sep.charAt(1) == '-')
            sep = sep.substring(2);
      } else {
         // Each downlink request gets a fresh codec. The uplink codec is only created here if none
         // exists yet, because uplinkThread replaces it on every POST.
         codec_downlink = new CoDec_HTML();
      }

      // with an explicit URI, the session id is passed as a query parameter

      StringBuilder sb = new StringBuilder(256);
      // With an explicit URI, the session id goes into a query parameter and the server name is
      // not updated. Without one, the path is /<sid>.cgi for the uplink and /<sid>.html for the
      // downlink.
      if (uri != null) {
         sb.append(uri);
         sb.append('?');
         sb.append(genSidTag(isUplink));
         sb.append('=');
         sb.append(session_id_connect);
         dont_update_servername = true;
      } else {
         sb.append('/');
         sb.append(session_id_connect);
         sb.append('.');
         sb.append(suffix);
      }
      uri = sb.toString();

      wc.setURI(uri);

      if (isUplink) {
         // A negative length leaves out Content-Length. A length of 0 is still sent as a header,
         // but it triggers the deprecation trace above.
         if (length >= 0)
            wc.addHeader("Content-Length", ""+length);

         wc.addHeader("Content-Type", "multipart/form-data; boundary="+sep);
      }

      wc.addHeader("Accept", "text/html");
      wc.addHeader("Pragma", "no-cache");
      wc.addHeader("X-Via", "direct 0.0.0.0 0");

      // set additional headers from outside

      Map<String,String> ahs = ems.newConfig.get(Config.HEADER);
      String[] ah = new String[ahs.size()];
      int i = 0;
      for (Map.Entry<String,String> entry : ahs.entrySet())
         ah[i++] = entry.getKey() + ": " + entry.getValue();
      wc.setAdditionalHeaders(ah);

      wc.setTweaks(ems.newConfig.get(Config.TWEAKS));

      return wc;
   }
   //----------------------------------------------------------------------------------------------

   private void uplink_close() {
      try {
         if (uplink != null)
            uplink.close();
         uplink = null;
      } catch (IOException e) {
      }
      signalConnectionStateChanged();
      if (flag_test)
         stop_uplink = true;
   }
   //----------------------------------------------------------------------------------------------

   void resetKeepalive()  {
      to_keepalive.reschedule(keepalive);
   }
   //----------------------------------------------------------------------------------------------

   void stopKeepalive() {
      if (to_keepalive != null) {
         try {
            to_keepalive.cancel();
         } catch (NullPointerException e) {}
      }
   }
   //----------------------------------------------------------------------------------------------

   @Override
   void setKeepaliveInterval(int kai) {
      if (kai == 0)
         return;

      // The interval is clamped to 500..120000 ms before it is stored and sent. A kai of 0 is
      // ignored entirely and no frame is sent.
      if (kai < 500)
         kai = 500;
      else if (kai > 120000)
         kai = 120000;

      keepalive = kai;

      byte[] data = Integer.toString(kai).getBytes(Charsets.UTF_8);
      // Frame type 26 carries the new interval as decimal text to the peer.
      Frame f = Frame.getInstance(Frame.FRAME_KEEPALIVE_INTERVAL, data);
      sendFrame(f);

      // Fires a keepalive almost immediately so the new interval is sent out and takes effect
      // right away.
      if (to_keepalive != null)
         to_keepalive.reschedule(50);
   }
   //----------------------------------------------------------------------------------------------

   @Override
   void processKeepaliveInterval(Frame f) {
      String kai = f.getString();
      if (kai == null)
         return;

      int ki = Misc.extractInt(kai);
      // A keepalive interval of 0 means the server disabled keepalive. The downlink timeout then
      // falls back to a fixed 30000 ms.
      if (ki == 0) {
         // disabled keepalive
         downlinkTimeout = 30000;
      } else {
         // The downlink timeout is 1.5 times the keepalive interval, but always at least 3000 ms
         // above it. For example, ki 4000 gives 6000, which is raised to 7000; ki 20000 gives
         // 30000.
         int cto = (int)(ki * 1.5);
         if (cto - ki < 3000)
            cto = ki+3000;
         if (cto < 3000)
            cto = 3000;

         downlinkTimeout = cto;
      }
      return;
   }
   //----------------------------------------------------------------------------------------------

   @Override
   public void setRunqState(int state) { runq_state = state; }
   @Override
   public int getRunqState() { return runq_state; }
   @Override
   public void runq_setName(String name) { runq_name = name; }
   @Override
   public String runq_getName() { return runq_name; }

   @Override
   public void runq_run(int hint) {
      switch(hint) {
         case RUNQ_UPLINK:
            uplinkThread();
            break;
         default:
            super.runq_run(hint);
      }
   }
   //----------------------------------------------------------------------------------------------

   void triggerUplink() {
      // While a POST is in progress, no new trigger is scheduled. uplinkThread triggers again
      // itself when it finishes.
      if (inUplink > 0)
         return;

      int delay = uplink_maxdelay;
      // The delay is the smallest of three values: maxdelay by default, mindelay when the queue
      // holds at least threshold frames or data that wants the minimum delay, and urgentdelay when
      // there is urgent data. A negative urgentdelay turns off the urgent path.
      if (uplink_threshold > 0 && sendq.size() >= uplink_threshold || sendq.containsMinDelayData())
         delay  = Math.min(delay, uplink_mindelay);

      if (uplink_urgentdelay >= 0 && sendq.urgentData())
         delay = Math.min(delay, uplink_urgentdelay);
      triggerUplink(delay);
   }
   //----------------------------------------------------------------------------------------------

   void triggerUplink(int delay) {
      if (inUplink > 0)
         return;

      try {
         to_uplink.advance(delay);
      } catch (NullPointerException e) {}
   }
   //----------------------------------------------------------------------------------------------

   void fireUplink() {
      if (stop_uplink)
         return;

      TimeOuterFirer.fire(this, RUNQ_UPLINK);
   }
   //----------------------------------------------------------------------------------------------

   @Override
   public void timeout(TimeOuter timeouter) {
      if (timeouter == to_uplink) {
         if (stop_uplink)
            return;
         uplinkThread();
      } else if (timeouter == to_keepalive) {
         Frame f = Frame.getInstance(Frame.FRAME_KEEPALIVE);
         sendq.enqueue(f);
         triggerUplink();
      } else if (timeouter == to_downlink) {
         if (t_downlink != null && downlink != null) {
            downlink_close();
            t_downlink.interrupt();
         }
      } else if (timeouter == to_retry) {
         downlink_close();
         t_downlink.interrupt();
         stopKeepalive();
         ems.connectionFailed();
      } else if (timeouter == to_adjust) {
         adjustUplinkBwToPOSTLength();
      } else {
         super.timeout(timeouter);
      }
   }
   //----------------------------------------------------------------------------------------------

   void uplinkThread() {
      // inUplink is counted outside the mutex, so triggers that arrive while a POST waits on the
      // lock are suppressed too. Every return path must decrement it. The return on standby below
      // does not decrement it.
      inUplink++;

      synchronized (mutex_uplink) {
         // nothing to send, what on earth are we doing here anyway?
         if (sendq.size() == 0) {
            try {
               // With an empty queue the uplink polls again later, so no POST with an empty body
               // is ever sent.
               to_uplink.reschedule(UPLINK_DELAY_LONG);
            } catch (NullPointerException e) {}
            inUplink--;
            return;
         }

         int sleep;
         InputStream is = null;
         OutputStream os = null;
         byte[] sendbuffer = new byte[25000];

         // set up a fresh codec for this POST

         codec_uplink = new CoDec_HTML();
         codec_uplink.setRandomSep();
         codec_uplink.clearTX();

         if ((boolean)ems.newConfig.get(Config.ENCRYPTION,false)) {
            StringBuilder sb = new StringBuilder(64);

            sb.append(session_id);
            sb.append("uplink");

            if ((boolean)ems.newConfig.get(Config.AES,false))
               txd = new de.priritor.ems.DisguiserAES(sb.toString());
            else
               txd = new de.priritor.ems.DisguiserRandom(sb.toString());
            codec_uplink.setTXDisguiser(txd);
         }

         int resched;
         StringBuilder ulb = new StringBuilder(64*1024);
         ArrayList<Frame> frames = new ArrayList<>(sendq.size());

         int lp  = 0;
         if (profile != null)
            lp = profile.actual_bw_uplink / 8;

         // The POST size is capped by the profile's uplink bandwidth in bytes (bits / 8), with a
         // floor of 1000. For example, 64000 bits/s gives lp 8000, which is used only if
         // length_post is at least 8000. Otherwise length_post is used, and 0 means no cap on the
         // loop.
         if (lp != 0 && length_post >= lp) {
            if (lp < 1000)
               lp = 1000;
         } else {
            lp = length_post;
         }

         // fill a POST up to lp
         while (sendq.size() != 0 && (lp == 0 || lp > ulb.length())) {
            resetKeepalive();
            Frame f;

            if (rekeyFlag) {
               f = generateRekeyFrame();
            } else {
               f = sendq.dequeue();
               if (f != null)
                  frames.add(f);
            }

            if (f == null)
               break;

            int l = codec_uplink.Client_encode(sendbuffer, f);

            ulb.append(new String(sendbuffer, 0, l, Charsets.US_ASCII));

            // a rekey frame has been encoded: reseed the disguiser

            int t = f.getType();
            // Type 18 is the rekey frame. The disguiser is reseeded only after that frame has been
            // encoded with the old key, so the far side can decode it before switching. rekeyFlag
            // is cleared here so only one rekey frame goes into a POST.
            if (t == 18) {
               txd.seed(session_id, encryption_secret, f.getDataBuffer(), f.getDataLength());
               rekeyFlag = false;
            }
         }

         // If standby was detected, the frames already dequeued are dropped, not requeued.
         boolean was_paused = detectStandby();
         if (was_paused)
            return;

         boolean allfine = true;
         resched = downlink_reconnect_delay;

         if (ulb.length() == 0) {
            allfine = false;
            resched = UPLINK_DELAY_LONG;
         }

         WebConnection wc = null;
         if (allfine) {
            wc = get_connection(true, ulb.length());
            boolean o = false;
            try {
               o = wc.request((int)ems.newConfig.get(Config.CONNECT_TIMEOUT,0), true);
               if (o == false) {
                  allfine = false;
                  resched = uplink_maxdelay;
               }
            } catch (UnknownHostException e) {
               if (!flag_test)
                  Log.getLog().error(Xlate.get("SC_UNKNOWN_HOST", current_server));
               stop_uplink = true;
               allfine = false;
            } catch (Exception e) {
               stop_uplink = true;
               allfine = false;
            }
         }

         if (allfine) {
            tweak_keepalive = wc.getTweakKeepalive();
            addConnectedVia(wc.connectedVia());
            uplink = wc.getSocket();
            if (uplink == null) {
               allfine = false;
               resched = (int)ems.newConfig.get(Config.RECONNECT_DELAY, 5000);
            }
         }

         if (allfine) {
            try {
               uplink.setTcpNoDelay(true);
               if (OsArchHelper.windows) {
                  uplink.setReceiveBufferSize(262144);
                  uplink.setSendBufferSize(262144);
               }
               is = uplink.getInputStream();
               os = uplink.getOutputStream();
            } catch (IOException e) {
               allfine = false;
               resched = (int)ems.newConfig.get(Config.RECONNECT_DELAY, 5000);
            }
         }

         if (allfine) {
            reportConnectionMethod(wc);
            try {
               writecounter = 0;
               byte[] body = ulb.toString().getBytes(Charsets.US_ASCII);

               write_and_count(os, body);
            } catch (IOException e) {
               allfine = false;
               if (!flag_test)
                  resched = (int)ems.newConfig.get(Config.RECONNECT_DELAY, 5000);
            } catch (IllegalArgumentException e) {
               // the body exceeded length_post
               allfine = false;
               resched = (int)ems.newConfig.get(Config.RECONNECT_DELAY, 5000);
            }

            if (allfine)
               resetKeepalive();
         }


         int bytes;
         byte[] buffer = new byte[4096];
         int pos = 0;
         bytes = 0;

         boolean error = !allfine;

         // a timer closes the uplink socket if the reply takes too long

         if (allfine) {
            // This timer is bound to the uplink socket and closes it after 5 s. That unblocks the
            // reply read below if the proxy never answers.
            TimeOuter to = TimeOuterFactory.create("CGI uplink close");
            to.init(uplink);
            to.reschedule(5000);

            try {
               bytes = is.read(buffer, pos, buffer.length-pos);
            } catch (IOException e) {
               error = true;
               allfine = false;
            }
         }

         // receive uplink reply

         if (allfine) {
            if (bytes < 0) {
               error = true;
               allfine = false;
            } else if (bytes == 0) {
               allfine = false;
            } else {
               receivedBytes(bytes);
               pos += bytes;
            }
         }

         // Looks for the blank line that ends the headers, counting CR-LF pairs as one newline.
         // The result is not used later.
         if (allfine) {
            int cnt = 0;
            for (int p = 0; p < pos; p++) {
               if (buffer[p] == '\n') {
                  cnt++;
                  if (cnt >= 2)
                     break;
               } else if (buffer[p] != '\r') {
                  cnt = 0;
               }
            }

            // see what the proxy thinks about our request

            if (ems.dump != null) {
               if (bytes != 0)
                  ems.dump.dump("Server Response uplink", new String(buffer, 0, bytes, Charsets.ISO_8859_1));
            }

            if (error) {
               Log.getLog().debug("closing uplink and rescheduling");
               allfine = false;
               resched = (int)ems.newConfig.get(Config.RECONNECT_DELAY, 5000);
            }
         }

         // Only the status line of the reply is parsed. Its second token is the HTTP code, and a
         // token that is not numeric throws NumberFormatException out of this method.
         if (allfine && bytes != 0) {
            bytes = pos;
            for (pos = 0; pos < bytes; pos++) {
               if (buffer[pos] == '\n' || buffer[pos] == '\r')
                  break;
            }

            String line = new String(buffer, 0, pos);
            StringTokenizer st = new StringTokenizer(line, " \t");
            if (!st.hasMoreTokens())
               allfine = false;
            else
               st.nextToken();
            if (!st.hasMoreTokens())
               allfine = false;
            if (allfine) {
               int ec = Integer.parseInt(st.nextToken());

               if (ec == 413 || ec == 500) {
                  uplink_close();

                  if (length_post >= (int)ems.newConfig.get(Config.MINIMUM_POST_SIZE,0)) {
                     // Shrinks the POST limit by a fifth each time the proxy rejects a body as too
                     // big, e.g. 100000 becomes 80000. The shrinking only happens while
                     // length_post is still at least MINIMUM_POST_SIZE; below that, the uplink
                     // stops for good.
                     length_post *= 0.8;

                     if (!flag_test) {
                        StringBuilder sb = new StringBuilder(128);
                        sb.append("Proxy says POST too big, trying with smaller size ");
                        sb.append(length_post);
                        Log.getLog().debug(sb);
                     }
                  } else {
                     if (!flag_test)
                        Log.getLog().error("Proxy has very tough POST size limitation, we really cannot do much about it");
                     stop_uplink = true;
                  }

                  auth_sent = false;
                  // After a POST is rejected for size, the retry comes almost at once, using the
                  // reduced size.
                  resched = 10;
                  allfine = false;
               } else if ((ec >= 200 && ec <=299) || ec == 100) {
                  uplinkLastReply = System.currentTimeMillis();
               } else {
                  if (!flag_test) {
                     StringBuilder sb = new StringBuilder(128);
                     sb.append("Your proxy complained, will try again: ");
                     sb.append(line);
                     Log.getLog().warn(sb);
                  }

                  resched = (int)ems.newConfig.get(Config.RECONNECT_DELAY, 5000);
                  allfine = false;
               }
            }
         }

         // Frames are pushed back in reverse so the queue gets them back in their original order.
         // Rekey frames are never in frames, so they are not requeued. In test mode nothing is
         // requeued.
         if (!allfine && !flag_test) {
            for (int i = frames.size()-1; i >= 0; i--)
               sendq.pushback(frames.get(i));
         }

         uplink_close();

         sleep = calculateSleep(null, ulb.length());

         // The sleep runs out its full remaining time even when interrupted, taking off the time
         // already slept.
         while (sleep > 0) {
            long now = System.currentTimeMillis();
            try {
               Thread.sleep(sleep);
               sleep = 0;
            } catch (InterruptedException e) {
               sleep -= System.currentTimeMillis()-now;
            }
         }

         inUplink--;

         if (!allfine) {
            try {
               to_uplink.reschedule(resched);
            } catch (NullPointerException e) {}
            return;
         }

         // Success with frames still queued means the next POST is scheduled right away, at the
         // minimum delay.
         if (sendq.size() > 0 && inUplink == 0)
            triggerUplink(uplink_mindelay);
         return;
      }
   }
   //----------------------------------------------------------------------------------------------

   /**
   * adapt the uplink bandwidth to the POST size when one was detected.
   *
   */
   void adjustUplinkBwToPOSTLength() {
      if (profile == null)
         return;

      int recommended_bw = 0;
      // length_post is converted to bits per second, e.g. 50000 bytes gives 400000 bit/s. The
      // value is only applied when it is below 4 Mbit/s and lower than the current uplink
      // bandwidth, or when that bandwidth is unknown.
      if (length_post < 100000000)
         recommended_bw = length_post * 8;

      if (recommended_bw > 0 && recommended_bw < 4000000 &&
            (recommended_bw < profile.actual_bw_uplink || profile.actual_bw_uplink == 0)) {
         StringBuilder sb = new StringBuilder(128);
         sb.append("Your proxy uses a tough POST size limitation, adjusting the uplink bandwidth to ");
         sb.append(recommended_bw);
         sb.append(" bits/sec");
         Log.getLog().warn(sb);
         ems.reduceUplinkBandwidth(recommended_bw);
      }
   }
   //----------------------------------------------------------------------------------------------

   private void downlink_close() {
      try {
         if (downlink != null)
            downlink.close();
         downlink = null;
      } catch (IOException e) {}

      if (flag_test)
         stop_downlink = true;

      // Waits before reconnecting, unless the downlink is stopping. This method is also called
      // from the timer callback, so the sleep happens on that thread.
      if (stop_downlink == false) {
         if (downlink_reconnect_delay > 0) {
            try {
               Thread.sleep(downlink_reconnect_delay);
            } catch (InterruptedException e) {}
         }
      }
   }
   //----------------------------------------------------------------------------------------------

   private void downlink_close_and_sleep() {
      downlink_close();

      try {
         Thread.sleep(downlink_reconnect_delay);
      } catch (InterruptedException e) {}
   }
   //----------------------------------------------------------------------------------------------

   void downlinkThread() {
      InputStream is = null;
      byte buffer[] = new byte[25000];
      int content_length = -1;

      while (stop_downlink == false) {
         if (downlink == null) {
            challenge = null;

            WebConnection wc = get_connection(false);

            try {
               wc.request(downlink_connect_timeout);
            } catch (UnknownHostException e) {
               if (!flag_test)
                  Log.getLog().error(Xlate.get("SC_UNKNOWN_HOST", current_server));
               stop_downlink = true;
               continue;
            } catch (Exception e) {
               if (flag_test) {
                  stop_downlink = true;
                  continue;
               }
               if (stop_downlink)
                  return;

               // only log and back off when a long connect timeout is configured

               if (downlink_connect_timeout > 5000) {
                  Log.getLog().debug(Xlate.get("SC_FAILED_AGAIN", current_server));
                  try {
                     Thread.sleep(downlink_reconnect_delay);
                  } catch (InterruptedException ie) {}
               }
               continue;
            }

            downlink = wc.getSocket();

            if (downlink == null)
               continue;

            // Any status other than 200 loops again without closing the socket. Because downlink
            // is then non-null, the next pass reads the error body as if it were data.
            if (wc.errcode() == 200) {
               downlinkLastReply = System.currentTimeMillis();
            } else {
               continue;
            }

            // Counts down the bytes in the response body. When it reaches exactly 0, the request
            // is closed so a new GET can start. Without a Content-Length header it stays negative
            // and never closes the request.
            content_length = -1;
            String conlen = wc.getReplyHeader("Content-Length");
            if (conlen != null)
               content_length = Misc.extractInt(conlen);

            try {
               downlink.setTcpNoDelay(true);
               if (OsArchHelper.windows) {
                  downlink.setReceiveBufferSize(262144);
                  downlink.setSendBufferSize(262144);
               }
               is = downlink.getInputStream();
            } catch (IOException e) {
               downlink_close_and_sleep();
               continue;
            }

            signalConnectionStateChanged();

            if ((boolean)ems.newConfig.get(Config.ENCRYPTION,false)) {
               StringBuilder sbe = new StringBuilder(64);
               sbe.append(session_id);
               sbe.append("downlink");

               if ((boolean)ems.newConfig.get(Config.AES,false))
                  rxd = new de.priritor.ems.DisguiserAES(sbe.toString());
               else
                  rxd = new de.priritor.ems.DisguiserRandom(sbe.toString());
               codec_downlink.setRXDisguiser(rxd);
            }
            // A new RX disguiser and a cleared decoder are set up for every GET, because each
            // downlink response starts a fresh stream.
            codec_downlink.clearRX();
         }

         if (stop_downlink == false && downlink != null) {
            int bytes = 0;
            try {
               bytes = is.read(buffer);
            } catch (IOException e) {
               if (!flag_test)
                  Log.getLog().notice("downlink failed, closing connection");
               if (profile != null)
                  downlink_close();
               else
                  downlink_close_and_sleep();
               continue;
            } catch (NullPointerException e) {
               downlink_close_and_sleep();
               continue;
            }

            if (bytes > 0) {
               receivedBytes(bytes);
               content_length -= bytes;

               Frame f = codec_downlink.Client_decode(buffer, bytes);

               // Every decoded frame restarts the inactivity timer. Any frames left in the buffer
               // are drained by calling decode with null.
               while (f != null) {
                  resetTimeout();
                  sleeptime = 1000;
                  auth_sent = true;
                  receiveFrame(f);

                  f = codec_downlink.Client_decode(null);
               }

               if (content_length == 0)
                  downlink_close();
               continue;
            }

            // the connection has been closed by the other side
            if (profile != null) {
               downlink_close();
            } else {
               downlink_close_and_sleep();
               uplink_close();
            }
         }
      }
   }
   //----------------------------------------------------------------------------------------------

   /*
   * Restart the downlink inactivity timer.
   */
   void resetTimeout() {
      to_downlink.reschedule(downlinkTimeout);
   }
   //----------------------------------------------------------------------------------------------

   void stopTimeout() {
      to_downlink.cancel();
   }
   //----------------------------------------------------------------------------------------------

   @Override
   public boolean sendFrame(Frame f, int hogIndex, boolean dontblock) {
      sendFrame_dump(f);
      // After a frame has been queued, the uplink trigger is scheduled with a delay that depends
      // on the queue contents.
      boolean queued = sendq.enqueue(f, null, hogIndex, dontblock);
      if (queued)
         triggerUplink();
      return queued;
   }
   //----------------------------------------------------------------------------------------------

   @Override
   public boolean isActive() {
      long now = System.currentTimeMillis();
      boolean result = true;
      // The link counts as active only if both directions have replied within the last 10 s.
      if (now-downlinkLastReply >= THRESHOLD_INACTIVE)
         result = false;
      if (now-uplinkLastReply >= THRESHOLD_INACTIVE)
         result = false;
      return result;
   }
   //----------------------------------------------------------------------------------------------

   @Override
   public String getServerConnectionLocalIP() {
      Socket s = uplink;
      if (s == null)
         s = downlink;
      if (s == null)
         return null;

      InetAddress ia = s.getLocalAddress();
      return ia.getHostAddress();
   }
   //----------------------------------------------------------------------------------------------

   /**
   * Stop everything. Tell the uplink thread to quit, interrupt the downlink
   * one.
   */
   @Override
   public void stopLink() {
      stop_uplink = true;
      stop_downlink = true;

      to_uplink.cancel();
      t_downlink.interrupt();

      // Gives the threads a short time to notice the stop flags before the sockets are closed
      // under them.
      try {
         Thread.sleep(200);
      } catch (InterruptedException e) {}

      try {
         if (uplink != null)
            uplink.close();
         if (downlink != null)
            downlink.close();
      } catch (NullPointerException | IOException e) {}

      to_adjust.cancel();
      to_retry.cancel();

      sendq.stop();
      super.stopThreads();
   }
   //----------------------------------------------------------------------------------------------

   void write(OutputStream os, byte[] b, int l) throws IOException {
      os.write(b, 0, l);
      sentBytes(l);
   }
   //----------------------------------------------------------------------------------------------

   void write(OutputStream os, byte[] b) throws IOException {
      os.write(b);
      sentBytes(b.length);
   }
   //----------------------------------------------------------------------------------------------

   void write_and_count(OutputStream os, byte[] b, int l) throws IOException {
      writecounter += l;
      // writecounter is zeroed before each POST body, so this limit applies per request. When
      // length_post is 0, any non-empty write throws, and uplinkThread catches this as
      // IllegalArgumentException.
      if (writecounter > length_post)
         throw new IllegalArgumentException("body limit exceeded");
      write(os, b, l);
   }
   //----------------------------------------------------------------------------------------------

   void write_and_count(OutputStream os, byte[] b) throws IOException {
      writecounter += b.length;
      // Same per-POST limit as the three-argument overload. The throw is what makes uplinkThread
      // push the frames back and reschedule.
      if (writecounter > length_post)
         throw new IllegalArgumentException("body limit exceeded");
      write(os, b);
   }
   //----------------------------------------------------------------------------------------------

   @Override
   void triggerTX() {
      triggerUplink();
   }
   //----------------------------------------------------------------------------------------------

   @Override
   boolean avoidServerHopping() {
      return uplink_cgihack;
   }
   //----------------------------------------------------------------------------------------------

   @Override
   public String getProtoName() {
      return "cgi";
   }
   //----------------------------------------------------------------------------------------------

   @Override
   public String getAdditionalConnectionInfo() {
      return null;
   }
   //----------------------------------------------------------------------------------------------

   @Override
   public boolean protocolUsesIVInsteadOfRekey() { return false; }

}
