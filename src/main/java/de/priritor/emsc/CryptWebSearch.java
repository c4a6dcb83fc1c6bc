/*
 * Fetches a list of server addresses from a fixed hint page with a plain HTTP GET and runs each
 * entry through RC4. The constructor does the whole fetch synchronously unless the TWEAKS config
 * entry is set; results and any error text are read afterwards through getResults and getProblem.
 * The request honours the configured proxy, user agent and extra headers, and reports progress
 * through the optional SearchStatus. The RC4 key joins the reply's X-Key header with a built-in
 * second part. The chosen URI decides whether entries are dotted quads or base64 blobs.
 */
package de.priritor.emsc;

import de.priritor.Log;
import de.priritor.Misc;
import de.priritor.MyBase64;
import de.priritor.RC4;
import de.priritor.emsc.lang.Xlate;
import de.priritor.utils.Charsets;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CryptWebSearch
{
    static final boolean DEBUG = true;
    static final String PAGESERVER = "www.hintpage.example";
    static final int PAGESERVERPORT = 80;
    static final int TIMEOUT = 10000;
    static final String URI = "/freedom-servers-19283746.cgi";
    static final String URI6 = "/freedom-servers-04071776.cgi";
    static final String key2 = "<KEY2_PLACEHOLDER>";
    EMS ems;
    Config config;
    ArrayList<String> servers;
    SearchStatus status;
    String problem = null;
    String type;
    String uri;
    boolean dontrun;
 
    public CryptWebSearch(
        EMS ems, Config config, SearchStatus status)
    {
        // Defaults to the dotted-quad URI and the status label for direct servers.
        this(ems, config, status, URI, "SS_DirectServers");
    }

    public CryptWebSearch(
            EMS ems, Config config, SearchStatus status, String uri, String type)
    {
        super();
        this.ems = ems;
        this.config = config;
        this.status = status;
        this.uri = uri;
        this.type = type;
        servers = new ArrayList<String>(1);
        // Any TWEAKS entry skips the fetch entirely, and getResults then returns an empty array
        // instead of null.
        if (config.get(Config.TWEAKS) != null)
        {
            this.dontrun = true;
            return;
        }
        askWebPageAboutServers();
    }

    /**
     * Returns an empty array when the fetch was skipped, null when it ran but gathered nothing,
     * otherwise the servers in reply order.
     */
    public String[] getResults()
    {
        if (dontrun)
            return new String[0];
        if (servers.isEmpty())
            return null;
        String[] s = new String[servers.size()];
        servers.toArray(s);
        return s;
    }

    public String getProblem()
    {
        return problem;
    }

    /**
     * Logs the URL at debug level and returns it unchanged; useproxy does not affect the result.
     */
    String makeSearchCmd(boolean useproxy, String url)
    {
        String cmd;
        cmd = url;
        Log.getLog().debug("GET: " + cmd);
        return cmd;
    }
  
    @SuppressWarnings("boxing")
	private void askWebPageAboutServers()
    {

        String url = uri;
        WebConnection wc = new WebConnection(ems.dump);
        if (status != null)
            status.SearchStatus_text_detail(
                Xlate.get(
                    "SS_SearchingFor", Xlate.get(type)));

        /*
         * contact the hint page server with GET
         */
        boolean useproxy = false;
        String host = PAGESERVER;
        int port = PAGESERVERPORT;
        // A proxy is used only when its host is set and its port is nonzero.
        if ((config.get(Config.PROXYHOST) != null) &&
            (config.get(Config.PROXYPORT, Integer.valueOf(0)) != 0))
        {
            useproxy = true;
            wc.setProxy(
                config.get(Config.PROXYHOST),
                config.get(Config.PROXYPORT, Integer.valueOf(0)));
            wc.setProxyType(config.get(Config.PROXYTYPE));
            // Credentials are passed only when both user and password exist; domain and auth
            // scheme may be null.
            if ((config.get(Config.PROXYUSER) != null)
                && (config.get(Config.PROXYPASS) != null))
            {
                wc.setProxyAuth(
                    config.get(Config.PROXYUSER),
                    config.get(Config.PROXYPASS),
                    config.get(Config.PROXYDOMAIN),
                    config.get(Config.PROXYAUTH));
            }
        }
        if (config.get(Config.USERAGENT) != null)
        {
            wc.setUserAgent(config.get(Config.USERAGENT));
        }
        String search = makeSearchCmd(useproxy, url);
        wc.fool_pix(
            config.get(Config.FOOL_PIX, Boolean.valueOf(false)));
        wc.setProtocol("http");
        wc.setTarget(host, port);
        wc.setURI(search);
        wc.setMethod("GET");
        // HTTP/1.0 with Connection: close lets the body be read line by line until the server ends
        // the stream.
        wc.setHTTP10();
        Map<String, Object> headers = new HashMap<String, Object>();
        headers.put("Connection", "close");
        wc.setHeaders(headers);
        /** add additional user defined headers */
        Map<String,String> ahs = ems.newConfig.get(Config.HEADER);
        {
            // Each configured extra header becomes a "Name: value" line.
            String[] ah = new String[ahs.size()];
            int j = 0;
    		for (Map.Entry<String, String> entry : ahs.entrySet()) {
    			ah[j++] = entry.getKey()+": "+entry.getValue();
    		}
            wc.setAdditionalHeaders(ah);
        }
        if (status != null)
            status.SearchStatus_text_detail(Xlate.get("SS_RequestingHintPage"));
        try
        {
            // Any exception here ends the search silently, leaving problem null and servers empty.
            wc.request(TIMEOUT);
        }
        catch (Exception e)
        {
            return;
        }
        int ec = wc.errcode();
        // Only 2xx codes go on to parsing; e.g. 302 divides to 3 and is reported as an error.
        if ((ec / 100) != 2)
        {
            if (status != null)
                status.SearchStatus_text_detail(
                    Xlate.get(
                        "SS_ReceivedAnError", Integer.valueOf(ec), wc.errtext()));
            return;
        }
        if (status != null)
            status.SearchStatus_text_detail(Xlate.get("SS_ParsingHintPage"));
        /* now analyse the reply */
        String key1 = wc.getReplyHeader("X-Key");
        // Without the X-Key header no key can be built, so the reply counts as malformed.
        if (key1 == null)
        {
            if (status != null)
                status.SearchStatus_text_detail(
                    Xlate.get("SS_ReceivedMalformedReply"));
            return;
        }
        final String key = key1 + key2;
        // One RC4 instance serves all entries, so its keystream carries on from entry to entry and
        // entries must be handled in reply order.
        RC4 rc4 = new RC4(key); // the decryption key
        try
        {
            Socket s = wc.getSocket();
            // The body is read straight from the request's socket. Each line is cut at its first
            // carriage return and split on whitespace into entries.
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            String line;
            while ((line = in.readLine()) != null)
            {
                int rpos = line.indexOf('\r');
                if (rpos >= 0)
                    line = line.substring(0, rpos);
                String[] se = Misc.StringSplitWhitespace(line);
                for (int i=0; i<se.length; i++)
                {
                  String false_ip = se[i];
                  String correct_ip = null;
                  // The entry format depends on which URI constant this search was built with; for
                  // any other uri nothing is added.
                  if (this.uri == URI)
                    correct_ip = mangle_ip(rc4, false_ip);
                  else if (this.uri == URI6)
                    correct_ip = mangle_ip6(rc4, false_ip);
                  if (correct_ip != null)
                    servers.add(correct_ip);
                }
            }
            s.close();
        }
        catch (IOException e)
        {
            // Entries gathered before the failure stay in servers, and problem records the kind of
            // failure.
            problem = "I/O error";
        }
        catch (Exception e)
        {
            problem = "see stack trace";
            e.printStackTrace();
        }
        if (status != null)
            status.SearchStatus_text_detail(Xlate.get("Done"));
        return;
    }

  /**
   * Takes four dot-separated numbers as bytes, runs them through RC4 and prints the results as
   * unsigned decimals, so a byte of -1 prints as 255. Input without exactly four parts returns
   * null without advancing the keystream.
   */
  public static String mangle_ip(RC4 rc4, final String false_ip)
  {
    String[] ips = Misc.StringSplit(false_ip, '.');
   
    if (ips.length != 4) //malformed => discard
      return null;
    byte[] ip = new byte[4];
    for (int i=0; i<4; i++)
      ip[i] = (byte) Misc.extractInt(ips[i]);
    rc4.doCrypto(ip);
    
    //convert to ASCII representation but return the corrected value
    for (int i=0; i<4; i++)
      ips[i] = ""+(ip[i]&0xFF);

    String correct_ip = ips[0] + '.' + ips[1] + '.' + ips[2] + '.' + ips[3];
    return correct_ip;
  }

  /**
   * Base64-decodes the entry, runs every byte through RC4 and reads the result as UTF-8 text,
   * returned as the address string unchecked.
   */
  public static String mangle_ip6(RC4 rc4, final String false_ip)
  {
    // here, we have to assume that the decrypted value yields an IP address
	byte[] cr = MyBase64.base64ToByteArray(false_ip);
	rc4.doCrypto(cr);
	String correct_ip = null;
	correct_ip = new String(cr, 0, cr.length, Charsets.UTF_8);
	return correct_ip;
  }
};
