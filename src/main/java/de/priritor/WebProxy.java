/*
 * Serves one client connection as an HTTP proxy. run reads request header lines into the input
 * buffer, unfolds continuation lines, parses the headers and passes them to processRequest, which
 * may require authentication and then dispatches on the method. CONNECT opens a tunnel through the
 * connector and hands the socket to interconnect. Every other method rewrites the request line
 * into origin form, forwards the headers and a fixed-length or chunked body, and relays the origin
 * response back through the second buffer. The buffers, the authenticator and the upstream
 * connection persist across requests on one keep-alive connection, and an inactivity timer stops
 * the proxy when it fires.
 */
package de.priritor;

import de.priritor.utils.Charsets;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives timer callbacks through timeout(TimeOuter); run must be called to do the actual work.
 */
public class WebProxy implements TimeOutable {
	private static final boolean DEBUG=false;
	
	/**
	 * Pushed onto to_inactivity whenever client data arrives or a response is written; an idle
	 * client connection is closed after this long.
	 */
	private static final int TIMEOUT_CLIENT_CONNECTION= 30000;		// 30 secs
	/**
	 * Handed to connector.interconnect for CONNECT tunnels, after the client inactivity timer has
	 * been cancelled.
	 */
	private static final int TIMEOUT_CONNECT_INACTIVITY=300000;		// 5 mins
	
    
    /**
     * Closed by stop() and at the end of run, which also unblocks a read that is waiting in run.
     */
    private final Socket s;
    private final IWebProxyConnector connector;
    private final IWebProxyAuthenticatorFactory authenticatorFactory;
    /**
     * Set on the first request when a factory exists and kept for the rest of the connection, so
     * later keep-alive requests skip the opaque-data lookup.
     */
    private IWebProxyAuthenticator authenticator;
    /**
     * Null before run and after cancelSocketTimeout(true); the helpers swallow the
     * NullPointerException, so calls in those states do nothing.
     */
    private TimeOuter to_inactivity;
    /**
     * Volatile so that a stop() made from another thread is seen by the loops in run and
     * processRequestHTTP.
     */
    private volatile boolean stop;

    /**
     * ib holds client bytes that have not yet been consumed and ob holds connector bytes; each
     * buffer has a fixed capacity of 8192 bytes.
     */
    private final Buffer ib=new Buffer();
    private final Buffer ob=new Buffer();
    
    private InputStream is;
    private OutputStream os;
    
	/**
	 * Shared by all instances so each proxy gets a distinct number.
	 */
	static final AtomicInteger ai=new AtomicInteger();
	
	/**
	 * an instance number to be used to map requests/responses in the
	 * debugging trace
	 */
    int instance=ai.incrementAndGet();
	
    /**
     * Bytes read from the socket before this object took over are put into ib, so they are parsed
     * as the start of the first request; append does no bounds check, so preload_length must not
     * exceed 8192.
     */
    public WebProxy(Socket socket, IWebProxyConnector wpc, IWebProxyAuthenticatorFactory wpaf, byte[] preload, int preload_offset, int preload_length) {
        s=socket;
        connector=wpc;
        authenticatorFactory=wpaf;
        if ((preload!=null) && preload_length>0) ib.append(preload, preload_offset, preload_length);
    }
    /**
     * Without preloaded bytes; a null factory means no authentication is ever asked for.
     */
    public WebProxy(Socket socket, IWebProxyConnector wpc, IWebProxyAuthenticatorFactory wpaf) {
    	this(socket, wpc, wpaf, null, 0, 0);
    }
    /**
     * Without an authenticator factory, so every request is passed on unauthenticated.
     */
    public WebProxy(Socket socket, IWebProxyConnector wpc) {
    	this(socket, wpc, null);
    }
    
    /**
     * Closing the socket also makes a blocked read in run fail or return, so the loops notice the
     * flag.
     */
    public void stop() {
        stop=true;
        try {
			s.close();
		} catch (IOException e) {}
    }
    
    /**
     * Restarts the 30 second countdown; does nothing once to_inactivity is null.
     */
    private void resetSocketTimeout() {
    	try {
    		to_inactivity.pushback(TIMEOUT_CLIENT_CONNECTION);
    	} catch (NullPointerException e) {}
    }
    /**
     * permanently=true drops the timer reference for good, used when the socket is handed to
     * interconnect or run is ending.
     */
    private void cancelSocketTimeout(boolean permanently) {
    	try {
    		to_inactivity.cancel();
    		if (permanently) {
    			to_inactivity=null;	// later calls end up in the NullPointerException handlers
    		}
    	} catch (NullPointerException e) {}
    }
    
    
/** timeout: stop the proxy */
    private void timeout() {
    	// Closes the client socket, which ends run.
    	stop();
    }

/** a timeout has occurred - 'to' indicates which one. re-implemented from 'TimeOutable' */
    @Override
    public void timeout(TimeOuter to) {
    	// Callbacks from any other TimeOuter are ignored, including the old timer after the field
    	// has been nulled.
    	if (to==to_inactivity) timeout();
    }
    
