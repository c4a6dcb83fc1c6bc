/*
 * Client-side Connection that hands nearly every call to one transport object, chosen by the
 * configured protocol name when the object is built. The constructor reads Config.PROTOCOL and
 * creates the matching EMSC_SC subclass, or throws IllegalArgumentException, so sc is set once
 * construction succeeds. The class itself holds only two pieces of state: a map of stream ids
 * whose open is still pending, each with an optional socket, guarded by locking the map, and a
 * counter from which new stream ids are made. Several Connection methods are answered here with
 * fixed values or do nothing.
 */
package de.priritor.emsc;

import de.priritor.Runq_Runnable;
import de.priritor.ems.Connection;
import de.priritor.ems.Dump;
import de.priritor.ems.Frame;
import de.priritor.ems.Policer;
import de.priritor.ems.Profile;
import de.priritor.ems.ProtocolDetector;
import de.priritor.ems.Stream;
import de.priritor.ems.UserInterface;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class EMSC_ServerConnection implements Connection {
    
    /**
     * Engine instance whose configuration, dump and policer are handed out by this connection.
     */
    EMS ems;
    EMSC_SC sc;

    /**
     * A Map with the open-pending streams. The Map is synchronized on the Map
     * itself. This map contains Integers with the key stream id. The map
     * contains the "socket" whatever that may be:
     * ServerSocket/Socket/whatever. The socket is used when the connection is
     * aborted, so the connection attempt in open() aborts. When the stream is
     * no longer Open-Pending, the key is removed from the set.
     */
    final HashMap<Integer, Object> opr;

    Policer policer;
    boolean flag_test;
    String server;
    String protocol;
    /**
     * Source of assignStreamId; incrementAndGet gives each concurrent caller its own value.
     */
    AtomicInteger last_stream_id = new AtomicInteger();

    public EMSC_ServerConnection(EMS ems) throws IllegalArgumentException {
        this(ems, null);
    }

    /**
     * The server argument is passed straight to the transport; the one-argument constructor passes
     * null.
     */
    public EMSC_ServerConnection(EMS ems, String server) throws IllegalArgumentException {
        super();
        this.ems = ems;
        this.opr = new HashMap<Integer, Object>();
        
        // The protocol comes from the configuration, not from the server argument; matching is
        // exact and case-sensitive, so "HTTP" or a missing value ends in the exception below.
        String proto = ems.newConfig.get(Config.PROTOCOL);
        if ("http".equals(proto)) this.sc=new EMSC_SC_http(ems,this, server);
        else if ("https".equals(proto)) this.sc=new EMSC_SC_https(ems,this, server);
        else if ("dns".equals(proto)) this.sc=new EMSC_SC_dns(ems,this, server);
        else if ("cgi".equals(proto)) this.sc=new EMSC_SC_cgi(ems,this, server);
        else if ("ftp".equals(proto)) this.sc=new EMSC_SC_ftp(ems,this, server);
        else if ("udp".equals(proto)) this.sc=new EMSC_SC_udp(ems,this, server);
        else if ("post".equals(proto)) this.sc=new EMSC_SC_post(ems,this, server);
        else if ("echo".equals(proto)) this.sc=new EMSC_SC_echo(ems,this, server);
        else throw new IllegalArgumentException("unknown protocol " + ems.newConfig.get(Config.PROTOCOL));
    }
    
    public void startConnection(){
        this.sc.startConnection();
    }

    /**
     * Marks the id as pending with no socket, so isOpenPending reports it but
     * closeSocketOpenPending has nothing to close; a repeated call overwrites any socket
     * registered earlier.
     */
    public void registerOpenPending(int sid) {
        synchronized(opr) { opr.put(sid,null); }
    }

    /**
     * A second call for the same id replaces the stored socket, so only the last one can be closed
     * by closeSocketOpenPending.
     */
    public void registerSocketOpenPending(int sid,Object s) {
        synchronized(opr) { opr.put(sid,s); }
    }

    public void unregisterOpenPending(int sid) {
        // Removing an id that is not present does nothing.
        synchronized(opr) { opr.remove(Integer.valueOf(sid)); }
    }

    public boolean isOpenPending(int sid) {
        synchronized(opr) { return opr.containsKey(sid); }
    }

    public int getNumOfOpenPending() {
        synchronized(opr) { return opr.size(); }
    }

    /**
     * Closes the pending socket while holding the map lock, so an open attempt blocked on it
     * fails; the entry stays in the map until unregisterOpenPending removes it. Null entries and
     * objects that are neither ServerSocket nor Socket are left alone, and errors from close are
     * swallowed.
     */
    public void closeSocketOpenPending(int sid) {
        synchronized(opr) {
            Object s = opr.get(sid);
            if (s!=null) {
                try {
                    if (s instanceof ServerSocket) {
                        ServerSocket ss = (ServerSocket)s;
                        ss.close();
                    }
                    else if (s instanceof Socket) {
                        Socket s1 = (Socket)s;
                        s1.close();
                    }
                }
                catch (Exception e) {}
            }
        }
    }
 
    public void restartConnection(){
        this.sc.restartConnection();
    }
    
    public boolean hasRestartConnection(){
        return this.sc.hasRestartConnection();
    }

    public String get_session_id() {
        return this.sc.session_id;
    }

    public String get_user_name() {
        return null;
    }

    public boolean get_user_allow_http() {
        return true;
    }

    public boolean get_user_biterrors() {
        return false;
    }

    public int getNumOfStreams() {
        return sc.getNumOfStreams();
    }

    /**
     * Fixed false, since this object is the connecting end, not the serving end.
     */
    public boolean isServerSide() {
        return false;
    }

    public void sendUserMessage(String message) {
    }

    public void sendNotify(String key,String message) {
    }

    public String figureOutLocalIP(){
        return this.sc.getServerConnectionLocalIP();
    }

    public boolean isLocalIPAddress(String ip) {
        return EMS.isLocalIPAddress(ip);
    }

    public Config getConfig() {
        return this.ems.newConfig;
    }

    public Stream getStream(int stream_id){
        return sc.getStream(stream_id);
    }

    public Stream[] getStreams() {
        return sc.getStreams();
    }

    public int txBandwidth(){
        return sc.txBandwidth();
    }

    public int rxBandwidth(){
        return sc.rxBandwidth();
    }

    public Profile getProfile(){
        return sc.getProfile();
    }

    /**
     * is the Connection active.
     */
    public boolean isActive() {
        return sc.isActive();
    }

    /**
     * is the Connection stopping.
     */
    public boolean isStopping() {
        return sc.isStopping();
    }

    /**
     * Shifting left by one makes every id even, and the mask clears the sign bit: counter 1 gives
     * 2, counter 3 gives 6, and counter 0x40000000 gives 0x80000000 masked to 0, so ids start over
     * after 2^30 assignments.
     */
    public int assignStreamId() {
        return ((last_stream_id.incrementAndGet()<<1) & 0x7fffffff);
    }

    public boolean registerStream(Stream stream) {
       return sc.registerStream(stream);
    }

    public void unregisterStream(Stream stream) {
        sc.unregisterStream(stream);
    }

    public boolean tooManyStreams() {
        return false;
    }

    public boolean sendFrame(Frame f, int hogIndex, boolean dontblock) {
        return sc.sendFrame(f, hogIndex, dontblock);
    }

    public void sendFrame(Frame f, int hogIndex){
        sc.sendFrame(f, hogIndex);
    }

    /**
     * queue a frame to be sent.
     */
    public void sendFrame(Frame f){
        sc.sendFrame(f);
    }

    /**
     * Unlike the other delegating methods, this one checks sc for null first.
     */
    public void stop() {
        if (sc!=null)
            sc.stop();
    }

    public void sendBandwidthUplink(int bw){
        sc.sendBandwidthUplink(bw);
    }

    public void sendBandwidthDownlink(int bw){
        sc.sendBandwidthDownlink(bw);
    }

    public int getDesirableQueueSize(){
        return sc.getDesirableQueueSize();
    }

    public int txBufferSize(){
        return sc.txBufferSize();
    }

    public Dump dump() {
        return ems.dump;
    }

    /**
     * cleanup the Connection.
     */
    public void gc() {
    }

    public String current_server(){
        return sc.current_server;
    }

    public String current_server_external_ip(){
        return sc.current_server_external_ip;
    }

    public String current_server_country_code(){
        return sc.current_server_country_code;
    }

    public void report_stream(Stream s,String action) {
    }

    public void report(String type, Map<String, Object> data) {
    }

    public void report_stream_connection(Map<String,Object> data,String rhost,int rport) {
    }

    public int getState() {
        return 0;
    }

    /**
     * Clears the transport's rtt, asks it to measure, then polls every 100 ms up to 50 times
     * (about 5 seconds); if no value arrives, or the measured value is 0, the result is 0.
     * Interrupts during the sleep are ignored and polling continues.
     */
    public int measure_rtt() {
        sc.rtt = 0;
        sc.measure_rtt();
        int count = 50;
        while (sc.rtt == 0 && count-- > 0) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
        return sc.rtt;
    }

    public void backlog(Runq_Runnable r) {
        sc.backlog(r);
    }

    public void removeFromBacklog(Runq_Runnable r) {
        sc.removeFromBacklog(r);
    }

    /**
     * Returns the policer held by the engine.
     */
    public Policer getPolicer() {
        return ems.policer;
    }

    public String getProtoName(){
        return sc.getProtoName();
    }

    public List<String> getBlockedProtocols() {
        return null;
    }

    /**
     * Each call builds a new detector; none is shared between callers.
     */
    public ProtocolDetector makeNewProtocolDetector(){
        return new ProtocolDetectorImplementation();
    }

    public EMSC_SC getSC() {
        return sc;
    }

    public EMS getEMS(){
        return ems;
    }

    public boolean fast_retransmit(){
        return sc.fast_retransmit();
    }

    public int getMaxBufferSize() {
        return sc.getMaxBufferSize();
    }

    public int getMinBufferSize() {
        return sc.getMinBufferSize();
    }

    public String connectedVia(){
        return sc.connectedVia();
    }
    
    public void sendVoucherCode(String voucher_code) {
        sc.sendVoucherCode(voucher_code);
    }
    
    public boolean raise_priority() {
        return false; // default for outgoing connections
    }

    public void sendVoucherDialog(String  data){
        sc.sendVoucherDialog(data);
    }
    public UserInterface getUserInterface() { return null; }

    public void underlyingNetworkHasChanged() {
        this.sc.underlyingNetworkHasChanged();
    }

    public int getQueueLevel() {
        return sc.getQueueLevel();
    }
}
