/*
 * Bridges one endsystem TCP socket to a multiplexed Connection by turning socket bytes into
 * numbered frames and turning received frames back into socket writes. A reader thread
 * (threadReadFromStream) fills sendq with STREAM_DATA or URGENT_DATA frames, and fire_sendq
 * schedules send_a_frame on the run queue through TimeOuterFirer to hand them to the Connection.
 * Inbound frames enter through receiveFrame: control frames are handled inline, and data frames go
 * into recvq, which recv_a_frame drains to the socket while sending ACKs and retransmit requests.
 * The state field moves from 1 (open pending, left by rf_ack_open_pending) to 2 (open) to 3
 * (closing, entered by closeDown); periodic enforces the whenClose and whenRetransmit deadlines.
 * ConnectTask makes the outbound or BIND connection on the run queue, and protocolCorrect plus the
 * ProtocolDetector can refuse traffic that does not match the expected protocol.
 */
package de.priritor.ems;

import de.priritor.DNS2;
import de.priritor.Log;
import de.priritor.Misc;
import de.priritor.Runq_Runnable;
import de.priritor.Runq_RunnableAdapter;
import de.priritor.StringCompare;
import de.priritor.TimeOutable;
import de.priritor.TimeOuter;
import de.priritor.TimeOuterFirer;
import de.priritor.utils.Charsets;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class Streams implements Stream, TimeOutable, Comparable<Stream>, Runq_Runnable {

    static final boolean HACK_YIELD = true;                     // yield at the start of each pass of the read loop

    public static final boolean DEBUG          = false;
    public static final boolean DEBUG_STREAMS  = false;
    public static final boolean DEBUG_STREAMS_DETAILED  = false;
    public static final boolean DEBUG_STREAMS_LIMIT    = false;
    protected static final boolean HOG = false;
    public static final boolean DEBUG_RUNQ    = true;
    protected static final boolean DO_PROTOCOL_DETECTION = true;                    // turn protocol detection on/off
    static final boolean REPORT_BLOCKED_PROTOCOL = true;
    protected static final boolean REPORT_OPENING_OF_STREAMS = false;
    protected static final boolean REPORT_CLOSING_OF_STREAMS = true;
    static final boolean REPORT_FAILED_STREAMS = true;

    static final int INCREASED_BUFFERSIZE = 8192;

    /**
     * Worked example: with two resolved addresses the loop in ConnectTask starts at index 1, so
     * every address is tried with 3000 ms and then again with 15000 ms; with one address only
     * 15000 ms is used.
     */
    static final int[] SOCKET_CONNECT_TIMEOUTS = { 1000, 3000, 15000 };             // TCP connect timeouts, tried in turn
                                                                                    // with fewer addresses than entries only the last ones are used
    static final int CLOSE_WAIT = 5000;                                             //  wait 5 seconds before forcibly closing a dead stream
    /**
     * Chosen by closeDown when the close reason contains "socket", and used by postponeForcedClose
     * each time a frame arrives while a forced close is scheduled.
     */
    static final int CLOSE_WAIT_LONG = 30000;                                       // when the socket has been closed, be more patient

    /**
     * Upper bound applied by adjustQueues before resizing sendq; MAX_RECVQ_SIZE is the fixed
     * capacity given to the FrameBufferArray behind recvq.
     */
    public final static int MAX_SENDQ_SIZE=200;
    public final static int MAX_RECVQ_SIZE=220;
    /**
     * Together with MAX_ACKS_AGO, sendAcknowledge() sends an ACK once 20 or more received frames
     * are unacknowledged or 500 ms have passed since the last ACK.
     */
    static final int MAX_ACKS_OUTSTANDING = 20;
    static final long MAX_ACKS_AGO = 500;
    static final long RETRANSMIT_SPACING_SAME=2000;                             // how long to wait between retransmit-requests for the same frame, ms
    /**
     * Spacing between fast retransmit requests when the sequence number asked for differs from the
     * previous request.
     */
    static final long RETRANSMIT_SPACING_OTHER=50;


    /**
     * Also the accept timeout and the overall wait limit of the BIND path in ConnectTask.
     */
    public final static int MAXDURATION_SPEEDTEST = 60000;                          // hard timeout on speedtests

    // throughput limiting:
    static final long NAGLE_DELAY = 3;                                             // in ms, minimum spacing between reads from the socket
    static final int JOTA = 10;                                                     // in ms, subtracted from retransmit deadlines
    static final double WAIT_SENDQ = 100.0;                                         // in ms
    /**
     * Sleep between the five extra dequeue attempts in send_a_frame, so an empty sendq is polled
     * for up to about 100 ms before the pass ends; SLEEP_RECVQ plays the same role in
     * recv_a_frame.
     */
    static final long SLEEP_SENDQ = 20;                                             // in ms
    static final double WAIT_RECVQ = 100.0;
    static final long SLEEP_RECVQ = 20;

    // retransmit backoff times in milliseconds, if the tx timer expires. Once they are used up,
    // the stream is closed
    //
    static final int[] backoff_times={5000,10000,20000,30000,60000};
    /**
     * Used instead of backoff_times when the connection reports fast retransmit. retransmit()
     * increments backoff before indexing, so index 0 is never read from this table: after a reset
     * the retransmits come 4000, 6000, 8000, 10000 and 15000 ms apart (minus JOTA), and the next
     * expiry closes the stream. With backoff_times there are four retransmits (10000 to 60000 ms)
     * before the close.
     */
    static final int[] backoff_times_fast={2000,4000,6000,8000,10000,15000};

    // http methods to scan for:
    //
    static final String reqtypes[]={"GET","HEAD","POST","PUT","DELETE","TRACE","CONNECT","OPTIONS"};


    /**
     * Hint codes passed to TimeOuterFirer.fire and dispatched by runq_run; TOF_default has no case
     * there and falls into the default branch.
     */
    public static final int TOF_default = 0;
    static final int TOF_kick_sendq = 1;                                            // allow sending again and fire sendq
    static final int TOF_sendq = 2;                                                 // send_a_frame
    static final int TOF_close = 3;                                                 // close the stream
    static final int TOF_recvq = 4;                                                 // recv_a_frame


    // the instance variables...
    //
    boolean useFastRetransmit = true;
    protected String session_id;                                                // the id of the session to which this stream belongs, in this process
    protected StreamStats stats;                                                             // hog stats
    /**
     * closeDown also tests for the value 4 and then acts as if dontwait had been passed.
     */
    protected volatile int state=0;                                                   // 0 = closed, 1 = open pending, 2 = open, 3 = closing
    protected Socket socket;                                                    // the endsystem socket
    protected String localhost;
    protected int localport;
    protected String remotehost;
    protected int remoteport;
    private String url;
    protected int stream_id;                                            // the stream_id with which we communicate to the connection
    protected long when_opened;                                         // timestamp when the stream was opened, in milliseconds
    protected String user;
    protected String userstring;
    protected boolean deny_http;                                        // reject HTTP requests on this stream
    protected boolean biterrors;                                        // randomly damage bits in the data read from the socket
    /**
     * Name of the protocol the stream's first data must match on the server side; protocolCorrect
     * sets it back to null once a check against this exact field succeeds.
     */
    protected String checkproto = null;
    private String checkproto_msg = null;

    /**
     * Set by the httpproxy check when a request was parsed but the destination did not resolve or
     * was not permitted by the ACL; it makes the rejection report ACCESS_DENIED instead of
     * PROTOCOL_MISMATCH.
     */
    private boolean protocolCorrectButStillDenied = false;

    /**
     * Accumulates up to 1024 bytes of xmpp traffic across calls, because the XML header may arrive
     * split over several frames; cpbo is the number of bytes filled.
     */
    private byte[] cpb = null;  // used for checkproto
    private int cpbo = 0;       // -"-

    // for speedtests, as controlled by protocol
    //
    protected boolean speedtest;
    /**
     * Its expiry is handled in timeout(), which closes the stream.
     */
    protected TimeOuter to_speedtest;


    // client related parts
    protected Connection conn;                                  // the connection to which we belong
    protected Dump dump;


    // SOCKS fake streams
    //
    protected volatile int fake;
    public final static int FAKE_NONE = 0;
    public final static int FAKE_SOCKS = 3;
    public final static int FAKE_SOCKS4 = 1;
    public final static int FAKE_SOCKS5 = 2;
    public final static int FAKE_SOCKS5UDP = 4;

    protected boolean dontopenstream = false;               // reported by isFake()
    protected boolean processUrgent = false;                // process urgent markers out-of-band.

    /**
     * 0 means the next pass of the read loop starts again from the connection's tx buffer size.
     */
    private int tx_size;                                        // size of the next read from the socket

    protected ProtocolDetector protocol_detector;               // inspect the endsystem traffic to protect ourselves


    // send function related items...
    //
    private volatile boolean onlySendOneFrame = false;          // used after timeout to wait for a frame to get ACKed
    protected Thread t_read_from_stream;                        // the thread that reads from the endsystem
    protected volatile long whenRetransmit;                     // when to retransmit, if 0 then unused

    // the receive/retransmit part
    //
    private int backoff=0;                                      // current step in the retransmit backoff times
    protected TimeOuter to_open;                                // sched ourselves when we timeout during the opening connection phase
    /**
     * Starts at -1 so the first open timeout increments it to 0 and reschedules with
     * backoff_times[0].
     */
    private int openbackoff=-1;
    private volatile int ackseqno=0;                                    // highest sequence number to acknowledge
    private volatile int lastackseqno=0;                                // last acknowledged sequence number
    private volatile long lastacksent=0;                                // when we sent the last ack to the other end
    private volatile long lastretransmitrequest = 0;                    // not to send too many retransmit requests, per stream
    private volatile int lastretransmitseq = 0;                         // sequence number of the last retransmit request
    private volatile int lastseqdequeued = 0;                           // used for detecting if we dequeued a frame since last retransmit request
    private volatile int close_seq = -1;                                // frame we're waiting to get acknowledged
    protected volatile long whenClose;                                  // when to force the close, 0 if not scheduled
    private volatile boolean stop = false;

    // other variables
    //
    protected InputStream is;
    protected OutputStream os;
    /**
     * Volatile and replaced with null by fakeStream, so readers copy it into a local before use.
     */
    protected volatile FrameBuffer sendq;                       // sending side
    protected final FrameBuffer recvq;                          // receiving side
    private volatile int runqState;
    protected volatile String runq_name = "_Stream";
    private volatile boolean sendqReady;                                // sendq has outstanding data
    private volatile boolean do_not_refire;                              // sending of sendq would block
    private volatile boolean recvq_requested;                           // recvq needs thread
    private boolean stop_pd;                                            // we can stop protocol detection as of now!
    /**
     * min_buffersize is the floor for tx_size in the read loop; the protocol detector can raise it
     * to max_buffersize, capped at 8192.
     */
    protected int max_buffersize;
    protected int min_buffersize;
    /**
     * SMTP tracking state for the smtp-recipients check; rcpt_to keeps growing across messages on
     * the same stream, while rcpt_counter is reset by each MAIL FROM.
     */
    private boolean smtp_in_body;
    private int mail_counter;
    private int rcpt_counter;
    private String mail_from;
    private ArrayList<String> rcpt_to;
    protected boolean raised_priority;                                  // whether we raise the thread priority or not
    /**
     * Guards the compare-and-update of ackseqno and lastackseqno in sendAck so two threads do not
     * both record the same ACK.
     */
    private final Object lock_ack = new Object();

    /**
     * message sent again by resendOpenAcknowledge()
     */
    protected volatile String messageAcknowledgeOpen;
    /**
     * Next byte of the speedtest pattern; it keeps counting across calls and wraps from 127 to
     * -128.
     */
    volatile byte tpc;

    /**
     * Cached by figureOutDestination; recomputed while it is null, empty or a loopback name.
     */
    private String destination;
    private int destination_port;

    // implementation of Stream Interface
    //
    /**
     * {@inheritDoc }
     */
    @Override
    public String get_session_id() {
        return session_id;
    }

    @Override
    public StreamStats get_stats() { return stats; }


    @Override
    public int get_state() { return state; }

    @Override
    public Socket get_socket() { return socket; }

    @Override
    public String get_localhost() { return localhost; }

    @Override
    public int get_localport() { return localport; }

    @Override
    public String get_remotehost() {
        // A null remotehost passes both tests and is returned as null; only "localhost" or the
        // empty string trigger the lookup of the real destination.
        if (!"localhost".equals(remotehost) && !"".equals(remotehost))
            return remotehost;
        figureOutDestination();
        return destination;
    }

    @Override
    public int get_remoteport() {
        // A positive destination_port exists only after figureOutDestination has run, for example
        // after get_remotehost or get_destination.
        if (destination_port > 0)
            return destination_port;
        return remoteport;
    }

    @Override
    public Connection get_conn() { return conn; }

    @Override
    public void periodic(long now) {
        // Called with the current time; a NullPointerException from fields cleared by a closing
        // stream ends the pass silently, so a null stats skips the ACK, close and retransmit
        // checks.
        try {
            stats.hogPeriodic(now);
            // Sends an ACK only if frames were received since the last one.
            sendAck(true, true);
            if (whenClose != 0 && whenClose <= now)
                _close();
            // The retransmit deadline is set by resetRetransmit and pushed out by retransmit()
            // itself.
            if (whenRetransmit != 0 && whenRetransmit <= now)
                retransmit();
        } catch (NullPointerException e) { }
    }


    // helper methods
    //
    public static void rejectStream(Connection c, Frame f) {
        // With no connection there is nobody to tell; otherwise the pending socket registered
        // under the frame's stream id is closed, and a missing entry's NullPointerException is
        // ignored.
        if (c == null)
            return;
        int sid = f.getStreamId();
        try {
            c.closeSocketOpenPending(sid);
        } catch (NullPointerException e) { }

    }
    //
    // helper methods ^



    /**
     * Connects to the remote end when an open-request comes in. It is executed on the RunQ to avoid blocking the Connection thread.
     * cport == 0 marks a BIND request: listen on an ephemeral port and accept the inbound connection.
     */
    public static class ConnectTask extends Runq_RunnableAdapter {
        /**
         * Constructor arguments kept for connect(): remote_addrs is the resolved target list,
         * cport 0 selects BIND, and serv_rhost/serv_rport are the server-side host and port (for
         * BIND, serv_rport restricts the peer's source port).
         */
        Connection c;
        String userstring;
        int sid;
        InetAddress[] remote_addrs;
        String rhost;
        int rport;
        int cport;
        String serv_rhost;
        int serv_rport;
        String ckproto;
        volatile int runqState;
        /**
         * Grows with progress markers such as " TRY <ip>" and " CONNECTED" so the run queue can
         * show where a slow connect is stuck.
         */
        String runq_name = "_Stream.Connect";
        boolean speedtest;
        /**
         * Result socket; it stays null when every connection attempt failed.
         */
        Socket s = null;
        public ConnectTask(Connection c, String userstring, int sid, InetAddress[] remote_addrs,
                    String rhost, int rport, int cport,
                    String serv_rhost, int serv_rport,
                    String ckproto) {
            this.c = c;
            this.userstring = userstring;
            this.sid = sid;
            this.remote_addrs = remote_addrs;
            this.rhost = rhost;
            this.rport = rport;
            this.cport = cport;
            this.serv_rhost = serv_rhost;
            this.serv_rport = serv_rport;
            this.ckproto = ckproto;
        }

        /**
         * Runs either the BIND path (cport == 0), which listens once and accepts one peer, or the
         * outbound path, which tries each address under increasing timeouts; every path ends with
         * a stream started, or with a REJECT frame and the sid removed from the open-pending set.
         */
        void connect() {

            ////////////////////////////////////////////////////////
            ////////////////////////////////////////////////////////
            // BIND: wait for the inbound connection
            ////////////////////////////////////////////////////////
            ////////////////////////////////////////////////////////

            if (cport == 0) {
                // BIND: resolve the requested host first, because the accepted peer must match one
                // of its addresses.
                runq_name += " BIND";
                InetAddress[] givenAddrs;
                try {
                    givenAddrs = InetAddress.getAllByName(rhost);
                } catch (UnknownHostException e) {
                    StringBuilder sb = new StringBuilder(64);
                    sb.append("unknown host ").append(rhost);
                    String str = sb.toString();
                    sendError(sid, c, str);
                    Frame fram = Frame.getInstance(Frame.FRAME_REJECT_STREAM, sid, "unknown host, cannot connect");
                    c.sendFrame(fram);
                    c.unregisterOpenPending(sid);
                    return;
                }
                ServerSocket ss;
                try {
                    // Port 0 asks for an ephemeral port and the backlog of 1 fits the single
                    // connection that is accepted.
                    ss = new ServerSocket(0, 1);
                    ss.setSoTimeout(MAXDURATION_SPEEDTEST);
                } catch (Exception e) {
                    sendError(sid, c, "can't bind an ephemeral port on server, no resources left");
                    Log.getLog().error(userstring + "error binding to local port, no resources left");
                    Frame fram = Frame.getInstance(Frame.FRAME_REJECT_STREAM, sid, "server out of sockets, try again later");
                    c.sendFrame(fram);
                    c.unregisterOpenPending(sid);
                    return;
                }
                String localip = ss.getInetAddress().getHostAddress();
                if (localip.equals("0.0.0.0"))
                    localip = c.figureOutLocalIP();
                int localport = ss.getLocalPort();

                // send BIND reply with IP address:port of new server socket.
                //
                runq_name += " SEND";
                StringBuilder sbu = new StringBuilder(128);
                sbu.append(localip).append('/').append(localport);
                Frame fra = Frame.getInstance(Frame.FRAME_BIND_LISTENING, sid, sbu.toString());
                c.sendFrame(fra);

                // wait for the incoming connection and check that it comes from the right host.
                //
                boolean permitted = false;
                long when = System.currentTimeMillis();
                // Every path through the body returns, so at most one connection is accepted even
                // though this is written as a loop.
                while (!permitted && System.currentTimeMillis() - when < Streams.MAXDURATION_SPEEDTEST) {
                    runq_name += " WAIT";
                    // Registered under sid while the accept is pending, so the connection can
                    // close the listening socket and abort the wait.
                    c.registerSocketOpenPending(sid, ss);
                    try {
                        ss.setSoTimeout(MAXDURATION_SPEEDTEST);
                        s = ss.accept();
                        try {
                            s.setTcpNoDelay(true);
                        } catch (Exception e) {}
                        s.setKeepAlive(true);
                    } catch (IOException e) {
                        Frame fram = Frame.getInstance(Frame.FRAME_REJECT_STREAM, sid, "failed to accept inbound connection");
                        c.sendFrame(fram);
                        c.unregisterOpenPending(sid);
                        return;
                    } finally {
                        // The listening socket is closed after the first accept attempt, whatever
                        // its outcome, so no second peer can connect to the port.
                        try { ss.close(); } catch (IOException e) {}
                    }
                    runq_name += " ACCEPTED";
                    SocketAddress sa = s.getRemoteSocketAddress();
                    InetAddress ia = ((InetSocketAddress) sa).getAddress();
                    String raddr = ia.getHostAddress();
                    int sockport = s.getPort();

                    // When a server-side port was given, the peer's source port must equal it; 0
                    // disables this check.
                    if (serv_rport != 0 && sockport != serv_rport) {
                        try { s.close(); } catch (IOException e) {}
                        Frame fram = Frame.getInstance(Frame.FRAME_REJECT_STREAM, sid, "got incoming connection from wrong port, refusing it");
                        c.sendFrame(fram);
                        c.unregisterOpenPending(sid);
                        return;
                    }

                    // only accept connections from the addresses the requested host resolves to
                    //
                    for (int i=0; i<givenAddrs.length; i++) {
                        // Compares textual addresses, so a peer is accepted only if its IP string
                        // equals one that rhost resolved to.
                        if (givenAddrs[i].getHostAddress().equals(raddr)) {
                            permitted = true;
                            break;
                        }
                    }
                    if (!permitted) {
                        try { s.close(); } catch (IOException e) {}
                        Frame fr = Frame.getInstance(Frame.FRAME_REJECT_STREAM, sid, "got incoming connection from unexpected source, refusing it");
                        c.sendFrame(fr);
                        c.unregisterOpenPending(sid);
                        return;
                    }

                    // The sid leaves the open-pending set before the stream is created, so a later
                    // rejectStream no longer reaches the accepted socket.
                    c.unregisterOpenPending(sid);

                    runq_name += " SETUP";
                    try {
                        Stream sss = Streams.createStream(s, raddr, sockport, c, sid);
                        sss.start();
                    } catch (IOException e) {
                        Frame fr = Frame.getInstance(Frame.FRAME_REJECT_STREAM, sid, "could not set up inbound stream");
                        c.sendFrame(fr);
                    }

                    runq_name += " DONE";
                    return;

                } // attempt-to-open-inbound-connection loop

            /////////////////////////////////////////////////////////
            /////////////////////////////////////////////////////////
            // backoff policer support
            /////////////////////////////////////////////////////////
            /////////////////////////////////////////////////////////
            } else {
                // Outbound path: the profile's policers may block this run-queue task; sps_policer
                // is given the count of open and pending streams and backoff the target port.
                Profile pr = c.getProfile();
                if (pr != null) {
                    int noos = c.getNumOfStreams();
                    int noop = c.getNumOfOpenPending();
                    pr.sps_policer(noos + noop);
                    if (c.isStopping()) {
                        c.unregisterOpenPending(sid);
                        runq_name = "_Stream.Connect isStopping";
                        return;
                    }
                    String old = runq_name;
                    runq_name += " backoff";
                    pr.backoff(rport);
                    runq_name = old;
                }

                // Checked again because the connection may have begun stopping while the policers
                // waited.
                if (c.isStopping()) {
                    c.unregisterOpenPending(sid);
                    runq_name = "_Stream.Connect isStopping";
                    return;
                }

                // a request for host "speedtest" on port 0 is a speedtest, no outbound connection is made
                //
                String whatreason = "unknown";
                // A request for host "speedtest" on port 0 skips the connect and leaves s null;
                // the setup branch below still creates the stream.
                if (rhost.equals("speedtest") && rport == 0)
                    speedtest = true;
                runq_name += " CONNECT";
                if (speedtest)
                    runq_name += " speedtest";
                if (!speedtest) {
                    try {
                        /////////////////////////////////////////////////////////
                        /////////////////////////////////////////////////////////
                        // make outbound connection
                        /////////////////////////////////////////////////////////
                        /////////////////////////////////////////////////////////

                        int j = 0;
                        // Fewer addresses start later in the timeout table: 1 address gives j = 2
                        // (15000 ms only), 2 give j = 1, and 3 or more use all three timeouts.
                        if (remote_addrs.length < SOCKET_CONNECT_TIMEOUTS.length)
                            j = SOCKET_CONNECT_TIMEOUTS.length - remote_addrs.length;

                        // Each round of the outer loop tries every address with the same timeout;
                        // a timeout or refusal moves to the next address, and a successful connect
                        // leaves both loops with s set.
                        outer_loop:
                        while (j < SOCKET_CONNECT_TIMEOUTS.length) {
                            for (int i=0; i<remote_addrs.length; i++) {
                                runq_name += " TRY " + remote_addrs[i].getHostAddress();
                                s = new Socket();
                                try {
                                    s.setTcpNoDelay(true);
                                } catch (Exception e) {}
                                s.setKeepAlive(true);
                                s.setReuseAddress(true);
                                // Binds to any free local port before connecting; setReuseAddress
                                // has to be called before bind to take effect.
                                SocketAddress la = new InetSocketAddress(0);
                                s.bind(la);
                                SocketAddress sa = new InetSocketAddress(remote_addrs[i], rport);
                                // Registering the socket lets the connection close it while
                                // connect() is still blocking.
                                c.registerSocketOpenPending(sid, s);
                                try {
                                    s.connect(sa, SOCKET_CONNECT_TIMEOUTS[j]);
                                } catch (SocketTimeoutException e) {
                                    // s is cleared so the failure test after the loops sees no
                                    // connection; whatreason keeps the last failure only.
                                    s = null;
                                    whatreason = "timeout";
                                    continue;
                                } catch (IOException e) {
                                    whatreason = "connection refused (" + e.getMessage() + ") while connecting to " + sa.toString();
                                    s = null;
                                    continue;
                                }
                                runq_name += " CONNECTED";

                                try {
                                    s.setTcpNoDelay(true);
                                } catch (Exception e) { }

                                break outer_loop;
                            }
                            if (s != null)
                                break;
                            j++;
                        }
                    }

                    catch (UnknownHostException e) {
                        whatreason = "unknown host";
                        s = null;
                    }

                    catch (IOException e) {
                        whatreason = "other IO exception: " + e.getMessage();
                        s = null;
                    }

                    // Removed from the open-pending set after success and after failure alike,
                    // before the stream is built.
                    c.unregisterOpenPending(sid);
                }

                if (s == null && !speedtest) {

                    /////////////////////////////////////////////////////////
                    /////////////////////////////////////////////////////////
                    // connection failed, tell the other end and exit
                    /////////////////////////////////////////////////////////
                    /////////////////////////////////////////////////////////

                    runq_name += " FAILED " + whatreason;
                    // The REJECT text carries the last recorded failure reason, for example
                    // "timeout".
                    Frame fr = Frame.getInstance(Frame.FRAME_REJECT_STREAM, sid, "unable to connect to remote end, reason: " + whatreason);
                    c.sendFrame(fr);
                    // Two reports with the same reason, one keyed "failure" and one keyed
                    // "reason".
                    if (REPORT_FAILED_STREAMS) {
                        report_stream("failed", "failure", whatreason);
                        report_stream("failed", "reason", whatreason);
                    }

                } else {

                    /////////////////////////////////////////////////////////
                    /////////////////////////////////////////////////////////
                    // set up connection and put it in the list of streams known by the connection
                    /////////////////////////////////////////////////////////
                    /////////////////////////////////////////////////////////

                    runq_name += " SETUP";
                    Stream stream = null;
                    try {
                        // On the server side the target host/port become the stream's remote end
                        // and ckproto is checked on its data; on the client side the
                        // seven-argument overload swaps in the server host and port.
                        if (c.isServerSide())
                            stream = Streams.createStream(s, rhost, rport, c, sid, 0, ckproto);
                        else
                            stream = Streams.createStream(s, rhost, rport, c, sid, serv_rhost, serv_rport);
                        stream.start();
                    } catch (IOException e) {
                        Frame fr = Frame.getInstance(Frame.FRAME_REJECT_STREAM, sid, "connection failed during set-up");
                        c.sendFrame(fr);
                    }
                    // If the connection started stopping during setup, the new stream is shut down
                    // at once.
                    if (stream != null && c.isStopping())
                        stream.stop();
                }
                runq_name += " DONE";
            }
        }

        /**
         * Collects action, an optional key/value and, when a socket exists, its local address and
         * port, then hands them to the connection together with the target host and port.
         */
        private void report_stream(String action, String key, String what) {
            Map<String, Object> data = new HashMap<String, Object>();
            if (key != null)
                data.put(key, what);
            data.put("action", action);
            if (s != null) {
                data.put("localhost", s.getLocalAddress().getHostAddress());
                data.put("localport",s.getLocalPort());
            }
            c.report_stream_connection(data, rhost, rport);
        }
        @Override
        public void run() {
            connect();
        }
    }


    // helper methods to create streams
    //
    public static Stream createStream(Socket sock, String remotehost, int remoteport, Connection c, int sid,  int fake, String ckproto) throws IOException {
        // Each overload below funnels into the factory; fake selects SOCKS behaviour and ckproto
        // the protocol check.
        return _createStream(sock, remotehost, remoteport, c, sid, fake, ckproto);
    }

    public static Stream createStream(Socket sock, String remotehost, int remoteport, Connection c) throws IOException {
        return _createStream(sock, remotehost, remoteport, c, 0, 0, null);
    }

    public static Stream createStream(Socket sock, Connection c, int fake) throws IOException {
        return _createStream(sock, null, 0, c, 0, fake, null);
    }

    public static Stream createStream(Socket sock, String remotehost, int remoteport, Connection c, int sid) throws IOException {
        return _createStream(sock, remotehost, remoteport, c, sid, 0, null);
    }

    /**
     * The socket's peer becomes the local end and the server values the remote end; ports are cut
     * to 16 bits, so 70000 would be stored as 4464.
     */
    public static Stream createStream(Socket sock, String remotehost, int remoteport, Connection c, int sid, String server_remotehost, int server_remoteport) throws IOException {
        Streams result = _createStream(sock, remotehost, remoteport, c, sid, 0, null);
        result.localhost = result.remotehost;
        result.localport = result.remoteport & 0xFFFF;
        result.remotehost = server_remotehost;
        result.remoteport = server_remoteport & 0xFFFF;
        return result;
    }

    static Streams _createStream(Socket sock, String remotehost, int remoteport, Connection c, int sid,  int fake, String ckproto) throws IOException {
        // The concrete subclass comes from the default StreamsFactory.
        return StreamsFactory.getDefault().createStream(sock, remotehost, remoteport, c, sid, fake, ckproto);
    }


    /**
     * recvq is created before the null check so it is set even for an instance built without a
     * connection, which then keeps all other fields unset.
     */
    protected Streams(Socket sock, String remotehost, int remoteport, Connection c, int sid,  int fake, String ckproto) throws IOException {

        recvq = new FrameBufferArray(MAX_RECVQ_SIZE);

        if (c == null)
            return;
        socket = sock;
        this.remotehost = remotehost;
        this.remoteport = remoteport & 0xFFFF;
        conn = c;
        this.fake = fake;
        this.checkproto = ckproto;
        this.stream_id = sid;
        if (socket != null) {
            try {
                // On the server side the local end is the socket's own address; otherwise it is
                // the socket's peer, the endsystem, and the fast-retransmit setting is taken from
                // the connection.
                if (c.isServerSide()) {
                    localport = socket.getLocalPort() & 0xffff;
                    localhost = socket.getLocalAddress().getHostAddress();
                } else {
                    InetSocketAddress isa = (InetSocketAddress) socket.getRemoteSocketAddress();
                    localport = isa.getPort() & 0xffff;
                    localhost = isa.getAddress().getHostAddress();
                    useFastRetransmit = c.fast_retransmit();
                }
            } catch (Exception e) {
                // Any failure while reading the addresses leaves the placeholder "(unknown)" and
                // port 0.
                localhost = "(unknown)";
                localport = 0;
            }
        }
        dump = c.dump();
    }

    /**
     * thread that reads from the network endsystem socket
     */
    protected void threadReadFromStream(byte[] preload, int preload_offset, int preload_bytes) throws NullPointerException {
        // Runs on t_read_from_stream while state is 2; the first pass delivers the preload bytes
        // instead of reading, so preload_bytes must fit into that pass's buffer.
        DataInputStream l_is = new DataInputStream(is);
        long last_read = 0;
        while (state == 2) {
            if (HACK_YIELD)
                Thread.yield();

            // Worked example with ms = 16384 and min_buffersize 0: tx_size 0 becomes 16384; a full
            // read resets it to 0; a 100-byte read shrinks it to 16384 / 1.5 = 10922, the next
            // short read to 7281, and so on down to min_buffersize.
            int ms = conn.txBufferSize();

            // start over with the connection's tx buffer size, but don't go below min_buffersize
            //
            if (tx_size == 0) {
                tx_size = ms;
            } else {
                // The floor applies only to a shrunken size; a reset to 0 always restarts at ms,
                // and ms itself caps the result.
                if (min_buffersize > 0 && tx_size < min_buffersize)
                    tx_size = min_buffersize;
            }
            if (tx_size > ms)
                tx_size = ms;

            // A fresh array is used each pass because the buffer becomes the payload of a queued
            // frame.
            byte[] buffer = new byte[tx_size];
            int bytes = 0;

            if (preload != null) {
                System.arraycopy(preload, preload_offset, buffer, 0, preload_bytes);
                bytes = preload_bytes;
                preload = null;
            } else {
                try {
                    if (speedtest) {
                        bytes = generateTestPattern(buffer, 0, tx_size);
                    } else {
                        // If the previous read was less than NAGLE_DELAY (3 ms) ago, sleep 3 ms so
                        // small reads are batched; a read of more than 200 bytes clears last_read,
                        // so the next read never sleeps.
                        long now = System.currentTimeMillis();
                        if (now - last_read < NAGLE_DELAY)
                            try {
                                Thread.sleep(NAGLE_DELAY);
                            } catch (InterruptedException e) { }
                        last_read = now;
                        bytes = l_is.read(buffer,0,tx_size);
                        if (bytes > 200) last_read = 0;
                    }
                }
                catch (IOException e) {
                    // A read error is handled like end of stream.
                    bytes = -1;
                }
            }

            // Another thread may have closed the stream while the read was blocked, and the data
            // of such a read is dropped.
            if (state != 2) {
                break;
            }

            // closeDown without dontwait moves state from 2 to 3, so continue ends the loop at its
            // condition.
            if (bytes <= 0) {
                t_read_from_stream.setName("Stream read from stream closeDown 1");
                closeDown(false, "socket closed by application");
                continue;
            }

            // Only the first buffer is inspected for an HTTP request line; after one non-HTTP
            // buffer deny_http is cleared and the test never runs again.
            if (deny_http) {
                if (protocolCorrect(buffer, bytes, "http")) {
                    sendError("HTTP forwarding has been disabled to combat phishing abuse");
                    try {
                        l_is.close();
                    } catch (Exception e) {}
                    closeDown(false, "HTTP protocol not accepted");
                    return;
                }
                deny_http = false;      // don't *test* anymore for http
            }

            // The detector sees the endsystem-to-tunnel direction; state 4 blocks the stream and
            // state 3 ends detection for the rest of the stream.
            if (protocol_detector != null && !stop_pd) {
                protocol_detector.feed_rx(buffer, bytes);
                int pdstate = protocol_detector.state();

                if (pdstate == 4) {             // blocked
                    message_blocked();
                    closeDown(false, "protocol blocked");
                    return;
                } if (pdstate == 3) {

                    // protocol is known, no more detection needed
                    //
                    stop_pd = true;
                    int flags = protocol_detector.flags();
                    // Flag bit 1 raises the read floor to max_buffersize, or to 8192 when
                    // max_buffersize is 8192 or more.
                    if ((flags & 1) != 0) {
                        if (this.max_buffersize < 8192)
                            this.min_buffersize = max_buffersize;
                        else
                            min_buffersize = 8192;
                    }
                }
            }

            if (biterrors) {
                introduce_biterrors(buffer, bytes, stats);
            }

            // adjust buffer size for next read
            //
            if (bytes == tx_size)
                tx_size = 0;        // buffer was filled, start over with the full size
            else if (bytes <= tx_size*2) {
                // bytes never exceeds tx_size, so every short read takes this branch and shrinks
                // the next read by a factor of 1.5.
                tx_size = (int) (tx_size / 1.5);
                if (tx_size < min_buffersize)
                    tx_size = min_buffersize;
            }

            // In urgent mode filterUrgentMessages builds and queues the frames itself, so the dump
            // below is skipped.
            if (processUrgent) {
                filterUrgentMessages(buffer, bytes);
            } else {
                Frame frame = Frame.getInstance(Frame.FRAME_STREAM_DATA, stream_id, 0, buffer, bytes);
                stats.countSentFrame(frame);
                // A full sendq is treated as fatal and closes the stream without the close
                // handshake.
                if (!sendq.enqueue(frame, false)) {
                    t_read_from_stream.setName("Stream read from stream closeDown 2");
                    closeDown(true, "can't enqueue stream data");
                    return;
                }
                fire_sendq();
                if (dump != null) {
                    if (dump.short_dump) {
                        dump.dump("S->Y " + stream_id + " " + frame.getSeqNo() + " " + bytes + " qs=" + sendq.size(), "");
                    } else {
                        dump.dump("S->Y " + stream_id + " " + frame.getSeqNo() + " " + bytes + " qs=" + sendq.size(), buffer, bytes);
                    }
                }
            }

            // The policer may sleep here to limit the receive rate.
            conn.getPolicer().RX_sleepy(bytes);

        } // loop for ever
    }

    /**
     * Schedules send_a_frame on the run queue, unless the stream is stopped or idle,
     * sending is already scheduled, or sending would block.
     */
    private void fire_sendq() {
        // Nothing is scheduled for a stopped or closed stream or when sendq has been removed.
        if (stop || state == 0)
            return;
        FrameBuffer l_sendq = sendq; // local copy in case sendq is changed concurrently
        if (l_sendq == null)
            return;
        boolean fire = false;
        // The flag test and set happen under the sendq lock, which send_a_frame also takes for its
        // end-of-pass decision, so at most one send_a_frame is scheduled at a time and a
        // pushed-back stream waits for kick_sendq or the connection-available hint.
        synchronized (l_sendq) {
            if (sendqReady || do_not_refire)
                return;
            sendqReady = true;
            fire = true;
        } // sync on send_q for fire decisions
        if (fire)
            TimeOuterFirer.fire(this, TOF_sendq);
    }


    /**
     * Hands received frames from recvq to the endsystem and asks for retransmits when frames are missing.
     */
    void recv_a_frame() {
        // Runs on the run queue after receiveFrame or a previous pass set recvq_requested; it
        // processes frames in order until none is ready.
        FrameBuffer l_recvq = recvq;
        if (state == 0 || l_recvq == null || l_recvq.stopped())
            return;

        // On the first pass an empty dequeue ends at once; after at least one frame it polls five
        // more times, 20 ms apart, for the next one.
        boolean first_pass = true;
        while (true) {
            Frame f = l_recvq.dequeue_first();
            if (f == null && !first_pass) {
                // keep trying for a bit to get the next frame
                int cnt = 5;
                while (--cnt >= 0 && f == null && !stop) {
                    try { Thread.sleep(SLEEP_RECVQ); } catch (InterruptedException e) {}
                    f = l_recvq.dequeue_first();
                }
            }

            if (f == null) {
                // A nonempty recvq that still yields no frame suggests a gap in sequence numbers,
                // so the frame after the last one delivered is requested again.
                if (useFastRetransmit && l_recvq.size() > 0) {
                    long check = RETRANSMIT_SPACING_OTHER;
                    // Example: last delivered 41 and last request 42 means 42 is being asked for
                    // again, so the 2000 ms spacing applies; a new gap uses 50 ms.
                    if (lastseqdequeued+1 == lastretransmitseq)
                        check = RETRANSMIT_SPACING_SAME;

                    long now = System.currentTimeMillis();
                    if (now - lastretransmitrequest >= check) {
                        lastretransmitrequest = now;
                        lastretransmitseq = lastseqdequeued + 1;
                        sendRetransmit(lastretransmitseq);
                    }
                }

                // Clearing recvq_requested under the recvq lock pairs with the locked check in
                // receiveFrame, so a frame enqueued now either finds the flag clear and fires a
                // new pass or is picked up by the refire here.
                synchronized (l_recvq) {
                    if (!l_recvq.wouldDequeue()) {
                        recvq_requested = false;
                    } else {
                        TimeOuterFirer.fire(this, TOF_recvq);      // otherwise run again right away
                    }
                }
                return;
            }
            // Recorded before processing so the retransmit logic knows which sequence number
            // follows.
            first_pass = false;
            lastseqdequeued = f.getSeqNo();
            _processFrameFromRecvq(f);
            Thread.yield();
        }
    }


    /**
     * Every dequeued frame raises the ACK sequence first, then data is checked by the protocol
     * checks and written to the socket, a CLOSE frame is acknowledged immediately and closes the
     * stream, and urgent data is sent byte by byte as TCP urgent data.
     */
    private void _processFrameFromRecvq(Frame f) {
        int seqno = f.getSeqNo();
        sendAcknowledge(seqno);
        StreamStats l_stats = stats;
        if (l_stats != null)
            l_stats.countReceivedFrame(f);
        Connection l_conn = conn;
        if (l_conn == null)
            return;
        int type = f.getType();
        switch (type) {
            case Frame.FRAME_STREAM_DATA:         // data
                byte[] b = f.getDataBuffer();
                int len = f.getDataLength();
                try {
                    // Data arriving after the stream left state 2 is acknowledged but discarded.
                    if (state != 2 || b == null)
                        break;
                    if (dump != null) {
                        if (dump.short_dump)
                            dump.dump("Y->S " + stream_id + " " + seqno + " " + len, "");
                        else
                            dump.dump("Y->S " + stream_id + " " + seqno + " " + len, b, len);
                    }

                    // On the server side checkproto is tested for each data frame until a
                    // successful check sets it to null.
                    if (checkproto != null && l_conn.isServerSide()) {

                        if (checkproto != null && !protocolCorrect(b, len)) {
                            if (protocolCorrectButStillDenied)
                                l_conn.sendUserMessage("ACCESS_DENIED\t" + remoteport + "\t" + remotehost);
                            else
                                l_conn.sendUserMessage("PROTOCOL_MISMATCH\t" + checkproto + "\t" + remoteport);
                            closeDown(false, "protocol violation");
                            break;
                        }
                    }

                    // The detector sees the tunnel-to-endsystem direction here; unlike the read
                    // loop, detection is not stopped once the protocol is known.
                    if (protocol_detector != null) {
                        protocol_detector.feed_tx(b, len);

                        int pdstate = protocol_detector.state();
                        if (pdstate == 4) {             // blocked
                            message_blocked();
                            closeDown(false, "protocol blocked");
                            break;
                        }
                    }

                    // A speedtest discards the payload but still charges the policer for it.
                    if (!speedtest)
                        os.write(b,0,len);
                    l_conn.getPolicer().TX_sleepy(len);
                } catch (IOException e) {
                    closeDown(false, "could not write to socket, application has closed it");
                    break;
                } catch (NullPointerException e) {
                    // os may have been cleared by a thread that closed the stream.
                    closeDown(false, "could not write to socket, other thread has closed it");
                    break;
                }
                break;
            case Frame.FRAME_CLOSE_STREAM:         // close
                // The ACK goes out without waiting before close() runs.
                sendAck(true, false);
                close("closed by other end");
                break;
            case Frame.FRAME_URGENT_DATA:         // urgent data
                try {
                    if (state != 2)
                        break;
                    byte[] data = f.getDataBuffer();
                    int length = f.getDataLength();
                    if (data == null)
                        break;

                    if (dump != null)
                        dump.dump("U " + stream_id, data, length);

                    // Each byte is sent on its own because the socket's urgent-data call takes a
                    // single byte.
                    for (int i=0; i<length && !stop; i++) {
                        socket.sendUrgentData((int) data[i]);
                    }
                } catch (IOException e) {
                    closeDown(false, "could not send urgent data to socket, application has closed it");
                    break;
                }
                break;
        }
    }


    /**
     * Sends queued frames to the connection until the queue is empty, the connection pushes back,
     * or only one frame may be sent.
     */
    void send_a_frame() {
        // Local copies keep the loop working if another thread replaces sendq, conn or stats.
        FrameBuffer l_sendq = sendq;
        Connection l_conn = conn;
        StreamStats l_stats = stats;
        if (l_sendq == null || l_conn == null) {
            sendqReady = false;
            return;
        }
        boolean first_run = true;
        while (state != 0 && !stop) {
            runq_name = "_Stream.send_a_frame while";
            // The first dequeue tells whether there is work at all; an empty queue on entry ends
            // the pass without sleeping.
            Frame f = l_sendq.dequeue();

            if (f == null && first_run)
                break;
            first_run = false;

            if (f == null) {
                int cnt = 5;
                while (--cnt >= 0 && f == null && !stop && state != 0) {
                    try { Thread.sleep(SLEEP_SENDQ); } catch (InterruptedException ex) { break; } // stop waiting if interrupted
                    f = l_sendq.dequeue();
                }
            }
            if (f == null)
                break;

            runq_name = "_Stream.send_a_frame sendFrame";
            // The stats hog index travels with the frame; false means the connection would not
            // take it now.
            boolean queued = l_conn.sendFrame(f, l_stats.hogIndex(), true);
            if (!queued) {
                if (dump != null)
                    dump.dumpSingleLine("S->Y", "" + stream_id + " " + f.getSeqNo() + " pushback");
                runq_name = "_Stream.send_a_frame pushback";
                // The frame goes back to the front of sendq and the connection is asked to call
                // back; do_not_refire keeps fire_sendq quiet until the hint that clears it
                // arrives.
                l_sendq.pushback(f);
                l_conn.backlog(this);                               // schedule conn txq
                do_not_refire = true;
                break;
            } else {
                // After a retransmit timeout only one frame is resent until an ACK arrives.
                if (onlySendOneFrame)
                    break;
                Thread.yield();
            }
        }

        runq_name = "_Stream.send_a_frame done";

        boolean refire = false;
        synchronized (l_sendq) {
            // sendqReady is cleared under the lock unless more frames can be dequeued and sending
            // is allowed, in which case the task reschedules itself.
            if (do_not_refire || !l_sendq.wouldDequeue() || stop)
                sendqReady = false;
            else
                refire = true;
        }
        if (refire) {
            runq_name = "_Stream.send_a_frame refiring";
            TimeOuterFirer.fire(this, TOF_sendq);
        }
        runq_name = "_Stream.send_a_frame finished";
    }

    /**
     * A stream is reported as fake only when dontopenstream is set; the fake field plays no part
     * here.
     */
    @Override
    public boolean isFake() {
        return dontopenstream;
    }

    /**
     * Serves a SOCKS control connection that carries no data: both queues are stopped and sendq
     * discarded, and incoming bytes are read and thrown away until close() changes state.
     */
    public void fakeStream() throws NullPointerException {
        sendq.stop();
        sendq = null;
        recvq.stop();

        byte[] dummy = new byte[1024];
        int bytes = 0;
        while (state == 2) {
            try {
                bytes = is.read(dummy);
            } catch (IOException e) {
                bytes = -1;
            }
            // A read of 0 or an error both close the stream, with distinct reasons.
            if (bytes == 0)
                close("socks client control connection returned 0");
            else if (bytes < 0)
                close("socks client control connection socket closed");
            if (dump != null)
                dump.dump("F "+ stream_id, dummy, bytes);
        }
    }

    public void setProcessUrgent(boolean tf) {
        this.processUrgent = tf;
    }


    /**
     * Called when the retransmit deadline has passed: resends from the first unacknowledged frame, one frame at a time,
     * or closes the stream once the backoff times are used up.
     */
    void retransmit() {
        // An empty sendq means every frame was acknowledged, so the timer is disarmed.
        if (state == 0 || sendq.size() <= 0) {
            whenRetransmit = 0;
            return;         // no outstanding frames == nothing to retransmit
        }
        int botimes[] = backoff_times;

        if (conn.fast_retransmit())
            botimes = backoff_times_fast;

        // Incremented before use, so index 0 is only reached through resetRetransmit.
        backoff++;
        if (backoff < botimes.length) {
            // JOTA is subtracted so the deadline falls slightly before the full backoff period.
            whenRetransmit = System.currentTimeMillis() + botimes[backoff] - JOTA;
            sendq.resetDequeue();        // tell send_a_frame to resume from first frame in sendq, again
            // Rewinds sendq and restricts send_a_frame to one frame; the next ACK (rf_ack) lifts
            // the restriction and allows normal sending again.
            onlySendOneFrame = true;
            TimeOuterFirer.fire(this, TOF_kick_sendq);
        } else {
            close("ACK outstanding for too long");
        }
    }


    /**
     * Handles the open and speedtest timeouts.
     * @param timeouter the timeouter object that timed out
     */
    @Override
    public final void timeout(TimeOuter timeouter) {
        // openbackoff starts at -1: the first timeout reschedules for 5000 ms and resends the
        // OPEN, up to five resends in all; the sixth timeout closes the stream. Only state 1 is
        // handled, so a late timer after opening is ignored.
        if (timeouter == to_open && state == 1) {
            runq_setName("_Stream TOF to_open");
            openbackoff++;
            if (openbackoff < backoff_times.length) {
                to_open.reschedule(backoff_times[openbackoff]);
                try {
                    sendOpenRequest();
                } catch (NullPointerException e) {
                    close("sendOpenRequest threw NullPointerException");
                }
            } else {
                close("no response to OPEN request");
            }
        } else if (timeouter == to_speedtest) {
            // Ends a speedtest with the normal close handshake.
            runq_setName("_Stream TOF to_speedtest");
            closeDown(false, "speedtest timeout");
        }
    }

    @Override
    public void adjustQueues(int qs) {
        if (sendq == null)
            return;
        // Example: a requested size of 500 becomes 200; a NullPointerException from a sendq
        // cleared meanwhile is ignored.
        if (qs>MAX_SENDQ_SIZE)
            qs = MAX_SENDQ_SIZE;
        try {
            sendq.resize(qs);
        } catch (NullPointerException e) { }
    }


    /**
     * reset the time the next retransmit needs to be sent. This gets called when an ACK shows that things are progressing.
     */
    void resetRetransmit() {
        // Always takes the first entry of backoff_times (5000 ms), even when fast retransmit is in
        // use.
        backoff = 0;
        whenRetransmit = System.currentTimeMillis() + backoff_times[0];
    }


    /**
     * Sends an OPEN request to the other end.
     */
    void sendOpenRequest() throws NullPointerException {
        String connectstring=null;

        if (conn.isServerSide()) {
            InetSocketAddress sa = (InetSocketAddress)socket.getRemoteSocketAddress();
            InetAddress ia = sa.getAddress();
            String host = ia.getHostAddress();
            int port = sa.getPort();
            StringBuilder sb = new StringBuilder(128);
            sb.append(remoteport).append(':').append(host).append(':').append(port);
            connectstring = sb.toString();
        } else connectstring=getRemote();

        Frame f = Frame.getInstance(Frame.FRAME_OPEN_STREAM, stream_id, connectstring);
        conn.sendFrame(f);
    }

    /**
     * crude way for supporting urgent/telnet protocols: telnet IAC sequences are sent in urgent frames, everything else in data frames
     */
    void filterUrgentMessages(byte[] buffer, int bytes) {
        // Splits a buffer into plain data frames and one urgent frame per telnet IAC sequence,
        // keeping byte order. Example: "ab", FF FD 01, "c" becomes data "ab", urgent FF FD 01,
        // data "c".
        byte[] out = new byte[bytes];
        int outb = 0;
        byte[] urg = new byte[bytes];
        int urgb = 0;

        int i = 0;
        while (i<bytes) {
            // telnet IAC escapes are variable-width, so we'll just enclose them into their own frames
            //
            if (buffer[i] != ((byte)255)) {
                out[outb++] = buffer[i++];
                continue;
            }

            // Plain bytes gathered so far are queued first, so they are sent before the IAC
            // sequence that follows them.
            if (outb > 0) {
                Frame frame = Frame.getInstance(Frame.FRAME_STREAM_DATA, stream_id, 0, out, outb);
                if (!sendq.enqueue(frame, false))
                    closeDown(true, "telnet quirk can't enqueue");
                fire_sendq();
                outb = 0;
            }

            // A buffer ending right after a lone IAC or inside a sequence leaves the loop here
            // without queuing the partial sequence.
            urg[urgb++] = buffer[i++];              // FF
            if (i >= bytes)
                break;

            // WILL/WONT/DO/DONT (+ one parameter byte)
            if (buffer[i] >= ((byte)-5) && buffer[i] <= ((byte)-2)) {
                urg[urgb++] = buffer[i++];
                if (i >= bytes)
                    break;
                urg[urgb++] = buffer[i++];          // the parameter
            } else if (buffer[i] >= ((byte)-15) && buffer[i] <= ((byte)-7)) {
                // Bytes 0xF1..0xF9 after IAC are two-byte sequences with no parameter.
                urg[urgb++] = buffer[i++];
            } else if (buffer[i] == ((byte)250)) {

                // IAC SB (SubNegotiation Begin) <option> ..... IAC SE
                //

                urg[urgb++] = buffer[i++];      // 250
                if (i >= bytes)
                    break;
                // Subnegotiation bytes are copied up to the next 0xFF or 0xF0, then two more bytes
                // are taken as the terminator.
                while (i < bytes && buffer[i] != ((byte)-1) && buffer[i] != ((byte)-16))
                    urg[urgb++] = buffer[i++];
                if (i >= bytes)
                    break;
                urg[urgb++] = buffer[i++];
                if (i >= bytes)
                    break;
                urg[urgb++] = buffer[i++];
            }

            // copy this sequence into its own urgent frame.
            Frame frame = Frame.getInstance(Frame.FRAME_URGENT_DATA, stream_id, 0, urg, urgb);
            // Like the read loop, a full sendq closes the stream without the close handshake.
            if (!sendq.enqueue(frame, false))
                closeDown(true, "can't enqueue urgent data");
            fire_sendq();
            urgb = 0;
        }

        // Remaining plain bytes after the last IAC sequence.
        if (outb > 0) {
            Frame frame = Frame.getInstance(Frame.FRAME_STREAM_DATA, stream_id, 0, out, outb);
            if (!sendq.enqueue(frame, false))
                closeDown(true, "can't enqueue non-urgent data");
            else
                fire_sendq();
            outb = 0;
        }
    }

    /**
     * Closes the stream: tells the other end by a CLOSE frame and schedules a forced close.
     */
    void closeDown() {
        // The wait variants send an ACK and a CLOSE frame and set a forced-close deadline;
        // dontwait skips the handshake and closes at once.
        closeDown(false);
    }

    void closeDown(boolean dontwait) {
        closeDown(dontwait, null);
    }

    /**
     * A second call while closing (state 3) closes immediately, and calls on a closed stream
     * (state 0) do nothing.
     */
    void closeDown(boolean dontwait, String why) {
        if (dump != null) {
            dump.dump("closeDown", "stream " + stream_id + " dontwait=" + dontwait + " why=" + why);
        }

        if (dontwait) {
            if (state == 0)
                return;
            if (why == null)
                why = "closeDown called with dontwait flag";
            close(why);
        } else {
            // State 3 means the handshake is already under way, so the call is taken as a request
            // to finish now.
            if (state == 3) {
                close();
                return;
            }

            if (state == 0)
                return;

            if (state == 4)
                dontwait = true;

            state = 3;
            // The deadline is set once; a reason mentioning "socket", such as "socket closed by
            // application", waits 30000 ms instead of 5000 ms.
            if (whenClose == 0) {
                int delay = CLOSE_WAIT;
                if (why != null && why.contains("socket"))
                    delay = CLOSE_WAIT_LONG;
                whenClose = System.currentTimeMillis() + delay;
            }
            try {
                // The pending ACK goes out first, then the CLOSE frame is queued behind the
                // remaining data so the other end sees the data before the close.
                if (sendq != null) {
                    sendAck(dontwait, false);
                    Frame f = Frame.getInstance(Frame.FRAME_CLOSE_STREAM, stream_id);
                    if (!sendq.enqueue(f, dontwait))
                        dontwait = true;
                    else {
                        // rf_ack closes the stream when an ACK for this sequence number arrives.
                        close_seq = f.getSeqNo();
                        fire_sendq();
                    }
                } else {
                    String why2 = "closeDown called and sendq was already destroyed";
                    if (why != null)
                        why2 += ", " + why;
                    close(why2);
                }
            } catch (NullPointerException e) { }
        }
    }

    /**
     * Moves a scheduled forced close 30 s into the future; an unscheduled close (0) stays
     * unscheduled.
     */
    protected void postponeForcedClose() {
        if (whenClose > 0)
            whenClose = System.currentTimeMillis() + CLOSE_WAIT_LONG;
    }

    /**
     * The close runs as a run-queue task with TOF_close instead of on the thread that called
     * periodic.
     */
    private void _close() {
        if (dump != null) {
            dump.dump("_close", "stream="+stream_id +" whenClose="+whenClose);
        }
        TimeOuterFirer.fire(this, TOF_close);
    }


    void close() {
        close(null);
    }

    protected abstract void close(String why);

    @Override
    public long getWhenOpened() { return when_opened; }

    /**
     * Format "remotehost:remoteport:localport", the client-side connect string of sendOpenRequest.
     */
    public String getRemote() {
        StringBuilder sb = new StringBuilder(128);
        sb.append(remotehost).append(':').append(remoteport).append(':').append(localport);
        return sb.toString();
    }

    @Override
    public String getURL() {
        return url;
    }

    /**
     * Format "remotehost:localport:remoteport", the same parts as getRemote with the two ports
     * swapped.
     */
    public String getLocal() {
        StringBuilder sb = new StringBuilder(128);
        sb.append(remotehost).append(':').append(localport).append(':').append(remoteport);
        return sb.toString();
    }

    @Override
    public String getMailFrom() {
        return mail_from;
    }

    @Override
    public List<String> getRcptTo() {
        return rcpt_to;
    }

    @Override
    public void receiveFrame(Frame frame) {
        if (state == 0)
            return;
        // Frames for another stream id are ignored.
        if (frame.getStreamId() != stream_id)
            return;

        int type = frame.getType();

        // Any traffic from the other end postpones a scheduled forced close.
        postponeForcedClose();
        try {

        switch (type) {
            case Frame.FRAME_OPEN_STREAM:         // open
                break;
            case Frame.FRAME_STREAM_ACK:         // ack
                rf_ack(frame);
                break;
            case Frame.FRAME_REJECT_STREAM:         // reject
                rf_reject(frame);
                break;
            case Frame.FRAME_BIND_LISTENING:         // bind
                rf_bind(frame);
                break;
            case Frame.FRAME_STREAM_RETRANSMIT:        // retransmit request
                rf_retransmit(frame);
                break;
            default:
                if (dump != null)
                    dump.dump("Y->C", frame);

                // Sequence numbers of 0 or less are not placed in recvq.
                int seqno = frame.getSeqNo();
                if (seqno <= 0)
                    break;
                // Example: with lastackseqno 50, frame 48 is dropped and ACK 50 is sent again so
                // the other end stops resending it.
                if (seqno < lastackseqno) {
                    // already received, acknowledge again
                    Frame f = Frame.getInstance(Frame.FRAME_STREAM_ACK, stream_id, lastackseqno);
                    conn.sendFrame(f);
                    break;
                }
                // Only the first enqueue after a pass has finished schedules recv_a_frame; the
                // flag is tested and set under the recvq lock used by recv_a_frame.
                if (recvq.enqueue(frame, true)) {

                    // recvq queueing succeeded, so we fire recvq or if already firing do nothing
                    boolean fire = false;
                    synchronized (recvq) {
                        if (recvq_requested == false) {
                            recvq_requested = true;
                            fire = true;
                        }
                    } //sync on recvq for firing decision
                    if (fire)
                        TimeOuterFirer.fire(this, TOF_recvq);
                }

        }

        } catch (NullPointerException e) {
            // other threads may have cleared sendq, conn...
        }
        Thread.yield();
    }


    /**
     * The other end has accepted our OPEN request.
     * Cancel the open timeout, answer a SOCKS client and launch the read thread.
     */
    private void rf_ack_open_pending(Frame frame) throws NullPointerException {

        // The OPEN was answered, so no further OPEN resends are needed.
        if (to_open != null)
            to_open.cancel();

        if (fake != 0) {
            if (fake == FAKE_SOCKS4) {
                byte[] b = new byte[8];
                String acktext = frame.getString();
                if (acktext != null) {
                    String[] r = Misc.StringSplit(acktext, '/');
                    // The ACK text is "ip/port"; a missing port gives 0, and a non-numeric port
                    // makes Integer.parseInt throw.
                    int port = r.length >= 2 ? Integer.parseInt(r[1]) : 0;
                    b[0] = 0;
                    // SOCKS4 reply of 8 bytes: version 0, status 90, port high and low byte, then
                    // the four IPv4 bytes filled by extractQuadrupel.
                    b[1] = 90;          //granted!
                    b[2] = (byte) ((port >> 8) & 0xFF);
                    b[3] = (byte) (port & 0xFF);
                    Misc.extractQuadrupel(r[0], b, 4);
                    if (dump != null)
                        dump.dump("Y->C "+ stream_id, b);
                    try {
                        os.write(b);
                        conn.getPolicer().TX_sleepy(b.length);
                    } catch (IOException e) {
                        close("could not send reply to SOCKS4 command");
                        return;
                    }
                }
            } else if (fake == FAKE_SOCKS5) {
                byte[] b = new byte[10];
                String acktext = frame.getString();
                if (acktext != null) {
                    String[] r = Misc.StringSplit(acktext, '/');
                    int port = r.length >= 2 ? Integer.parseInt(r[1]) : 0;
                    // SOCKS5 reply of 10 bytes: version 5, status 0, reserved 0, address type 1,
                    // four address bytes, port high and low byte.
                    b[0] = 5;
                    b[1] = 0;          //granted!
                    b[2] = 0;
                    b[3] = 1;                                       // IPV4
                    Misc.extractQuadrupel(r[0], b, 4);
                    b[8] = (byte) ((port >> 8) & 0xFF);
                    b[9] = (byte) (port & 0xFF);
                    if (dump != null)
                        dump.dump("Y->C "+ stream_id, b);
                    try {
                        os.write(b);
                        conn.getPolicer().TX_sleepy(b.length);
                    } catch (IOException e) {
                        close("could not send reply to SOCKS5 command");
                        return;
                    }
                }
            }
        }

        // Only now does the stream become open and start reading the socket; t_read_from_stream
        // must not have been started before, or Thread.start throws.
        state = 2;
        t_read_from_stream.start();
        resetRetransmit();
    }

    private void rf_ack(Frame frame) throws NullPointerException {
        if (dump != null)
            dump.dump("Y->C", frame);
        // In state 1 the first ACK is the answer to the OPEN request, not an acknowledgement of
        // data.
        if (state == 1) {
            rf_ack_open_pending(frame);
            return;
        }

        // While closing, the ACK of the queued CLOSE frame finishes the handshake.
        if (state == 3 && close_seq != -1 && close_seq == frame.getSeqNo()) {
            close("close was pending and last ACK received");
            return;
        }

        // Only an ACK that removed frames from sendq resets the retransmit timer and backoff.
        if (sendq.ack(frame.getSeqNo(), true)) {
            resetRetransmit();
        }
        if (dump != null)
            dump.dumpSingleLine("first in sendq after ACK stream=" + frame.getStreamId() + " seq=" + sendq.firstSeq() + " size=" + sendq.size());

        // Any ACK ends the one-frame mode set by retransmit or resetDequeueOnNextAck: sendq is
        // rewound and sending is scheduled again.
        if (onlySendOneFrame) {
            if (dump != null)
                dump.dumpSingleLine("allow more frames again, stream=" + frame.getStreamId()+ " do_not_refire=" +do_not_refire);
            sendq.resetDequeue();           // tell send_a_frame to resume from first frame in sendq, again
            onlySendOneFrame = false;
            do_not_refire = false;
            fire_sendq();
        }
    }


    /**
     * Used in the fast retransmission case: resend the requested frame if it is still in sendq.
     */
    private void rf_retransmit(Frame frame) throws NullPointerException {
        if (dump != null)
            dump.dump("Y->C", frame);
        // Requests are only served on an open stream.
        if (state != 2)
            return;

        FrameBuffer l_sendq = sendq;                    // don't crash on a race condition
        if (l_sendq == null)
            return;

        // The frame is resent directly to the connection if sendq still holds it; an already
        // acknowledged frame is not found and the request is ignored.
        Frame f = l_sendq.fetch(frame.getSeqNo());
        if (f != null) {
            Connection c = conn;
            if (c != null)
                c.sendFrame(f, -1, true);
        }

    }

    /**
     * The other end did not want this stream, forget about it!
     */
    private void rf_reject(Frame frame) throws NullPointerException {
        // A REJECT ends the open timeout and the stream; a SOCKS client first gets a failure
        // reply.
        if (dump != null)
            dump.dump("REJECT", frame);

        if (to_open != null)
            to_open.cancel();

        // make up a reasonable socks reply

        if (fake != 0) {
            if (fake == FAKE_SOCKS4) {
                byte[] b = new byte[8];
                b[0] = 0;
                // SOCKS4 failure reply: status 91 instead of the 90 used on success, address and
                // port zero.
                b[1] = 91;
                b[2] = 0;
                b[3] = 0;
                b[4] = 0;
                b[5] = 0;
                b[6] = 0;
                b[7] = 0;
                if (dump != null)
                    dump.dump("C->S "+ stream_id, b);
                try {
                    os.write(b);
                    conn.getPolicer().TX_sleepy(b.length);
                } catch (IOException e) { }
            } else if (fake == FAKE_SOCKS5) {
                byte[] b = new byte[10];
                b[0] = 5;
                // SOCKS5 failure reply with status 5 and a zero IPv4 address and port.
                b[1] = 5;
                b[2] = 0;
                b[3] = 1;
                b[4] = 0;
                b[5] = 0;
                b[6] = 0;
                b[7] = 0;
                b[8] = 0;
                b[9] = 0;
                if (dump != null)
                    dump.dump("C->S "+ stream_id, b);
                try {
                    os.write(b);
                    conn.getPolicer().TX_sleepy(b.length);
                } catch (IOException e) { }
            }
        }

        close("rejected by other end");
    }


    /**
     * BIND reply from the other end: pass the bound address on to the SOCKS client
     */
    void rf_bind(Frame frame) throws NullPointerException {
        // The frame text is the "ip/port" reply built by ConnectTask's BIND path; it is passed on
        // to a SOCKS client as its bind reply.
        if (dump != null)
            dump.dump("BIND", frame);
        if (fake != 0) {
            if (fake == FAKE_SOCKS4) {
                byte[] b = new byte[8];
                // The port is required here; a text without '/' leaves r[1] missing.
                String[] r = Misc.StringSplit(frame.getString(), '/');
                int port = Integer.parseInt(r[1]);
                b[0] = 0;
                b[1] = 90;          //granted!
                b[2] = (byte) ((port >> 8) & 0xFF);
                b[3] = (byte) (port & 0xFF);
                if (!Misc.extractQuadrupel(r[0], b, 4)) {
                    Log.getLog().error("SOCKS4 bind reply received but could not figure out local IP!");
                    b[7] = 0;
                    b[6] = 0;
                    b[5] = 0;
                    b[4] = 0;
                }
                if (dump != null)
                    dump.dump("C->S "+ stream_id + " BIND REPLY", b);
                try {
                    os.write(b);
                    conn.getPolicer().TX_sleepy(b.length);
                } catch (IOException e) {
                    close("could not send reply to SOCKS4 BIND command");
                    return;
                }
            } else if (fake == FAKE_SOCKS5) {
                byte[] b = new byte[10];
                String[] r = Misc.StringSplit(frame.getString(), '/');
                int port = Integer.parseInt(r[1]);
                b[0] = 5;
                b[1] = 0;          //granted!
                b[2] = 0;
                b[3] = 1;                                       // IPV4
                if (!Misc.extractQuadrupel(r[0], b, 4)) {
                    Log.getLog().error("SOCKS5 bind reply received but could not figure out local IP!");
                    b[7] = 0;
                    b[6] = 0;
                    b[5] = 0;
                    b[4] = 0;
                }
                // In SOCKS5 the port follows the address, the reverse of the SOCKS4 layout.
                b[8] = (byte) ((port >> 8) & 0xFF);
                b[9] = (byte) (port & 0xFF);
                if (dump != null)
                    dump.dump("C->S "+ stream_id + " BIND REPLY", b);
                try {
                    os.write(b);
                    conn.getPolicer().TX_sleepy(b.length);
                } catch (IOException e) {
                    close("could not send reply to SOCKS5 BIND command");
                    return;
                }
            }
        }
    }


    @Override
    public int getStreamId() { return stream_id; }


    /**
     * Asks the other end to retransmit a frame.
     *
     * @param seq The seq number we'd like to retransmit ASAP
     */
    void sendRetransmit(int seq) {
        // Sent with hog index 0 and without waiting; a null connection drops the request.
        Frame f = Frame.getInstance(Frame.FRAME_STREAM_RETRANSMIT, stream_id, seq);
        Connection c = conn;
        if (c != null)
            c.sendFrame(f, 0, true);
    }


    /*******
     * ACK the highest sequence number received; with onlyifoutstanding only if there is something new to acknowledge
     */
    void sendAck(boolean dontwait, boolean onlyifoutstanding) {
        // A new highest sequence number is recorded as acknowledged; otherwise the call returns
        // when onlyifoutstanding is set, or repeats the last ACK.
        synchronized (lock_ack) {
            if (ackseqno > lastackseqno) {
                lastackseqno = ackseqno;
                lastacksent = System.currentTimeMillis();
            } else {
                // ackseqno only grows and lastackseqno follows it, so this is logged rather than
                // acted on.
                if (ackseqno < lastackseqno)
                    Log.getLog().error("stream " + stream_id + " in inconsistent state, ackseqno=" + ackseqno +" < lastackseqno=" + lastackseqno);
                if (onlyifoutstanding)
                    return;
            }
        }
        // The frame is built and sent outside the lock.
        Frame f = Frame.getInstance(Frame.FRAME_STREAM_ACK, stream_id, lastackseqno);
        Connection c = conn;
        if (c != null)
            c.sendFrame(f, 0, dontwait);
    }

    /**
     * Sets ackseqno to parm'seqno' value, but only if that value is bigger.
     *
     * Called for each frame taken from recvq.
     */
    void sendAcknowledge(int seqno) {
        // Out-of-order or repeated sequence numbers never lower the value to acknowledge.
        if (seqno > ackseqno)
            ackseqno = seqno;
        sendAcknowledge();
    }



    /**
     * Sends the ACK when too many frames are unacknowledged or the last ACK is too long ago.
     */
    void sendAcknowledge() {
        // Example: ackseqno 70 and lastackseqno 50 gives 20 outstanding, which sends an ACK; with
        // 5 outstanding an ACK goes out only if 500 ms have passed.
        long now = System.currentTimeMillis();
        if (ackseqno - lastackseqno >= MAX_ACKS_OUTSTANDING ||
            now - lastacksent >= MAX_ACKS_AGO)
            sendAck(false, true);
    }


    /**
     * Sends an ACK frame carrying the given message.
     */
    protected void sendAcknowledge(String message) {
        // ACK with sequence number 0 and a UTF-8 payload; a null message sends an ACK without
        // data.
        byte[] data = null;
        if (message != null) {
            data = message.getBytes(Charsets.UTF_8);
        }
        Frame f = Frame.getInstance(Frame.FRAME_STREAM_ACK, stream_id, 0, data);
        Connection c = conn;
        if (c != null)
            c.sendFrame(f);
    }

    void sendError(String message) {
        sendError(stream_id, conn, message);
    }

    /**
     * Sends an error notify frame: the text "error", a zero byte, then the message.
     * @param stream_id
     * @param conn
     * @param message
     */
    public static void sendError(int stream_id, Connection conn, String message) {
        // Payload layout "error", one zero byte, then the message as US-ASCII; the array length
        // counts chars, which matches because US-ASCII encodes each char as one byte.
        String t, type;
        int pos;

        t = "error";
        type = t;
        byte[] data = new byte[message.length() + type.length() + 1];
        pos = 0;
        System.arraycopy(type.getBytes(Charsets.US_ASCII),0,data,pos,type.length());

        pos += type.length();
        data[pos++] = 0;
        System.arraycopy(message.getBytes(Charsets.US_ASCII),0,data,pos,message.length());
        Frame f = Frame.getInstance(Frame.FRAME_MESSAGE, stream_id, 0, data);
        conn.sendFrame(f);
    }


    /**
     * {@inheritDoc }
     */
    @Override public final void stop() {
        // Normal stop with the close handshake; stop(true) closes at once.
        closeDown(false, "stop() called");
    }

    @Override
    public void stop(boolean dontwait) {
        closeDown(dontwait, "stop(" + dontwait + ") called");
    }

    /**
     * A pending diagnostic from the last check is logged once and cleared.
     */
    synchronized boolean protocolCorrect(byte[] data, int length) {
        if (checkproto == null)
            return true;
        boolean ok = protocolCorrect(data, length, checkproto);
        if (checkproto_msg != null) {
            Log.getLog().info(checkproto_msg);
            checkproto_msg=null;
        }
        return ok;
    }

    /**
     * Returns whether data looks like ckproto. irc, xmpp, ssh and httpproxy fall through to the
     * end, where success clears checkproto; http and smtp-recipients return directly, so
     * checkproto keeps those names and each data frame is checked again.
     */
    synchronized boolean protocolCorrect(byte[] data, int length, String ckproto) {
        boolean ok = false;
        // Needs at least 5 bytes: "USER" or "NICK" in any case followed by a space or tab.
        if (ckproto.equalsIgnoreCase("irc")) {
            if (length < 5)
                return false;
            String cmd = new String(data, 0, 4, Charsets.US_ASCII);
            if ((cmd.equalsIgnoreCase("USER") || (cmd.equalsIgnoreCase("NICK")))) {
                if (data[4] == ' ' || data[4] == '\t')
                    ok = true;
            }
        }
        else if (ckproto.equalsIgnoreCase("xmpp")) {
            // The buffer is created on first use and is set back to null only after a successful
            // match.
            if (cpb == null) {
                cpb = new byte[1024];
                cpbo = 0;
            }
            int i = 1024 - cpbo;
            if (i > length) i = length;
            System.arraycopy(data,0,cpb,cpbo,i);
            cpbo += i;
            // Fewer than 50 buffered bytes are let through while more data is awaited.
            if (cpbo < 50)
                return true;
            String text =  new String(cpb,0,cpbo);
            Pattern p = Pattern.compile("<\\?xml.*",Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
            Matcher m = p.matcher(text);
            // The buffered text must start with "<?xml"; DOTALL lets the match run over line
            // breaks.
            if (!m.matches())
                return false;
            int pos = text.indexOf('>');
            if (pos < 0)
                return false;
            // If the XML header ends exactly at the buffered data, the answer is true for now and
            // the stream element is looked for once more data arrives.
            if (pos+1 == cpbo)
                return true;
            text = text.substring(pos+1);

            // very special.. <stream:stream
           Pattern p2 = Pattern.compile(".*<stream:.*",Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
           Matcher m2 = p2.matcher(text);
           if (m2.matches()) {
              ok = true;
              cpb = null;
           }
        }
        else if (ckproto.equalsIgnoreCase("ssh")) {
            // An SSH connection must start with "SSH-", case-sensitive.
            if (length < 4)
                return false;
            if (data[0] == 'S' && data[1]== 'S' && data[2] == 'H' && data[3] == '-') {
                ok = true;
            }
        }
        else if (ckproto.equalsIgnoreCase("httpproxy")) {

            // Parses a proxy request, takes host and port either from an absolute URL in the
            // request line or from the Host header, resolves the host and checks the profile's
            // destination ACL.
            int port = 0;
            String h = new String(data, 0, length, Charsets.US_ASCII);
            String host = null;
            h = h.toLowerCase();

            // look for an absolute URL in the request line
            int pos = h.indexOf("://");
            if (pos > 0 && pos < 15) {
                int endpos = pos;
                int hpos = pos+3;
                while (pos > 0 && h.charAt(pos) != ' ')
                    pos--;

                if (pos > 0) {
                    pos++;
                    // Unknown schemes leave port 0 unless the host part names one.
                    String proto = h.substring(pos, endpos);
                    if (proto.equals("http")) port = 80;
                    else if (proto.equals("https")) port = 443;
                    else if (proto.equals("ftp")) port = 21;
                    else if (proto.equals("gopher")) port = 70;
                    else if (proto.equals("wais")) port = 210;

                    while (endpos < length && h.charAt(endpos) != ' ')
                        endpos++;
                    url = h.substring(pos, endpos);

                    endpos = hpos;
                    while (endpos < length) {
                       char c = h.charAt(endpos);
                        if (c == '/' || c == ' ') break;
                        endpos++;
                    }

                    host = h.substring(hpos, endpos);

                    // An explicit ":port" in the host part overrides the scheme's default.
                    String[] hh = Misc.StringSplit(host, ':');

                    if (hh.length >= 2)
                        port = Misc.extractInt(hh[1]);

                    // Marked denied before resolving, so a resolution failure or ACL refusal is
                    // reported as ACCESS_DENIED.
                    protocolCorrectButStillDenied = true;
                    try {
                        // mostly just a check for bogus hostnames
                        //
                        InetAddress ia = InetAddress.getByName(hh[0]);
                        if (ia == null) {
                            checkproto_msg = "httpproxy: getByName returned null";
                            return false;
                        }
                        String ip = ia.getHostAddress();
                        // Without a profile or destination ACL the destination is accepted;
                        // otherwise ACL.testProto must return "permit".
                        Profile p = conn.getProfile();
                        if (p != null && p.dst_acl != null) {
                            String result = ACL.testProto(p.dst_acl, ip, port);
                            if (result.equals("permit")) {
                                ok = true;
                                protocolCorrectButStillDenied = false;
                            }
                        } else {
                            ok = true;
                            protocolCorrectButStillDenied = false;
                        }
                    } catch (UnknownHostException e) {
                        checkproto_msg = "httpproxy: could not resolve hostname \"" + hh[0] + "\"";
                        return false;
                    }
                }

                // Also reached when the walk back found no space, in which case host is null and
                // the Host header is searched instead.
                remotehost = host;
            } // couldn't extract protocol from hostname, hunt for Host:
            if (host == null) {

                protocolCorrectButStillDenied = true;

                // The text was lowercased, so any capitalisation of "Host:" matches; leading
                // spaces after it are skipped.
                pos = h.indexOf("host:");
                if (pos < 0) {
                    checkproto_msg = "httpproxy: no host statement found";
                    return false;
                }
                pos += 5;

                while (pos < length) {
                    if (h.charAt(pos) != ' ')
                        break;
                    pos++;
                }
                int endpos = pos;
                while (endpos < length) {
                    char c = h.charAt(endpos);
                    if (c == ' ' || c == '\r' || c == '\n') break;
                    endpos++;
                }
                // The host value must be followed by a space, CR or LF inside this buffer.
                if (endpos == length) {
                    checkproto_msg = "httpproxy: end of host statement not found";
                    return false;
                }
                String[] hh = Misc.StringSplit(h.substring(pos,endpos), ':');
                if (hh.length > 1)
                    port = Misc.extractInt(hh[1]);
                remotehost = hh[0];
                // Example: "host: example.org:8080" yields port 8080; without an explicit port
                // (and no scheme match) the request is refused.
                if (port == 0) {
                    checkproto_msg = "httpproxy: port of protocol not known";
                    return false;
                }
                try {
                    InetAddress ia = InetAddress.getByName(hh[0]);
                    if (ia == null) {
                        checkproto_msg = "httpproxy: getByName returned null";
                        return false;
                    }
                    String ip = ia.getHostAddress();

                    Profile p = conn.getProfile();
                    if (p != null && p.dst_acl != null) {
                        String result = ACL.testProto(p.dst_acl, ip, port);
                        if (result.equals("permit")) {
                            ok = true;
                            protocolCorrectButStillDenied = false;
                        }
                    } else {
                        ok = true;
                        protocolCorrectButStillDenied = false;
                    }
                } catch (UnknownHostException e) {
                    checkproto_msg = "httpproxy: could not resolve hostname \"" + hh[0] + "\"";
                    return false;
                }
            }
        }
        else if (ckproto.equalsIgnoreCase("http")) {
            // Requests shorter than 10 bytes, or without a space or tab, fail.
            if (length < 10)
                return false;
            int pos = 0;
            while (pos < length && data[pos] != (byte)' ' && data[pos] != (byte)'\t')
                pos++;
            if (pos == length)
                return false;
            String req = null;
            try {
                req = new String(data, 0, pos, "US-ASCII");
            } catch (Exception e) {
                return false;
            }

            for (int i=0; i<reqtypes.length; i++)
                if (req.equalsIgnoreCase(reqtypes[i]))
                    return true;
            return false;
        }
        else if (ckproto.equalsIgnoreCase("smtp-recipients")) {
            // payload is SMTP dialog
            int pos, p2, p3;
            String s = null;
            // The buffer is lowercased; a "mail from:" starts a new message, resets the body flag
            // and recipient count, and counts one more message on the connection.
            s = new String(data, 0, length, Charsets.US_ASCII);
            s = s.toLowerCase();
            pos = s.indexOf("mail from:");
            int len = s.length();
            if (pos >= 0) {
                smtp_in_body = false;
                rcpt_counter=0;
                mail_counter++;
                pos += 10;
                while (pos < len && Character.isWhitespace(s.charAt(pos)))
                    pos++;

                // The sender ends at the earlier of the next CR or LF; with neither found
                // mail_from is not updated.
                p2 = s.indexOf("\r", pos);
                p3 = s.indexOf("\n", pos);
                if (p3 > 0 && (p2 < 0 || p3 < p2))
                    p2 = p3;
                if (p2 > 0) {
                    mail_from = s.substring(pos, p2);
                    if ("blocked.sender@mail.example".equals(mail_from))
                        return false;
                }
            }
            // Once a DATA command was seen, message body bytes pass unchecked until the next MAIL
            // FROM.
            if (smtp_in_body)
                return true;

            // Without a user interface no limits are available and everything passes.
            UserInterface ui = conn.getUserInterface();
            if (ui == null)
                return true;

            if (mail_counter > ui.getMaxEmailsPerConn()) {
                checkproto_msg = "SPAM too many emails in one connection";
                System.out.println(userstring + checkproto_msg);
                return false;
            }

            // Caps the scan at 100 recipients per buffer.
            int safecatch = 100;        // in case of bugs
            while (--safecatch >= 0) {
                pos = s.indexOf("rcpt to:");
                if (pos < 0)
                    break;
                rcpt_counter++;
                pos += 8;
                while (pos < len && Character.isWhitespace(s.charAt(pos)))
                    pos++;

                p2 = s.indexOf("\r", pos);
                p3 = s.indexOf("\n", pos);
                if (p3 > 0 && (p2 < 0 || p3 < p2))
                    p2 = p3;
                if (p2 > 0) {
                    if (rcpt_to == null)
                        rcpt_to = new ArrayList<String>();
                    String rt = s.substring(pos, p2);
                    // Angle brackets are stripped, so "<a@b>" is stored as "a@b".
                    int ob = rt.indexOf('<');
                    int cb = rt.indexOf('>');
                    if (ob >= 0 && cb > 0 && cb > ob)
                        rt = rt.substring(ob+1, cb);
                    String msg = bad_recipient(rt);
                    if (msg != null) {
                        checkproto_msg = "bad email recipient: " + msg;
                        System.out.println(userstring + checkproto_msg);
                        return false;
                    }
                    rcpt_to.add(rt);
                    // The buffer is cut after this line so the next indexOf finds the following
                    // recipient.
                    s = s.substring(p2+1);
                    len = s.length();
                } else {
                    break;
                }

            }
            if (rcpt_counter > ui.getMaxEmailRecipients()) {
                checkproto_msg = "SPAM too many email recipients";
                System.out.println(userstring + checkproto_msg);
                return false;
            }
            // Three or more recipients collected on the stream that StringCompare.distance rates
            // at 1.0 or less are refused as similar.
            if (rcpt_to != null && rcpt_to.size() >= 3) {
                double d = StringCompare.distance(rcpt_to);
                if (d <= 1.0) {
                    checkproto_msg = "SPAM similar recipients";
                    System.out.println(userstring + checkproto_msg);
                    return false;
                }
            }
            // "data" anywhere in the lowercased buffer switches to body mode for later frames.
            pos = s.indexOf("data");
            if (pos >= 0)
                smtp_in_body = true;
            return true;
        }

        // The reference comparison clears checkproto only when called with the field itself, so
        // the read loop's literal "http" check leaves it unchanged.
        if (ok && ckproto == checkproto)
            checkproto = null;
        return ok;
    }

    /**
     * check for blocked recipients
     * @param rcpt
     * @return reason, or null if the recipient is fine
     */
    private String bad_recipient(String rcpt) {
        // Returns a reason text for a refused recipient, or null to accept it.
        if ("blocked.sender@mail.example".equals(rcpt)) {
            return "blocked.sender@mail.example keylogger";
        }
        return null;
    }

    /**
     * Puts sending into one-frame mode and repeats the last ACK; the next ACK received through
     * rf_ack rewinds sendq and lifts the restriction.
     */
    @Override
    public void resetDequeueOnNextAck() {
        if (conn == null)
            return;
        onlySendOneFrame = true;
        Frame f = Frame.getInstance(Frame.FRAME_STREAM_ACK, stream_id, lastackseqno);
        try {
            conn.sendFrame(f);
        }
        catch (NullPointerException e) {
        }
    }

    public void setRunqState(int state) { this.runqState = state; }
    public int getRunqState() { return runqState; }
    @Override
    public void runq_setName(String name) { runq_name = name; }
    @Override
    public String runq_getName() { return runq_name; }

    @Override
    public void runq_run(int hint) {
        // Raises the priority of the run-queue thread that executes this task, not only for this
        // call.
        if (raised_priority)
            Thread.currentThread().setPriority(6);
        // kick_sendq and the connection-available hint both clear do_not_refire and fire sendq
        // again; TOF_sendq only sends if a schedule is still marked pending.
        switch(hint) {
            case TOF_kick_sendq:
                runq_setName("_Stream kick_sendq");
                do_not_refire = false;
                fire_sendq();
                break;
            case TOF_sendq:
                runq_setName("_Stream sendq");
                if (sendqReady)
                    send_a_frame();
                break;
            case TOF_recvq:
                runq_setName("_Stream recv");
                recv_a_frame();
                break;
            case TOF_close:
                runq_setName("_Stream close");
                close("TOF_close fired");
                break;

            // Sent when the connection can take frames again after a pushback.
            case -2090575955:       // connection available again
                runq_setName("_Stream conn available");
                do_not_refire = false;
                fire_sendq();
                break;
            default:
                runq_setName("_Stream AIEEE");
        }
    }

    public void closeDown(int reason){
    }


    /**
     * Flips one bit of the buffer when a random value is below the stream's sent-byte count plus
     * this read; without stats the threshold is 10000000.
     */
    private void introduce_biterrors(byte[] buffer, int bytes, StreamStats stats) {
        int pos;
        if (stats == null)
            pos = 10000000;
        else
            pos = (int)stats.statSentBytes;
        int rp = Misc.randomInt();
        if (rp < pos + bytes) {
            rp = Misc.randomInt(bytes * 8);
            // The low three bits of the random index choose the bit within a byte and the rest
            // choose the byte, so the flipped bit lies in the first bytes*8 bits.
            int mask = 1 << (rp & 7);
            rp >>= 3;
            buffer[rp] = (byte)(buffer[rp] ^ mask);
        }
    }


    /**
     * Notify the other end that the protocol of this stream is blocked, and report it.
     */
    void message_blocked() {
        // The notice is "BLOCKED_PROTOCOL <stream_id> <class>.<major>.<minor>"; the report adds
        // user, session and remote host and port.
        String msg = "BLOCKED_PROTOCOL" + " " + stream_id + " " + protocol_detector.proto_class() + "." + protocol_detector.proto_major() + "." + protocol_detector.proto_minor();
        conn.sendNotify("BLOCKED_PROTOCOL", msg);
        if (REPORT_BLOCKED_PROTOCOL) {
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("proto_class", protocol_detector.proto_class());
            data.put("proto_major", protocol_detector.proto_major());
            data.put("proto_minor", protocol_detector.proto_minor());
            data.put("stream_id", "" + stream_id);
            data.put("session_id", session_id);
            data.put("user", user);
            data.put("remotehost", remotehost);
            data.put("remoteport", "" + remoteport);

            conn.report("proto_blocked", data);
        }
    }


    @Override
    public ProtocolDetector getProtocolDetector() {
        return protocol_detector;
    }
    /**
     * Fills length bytes from offset with a byte counter that continues across calls, so
     * consecutive speedtest frames form one running sequence; returns length as the byte count.
     */
    int generateTestPattern(byte[] buffer, int offset, int length) {
        for (int pos = 0; pos<length;) {
            buffer[pos+offset] = tpc++;
            pos++;
        }
        return length;
    }

    /**
     * Works out where traffic really goes; remotehost is used unless the stream is a local web
     * proxy on port 3128, in which case the detector's inline destination is used.
     */
    private String figureOutDestination() {
        // Recomputed while destination is unset, empty or a loopback name, since a later detector
        // state may yield a better answer.
        if (destination == null || "localhost".equals(destination) || "127.0.0.1".equals(destination) || "".equals(destination)) {
            if (remotehost == null)
                return null;

            String rh = remotehost;

            int rp = remoteport;
            // handle webproxy
            if (remoteport == 3128 && ("localhost".equals(rh) || "127.0.0.1".equals(rh) || "".equals(rh)) && protocol_detector != null) {
                    // The detector's inline destination replaces the loopback host; if it is null,
                    // destination becomes null and the next call tries again.
                    rh = protocol_detector.getInlineDestination();
                    String pc;
                    if (rh != null && ("HTTP".equals(pc = protocol_detector.proto_class()))) {

                        // HTTP defaults to 80 and a CONNECT request to 443; an explicit port wins,
                        // so "example.org:8443" yields host "example.org" and port 8443.
                        rp = 80;
                        String pm = protocol_detector.proto_major();
                        if ("CONNECT".equals(pm))
                            rp = 443;

                        // split off an explicit port
                        int cpos = rh.indexOf(':');
                        if (cpos > 0) {
                            if (rh.length() > cpos + 1)
                                rp = Misc.extractInt(rh.substring(cpos + 1));
                            rh = rh.substring(0, cpos);
                        }
                    }
            }

            // Outside the web proxy case this is remotehost and remoteport unchanged.
            destination = rh;
            destination_port = rp;

        }
        return destination;
    }


    @Override
    public String get_dhash() {
        figureOutDestination();
        String rh = destination;
        return get_dhash(rh);
    }

    public static String get_dhash(String rh) {
        if (rh == null)
            return null;
        if (!Misc.looksLikeIP(rh))
            rh = DNS2.lookupIP(rh);
        if (rh != null) {

            // keep only the last two octets of the ipv4 address
            //
            if (!Misc.looksLikeIP(rh))
                rh = null;
            else {
                // Only four-part addresses are shortened; other IP forms are returned whole.
                String[] x = Misc.StringSplit(rh, '.');
                if (x.length == 4)
                    rh = x[2] + "." + x[3];
            }
        }
        return rh;
    }



    @Override
    public String get_destination() {
        figureOutDestination();
        return destination;
    }

    @Override
    public int get_destination_port() {
        figureOutDestination();
        return destination_port;
    }

    /**
     * Repeats the message of the original open acknowledgement when one was stored.
     */
    @Override
    public void resendOpenAcknowledge() {
        if (messageAcknowledgeOpen == null)
            return;
        sendAcknowledge(messageAcknowledgeOpen);
    }

    protected abstract boolean requireUserAuth();

    protected abstract boolean userAuthOK(String username, String password);

    /**
     * {@inheritDoc }
     */
    @Override
    public int compareTo(Stream s) {
        // Streams of different sessions are not comparable and throw; within a session they order
        // by stream id, for example 3 before 7.
        if (!this.get_session_id().equals(s.get_session_id()))
            throw new IllegalArgumentException("comparing streams from different sessions");
        int otherStreamId = s.getStreamId();
        if (this.stream_id < otherStreamId) {
            return -1;
        }
        if (this.stream_id > otherStreamId) {
            return 1;
        }
        return 0;
    }


    /**
     * {@inheritDoc }
     */
    @Override
    public boolean equals(Object o) throws ClassCastException {
        // Casts without a type check, so a non-Stream argument throws ClassCastException and a
        // stream of another session throws IllegalArgumentException from compareTo.
        Stream s = (Stream)o;
        return compareTo(s) == 0;
    }


    /**
     * {@inheritDoc }
     */
    @Override
    public int hashCode() {
        // Combines session id and stream id, the same fields equals compares, so equal streams get
        // equal hashes.
        int hash = 3;
        hash = 23 * hash + ((this.session_id != null) ? this.session_id.hashCode() : 0);
        hash = 23 * hash + this.stream_id;
        return hash;
    }
}