    /**
     * Blocks until the client connection ends, then closes the socket and disconnects the
     * connector.
     */
    public void run() {
        try {
            is = s.getInputStream();
            os = s.getOutputStream();
        } catch (IOException e) { return; }
        
        // The timer is created here and not in the constructor, so resetSocketTimeout has no
        // effect before run starts.
        to_inactivity=TimeOuterFactory.create("WebProxy inactivity timeout");
        to_inactivity.init(this);
        
        resetSocketTimeout();
        
        Main:
            while (!stop) {
	            try {
	                List<String> lines=new ArrayList<String>();
	                {
	                    Gather_Request_Lines:
                            while (!stop) {
    	                        // Returns null until a complete LF-terminated line is buffered.
    	                        String line=ib.getLine();
    	                        if (line==null) {
        		                    // Reads at most the free space in ib; with 8192 bytes buffered
        		                    // and no line end, the free space is zero, read returns 0 and
        		                    // the connection is ended, the same as at EOF.
        		                    int howmanybytes=ib.readFromInputStream(is);
        		                    if (howmanybytes>0) {
        		                        resetSocketTimeout();
        		                        continue Gather_Request_Lines;
        		                    }
        		                    else {
        		                        stop=true;
        		                        break Gather_Request_Lines;
        		                    }
    	                        }
    	                        // The empty line ends the header block and is not added, so lines
    	                        // never contains an empty string.
    	                        if (line.length()==0) break Gather_Request_Lines;
    	                        lines.add(line);
	                        }
	                }
	                if (stop) break Main;
	                // A blank line arriving before any request line ends the connection.
	                if (lines.isEmpty()) {
	                    stop=true;
	                    break Main;
	                }
	            
                    // now concatenate folded header lines
	                concatenateHeaderLines(lines);
	                	                
	                String request=lines.get(0);
	                List<Header> headers=new ArrayList<Header>();
	                {
	                    int l=lines.size();
	                    if (l>1) {
	                        for (int i=1; i<l; i++) {
	                            Header h=new Header();
	                            String line=lines.get(i);
	                            if (!h.fromLine(line)) {
	                                Log.getLog().info("bad header line in web proxy request: "+line);
	                                // response treats 400 as keep-alive, but the stop flag set
	                                // next ends the connection anyway.
	                                response(400, "Bad request");
	                                stop=true;
	                                break Main;
	                            }
	                            headers.add(h);
	                       }
	                    }
	                }
	                // processRequest returns true when the connection must close after this
	                // exchange.
	                if (processRequest(request, headers)) {
	                    stop=true;
	                    break Main;
	                }
	            } catch (IOException e) {
	                stop=true;
	                break Main;
	            }
	        }
        
        // Cancels the timer for good so that it cannot call stop() on a finished proxy.
        cancelSocketTimeout(true);
        
        try {
			s.close();
		} catch (IOException e) {}
		// A null connector only causes a swallowed NullPointerException here.
		try {
			connector.disconnect();
		} catch (NullPointerException e) {}
    }

    

    /**
     * A line starting with a space or tab is appended to the previous line with CRLF and a tab in
     * between, e.g. ["GET / HTTP/1.1", "X-A: a", " b"] becomes ["GET / HTTP/1.1", "X-A:
     * a\r\n\tb"]; i is only advanced when nothing was merged, so runs of continuation lines
     * collapse into one.
     */
    private void concatenateHeaderLines(List<String> lines) {
        Concatenate:
            for (int i=1; i<lines.size(); ) {	// note: initial request line is skipped
                String line=lines.get(i);
                // charAt(0) is safe because both gathering loops stop at the first empty line
                // without adding it.
                char c=line.charAt(0);
                if ((c==' ') || (c=='\t')) {
                    String prev=lines.get(i-1);
                    prev=prev+"\r\n\t"+line;
                    lines.set(i-1, prev);
                    lines.remove(i);
                }
                else {
                    i++;
                }
            }
    }
    

    
    
    
    /**
     * Exactly three whitespace-separated tokens: group 1 is the method, group 2 the request target
     * and group 3 the protocol version.
     */
    static final Pattern p_request=Pattern.compile("^(\\S+)\\s+(\\S+)\\s+(\\S+)$");
    /**
     * Splits at the last colon whose following text has no colon or ']', so "example.com:8443"
     * gives "example.com" and "8443", while "[::1]" does not match and is used whole as the host.
     */
    static final Pattern p_splithostport=Pattern.compile("^(.*):([^:\\]]+)$");

    /**
     * Returns true when the client connection must be closed after this request.
     */
    private boolean processRequest(String request, List<Header> headers) throws IOException {
    	Log.getLog().debug("web proxy request: "+request);
    	Matcher m=p_request.matcher(request);
        if (!m.matches()) {
            Log.getLog().info("syntactically bad web proxy request: "+request);
            response(400, "Bad request");
            return true;
        }
        
        String request_type=m.group(1);
        String scheme=m.group(2);
        String scheme_specific=m.group(3);
        
        // A Digest header must carry opaque data, which selects the authenticator; without one, or
        // for any other scheme, the factory is called with null.
        if ((authenticatorFactory!=null) && (authenticator==null)) {
        	Header pa=findHeader(headers, "Proxy-Authorization");
        	if (pa!=null) {
        		String value=pa.getValue();
        		if (value.startsWith("Digest")) {
        			HashMap<String,String> p=AbstractWebProxyAuthenticator.extractParams(value);
        			String opaque=p!=null ? p.get("opaque") : null;
        			// A 400 keeps the connection open, because response closes only on 5xx.
        			if (opaque==null) return response(400, "Bad request (opaque data must be returned in digest authentication)");
        			else authenticator=authenticatorFactory.getOrGenerateFromOpaqueData(opaque);
        		}
        		else {
        			// assume 'Basic'
        			authenticator=authenticatorFactory.getOrGenerateFromOpaqueData(null);
        		}
        	}
        	else {
        		authenticator=authenticatorFactory.getOrGenerateFromOpaqueData(null);
        	}
        }
        
        if (authenticator!=null) {
        	String hstring=null;
        	Header host=findHeader(headers, "Host");
        	if (host!=null) hstring=host.getValue();
	        // The Host value may be null when the request has no Host header.
	        if (authenticator.authenticationRequired(request_type, scheme, scheme_specific, hstring)) {
	        	boolean sendPAHeader=true;
	        	Header hauth=findHeader(headers, "Proxy-Authorization");
	        	if (hauth!=null) {
	        		if (authenticator.authenticationValid(request_type, hauth.getValue())) sendPAHeader=false;
	        		// Removed whether or not it was valid, so credentials for the proxy are never
	        		// forwarded upstream.
	        		removeHeader(headers, "Proxy-Authorization");	// always remove the "Proxy-Authorization" line
	        	}
	        	if (sendPAHeader) {
	        		List<Header> hdr=new ArrayList<Header>();
	        		String[] astrings=authenticator.getAuthenticationRequests();
	        		if (astrings!=null) {
	        			for (String astring:astrings) hdr.add(new Header("Proxy-Authenticate", astring));
	        		}
	        		// Content-Length 0 lets the client read the empty 407 on a connection that
	        		// stays open, since close is false.
	        		hdr.add(new Header("Content-Length", "0"));
	        		return response(407, "Proxy authentication required", hdr, false);
	        	}
	        }
        }
        
        // Method names are matched case-sensitively; anything else gets 501, and as a 5xx that
        // also closes the connection.
        if ("CONNECT".equals(request_type)) return processRequestCONNECT(scheme, scheme_specific, headers);
        else if ("GET".equals(request_type)) return processRequestGET(scheme, scheme_specific, headers);
        else if ("HEAD".equals(request_type)) return processRequestHEAD(scheme, scheme_specific, headers);
        else if ("POST".equals(request_type)) return processRequestPOST(scheme, scheme_specific, headers);
        else if ("PUT".equals(request_type)) return processRequestPUT(scheme, scheme_specific, headers);
        else if ("OPTIONS".equals(request_type)) return processRequestOPTIONS(scheme, scheme_specific, headers);
        else if ("TRACE".equals(request_type)) return processRequestTRACE(scheme, scheme_specific, headers);
        else if ("DELETE".equals(request_type)) return processRequestDELETE(scheme, scheme_specific, headers);
        else return response(501, "Not Implemented");
    }
    
    /**
     * Case-insensitive; returns the first match only.
     */
    private Header findHeader(List<Header> headers, String key) {
    	for (Header h:headers) {
    		if (key.equalsIgnoreCase(h.getKey())) return h;
    	}
    	return null;
    }
    private void removeHeader(List<Header> headers, String[] keys) {
    	for (String key:keys) removeHeader(headers, key);
    }
    private void removeHeader(List<Header> headers, List<String> keys) {
    	for (String key:keys) removeHeader(headers, key);
    }
    /**
     * Removes every header with that key, case-insensitively.
     */
    private void removeHeader(List<Header> headers, String key) {
    	Iterator<Header> i=headers.iterator();
    	while(i.hasNext()) {
    		Header h=i.next();
    		if (key.equalsIgnoreCase(h.getKey())) i.remove();
    	}
    }
    
    private static final String[] headersToBeRemovedForErrorResponses= {
    	"Content-Encoding", "Content-Language", "Content-Length", "Content-Location", "Content-MD5", "Content-Range", "Content-Type",
    	"Accept", "Accept-Encoding", "Accept-Charset", "Accept-Language", "Accept-Ranges",
    	"Age", "Authorization", "Date", "Expect", "From", "If-Modified-Since", "If-None-Match", "If-Range", "If-Unmodified-Since",
    	"Max-Forwards", "Proxy-Authorization", "Range", "Referer", "TE", "Transfer-Encoding", "User-Agent", "Vary"
    	};
    private void washRequestHeadersForErrorResponse(List<Header> headers) {
    	removeHeader(headers, headersToBeRemovedForErrorResponses);
    }
    
    /**
     * Writes the status line and headers as ISO-8859-1 and returns close, so callers can return
     * response(...) directly to tell run whether to end the connection.
     */
    private boolean response(int rc, String rt, List<Header> headers, boolean close) throws IOException {
    	StringBuilder sb=new StringBuilder();
    	sb.append("HTTP/1.1 ").append(rc).append(' ').append(rt);
    	Log.getLog().debug("web proxy response: "+sb.toString());
    	sb.append("\r\n");
    	
    	// add 'Date' header
    	addHeader(headers, new Header("Date", new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z").format(new Date())));
    	
    	// The Date header above is appended to the caller's list, which is mutated; Connection:
    	// close is added only when the connection is to end.
    	if (close) headers=addHeader(headers, new Header("Connection", "close"));
    	
    	{
    		int l=headers.size();
    		for (int i=0; i<l; i++) {
    			Header h=headers.get(i);
    			sb.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
    		}
    	}
    	sb.append("\r\n");
    	byte[] b=sb.toString().getBytes(Charsets.ISO_8859_1);
    	os.write(b);
    	// Any successful write to the client counts as activity.
    	resetSocketTimeout();
    	return close;
    }
    private boolean response(int rc, String rt, boolean close) throws IOException {
    	return response(rc, rt, new ArrayList<Header>(), close);
    }
    private boolean response(int rc, String rt) throws IOException {
    	// Closes on 5xx only, e.g. 502/100=5 closes while 404/100=4 keeps the connection.
    	return response(rc, rt, rc/100>=5);
    }
    
    
    private List<Header> addHeader(List<Header> hl, Header h) {
    	if (hl==null) hl=new ArrayList<Header>();
    	hl.add(h);
    	return hl;
    }
    
    /**
     * destination holds the request target, e.g. "example.com:8443"; without a port part, 443 is
     * used.
     */
    private boolean processRequestCONNECT(String destination, String scheme_specific, List<Header> headers) throws IOException {
        int remoteport=443;
        String remotehost;
        Matcher m=p_splithostport.matcher(destination);
        if (m.matches()) {
            remotehost=m.group(1);
            String rp=m.group(2);
            try {
                remoteport=Integer.parseInt(rp);
            } catch (NumberFormatException e) {
                // A non-numeric port gets 400 and keeps the connection for another request.
                response(400, "Bad request");
                return false;
            }
        }
        else {
            remotehost=destination;
        }
         
        connector.connect(null, remotehost, remoteport);
        if (connector.isConnected()) {
            // The 200 is sent before any tunnelled data, so the client knows the tunnel is open.
            response(200, "Connected");
            // pass on anything the client has already sent
            ib.flushToConnector(connector);
            // The tunnel uses interconnect's own inactivity limit, so the client timer must not
            // close the socket meanwhile.
            cancelSocketTimeout(true);
            // now push data in both directions, no analysis anymore..
            connector.interconnect(s, true, TIMEOUT_CONNECT_INACTIVITY);
            // After this returns, run closes the client socket and disconnects the connector.
            return true;
        }
        else {
            int ec=connector.getErrorCode();
            String em=connector.getErrorMessage();
            // The connector's error code becomes the status, so the connection closes only when
            // that code is 5xx.
            return response(ec, em);
        }
    }
    
    
//
// handling of request methods
//    
    private boolean processRequestGET(String scheme, String scheme_specific, List<Header> headers) throws IOException {
        return processRequestHTTP(scheme, scheme_specific, headers, "GET");
    }
    private boolean processRequestHEAD(String scheme, String scheme_specific, List<Header> headers) throws IOException {
        return processRequestHTTP(scheme, scheme_specific, headers, "HEAD");
    }
    private boolean processRequestPOST(String scheme, String scheme_specific, List<Header> headers) throws IOException {
        return processRequestHTTP(scheme, scheme_specific, headers, "POST");
    }
    private boolean processRequestPUT(String scheme, String scheme_specific, List<Header> headers) throws IOException {
        return processRequestHTTP(scheme, scheme_specific, headers, "PUT");
    }
    private boolean processRequestOPTIONS(String scheme, String scheme_specific, List<Header> headers) throws IOException {
        return processRequestHTTP(scheme, scheme_specific, headers, "OPTIONS");
    }
    private boolean processRequestTRACE(String scheme, String scheme_specific, List<Header> headers) throws IOException {
        return processRequestHTTP(scheme, scheme_specific, headers, "TRACE");
    }
    private boolean processRequestDELETE(String scheme, String scheme_specific, List<Header> headers) throws IOException {
        return processRequestHTTP(scheme, scheme_specific, headers, "DELETE");
    }
    

    
    /**
     * scheme holds the absolute request target, scheme_specific the protocol version and request
     * the method name.
     */
    private boolean processRequestHTTP(String scheme, String scheme_specific, List<Header> headers, String request) throws IOException {
        URL url;
        try {
            url=new URL(scheme);
        } catch (MalformedURLException e) {
            response(400, "Bad request (malformed URL)");
            return false;
        }
        
        String remotehost=url.getHost();
        int remoteport=url.getPort();
        
        // getPort gives -1 when the URL has no port; getDefaultPort then supplies the scheme's
        // port, e.g. 80 for http.
        if (remoteport==-1) remoteport=url.getDefaultPort();
        // Only ports 1 to 65534 pass this check.
        if (remoteport<=0 || remoteport>=65535) {
        	response(400, "Bad request (bad port)");
            return false;
        }
        
        // An open upstream connection is reused only for the same host and port, otherwise it is
        // dropped and reopened.
        if (connector.isConnected()) {
        	if (!connector.isConnectedTo(remotehost, remoteport)) {
        		connector.disconnect();
        	}
        }
        
        if (!connector.isConnected()) {
            connector.connect(null, remotehost, remoteport);
            if (!connector.isConnected()) {
            	int ec=connector.getErrorCode();
            	String em=connector.getErrorMessage();
            	return response(ec, em);
            }
        }

        boolean rchunked=false;
        
        // Stays 0 without a Content-Length header, so such a request is forwarded with no body
        // unless it is chunked.
        long request_content_length=0;
        {
            Main:
                for (Header hdr:headers) {
                    String key=hdr.getKey();
                    if ("Content-Length".equalsIgnoreCase(key)) {
                        String cl=hdr.getValue();
                        try {
                            request_content_length=Long.parseLong(cl);
                        } catch (NumberFormatException e) {
                            return response(411, "Length required (bad number)");	// 411 "Length required" 
                        }
                        if (request_content_length<0) return response(411, "Length required (bad number)");
                    }
                    else if ("Transfer-Encoding".equalsIgnoreCase(key)) {
                        String cl=hdr.getValue();
                        // Splits a list such as "gzip, chunked" into tokens; chunked is detected
                        // anywhere in the list.
                        String[] tokens=cl.split(",\\s*");
                        for (String t:tokens) {
                            if ("chunked".equalsIgnoreCase(t)) {
                                rchunked=true;
                            }
                        }
                    }
                }
        }
        
        StringBuilder sb=new StringBuilder();
        sb.append(request).append(' ').append(url.getPath());
        String ref=url.getRef();
        if (ref!=null) sb.append('#').append(ref);
        String qu=url.getQuery();
        if (qu!=null) sb.append('?').append(qu);
        sb.append(' ').append(scheme_specific).append("\r\n");
        // Headers are forwarded unchanged apart from an earlier Proxy-Authorization removal.
        for (Header header:headers) sb.append(header.toLine());
        sb.append("\r\n");
        
        
        if (!connector.isConnected()) System.out.println(instance+"  AIIIEEE! Connector no longer connected");
        
        printToConnector(sb.toString());
        long total=0;
        int skipbytes=0;
        
        // Alternates between reading a hex chunk-size line and forwarding that many bytes plus
        // CRLF, e.g. "1a" gives 26 and skipbytes 28.
        if (rchunked) {
        	boolean error=false;
        	MorePayload:
        		while(!stop && !error) {
        			if (skipbytes>0) {
        				// Sends at most what is buffered, so a large chunk counts skipbytes down
        				// over several reads.
        				int n=ib.writeToConnector(connector, skipbytes);
        				skipbytes-=n;
        				total+=n;
        				resetSocketTimeout();
        				// If skipbytes is still positive, control falls through to read more
        				// client data.
        				if (skipbytes==0) continue MorePayload;
        			}
        			else {
	        			String line=ib.getLine();
	        			if (line!=null) {
	        				total+=printToConnector(line+"\r\n");
	        				resetSocketTimeout();
	        				try {
								int chunksize=Integer.parseInt(line, 16);
								// The upper bound keeps chunksize+2 from overflowing int.
								if (chunksize<0 || chunksize>Integer.MAX_VALUE-2) throw new NumberFormatException(line);
								// The last chunk, of size zero, leads on to the trailer loop
								// below.
								if (chunksize==0) break MorePayload;
								skipbytes=chunksize+2;		// chunk length, plus CRLF before next chunk-size
								continue MorePayload;
							} catch (NumberFormatException e) {
								error=true;
							}
	        			}
        			}
        			// Reached when ib has no full line or not enough chunk bytes; EOF, or a full
        			// buffer where read returns 0, counts as an error.
        			int n=ib.readFromInputStream(is);
        			if (n<=0) {
        				error=true;
        				break MorePayload;
        			}
        		}
        	// Forwards trailer lines up to and including the empty line that ends the chunked
        	// body.
        	NoMorePayload:
        		while(!stop && !error) {
        			String line=ib.getLine();
        			if (line!=null) {
        				total+=printToConnector(line+"\r\n");
        				resetSocketTimeout();
        				if ("".equals(line)) break NoMorePayload;
        			}
        			int n=ib.readFromInputStream(is);
        			if (n<=0) {
        				error=true;
        				break NoMorePayload;
        			}
        		}
        	if (error) {
        		stop=true;
        		return response(400, "Bad request (error in chunked transfer encoding");
        	}
        }
        
        else if (request_content_length>0) {
        	System.out.println(instance+" sending request body, len="+request_content_length);
        	try {
	            // Body bytes that arrived together with the headers are sent first and counted
	            // toward the length.
	            total+=ib.flushToConnector(connector);
	            while (!stop && total<request_content_length) {
	                long rlen=request_content_length-total;			        
	                if (rlen>Integer.MAX_VALUE) rlen=Integer.MAX_VALUE;
	                // The read is capped at the remaining body length, so this loop does not read
	                // past the body.
	                int n=ib.readFromInputStream(is, (int)rlen);
	                if (n<=0) throw new IOException();
	                total+=n;
	                ib.flushToConnector(connector);
	            }
        	} catch(IOException e) {
        		// the request body could not be passed on; give up on this connection
        		return true;
        	}
        }
        
        
        List<String> lines=new ArrayList<String>();
        {
            // Collects the origin's status line and headers from the connector into ob, the same
            // way run does for the client.
            while (!stop) {
                String line=ob.getLine();
                if (line==null) {
                    int howmanybytes=ob.readFromConnector(connector);
                    if (howmanybytes>0) {
                        continue;
                    }
                    else {
                        // Both read failure and EOF before the blank line give 502, which closes
                        // the connection.
                        return response(502, "Bad gateway (origin server response incomplete");
                    }
                }
                if (line.length()==0) break;
                lines.add(line);
            }
        }
        
        concatenateHeaderLines(lines);

        if (lines.isEmpty()) return response(502, "Bad gateway (no response)");
        String response=lines.get(0);
        
        // Splits into at most three parts, e.g. "HTTP/1.1 200 OK" gives version, "200" and the
        // reason.
        String[] res=response.split("\\s+", 3);
        if (res.length<2) return response(502, "Bad gateway (bad response)");
        
        int rcode=Integer.parseInt(res[1]);
        boolean http10=false;
        boolean icy=false;
        if (res[0].startsWith("HTTP/1.0")) http10=true;
        if (res[0].startsWith("ICY")) icy=true;
        
        List<Header> rheaders=new ArrayList<Header>();
        long reply_content_length=-1;
        // HTTP/1.0 and ICY responses default to closing; a Connection header below can override
        // this.
        boolean close=http10 || icy;
        boolean chunked=false;

        {
            int l=lines.size();
            if (l>1) {
                for (int i=1; i<l; i++) {
                    Header h=new Header();
                    String line=lines.get(i);
                    if (!h.fromLine(line)) {
                        Log.getLog().info("bad header line in origin server response: "+line);
                        return response(502, "Bad gateway (origin server sent bad header line");
                    }
                    rheaders.add(h);
                }
                for (Header hdr:rheaders) {
                    String key=hdr.getKey();
                    if ("Content-Length".equalsIgnoreCase(key)) {
                        String cl=hdr.getValue();
                        try {
                            reply_content_length=Long.parseLong(cl);
                        } catch (NumberFormatException e) {
                            return response(502, "Bad gateway (bad number in length header)");
                        }
                        if (reply_content_length<0) return response(502, "Bad gateway (negative content length?!)");
                    }
                    else if ("Connection".equalsIgnoreCase(key)) {
                        String cl=hdr.getValue();
                        // Tokens are applied in order, so the last close or keep-alive token wins.
                        String[] tokens=cl.split(",\\s*");
                        for (String t:tokens) {
                            if ("close".equalsIgnoreCase(t)) {
                                close=true;
                            }
                            else if ("keep-alive".equalsIgnoreCase(t)) {
                                close=false;
                            }
                        }
                    }
                    else if ("Transfer-Encoding".equalsIgnoreCase(key)) {
                        String cl=hdr.getValue();
                        String[] tokens=cl.split(",\\s*");
                        for (String t:tokens) {
                            if ("chunked".equalsIgnoreCase(t)) {
                                chunked=true;
                            }
                        }
                    }
                }
            }
        }
        
        // these responses carry no body, whatever the headers say
        if (rcode==204 || rcode==304 || (rcode/100==1) || "HEAD".equalsIgnoreCase(request)) {
            // Zeroing both makes the body branches below skip copying, so the connection can be
            // reused right away.
            chunked=false;
            reply_content_length=0;
        }
        
        
        // The status line and headers are relayed to the client as received.
        sb.setLength(0);
        sb.append(response).append("\r\n");
        for (Header rheader:rheaders) sb.append(rheader.toLine());
        sb.append("\r\n");
        printToOutputStream(sb.toString());
        total=0;
    	skipbytes=0;
        
        // Same chunk-size and skip scheme as for the request body, here from ob to the client
        // stream.
        if (chunked) {
	Chunked:{
        		while(!stop) {
        			if (skipbytes>0) {
        				int n=ob.writeToOutputStream(os, skipbytes);
        				skipbytes-=n;
        				total+=n;
        				resetSocketTimeout();
        				if (skipbytes==0) continue;
        			}
        			else {
	        			String line=ob.getLine();
	        			if (line!=null) {
	        				total+=printToOutputStream(line+"\r\n");
	        				resetSocketTimeout();
	        				try {
								int chunksize=Integer.parseInt(line, 16);
								if (chunksize<0 || chunksize>Integer.MAX_VALUE-2) throw new NumberFormatException(line);
								if (chunksize==0) break Chunked;
								skipbytes=chunksize+2;		// chunk length, plus CRLF before next chunk-size
								continue;
							} catch (NumberFormatException e) {
								return response(400, " Bad request (error in chunked transport encoding)");
							}
	        			}
        			}
        			int n=ob.readFromConnector(connector);
        			if (n<=0) {
        				// Origin EOF inside the body forces the client connection to close.
        				close=true;
        				break Chunked;
        			}
        		}
        	}
// Reached after the last chunk or EOF; copies trailer lines until the empty line ends the message.
Chunked2:   {
				NoMorePayload:
            		while(!stop) {
            			String line=ob.getLine();
            			if (line!=null) {
            				total+=printToOutputStream(line+"\r\n");
            				resetSocketTimeout();
            				if ("".equals(line)) break Chunked2;
            			}
            			int n=ob.readFromConnector(connector);
            			if (n<=0) {
            				close=true;
            				break NoMorePayload;
            			}
    	        	}
        		}
        }
        
        else if ((reply_content_length<0 && close) || reply_content_length>0) {
            total+=ob.flushToOutputStream(os, reply_content_length);
            resetSocketTimeout();
            // With close set the loop runs until EOF; e.g. length -1 gives rlen -1, which uncaps
            // both the read and the flush.
            while (!stop && (close || total<reply_content_length)) {
                long rlen=reply_content_length-total;
                if (rlen>Integer.MAX_VALUE) rlen=Integer.MAX_VALUE;
                int n=ob.readFromConnector(connector, (int)rlen);
                if (n<=0) {
                    close=true;
                    break;
                }
                total+=ob.flushToOutputStream(os, rlen);
                resetSocketTimeout();
            }
        }
        
        // A dropped upstream means the client cannot expect another response on this connection.
        if (!connector.isConnected()) close=true;
        
        // After a 302 the upstream is dropped, so the next request opens a new connection.
        if (connector.isConnected() && rcode==302) connector.disconnect();
        // Returned to run: true ends the client connection.
        return close;
    }

    /**
     * Returns the byte count so callers can add it to their running totals.
     */
    private int printToConnector(String text) {
    	byte[] data=text.getBytes(Charsets.ISO_8859_1);
    	connector.write(data, 0, data.length);
        return data.length;
    }
    private int printToOutputStream(String text) throws IOException {
    	byte[] data=text.getBytes(Charsets.ISO_8859_1);
    	os.write(data, 0, data.length);
    	return data.length;
    }
    
    
    /**
     * Key is the first non-whitespace run before the colon and value is the rest after optional
     * whitespace, e.g. "Host:  example.com" gives "Host" and "example.com".
     */
    private static class Header {
        static final Pattern p_header=Pattern.compile("^(\\S+)\\s*:\\s*(.*?)$");
        String key;
        String value;
        Header(String key, String value) {
            this.key=key;
            this.value=value;
        }
        Header() {}
        boolean fromLine(String line) {
            Matcher m=p_header.matcher(line);
            if (m.matches()) {
                key=m.group(1);
                value=m.group(2);
                return true;
            }
            return false;
        }
        String getKey() { return key; }
        String getValue() { return value; }
        /**
         * Serialises as key, colon, single space, value and CRLF, ready to forward.
         */
        String toLine() { return key+": "+value+"\r\n"; }
    }
    
    /**
     * Valid data always occupies buf[0..bl); consumers shift the leftover bytes to the front.
     */
    private static class Buffer {
        private static final int SIZE=8192;
        private final byte[] buf=new byte[SIZE];
        private int bl;

        /**
         * The caller must keep len within SIZE-bl, or arraycopy throws.
         */
        private void append(byte[] b, int off, int len) {
            System.arraycopy(b, off, buf, bl, len);
            bl+=len;
        }
        
        /**
         * A line ends at LF, and its text stops at the first CR or LF, so "abc\r\n" and "abc\n"
         * both give "abc"; returns null and leaves the buffer untouched when no LF is present.
         */
        private String getLine() {
            String line=null;
            int p;
            int crlfpos=-1;
            for (p=0; p<bl && line==null; p++) {
                byte b=buf[p];
                if ((crlfpos==-1) && ((b=='\r') || (b=='\n'))) crlfpos=p;
                if (b=='\n') {
                    line=new String(buf, 0, crlfpos, Charsets.ISO_8859_1);
                }
            }
            if (line!=null) {
                // p is one past the LF here, because the loop increments before its condition sees
                // that line is set.
                if (p<bl) System.arraycopy(buf, p, buf, 0, bl-p);
                bl-=p;
            }
            return line;
        }
        
        /**
         * A negative length means all free space; with a full buffer len is 0 and the stream read
         * returns 0.
         */
        private int readFromInputStream(InputStream is, int length) throws IOException {
        	int len=SIZE-bl;
        	if (length>=0 && length<len) len=length;
            int n=is.read(buf, bl, len);
            if (n>0) bl+=n;
            return n;
        }
        private int readFromInputStream(InputStream is) throws IOException {
        	return readFromInputStream(is, -1);
        }
        
        /**
         * Sends the whole buffer and empties it, returning the byte count, or 0 when empty.
         */
        private int flushToConnector(IWebProxyConnector c) {
            if (bl>0) {
                int len=bl;
                c.write(buf, 0, len);
                bl=0;
                return len;
            }
            return 0;
        }
        /**
         * Sends the first length bytes, clamped to bl, and shifts the rest to the front.
         */
        private int writeToConnector(IWebProxyConnector c, int length) throws IOException {	// not actually 'flush' here ..
        	if (length<0 || length>bl) length=bl;
        	c.write(buf, 0, length);
            if (length<bl) {
            	System.arraycopy(buf, length, buf, 0, bl-length);
            }
            bl-=length;
            return length;
        }
        
        /**
         * Same capping rule as readFromInputStream, reading from the connector instead.
         */
        private int readFromConnector(IWebProxyConnector c, int length) throws IOException {
        	int len=SIZE-bl;
        	if (length>=0 && length<len) len=length;
            int n=c.read(buf, bl, len);
            if (n>0) bl+=n;
            return n;
        }
        private int readFromConnector(IWebProxyConnector c) throws IOException {
        	return readFromConnector(c, -1);
        }
        
        /**
         * A negative atmost sends everything buffered; larger values are clamped to int range
         * before comparing.
         */
        private int flushToOutputStream(OutputStream os, long atmost) throws IOException {
            if (atmost>Integer.MAX_VALUE) atmost=Integer.MAX_VALUE;
            if (bl>0) {
                int len=bl;
                if (atmost>=0 && atmost<len) len=(int)atmost;
                os.write(buf, 0, len);
                if (len!=bl) System.arraycopy(buf, len, buf, 0, bl-len);
                bl-=len;
                return len;
            }
            return 0;
        }
        /**
         * Sends the first length bytes, clamped to bl, to the client stream and keeps the
         * remainder.
         */
        private int writeToOutputStream(OutputStream os, int length) throws IOException {	// not actually 'flush' here ..
        	if (length<0 || length>bl) length=bl;
        	os.write(buf, 0, length);
            if (length<bl) {
            	System.arraycopy(buf, length, buf, 0, bl-length);
            }
            bl-=length;
            return length;
        }
    }
}
