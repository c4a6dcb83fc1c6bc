/*
 * Holds the client-side connection logic shared by every transport subclass: server
 * authentication, dispatch of incoming frames, and the sending of control frames and named
 * messages through the subclass's sendFrame. The constructor picks the server, builds a session id
 * and the send queue, and starts the once-per-second streams timer. When the server's challenge
 * arrives, sendAuthentication runs. A later AUTH_OK note starts profile re-requests, rekeying and
 * RTT pings, and the profile message starts VPN and OpenVPN. Every TimeOuter created here calls
 * back into timeout, which picks the action by comparing timer identity. In test mode, set by
 * passing a test server, authentication, named messages and message handling all return early.
 */
package de.priritor.emsc;

import de.priritor.Barfers;
import de.priritor.Log;
import de.priritor.MD5;
import de.priritor.Misc;
import de.priritor.MyBase64;
import de.priritor.RSATool;
import de.priritor.Runq_Runnable;
import de.priritor.TimeOutable;
import de.priritor.TimeOuter;
import de.priritor.TimeOuterFactory;
import de.priritor.TimeOuterFirer;
import de.priritor.ems.Connection;
import de.priritor.ems.ConnectionStatisticsListener;
import de.priritor.ems.Disguiser;
import de.priritor.ems.Frame;
import de.priritor.ems.FrameQueue;
import de.priritor.ems.Profile;
import de.priritor.ems.RTPForwarder;
import de.priritor.ems.Stream;
import de.priritor.ems.StreamRegister;
import de.priritor.ems.StreamRegisterConcurrent;
import de.priritor.ems.Streams;
import de.priritor.ems.StreamsFactory;
import de.priritor.ems.TMessage;
import de.priritor.emsc.lang.Xlate;
import de.priritor.utils.Charsets;
import de.priritor.utils.OsArchHelper;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * This class has all common code for the various ways of connecting,
 * basically the ems and streams parts.
 */
public abstract class EMSC_SC
    implements
        TimeOutable,
        ConnectionStatisticsListener,
        Runq_Runnable
{
    /**
     * RSA public modulus in decimal, used together with EXPONENT to encrypt the per-connection
     * secret; makeNewAuthFrame sends its last ten characters as the key tag.
     */
    static final String MODULUS_STRING =
        "23533495619196730910250646207757210966795472617665495557284414870219325803486801748417924527714142409282356462972545548520267445848156196243053796161192893736399043352015466198594559106006960808999434215944094474038922342733486997904287069675944069454457699123323671496577499913115247559719643050466514840015900696889375678820509879684388562210016344330888264552594006187333083967725834546968489788336916927093229502842489527935456762415037061516259092624729501189671850065062976768376888535590617427113836994858786352321992080242082503556553820504199549613870104684385008318477470175424107987541303819273049624260979";
    /**
     * Parsed once when the class loads, so every auth frame reuses the same BigInteger.
     */
    static final BigInteger MODULUS = new BigInteger(MODULUS_STRING);
    /**
     * Public exponent paired with MODULUS in makeNewAuthFrame.
     */
    static final BigInteger EXPONENT = new BigInteger("65537");

    /**
     * Hint that signalConnectionStateChanged passes to TimeOuterFirer.fire; runq_run matches it
     * and then calls ems.connectionStateChanged.
     */
    static final int HINT_CONNECTION_STATE_CHANGED = 65537;

    /**
     * Size of encryption_secret: this many random bytes are drawn for each auth frame,
     * RSA-encrypted into it, and later given to rxd.seed on each rekey.
     */
    static final int ENCRYPTION_SECRET_BYTES = 32;

    static final boolean DUMP_SENT_FRAMES = false;

    /**
     * In milliseconds: processAlternatives does not restart the connection within one minute of
     * ems.whenLastServerChange.
     */
    static final int ONLY_CHANGE_AFTER = 60*1000;

    /**
     * Delay used by resetRetryTimeout for to_retry, which exists only outside test mode.
     */
    static final int RETRY_TIMEOUT = 180*1000;
    /**
     * A gap of five minutes or more between two detectStandby calls counts as a wake-up from
     * standby and stops the connection.
     */
    static final int STANDBY_DETECTION_TIME = 5*60*1000;
    /**
     * The first ping after AUTH_OK goes out ten seconds later; later pings follow the RTT_INTERVAL
     * setting.
     */
    static final int INITIAL_RTT_DELAY = 10*1000;
    static final int MIN_RTT_INTERVAL = 500;
    /**
     * Period of to_sp, so streamsPeriodic runs about once per second.
     */
    static final int SP_EVERY = 1000;
    /**
     * After AUTH_OK with rekeying on, rekeyAt is set this far ahead, and streamsPeriodic moves it
     * forward by the same amount each time it passes.
     */
    static final int REKEY_EVERY = 5*60*1000;
    /**
     * streamsPeriodic calls RTPForwarder.periodic and ems.portsPeriodic at most once per minute.
     */
    static final int RTPPERIODIC_EVERY = 60*1000;
    static final int DUMP_EVERY = 0;
    /**
     * Delay between collecting the connection report and sending it in
     * reportConnectionMethod_delayed.
     */
    static final int DELAY_CONNMETHOD = 20*1000;
    /**
     * In milliseconds (one day): the profile expiry check runs at most this often, shared across
     * instances through the static lastTimeExpiryChecked.
     */
    static final int EXPIRY_CHECK_EVERY = 24*60*60*1000;
    /**
     * In seconds (five days), because it is compared with profile.expiresIn(), which
     * checkIfProfileExpiresSoon splits into minutes, hours and days by dividing by 60, 60 and 24.
     */
    static final int EXPIRY_NOTICE_PERIOD = 5*24*60*60;

    // length is random, one of these
    static final int SESSION_ID_MINCHARS = 9;
    /**
     * generateSessionId draws a length from SESSION_ID_MINCHARS up to this value, both ends
     * included.
     */
    static final int SESSION_ID_MAXCHARS = 12;

    /**
     * Upper clamp for buffersize in calcTxBufferSize; the instance field MAX_BUFFERSIZE starts
     * from it.
     */
    static final int _MAX_BUFFERSIZE = 8192;
    /**
     * Lower clamp for buffersize; sendParams can raise the instance copy MIN_BUFFERSIZE from
     * configuration.
     */
    static final int _MIN_BUFFERSIZE = 128;

    /**
     * Cap on desirableQueueSize, and the size used outright while a VPN or a connected OpenVPN is
     * up.
     */
    static final int _MAX_QUEUESIZE = 120;
    /**
     * Base queue length that calcTxBufferSize adds bandwidth/QUEUESIZE_FACTOR to.
     */
    static final int MIN_QUEUESIZE = 30;
    // queuesize = bandwidth/QUEUESIZE_FACTOR + MIN_QUEUESIZE
    static final int QUEUESIZE_FACTOR = 8192;

    static final int MINIMUM_KEEPALIVE_INTERVAL = 500;
    static final int MAXIMUM_KEEPALIVE_INTERVAL = 120*1000;
    static final int MINIMUM_TIMEOUT_INTERVAL = 3000;

    /**
     * sendAuthentication resets reauth_count to 0, and every sendAuthFrame call increments it
     * before testing it. Counts 1 through 10 therefore reschedule, and the eleventh send does not,
     * so at most eleven auth frames go out per authentication.
     */
    static final int MAX_NUMBER_OF_REAUTHS = 10;
    /**
     * Interval in ms between auth frame resends through to_reauth.
     */
    static final int REAUTH_DELAY = 6000;
    /**
     * Period of to_requestProfile after AUTH_OK, until the profile message cancels it.
     */
    static final int REQUEST_PROFILE_DELAY = 6000;
    /**
     * Period of to_requestChallenge from scheduleReRequests, until sendAuthentication cancels it.
     */
    static final int REQUEST_CHALLENGE_DELAY = 6000;
    /**
     * Period of to_requestServerInfo, until cancelInfoRequests sees all three server facts.
     */
    static final int REQUEST_VERSION_DELAY = 10000;

    static final boolean DEBUG_REKEY = false;
    static final boolean DEBUG_CONNECTION_OPTIONS = false;
    static final boolean DUMP_RECV_FRAMES = false;

    /**
     * Minimum gap in ms between ems.cs.updateRates calls in streamsPeriodic; it is volatile and
     * public so other threads can change it.
     */
    public volatile int update_stats_every = 1000;

    /**
     * Time of the last statistics update; streamsPeriodic resets it to 0 when the clock ran
     * backwards or more than four update periods have passed.
     */
    volatile long stats_last_updated;
    volatile long last_dump;

    /**
     * Per-instance buffer bounds used by calcTxBufferSize and getMinBufferSize/getMaxBufferSize;
     * sendParams may raise MIN_BUFFERSIZE.
     */
    public int MIN_BUFFERSIZE = _MIN_BUFFERSIZE;
    public int MAX_BUFFERSIZE = _MAX_BUFFERSIZE;
    int MAX_QUEUESIZE = _MAX_QUEUESIZE;

    /**
     * Lowercased in the constructor; the same lowercasing is applied again in sendVoucherCode.
     */
    public final String username;
    public final String password;

    EMS ems;
    VPN vpn;
    OpenVPN openvpn;
    /**
     * Concurrent stream register; after each add or remove its new size goes to
     * ems.cs.setOpenStreams.
     */
    final StreamRegister streams;
    /**
     * Random lowercase id of 9 to 12 letters, fixed for the connection; it is passed to rxd.seed
     * on rekey and included in the connection report.
     */
    String session_id;
    /**
     * Created with desirableQueueSize; adjustQueues resizes it and switches fair queueing to
     * follow the profile.
     */
    FrameQueue sendq;
    TimeOuter to_retry;
    /**
     * Resend timer for authFrame; stop cancels it and sets it to null.
     */
    volatile TimeOuter to_reauth;
    volatile int reauth_count;
    /**
     * Each timer below is paired with a counter; the request method stops the connection once its
     * counter passes 20.
     */
    volatile TimeOuter to_requestProfile;
    volatile int request_profile_count;
    volatile TimeOuter to_requestChallenge;
    volatile int request_challenge_count;
    volatile TimeOuter to_requestServerInfo;
    volatile int request_version_count;
    /**
     * The last built auth frame, kept so that to_reauth can resend exactly the same bytes without
     * drawing a new secret.
     */
    Frame authFrame;
    /**
     * Set by the first reportConnectionMethod(StringBuilder) call, so the report is built and
     * scheduled at most once.
     */
    volatile boolean connMethodReported;
    String connmethod_string;
    /**
     * A skip-list set keeps addresses unique and sorted, which fixes the order of the ';'-joined
     * connectedVia() string.
     */
    final ConcurrentSkipListSet<String> connectedVia = new ConcurrentSkipListSet<String>();

    // when set, server identity messages don't change current_server
    boolean dont_update_servername;

    /**
     * Set from each FRAME_CHALLENGE; while it is null, makeAuthenticationFrame stops the
     * connection instead of answering.
     */
    volatile String challenge;
    volatile boolean authenticated;
    /**
     * The array is final, but makeNewAuthFrame refills it with fresh random bytes on every call.
     */
    protected final byte[] encryption_secret;
    /**
     * Starts at 20, or 10 for the dns and echo subclasses; calcTxBufferSize overwrites it.
     */
    int desirableQueueSize = 20;
    /**
     * 0 means not yet computed; txBufferSize computes it lazily on first use.
     */
    int buffersize = 0;
    TimeOuter to_rtt;
    /**
     * Null until the "profile" named message arrives; the bandwidth getters return 0 while it is
     * null.
     */
    volatile Profile profile = null;
    /**
     * Bandwidths requested before any profile arrived; processMessage applies them to the new
     * profile once and then resets them to 0.
     */
    int _profile_downlink_bw = 0;
    int _profile_uplink_bw = 0;
    public String current_server; // name to connect to
    public String current_server_external_ip; // external ip address of server we're connected to
    public String current_server_country_code;
    Connection c;
    String test_server;
    /**
     * Last round-trip time in ms, computed from the timestamp echoed in a pong.
     */
    int rtt;
    /**
     * True exactly when the constructor received a non-null test_server.
     */
    boolean flag_test;

    /**
     * Makes stop run its teardown only once; later calls return at once.
     */
    volatile boolean stopping;
    TimeOuter to_sp;
    TimeOuter to_connmethod;
    Disguiser txd; // null by default
    Disguiser rxd; // null by default
    /**
     * 0 means rekeying is not scheduled; AUTH_OK sets it when rekeying is enabled.
     */
    volatile long rekeyAt;
    /**
     * Set to true here whenever a rekey is due; nothing in this class sets it back to false.
     */
    volatile boolean rekeyFlag;
    /**
     * Static and created lazily by generateRekeyFrame, so all instances share one generator.
     */
    static SecureRandom rnd;
    /**
     * Starts at 0, so the first streamsPeriodic run already calls the RTP and port periodics.
     */
    volatile long rtpAt;
    volatile String runq_name;
    volatile int runq_state;
    /**
     * Static, so the daily expiry check is shared by all connections in the process.
     */
    static volatile long lastTimeExpiryChecked;

    /**
     * -1 means no tweak; otherwise AUTH_OK uses it as a cap on the configured keepalive interval.
     */
    volatile int tweak_keepalive = -1;

    /**
     * 0 means no check yet; the first detectStandby call only records the time.
     */
    volatile long lastCheckedForStandby;

    public EMSC_SC(EMS ems, Connection conn) {
        this(ems, conn, null);
    }

    /**
     * Reads the credentials first, then picks current_server from the test server or
     * ems.getAlternativeServer. It then sets up the session id, the encryption secret buffer, the
     * send queue and the timers, in that order. Test mode skips the server-info signal, the log
     * lines and the retry timer, but it still creates the streams timer.
     */
    public EMSC_SC(EMS ems, Connection conn, String test_server) {
        username = ems.newConfig.get(Config.USERNAME).toLowerCase();
        password = ems.newConfig.get(Config.PASSWORD);
        this.test_server = test_server;
        if (test_server != null) {
            flag_test = true;
        }
        this.ems = ems;
        c = conn;
        if (flag_test) {
            current_server = test_server;
        } else {
            current_server = ems.getAlternativeServer();
        }
        current_server_external_ip = null; // set from server message
        current_server_country_code = null; // set from server message
        streams = new StreamRegisterConcurrent();
        if (!flag_test) {
            // Outside test mode the chosen server is announced before any traffic.
            ems.signalServerInfoMayHaveChanged();

            StringBuilder sb = new StringBuilder(64);
            sb.append("Will use server ");
            sb.append(current_server);
            sb.append(" and connection type ");
            sb.append(getProtoName());
            String additional = getAdditionalConnectionInfo();
            if (additional != null) {
                sb.append(' ').append(additional);
            }
Log.getLog().debug(sb);
            String ts = ems.newConfig.get(Config.TWEAKS);
            if(ts != null && !"".equals(ts)) {
                Log.getLog().debug("Tweaks: " + ts);
            }
        }
        int maxlen = SESSION_ID_MAXCHARS;
        // Math.max(11, SESSION_ID_MAXCHARS) is 12 here, so echo and dns get the same maximum as
        // the default path.
        if (this instanceof EMSC_SC_echo || this instanceof EMSC_SC_dns) {
            maxlen = Math.max(11, SESSION_ID_MAXCHARS);
        }
        generateSessionId(maxlen);
        encryption_secret = new byte[ENCRYPTION_SECRET_BYTES];
        // dns and echo connections start with a send queue of 10 instead of 20.
        if (this instanceof EMSC_SC_dns) {
            desirableQueueSize = 10;
        } else if (this instanceof EMSC_SC_echo) {
            desirableQueueSize = 10;
        }
        sendq = new FrameQueue(desirableQueueSize);
        // Fair queueing starts enabled; adjustQueues later sets it from profile.fairqueue once a
        // profile exists.
        sendq.fairqueue(true);
        if (!flag_test) {
            to_retry = TimeOuterFactory.create(this, "EMSC_SC retry");
            to_retry.setPrecision(345);
        }
        to_sp = TimeOuterFactory.create(this, "EMSC_SC sp");
        // The streams timer re-arms itself every SP_EVERY ms, and each firing reaches
        // streamsPeriodic through timeout.
        to_sp.autoReschedule(SP_EVERY);
    }

    /**
     * Starts periodic re-requests for the challenge and the server info; each firing calls
     * requestChallenge or requestVersion, which give up after 20 attempts.
     */
    protected void scheduleReRequests() {
        to_requestChallenge = TimeOuterFactory.create(this, "EMSC_SC requestChallenge");
        to_requestChallenge.periodic(REQUEST_CHALLENGE_DELAY);
        to_requestServerInfo = TimeOuterFactory.create(this, "EMSC_SC requestVersion");
        to_requestServerInfo.periodic(REQUEST_VERSION_DELAY);
    }

    /**
     * Stops the connection when ems.check_tcp25 reports a problem; if the check itself throws, the
     * exception is reported and the connection is allowed to run.
     */
    protected boolean refuseToRun() {
        boolean rtr = false;
        try {
            rtr = ems.check_tcp25();
        } catch (Exception e) {
            Barfers.barf("check_tcp25", e);
        }
        if (rtr) {
Log.getLog().error("Refusing to start the connection. If you cannot resolve this, contact support.");
            stop();
        }
        return rtr;
    }

    /**
     * Registers as statistics listener, so each connectionStatisticsUpdated callback leads to
     * adjustQueues; nothing happens when ems.cs is null.
     */
    void startConnection() {
        if (ems.cs != null) {
            ems.cs.addConnectionStatisticsListener(this);
        }
    }
    /**
     * Subclasses that can restart in place are expected to pair an override with
     * hasRestartConnection returning true.
     */
    void restartConnection() {} // default is NOP
    boolean hasRestartConnection() {
        return false;
    }

    /**
     * Looks first for an Integer-typed config value registered under name. If that is absent or
     * null, it uses the tweaks entry with that name, parsed by Misc.extractInt. Only when neither
     * exists does it return defaultvalue. For example, with no registered definition and tweaks
     * holding name=250, the result is 250.
     */
    protected int getConfigValue(String name, int defaultvalue) {
        Object def = Config.globalReg.get(name);
        if(def != null && def instanceof Config.ValueDef) {
            if(Integer.class.isAssignableFrom(((Config.ValueDef)def).getType())) {
                Integer val = (Integer)ems.newConfig.get((Config.ValueDef)def);
                if(val != null) return val.intValue();
            }
        }
        String ts = ems.newConfig.get(Config.TWEAKS);
        if(ts != null && !"".equals(ts)) {
            Tweaks t = Tweaks.get(ts);
            String s = t.getOther(name);
            if(s != null) return Misc.extractInt(s);
        }
        return defaultvalue;
    }

    /**
     * Uses the default maximum length.
     */
    final void generateSessionId() {
        generateSessionId(SESSION_ID_MAXCHARS);
    }

    /**
     * nextInt(maxchars - 9 + 1) + 9 gives a length from 9 to maxchars; with maxchars 12 that is 9,
     * 10, 11 or 12 letters, each drawn from 'a' to 'z'.
     */
    final void generateSessionId(int maxchars) {
        SecureRandom rg = new SecureRandom();
        int len = rg.nextInt(maxchars - SESSION_ID_MINCHARS + 1) + SESSION_ID_MINCHARS;
        char[] ch = new char[len];
        int i = 0;
        for (i = 0; i < len; i++) {
            ch[i] = (char)('a' + rg.nextInt(26));
        }
        session_id = new String(ch);
    }

    @Override
    public void connectionStatisticsUpdated() {
        adjustQueues();
    }

    /**
     * True only when there are no registered streams, no UDP forwarders and no OpenVPN
     * associations.
     */
    boolean nothing_active() {
        if (streams.size() > 0) {
            return false;
        } else if (UDPForwarder.numberOfForwarders() > 0) {
            return false;
        } else if (OpenVPNAssociation.numberOfAssociations() > 0) {
            return false;
        }
        return true;
    }

    /**
     * Without a challenge no response can be computed, so the connection is stopped and null is
     * returned; sendAuthentication handles the null.
     */
    protected Frame makeAuthenticationFrame() {
        if (challenge == null) {
Log.getLog().error("Did not receive challenge from server, cannot authenticate.");
            stop();
            return null;
        }
        return makeNewAuthFrame();
    }

    /**
     * Computes response = MD5(challenge, MD5(username, password)) and generates a fresh
     * encryption_secret, which it encrypts with the built-in RSA key. It builds the string NEW
     * user:base64(response):clid:keytag:base64(encrypted secret) and wraps it in a FRAME_USERPASS
     * frame.
     */
    private Frame makeNewAuthFrame() {
        MD5 md5 = new MD5();
        md5.init();
        md5.updateUTF8(username);
        md5.updateUTF8(password);
        md5.finish();
        byte[] uphash = md5.digestBits;
        md5 = new MD5();
        md5.init();
        md5.updateUTF8(challenge);
        md5.update(uphash);
        md5.finish();
        byte[] response = md5.digestBits;
        StringBuilder sb = new StringBuilder(256);
        sb.append("NEW ");
        sb.append(username);
        sb.append(':');
        sb.append(MyBase64.byteArrayToBase64(response));
        sb.append(':');
        String clid = ems.getCLID();
        sb.append(clid);
        sb.append(':');
        // Key tag: the last ten characters of MODULUS_STRING, sent so the server can tell which
        // key encrypted the secret.
        int l = MODULUS_STRING.length();
        String keytag = MODULUS_STRING.substring(l-10, l);
        sb.append(keytag);
        sb.append(':');
        SecureRandom sr = new SecureRandom();
        // Overwrites the previous secret, so every new auth frame carries a different secret;
        // resends of authFrame keep the old one.
        sr.nextBytes(encryption_secret);
        RSATool rsatool = new RSATool();
        rsatool.setModulus(MODULUS);
        rsatool.setPublicExponent(EXPONENT);
        byte[] encrypted_encryption_secret = rsatool.encrypt(encryption_secret);
        String b64ees = MyBase64.byteArrayToBase64(encrypted_encryption_secret);
        sb.append(b64ees);
        String authentication = sb.toString();
        Frame f = Frame.getInstance(Frame.FRAME_USERPASS, authentication); // RSA key authentication
        return f;
    }

    /**
     * The arrival of the challenge makes further challenge requests pointless, so that timer is
     * cancelled first. On a null frame, ems.receivedStop runs on its own thread and the connection
     * stops. Otherwise the frame is stored, the resend count is reset, and the auth frame, config
     * parameters and barf entries are sent in that order.
     */
    protected void sendAuthentication() {
        if (flag_test) {
            return;
        }
        if (to_requestChallenge != null && to_requestChallenge.scheduled()) {
            to_requestChallenge.cancel();
        }
        authenticated = false;
        Frame f = makeAuthenticationFrame();
        if (f == null) {
Log.getLog().error("could not send authentication, not challenged by the server");
            // ems.receivedStop runs on a separate thread so this call returns and stop() can
            // proceed at once.
            Thread t = new Thread(new Runnable() {
                    public void run() {
                        try {
                            ems.receivedStop("MSG_AUTH_FAILED_NO_CHALLENGE");
                        } catch (Exception e) {
                            Barfers.barf("EMS.sendAuthentication", e);
                        }
                    }
                });
            t.setName("EMSC_SC stop");
            t.start();
            stop();
        } else {
            authFrame = f;
            reauth_count = 0;
            sendAuthFrame();
            sendParams();
            sendBarf();
        }
    }

    /**
     * Sends the stored authFrame. For non-http transports it also arms to_reauth, whose firing
     * calls this method again until MAX_NUMBER_OF_REAUTHS is reached or a profile or AUTH_OK
     * cancels it.
     */
    protected void sendAuthFrame() {
Log.getLog().debug("sending authentication as user " + ems.newConfig.get(Config.USERNAME));
        sendFrame(authFrame);
        // give ourselves a timer to try again in case server didn't process it
        if (this instanceof EMSC_SC_https || this instanceof EMSC_SC_http) {
            // no reauth timer for http based connections
            if (to_reauth != null) {
                to_reauth.cancel();
            }
        } else {
            if (to_reauth == null) {
                // Created lazily on the first send and reused for later resends.
                to_reauth = TimeOuterFactory.create(this, "EMSC_SC reauth");
            }
            // only retry a limited number of times
            if (++reauth_count <= MAX_NUMBER_OF_REAUTHS) {
                to_reauth.reschedule(REAUTH_DELAY);
            }
        }
    }

    /**
     * Sends the attempt number as payload. The 21st unanswered call stops the connection instead
     * of asking again.
     */
    protected void requestProfile() {
Log.getLog().debug("requesting profile since we haven't received it yet");
        request_profile_count++;
        if (request_profile_count <= 20) {
            sendMessage("send_profile", Misc.intToBytes(request_profile_count));
        } else {
Log.getLog().error("no profile received, stopping connection");
            stop();
        }
    }

    /**
     * Same pattern as requestProfile: up to 20 requests, then the connection stops.
     */
    protected void requestChallenge() {
Log.getLog().debug("requesting challenge since we haven't received it yet");
        request_challenge_count++;
        if (request_challenge_count <= 20) {
            sendMessage("send_challenge", Misc.intToBytes(request_challenge_count));
        } else {
Log.getLog().error("no challenge received, stopping connection");
            stop();
        }
    }

    /**
     * Asks for version and server identity; cancelInfoRequests ends these requests once server
     * name, external IP and country code are all known.
     */
    protected void requestVersion() {
Log.getLog().debug("requesting version and other server info since we haven't received it yet");
        request_version_count++;
        if (request_version_count <= 20) {
            sendMessage("send_version", Misc.intToBytes(request_version_count));
        } else {
Log.getLog().error("no version and other server info received, stopping connection");
            stop();
        }
    }

    /**
     * Sends min_buffersize only when configured above 0; over UDP it is capped at 1400 first.
     * flatten_bursts is always sent, defaulting to false.
     */
    void sendParams() {
        int min_buffersize = ems.newConfig.get(Config.MIN_BUFFERSIZE, Integer.valueOf(0));
        if (this instanceof EMSC_SC_udp && min_buffersize > 1400) {
            min_buffersize = 1400;
        }
        if (min_buffersize > 0) {
            MIN_BUFFERSIZE = min_buffersize;
Log.getLog().debug("sending parameter: min_buffersize " + min_buffersize);
            // The raised minimum is also stored locally, so calcTxBufferSize clamps to it too.
            sendConfigParameter("min_buffersize", min_buffersize);
        }
        boolean flatten_bursts = ems.newConfig.get(Config.FLATTEN_BURSTS, Boolean.valueOf(false));

        sendConfigParameter("flatten_bursts", flatten_bursts);
    }

    /**
     * Uplink bandwidth granted by the profile, or 0 while no profile exists.
     */
    public int txBandwidth() {
        if (profile != null) {
            return profile.actual_bw_uplink;
        }
        return 0;
    }

    public int rxBandwidth() {
        if (profile != null) {
            return profile.actual_bw_downlink;
        }
        return 0;
    }

    /**
     * Pushes the retry deadline another RETRY_TIMEOUT into the future; it does nothing once the
     * timer has been cancelled and set to null.
     */
    void resetRetryTimeout() {
        if (to_retry != null) {
            to_retry.reschedule(RETRY_TIMEOUT);
        }
    }

    /**
     * Sets the field to null after cancelling, so a later resetRetryTimeout cannot re-arm the
     * timer.
     */
    void cancelRetryTimeout() {
        if (to_retry != null) {
            to_retry.cancel();
            to_retry = null;
        }
    }

    public abstract String getServerConnectionLocalIP();

    public Profile getProfile() {
        return profile;
    }

    public Stream getStream(int id) {
        return streams.get(id);
    }

    /** Counts the real streams, leaving out fake ones and the local stream on port 1112. */
    public int getNumOfStreams() {
        int cnt = 0;
        Stream[] s = streams.getAll();
        for (Stream item : s) {
            if (item != null) {
                if (item.isFake()) {
                    continue;
                }
                int remoteport = item.get_remoteport();
                String remotehost = item.get_remotehost();
                if (remoteport == 1112 && "127.0.0.1".equals(remotehost)) {
                    continue;
                }
                cnt++;
            }
        }
        return cnt;
    }

    public Stream[] getStreams() {
        return streams.getAll();
    }

    /**
     * Always returns true; the register's new size is reported when ems.cs exists.
     */
    public boolean registerStream(Stream s) {
        int size = streams.add(s);
        if (ems.cs != null) {
            ems.cs.setOpenStreams(size);
        }
        return true;
    }

    /**
     * Reports the register size after removal.
     */
    public void unregisterStream(Stream s) {
        int size = streams.remove(s);
        if (ems.cs != null) {
            ems.cs.setOpenStreams(size);
        }
    }

    public void unregisterAllStreams() {
        streams.removeAll();
        if (ems.cs != null) {
            ems.cs.setOpenStreams(streams.size());
        }
    }

    /**
     * Sends with hog index 0 and with the backlog allowed.
     */
    public void sendFrame(Frame f) {
        sendFrame(f, 0);
    }

    public void sendFrame(Frame f, int hogIndex) {
        sendFrame(f, hogIndex, false);
    }

    /**
     * Labels outgoing frames "S->Y", the counterpart of the "Y->C" label used for received frames.
     */
    protected void sendFrame_dump(Frame f) {
        if (ems.dump == null) {
            return;
        }
        ems.dump.dump("S->Y", f);
    }

    public abstract boolean sendFrame(Frame f, int hogIndex, boolean dont_use_backlog);

    public abstract boolean isActive();
    public abstract void stopLink();

    public boolean isStopping() { return stopping; }

    protected void process_keepalive() {
        // default is NOP
    }

    /**
     * Forwards to sendq; removeFromBacklog undoes it.
     */
    public void backlog(Runq_Runnable r) {
        sendq.backlog(r);
    }

    public void removeFromBacklog(Runq_Runnable r) {
        sendq.removeFromBacklog(r);
    }

    /**
     * Sorts incoming frames. Negative types are link-level, and of those only keepalive is
     * handled. VPN and OpenVPN frames go straight to their handlers. A non-zero stream id goes to
     * the stream or opens and rejects streams, and id 0 goes to receiveFrameNotStream.
     */
    protected void receiveFrame(Frame f) {
        int type = f.getType();
        if (type >= 0) {
            if ((type == Frame.FRAME_VPN_CONTROL) ||
                (type == Frame.FRAME_VPN_DATA)) { // VPN tunnel frames
                // VPN frames that arrive before startVPN has run are dropped.
                if (vpn != null) {
                    vpn.vpnReceiveFrame(f);
                }
                return;
            } else if (type == Frame.FRAME_OPENVPN) { // OpenVPN
                if (ems.dump != null) {
                    ems.dump.dump("Y->C", f);
                }
                OpenVPNPort.receiveFrame(f);
                return;
            }
            int id = f.getStreamId();
            if (id != 0) {
                //
                // all stream-oriented frames end up here
                //
                if (ems.dump != null) {
                    // Only control frames for streams are dumped; data, urgent data and acks are
                    // left out of the dump.
                    if (type != Frame.FRAME_STREAM_DATA &&
                        type != Frame.FRAME_URGENT_DATA &&
                        type != Frame.FRAME_STREAM_ACK) {
                        if (ems.dump != null) {
                            ems.dump.dump("Y->C", f);
                        }
                    }
                }
                Stream s = streams.get(id);
                if (s != null) {
                    // A close that carries a reason is logged as host:port reason before the
                    // stream handles it.
                    if (type == Frame.FRAME_REJECT_STREAM) { // stream close
                        String m = f.getString();
                        if (m != null) {
                            StringBuilder sb = new StringBuilder(128);
                            sb.append(s.get_remotehost()); sb.append(':'); sb.append(s.get_remoteport()); sb.append(' '); sb.append(m);
                            Log.getLog().info(sb.toString());
                        }
                    }
                    s.receiveFrame(f);
                } else {
                    // unknown stream: either a new one or one to reject
                    if (type == Frame.FRAME_OPEN_STREAM) { // stream open
                        // a re-sent open for a known stream gets its acknowledge resent
                        Stream ss = streams.get(f.getStreamId());
                        if (ss != null) {
                            ss.resendOpenAcknowledge();
                        } else {
                            // A new inbound stream is created on this connection by the default
                            // factory.
                            StreamsFactory.getDefault().openStream(c, f);
                        }
                    } else if (type == Frame.FRAME_REJECT_STREAM) { // stream close
                        Streams.rejectStream(ems.c, f);
                    }
                }
            } else {
                //
                // dispatch not to an individual stream
                //
                if (ems.dump != null) {
                    ems.dump.dump("Y->C", f);
                }
                receiveFrameNotStream(f);
            }
        } else {
            //
            // negative frame types
            //
            if (ems.dump != null) {
                ems.dump.dump("Y->C", f);
            }
            // Only keepalive is handled among negative types; process_keepalive does nothing
            // unless a subclass overrides it.
            if (type == Frame.FRAME_KEEPALIVE) {
                process_keepalive();
            }
        }
    }

    /**
     * Handles frames with stream id 0: the challenge triggers authentication, pings get answered,
     * and pongs update rtt. Rekey, text messages, server lists, UDP, SIP, vouchers and named
     * messages are passed on to their handlers, and unknown types are ignored.
     */
    private void receiveFrameNotStream(Frame f) {
        int type = f.getType();
        switch(type) {
        case Frame.FRAME_CHALLENGE: { // challenge
            challenge = f.getString();
            sendAuthentication();
            break;
        }
        case Frame.FRAME_PING: { // ping, answered with a pong
            // Echoes the payload unchanged, so the peer's timestamp comes back to it, just as
            // measure_rtt's timestamp comes back here.
            Frame pongFrame = Frame.getInstance(Frame.FRAME_PONG, f.getDataBuffer(), f.getDataLength());
            sendFrame(pongFrame);
            return;
        }
        case Frame.FRAME_PONG: { // pong
            byte[] data_pong = f.getDataBuffer();
            int dlen = f.getDataLength();
            // The first eight bytes are the timestamp from measure_rtt; a ping sent at 1000 ms
            // whose pong arrives at 1080 ms gives rtt 80. Shorter payloads are ignored.
            if (dlen >= 8) {
                long then = Misc.bytesToLong(data_pong);
                rtt = (int)(System.currentTimeMillis() - then);
                StringBuilder sb = new StringBuilder(64);
                sb.append("Current RTT"); sb.append(": "); sb.append(rtt); sb.append(" ms");
Log.getLog().info(sb);
            }
            break;
        }
        case Frame.FRAME_REKEY: { // rekey
            processRekey(f);
            break;
        }
        case Frame.FRAME_TMSG: { // tmessage
            processTMessage(f);
            break;
        }
        case Frame.FRAME_ALTERNATIVES: { // alternative servers
            processAlternatives(f);
            break;
        }
        case Frame.FRAME_SERVERS: { // server list
            processServers(f);
            break;
        }
        case Frame.FRAME_UDP: { // udp
            UDPForwarder.receiveFromConnection(f);
            break;
        }
        case Frame.FRAME_UDP_MAPPED: { // port map
            UDPMapper.receiveFrame(c, f);
            break;
        }
        case Frame.FRAME_SIP: { // sip
            SIPPort.receiveFrame(f);
            break;
        }
        case Frame.FRAME_MESSAGE: { // named message
            byte[] data = f.getDataBuffer();
            int dlen = f.getDataLength();
            int pos = 0;
            // The name ends at the first zero byte. For "version\0abc" (11 bytes), pos is 7 and
            // the payload is 11-7-1 = 3 bytes. Without a zero byte, pos equals dlen, the length
            // test gives -1, and the frame is dropped.
            for (pos = 0; pos < dlen; pos++) {
                if (data[pos] == 0) break;
            }
            if (dlen - pos - 1 < 0) return;
            String name = null;
            name = new String(data, 0, pos, Charsets.UTF_8);
            byte[] message = new byte[dlen - pos - 1];
            System.arraycopy(data, pos + 1, message, 0, dlen - pos - 1);
            processMessage(name, message);
            break;
        }
        case Frame.FRAME_VOUCHER: { // voucher dialog
            processVoucherDialog(f.getString());
            break;
        }
        case Frame.FRAME_KEEPALIVE_INTERVAL: { // keepalive interval
            processKeepaliveInterval(f);
            break;
        }
        default: {
            break;
        }
        }
    }

    void setKeepaliveInterval(int kai) { // default is NOP
    }

    void processKeepaliveInterval(Frame f) { // default is NOP
    }

    /**
     * Rekey frames are a protocol error on IV-based transports. Otherwise, once rxd exists, it is
     * reseeded from the session id, the shared encryption secret and the frame's key bytes.
     */
    private void processRekey(Frame f) {
        if (protocolUsesIVInsteadOfRekey()) {
Log.getLog().error("protocol violation: received REKEY frame (ignored)");
            return;
        }
        if (rxd == null) {
            return;
        }
        rxd.seed(session_id, encryption_secret, f.getDataBuffer(), f.getDataLength());
    }

    /**
     * Runs at most once per EXPIRY_CHECK_EVERY. For in = 200000 s: 3333 minutes gives minutes 33,
     * then 55 hours gives hours 7, then days 2. The result is
     * "YourPackageWillExpireSoon\tname\t2\t7\t33". With in at or below 0, the expired message is
     * built instead.
     */
    private void checkIfProfileExpiresSoon() {
        if (profile == null) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastTimeExpiryChecked < EXPIRY_CHECK_EVERY) return;
        lastTimeExpiryChecked = now;
        String msg = null;
        int in = profile.expiresIn();
        if (in <= 0) {
            msg = "YourPackageHasExpired" + '\t' + profile.name;
        } else if (profile.expiry_warning && in <= EXPIRY_NOTICE_PERIOD) {
            in /= 60; int minutes = in % 60;
            in /= 60; int hours = in % 24;
            in /= 24;
            int days = in;
            msg = "YourPackageWillExpireSoon" + '\t' + profile.name + '\t' + days + '\t' + hours + '\t' + minutes;
        }
        if (msg != null) {
            final String _msg = msg;
            // ems.userMessage runs on its own thread so frame handling is not held up by it.
            Thread t = new Thread(new Runnable() {
                    public void run() {
                        try {
                            ems.userMessage(_msg);
                        } catch (Exception e) {
                            Barfers.barf("EMS.checkIfProfileExpiresSoon", e);
                        }
                    }
                });
            t.setName("EMSC_SC usermessage");
            t.start();
        }
    }

    /**
     * The message is forwarded even when it is null; the bad frame is only logged first.
     */
    private void processTMessage(Frame f) {
        TMessage tm = new TMessage(f);
        String message = tm.getMessage();
        final String message_ = message;
        final Object[] args = tm.getArgs();
        final int level = tm.getLevel();
        if (message == null) {
Log.getLog().notice("received bad tmessage frame");
        }
        Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        ems.tmessage(message_, args, level);
                    } catch (Exception e) {
                        Barfers.barf("EMS.processTMessage", e);
                    }
                }
            });
        t.setName("EMSC_SC tmessage");
        t.start();
    }

    /**
     * Acts on named messages, in test mode not at all. "profile" replaces the profile, applies
     * pending bandwidths and starts the VPNs, and "note" goes to processNote. "stop",
     * "usermessage" and "error" are passed to ems on separate threads. "identity", "external_ip"
     * and "country" update the server info, and the remaining names are ignored.
     */
    private void processMessage(String name, byte[] message) {
        if (flag_test) {
            return;
        }
        if ("profile".equals(name)) {
            // A profile proves authentication succeeded, so auth resends and profile requests both
            // stop.
            if (to_reauth != null && to_reauth.scheduled()) {
                to_reauth.cancel();
            }
            if (to_requestProfile != null && to_requestProfile.scheduled()) {
                to_requestProfile.cancel();
            }
            profile = Profile.unpack(message);
Log.getLog().debug(profile.dump());
            // Bandwidths set before the profile existed are applied once and then cleared.
            if (_profile_uplink_bw != 0) {
                profile.setDesiredUplinkBandwidth(_profile_uplink_bw);
                _profile_uplink_bw = 0;
            }
            if (_profile_downlink_bw != 0) {
                profile.setDesiredDownlinkBandwidth(_profile_downlink_bw);
                _profile_downlink_bw = 0;
            }
            ems.signalReceivedProfile(profile);
            signalConnectionStateChanged();
            checkIfProfileExpiresSoon();
            // Only a NullPointerException is caught here; other exceptions from check_tcp25 reach
            // the caller.
            try {
                ems.check_tcp25();
            } catch(NullPointerException e) {
                Barfers.barf("check_tcp25", e);
            }
            // The VPNs start only after the profile is known, and every later profile message
            // starts them again.
            openvpn = ems.startOpenVPN();
            vpn = ems.startVPN();
        } else if ("note".equals(name)) {
            // find out if we have an accompanying message
            int pos = 0;
            // The note key ends at the first zero byte, and any bytes after it form the
            // accompanying text.
            for (pos = 0; pos < message.length; pos++) {
                if (message[pos] == 0) break;
            }
            String key = new String(message, 0, pos);
            String what = "";
            if (pos < message.length) {
                what = new String(message, pos + 1, message.length - pos - 1);
            }
            StringBuilder sb = new StringBuilder(128);
            sb.append(key);
            if (!"".equals(what)) {
                sb.append(':'); sb.append(' ');
                sb.append(what);
            }
            // The log reads "notification: key" or "notification: key: text".
            sb.insert(0, "notification: ");
            Log.getLog().debug(sb);
            processNote(key, what);
        } else if ("version".equals(name)) {
            // new String(byte[]) decodes with the platform default charset, unlike the UTF-8
            // decoding used for the message name.
            String server_version = new String(message);
            StringBuilder sb = new StringBuilder(64);
            sb.append("Server version: "); sb.append(server_version);
Log.getLog().info(sb);
            cancelInfoRequests();
        } else if ("stop".equals(name)) {
            final String msg = new String(message);
            Thread t = new Thread(new Runnable() {
                    public void run() {
                        try {
                            // The stop reason is turned into a message key by adding the "MSG_"
                            // prefix.
                            ems.receivedStop("MSG_" + msg);
                        } catch (Exception e) {
                            Barfers.barf("EMS.processMessage 1", e);
                        }
                    }
                });
            t.setName("EMSC_SC stop");
            t.start();
        } else if ("usermessage".equals(name)) {
            final String msg = new String(message);
            Log.getLog().info(msg);
            Thread t = new Thread(new Runnable() {
                    public void run() {
                        try {
                            ems.receivedUserMessage(msg);
                        } catch (Exception e) {
                            Barfers.barf("EMS.processMessage 2", e);
                        }
                    }
                });
            t.setName("EMSC_SC usermessage");
            t.start();
        } else if ("error".equals(name)) {
            final String msg = new String(message);
            Log.getLog().error(msg);
            Thread t = new Thread(new Runnable() {
                    public void run() {
                        try {
                            ems.receivedErrorMessage(msg);
                        } catch (Exception e) {
                            Barfers.barf("EMS.processMessage 3", e);
                        }
                    }
                });
            t.setName("EMSC_SC error");
            t.start();
        } else if ("identity".equals(name)) {
            String msg = new String(message);
            StringBuilder sb = new StringBuilder(128);
            sb.append("Received server identity: ");
            sb.append(msg);
Log.getLog().info(sb);
            cancelInfoRequests();
            // The identity is split on ':'. The first part becomes current_server, but with
            // AVOID_DNS on and a second part present, the second part is used instead.
            // dont_update_servername blocks both cases.
            String[] m = Misc.StringSplit(msg, ':');
            if (!dont_update_servername) {
                current_server = m[0];
                if (ems.newConfig.get(Config.AVOID_DNS, Boolean.valueOf(false)) && m.length >= 2) {
                    current_server = m[1];
                }
                ems.signalServerInfoMayHaveChanged();
            }
        } else if("external_ip".equals(name)) {
            // The payload is raw address bytes, turned into dotted notation.
            current_server_external_ip = Misc.IPBytesToDotted(message);
            ems.signalServerInfoMayHaveChanged();
            cancelInfoRequests();
        } else if("country".equals(name)) {
            current_server_country_code = new String(message);
            ems.signalServerInfoMayHaveChanged();
            cancelInfoRequests();
        } else if("cli_ver".equals(name)) {
            ems.receivedClientVersionsMessage(message);
        } else if("clid_problem".equals(name)) {
            sendCLIDProblem();
        }
    }

    /**
     * Cancels the server-info requests only once current_server, the external IP and the country
     * code are all known; one missing value keeps the requests running.
     */
    private void cancelInfoRequests() {
        if (current_server == null) {
            return;
        }
        if (current_server_external_ip == null) {
            return;
        }
        if (current_server_country_code == null) {
            return;
        }
        if (to_requestServerInfo != null && to_requestServerInfo.scheduled()) {
            to_requestServerInfo.cancel();
        }
    }

    /**
     * Ends auth resending after AUTH_OK.
     */
    void noMoreReauth() {
        if (to_reauth != null && to_reauth.scheduled()) {
            to_reauth.cancel();
        }
        // in case to_reauth already fired but auth frame still in queue - remove it.
        sendq.removeFrameType(7);
    }

    /**
     * The four auth-failure keys stop the connection and tell ems on a separate thread. AUTH_OK
     * (any case) starts the authenticated phase. Any other key is logged, translated through Xlate
     * when text comes with it.
     */
    void processNote(final String key, final String message) {
        if (flag_test) {
            return;
        }
        if ("NOT_AUTH".equals(key) || "AUTH_BAD".equals(key) || "AUTH_INVALID".equals(key)
            || "AUTH_INVALID_COUNTRY".equals(key)) {
            Thread t = new Thread(new Runnable() {
                    public void run() {
                        try {
                            ems.receivedStop("MSG_" + key);
                        } catch (Exception e) {
                            Barfers.barf("EMS.processNote", e);
                        }
                    }
                });
            t.setName("EMSC_SC stop");
            t.start();
            // stoppedByServer is false here, so stop still sends a stop message to the server.
            stop(false);
        } else if (key.equalsIgnoreCase("AUTH_OK")) {
            noMoreReauth();
            if(to_requestProfile == null) {
                to_requestProfile = TimeOuterFactory.create(this, "EMSC_SC requestProfile");
            }
            // Profile requests repeat every six seconds until the profile message cancels them.
            to_requestProfile.periodic(REQUEST_PROFILE_DELAY);
            // Rekeying starts only with a transmit disguiser present, REKEY enabled in the config,
            // and a transport that does not use IVs.
            if (txd != null && ems.newConfig.get(Config.REKEY, Boolean.valueOf(false))) {
                if (!protocolUsesIVInsteadOfRekey()) {
                    rekeyAt = System.currentTimeMillis() + REKEY_EVERY;
                    rekeyFlag = true;
                    // kick the send queue so the rekey goes out
                    triggerTX();
                }
            }
            authenticated = true;
            to_rtt = TimeOuterFactory.create(this, "EMSC_SC rtt");
            to_rtt.reschedule(INITIAL_RTT_DELAY);
            // The keepalive interval applies only when the config value is non-zero; a tweak caps
            // it. Config 30000 with tweak 10000 gives 10000, config 5000 with tweak 10000 gives
            // 5000, and config 0 sets nothing.
            int keepalive_interval = ems.newConfig.get(Config.KEEPALIVE_INTERVAL, Integer.valueOf(0));
            if (tweak_keepalive > -1) {
                if (keepalive_interval != 0) {
                    if (keepalive_interval > tweak_keepalive) {
                        setKeepaliveInterval(tweak_keepalive);
                    } else {
                        setKeepaliveInterval(keepalive_interval);
                    }
                }
            } else if (keepalive_interval != 0) {
                setKeepaliveInterval(keepalive_interval);
            }
        } else {
            if (message == null || "".equals(message)) {
                Log.getLog().info(key);
            } else {
                // The first word of the text is the Xlate key and the rest are its arguments. For
                // the four keys below, the first argument is turned into an int, so "ACCESS_DENIED
                // 443 x" becomes Xlate.get("ACCESS_DENIED", [443, "x"]).
                String[] part = Misc.StringSplitWhitespace(message);
                Object[] args = new Object[part.length - 1];
                for (int i = 0; i < args.length; i++) {
                    args[i] = part[i + 1];
                }
                if ("ACCESS_DENIED".equals(part[0])) {
                    if (args.length >= 1) {
                        args[0] = Misc.extractInt((String)args[0]);
                    }
                } else if ("BLOCKED_PROTOCOL".equals(part[0])) {
                    if (args.length >= 1) {
                        args[0] = Misc.extractInt((String)args[0]);
                    }
                } else if ("INBOUND_PENDING_STREAMS_LIMIT_EXCEEDED".equals(part[0])) {
                    if (args.length >= 1) {
                        args[0] = Misc.extractInt((String)args[0]);
                    }
                } else if ("INBOUND_STREAMS_LIMIT_EXCEEDED".equals(part[0])) {
                    if (args.length >= 1) {
                        args[0] = Misc.extractInt((String)args[0]);
                    }
                }
                String translation = Xlate.get(part[0], args);
Log.getLog().info(key + ": " + translation);
            }
        }
    }

    abstract void triggerTX();

    public void stop() {
        stop(false);
    }

    /**
     * Runs once. Outside test mode it stops the VPNs, asks each stream to stop, waits, forces the
     * rest and empties the register. It then sends a stop message unless the server stopped the
     * connection, cancels the timers and stops the link and the send queue. Last, it unregisters
     * the statistics listener and signals ems.
     */
    public void stop(boolean stoppedByServer) {
        if (stopping) {
            return;
        }
        stopping = true;
        if (!flag_test) {
            if (vpn != null) {
                vpn.vpn_stop();
                vpn = null;
            }
            if (openvpn != null) {
                openvpn.stop();
                openvpn = null;
            }
            Stream[] str = streams.getAll();
            for (Stream s : str) {
                if (s != null) {
                    s.stop(stoppedByServer);
                }
                Thread.yield();
            }
            Thread.yield();
            int count = 0;
            // wait for outgoing streams to shutdown on their own
            do {
                str = streams.getAll();
                if (str.length > 0) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                    count++;
                }
            } while (str.length > 0 && count < 12);
            for (Stream s : str) { // now close remaining streams
                if (s != null) {
                    // Streams still registered after the wait are stopped with true, the same flag
                    // used when the server closed them.
                    s.stop(true); // force stream to close/clean up
                }
                Thread.yield();
            }
            // get rid of all remaining streams
            streams.removeAll();
        }
        if (!stoppedByServer) {
            // The stop message is queued before stopLink and sendq.stop run.
            sendStop();
        }
        // cancel pending timers
        try {
            // Each timer may never have been created, so a NullPointerException just means there
            // is nothing to cancel.
            to_requestChallenge.cancel();
            to_requestChallenge = null;
        } catch (NullPointerException e) {
        }
        try {
            to_requestServerInfo.cancel();
            to_requestServerInfo = null;
        } catch (NullPointerException e) {
        }
        try {
            to_reauth.cancel();
            to_reauth = null;
        } catch (NullPointerException e) {
        }
        try {
            to_requestProfile.cancel();
            to_requestProfile = null;
        } catch (NullPointerException e) {
        }
        stopLink();
        try {
            to_sp.cancel();
            to_sp = null;
        } catch (NullPointerException e) {
        }
        cancelRetryTimeout();
        try {
            sendq.stop();
        } catch (NullPointerException e) {
        }
        if (ems.cs != null) {
            ems.cs.removeConnectionStatisticsListener(this);
        }
        ems.signalServerInfoMayHaveChanged();
    }

    /**
     * Meant to be called regularly. A gap of STANDBY_DETECTION_TIME or more since the last call
     * counts as a wake-up and stops the connection. For example, calls at 0 ms and 300000 ms give
     * a gap of 300000 ≥ 300000. On Android it always returns false.
     */
    boolean detectStandby() {
        if (OsArchHelper.android) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (lastCheckedForStandby != 0) {
            if (now - lastCheckedForStandby >= STANDBY_DETECTION_TIME) {
Log.getLog().info("detected standby wake-up, stopping connection");
                stop(false);
                return true;
            }
        }
        lastCheckedForStandby = now;
        return false;
    }

    public Config getConfig() {
        return ems.newConfig;
    }

    /**
     * The payload is the lowercased username, a newline and the code, in UTF-8.
     */
    public void sendVoucherCode(String voucher_code) {
        StringBuilder sb = new StringBuilder(64);
        sb.append(ems.newConfig.get(Config.USERNAME).toLowerCase());
        sb.append('\n');
        sb.append(voucher_code);
        String v = sb.toString();
        byte[] data = null;
        data = v.getBytes(Charsets.UTF_8);
        Frame f = Frame.getInstance(Frame.FRAME_VOUCHER, data); // voucher dialog
        sendFrame(f);
    }

    public void sendConfigParameter(String param, boolean value) {
        // Booleans are sent as the text "true" or "false".
        sendConfigParameter(param, "" + value);
    }

    public void sendConfigParameter(String param, int value) {
Log.getLog().debug("sending " + param + "=" + value);
        sendConfigParameter(param, "" + value);
    }

    /**
     * The frame text is "param value" in UTF-8; a null name or value sends nothing.
     */
    public void sendConfigParameter(String param, String value) {
        if (param == null || value == null) {
            return;
        }
        StringBuilder sb = new StringBuilder(64);
        sb.append(param);
        sb.append(' ');
        sb.append(value);
        byte[] bytes = null;
        bytes = sb.toString().getBytes(Charsets.UTF_8);
        Frame f = Frame.getInstance(Frame.FRAME_PARAM, bytes); // config parameter
        sendFrame(f);
    }

    /**
     * Builds the named-message layout that receiveFrameNotStream parses: the name's UTF-8 bytes,
     * one zero byte, then the payload.
     */
    void sendMessage(String type, byte[] message) {
        if (flag_test) {
            return;
        }
        byte[] data;
        int pos;
        byte[] typeb = null;
        typeb = type.getBytes(Charsets.UTF_8);
        data = new byte[message.length + (typeb.length) + 1];
        pos = 0;
        System.arraycopy(typeb, 0, data, 0, typeb.length);
        pos += type.length();
        data[pos++] = 0;
        System.arraycopy(message, 0, data, pos, message.length);
        Frame f = Frame.getInstance(Frame.FRAME_MESSAGE, data); // named message
        sendFrame(f);
    }

    /**
     * Also reports the client-id problem when ems has flagged one.
     */
    void sendVersion() {
        if (flag_test) {
            return;
        }
        String cv = EMS.getClientVersion();
Log.getLog().debug("sending client version: " + cv);
        byte[] ve = null;
        ve = cv.getBytes(Charsets.UTF_8);
        sendMessage("version", ve);
        if (ems.have_clid_problem) {
            sendCLIDProblem();
        }
    }

    /**
     * -1 so the first real value always differs and gets sent.
     */
    volatile int last_bw_uplink = -1;

    /**
     * A value equal to the last one sent is skipped. The rest are sent as "setbwup" and stored in
     * the profile, or kept pending until a profile arrives.
     */
    public void sendBandwidthUplink(int bw_uplink) {
        if (flag_test) {
            return;
        }
        if (bw_uplink == last_bw_uplink) {
            return;
        }
        last_bw_uplink = bw_uplink;
        byte[] bw = Misc.intToBytes(bw_uplink);
        sendMessage("setbwup", bw);
        if (profile != null) {
            profile.setDesiredUplinkBandwidth(bw_uplink);
        } else {
            _profile_uplink_bw = bw_uplink;
        }
    }

    volatile int last_bw_downlink = -1;

    /**
     * Downlink counterpart of sendBandwidthUplink, sent as "setbwdn".
     */
    public void sendBandwidthDownlink(int bw_downlink) {
        if (flag_test) {
            return;
        }
        if (bw_downlink == last_bw_downlink) {
            return;
        }
        last_bw_downlink = bw_downlink;
        byte[] bw = Misc.intToBytes(bw_downlink);
        sendMessage("setbwdn", bw);
        if (profile != null) {
            profile.setDesiredDownlinkBandwidth(bw_downlink);
        } else {
            _profile_downlink_bw = bw_downlink;
        }
    }

    // to send the current connection language
    // calls sendMessage with 2 byte lang string
    public void sendLanguage() {
        if (flag_test) {
            return;
        }
        String lang = Xlate.getCurrent().getLanguage();
        byte[] langBytes = new byte[2];
        // A null, empty or "default" language is sent as two zero bytes; otherwise the first two
        // characters are sent, each cast to a byte.
        if (lang == null || lang.equals("") || lang.equals("default")) {
            langBytes[0] = 0;
            langBytes[1] = 0;
        } else {
            langBytes[0] = (byte)lang.charAt(0);
            langBytes[1] = (byte)lang.charAt(1);
        }
Log.getLog().debug("sending language code: " + lang);
        sendMessage("language", langBytes);
    }

    public void sendStop() {
        // An empty payload; the name alone tells the server to stop.
        byte[] msg = new byte[0];
        sendMessage("stop", msg);
    }

    volatile long last_signaled;
    volatile boolean last_isActive;
    volatile boolean last_hasProfile;

    /**
     * Fires HINT_CONNECTION_STATE_CHANGED only when isActive or the presence of a profile differs
     * from the last call. Both start as false, so a first call while inactive and without a
     * profile fires nothing.
     */
    public void signalConnectionStateChanged() {
        if (flag_test) {
            return;
        }
        boolean isActive = isActive();
        boolean hasProfile = getProfile() != null;
        // only signal when the connection state actually changed
        if (last_isActive != isActive || hasProfile != last_hasProfile) {
            TimeOuterFirer.fire(this, HINT_CONNECTION_STATE_CHANGED);
        }
        last_isActive = isActive;
        last_hasProfile = hasProfile;
    }

    /**
     * Cancels the RTT timer and drops every registered stream.
     */
    protected void stopThreads() {
        if (flag_test) {
            return;
        }
        if (to_rtt != null) {
            to_rtt.cancel();
        }
        unregisterAllStreams();
    }

    /**
     * Byte counts reach the statistics only outside test mode and when ems.cs exists.
     */
    protected void receivedBytes(int bytes) {
        if (flag_test) {
            return;
        }
        if (ems.cs != null) {
            ems.cs.receivedBytes(bytes);
        }
    }

    protected void sentBytes(int bytes) {
        if (flag_test) {
            return;
        }
        if (ems.cs != null) {
            ems.cs.sentBytes(bytes);
        }
    }

    /**
     * Computed lazily the first time; adjustQueues recomputes it later.
     */
    protected int txBufferSize() {
        if (buffersize == 0) {
            calcTxBufferSize();
        }
        return buffersize;
    }

    /**
     * Sizes the queue and the transmit buffer from the bandwidth, which is in bits. Take a profile
     * uplink of 1000000 and a send rate of 50000 B/s (400000 bits). 1000000/4 is not above 400000,
     * so bw stays, and the queue is 30 + 1000000/8192 = 152, capped at 120. The buffer is
     * 1000000/128 = 7812. With no profile and no traffic, bw becomes 0 + 32768, giving a queue of
     * 34 and a buffer of 256.
     */
    protected void calcTxBufferSize() {
        int bw = 0;
        int tbw  = 0;
        int new_desirableQueueSize;
        int new_buffersize;
        // With a VPN or a connected OpenVPN up, both values go straight to their maximums.
        if ((openvpn != null && openvpn.isConnected()) || vpn != null) {
            desirableQueueSize = MAX_QUEUESIZE;
            buffersize = MAX_BUFFERSIZE;
            return;
        }
        bw = 65536;
        if (profile != null) {
            bw = profile.actual_bw_uplink;
        }
        tbw = 0;
        if (ems.cs != null) {
            // send rate is in bytes per second
            tbw = ems.cs.getSendRate()*8;
        }
        // without a usable profile bandwidth, go by the measured rate plus some headroom
        if (bw == 0 || bw/4 > tbw) {
            bw = tbw + 32768;
        }
        new_desirableQueueSize = MIN_QUEUESIZE + bw/QUEUESIZE_FACTOR;
        if (profile != null && profile.fairqueue) {
            // Fair queueing doubles the queue before the cap applies.
            new_desirableQueueSize *= 2;
        }
        if (new_desirableQueueSize > MAX_QUEUESIZE) {
            new_desirableQueueSize = MAX_QUEUESIZE;
        }
        desirableQueueSize = new_desirableQueueSize;
        new_buffersize = bw/128;
        Integer min_buffer_size = ems.newConfig.get(Config.MIN_BUFFERSIZE, Integer.valueOf(0));
        // The configured minimum is applied first, and the instance bounds clamp afterwards, so
        // MAX_BUFFERSIZE still wins over a larger configured minimum.
        if (min_buffer_size.intValue() != 0 && new_buffersize < min_buffer_size.intValue()) {
            new_buffersize = min_buffer_size;
        }
        if (new_buffersize < MIN_BUFFERSIZE) {
            new_buffersize = MIN_BUFFERSIZE;
        } else if (new_buffersize > MAX_BUFFERSIZE) {
            new_buffersize = MAX_BUFFERSIZE;
        }
        buffersize = new_buffersize;
    }

    public int getDesirableQueueSize() {
        return desirableQueueSize;
    }

    protected void adjustQueues() {
        // adapt the send queue and the stream queues to the current bandwidth
        calcTxBufferSize();
        // The size computed just above is applied to the send queue and then to each stream.
        sendq.setSize(desirableQueueSize);
        if (profile != null) {
            sendq.fairqueue(profile.fairqueue);
        }
        Stream[] s = getStreams();
        for (Stream str : s) {
            if (str != null) {
                str.adjustQueues(desirableQueueSize);
            }
        }
    }

    /**
     * Picks the action by comparing the timer's identity with each field. After a ping, to_rtt is
     * re-armed only when RTT_INTERVAL is positive, and values below 500 are raised to 500; a
     * setting of 200 therefore pings every 500 ms.
     */
    @Override
    public void timeout(TimeOuter timeouter) {
        if (timeouter == to_rtt) {
            measure_rtt();
            int again = ems.newConfig.get(Config.RTT_INTERVAL, Integer.valueOf(0));
            if (again > 0) {
                if (again < 500) {
                    again = 500;
                }
                to_rtt.reschedule(again);
            }
        } else if (timeouter == to_sp) {
            streamsPeriodic();
        } else if (timeouter == to_connmethod) {
            reportConnectionMethod_delayed();
        } else if (timeouter == to_reauth) {
            sendAuthFrame();
        } else if (timeouter == to_requestProfile) {
            requestProfile();
        } else if (timeouter == to_requestChallenge) {
            requestChallenge();
        } else if (timeouter == to_requestServerInfo) {
            requestVersion();
        }
    }

    public void measure_rtt() {
        // An 8-byte current-time payload, which the peer echoes in a pong so that rtt can be
        // computed.
        byte[] time = Misc.longToBytes(System.currentTimeMillis());
        Frame f = Frame.getInstance(Frame.FRAME_PING, time); // ping
        sendFrame(f);
    }

    /** Tells all streams to reset their dequeueing on the next acknowledge. */
    protected void tellSessionsLinkReestablished() {
        // Nothing is reset in test mode.
        if (flag_test) {
            return;
        }
        Stream[] s = getStreams();
        for (int i = 0; i < s.length; i++) {
            s[i].resetDequeueOnNextAck();
        }
    }

    // returns true if this connection should not follow server recommendations
    abstract boolean avoidServerHopping();

    /**
     * Parses whitespace-separated entries of the form "host:load[:name]" and registers each with
     * ems. The lowest non-negative load becomes best. A load that fails to parse stays
     * Integer.MAX_VALUE; it is registered but never chosen. A restart needs: no open streams, at
     * least ONLY_CHANGE_AFTER since the last change, no UDP forwarders, and a best entry that is
     * not the current server.
     */
    void processAlternatives(Frame f) {
        if (flag_test) {
            return;
        }
        if (avoidServerHopping()) {
            return;
        }
        if (!ems.followServerRecommendations()) {
            return;
        }
        String alternatives = f.getString();
        if (alternatives == null || alternatives.length() == 0) {
            return;
        }
        String[] altEntries = Misc.StringSplitWhitespace(alternatives);
        // minl starts at Integer.MAX_VALUE; if no entry beats it, nothing was usable and the
        // method returns below.
        int minl = Integer.MAX_VALUE;
        int best = 0;
        int current = 0;
        StringBuilder sb = new StringBuilder(64);
        for (int i = 0; i < altEntries.length; i++) {
            String[] par = Misc.StringSplit(altEntries[i], ':');
            if (par.length < 2) {
                continue;
            }
            int load = Integer.MAX_VALUE;
            try {
                load = Integer.parseInt(par[1]);
            } catch(NumberFormatException e) {
            }
            // For "hostA:300 hostB:120:b", hostB at index 1 becomes best.
            if (load >= 0 && load < minl) {
                minl = load;
                best = i;
            }
            String name = null;
            if (par.length >= 3) {
                name = par[2];
            }
            ems.registerAlternativeServer(name, par[0], load);
            sb.append(" ALT: "); sb.append(par[0]);
            if (par.length >= 3) {
                sb.append(':'); sb.append(par[2]);
            }
            sb.append(' '); sb.append(load);
            Log.getLog().debug(sb);
            sb.setLength(0);
            if (par[0].equals(current_server_external_ip)) {
                current = load;
            }
        }
        if (minl == Integer.MAX_VALUE) {
            return;
        }
        // don't switch while streams are open
        if (streams.size() > 0) return;
        long now = System.currentTimeMillis();
        if (ems.whenLastServerChange != 0 && now - ems.whenLastServerChange < ONLY_CHANGE_AFTER) {
            return;
        }
        // The forwarder count is checked under the forwarders list's lock, and the restart is
        // started under that same lock.
        synchronized(UDPForwarder.forwarders) {
            // no server change while any UDP forwarder is active
            if (UDPForwarder.forwarders.size() > 0) {
                return;
            }
            String[] par = Misc.StringSplit(altEntries[best], ';');
            if(par[0].equals(current_server_external_ip)) {
                return; // don't reconnect if already connected to the most appropriate server
            }
            if (current - best < 500) return;
            ems.whenLastServerChange = now;
            ems.restartConnection();
        }
    }

    /**
     * Each line of the text is split on ':', and lines with fewer than three fields are skipped.
     * The third field comes first and the first field second in ConnectionOption.feed, with the
     * fourth field added when present. The second field is parsed as the load for the third
     * field's entry.
     */
    void processServers(Frame f) {
        String d = f.getString();
        if (d == null) return;
        String[] svrs = Misc.StringSplit(d, '\n');
        for (String svr : svrs) {
            String[] a = Misc.StringSplit(svr, ':');
            if (a.length < 3) continue;
            if (a.length == 3) {
                ConnectionOption.feed(ems.connections, a[2], a[0]);
            } else {
                ConnectionOption.feed(ems.connections, a[2], a[0], a[3]);
            }
            ConnectionOption.setLoad(ems, ems.connections, a[2], Misc.extractInt(a[1]));
        }
    }

    // call every stream's periodic function and do some stats
    void streamsPeriodic() {
        // One timestamp is used for every step of this run.
        long now = System.currentTimeMillis();
        streams.doPeriodic(now);
        if (ems.cs != null) {
            // reset if the clock went backwards or the stats are stale
            if (now < stats_last_updated || now - stats_last_updated > update_stats_every * 4) {
                stats_last_updated = 0;
            }
            if (now - stats_last_updated >= update_stats_every) {
                stats_last_updated = now;
                ems.cs.updateRates();
                connectionStatisticsUpdated();
            }
        }
        // When rekeyAt has passed, the flag is raised and the next rekey is set REKEY_EVERY ahead;
        // a rekeyAt of 0 never triggers.
        if (!protocolUsesIVInsteadOfRekey()) {
            if (rekeyAt != 0) {
                if (rekeyAt < now) {
                    rekeyFlag = true;
                    rekeyAt = now + REKEY_EVERY;
                }
            }
        }
        if (rtpAt < now) {
            RTPForwarder.periodic(now);
            ems.portsPeriodic(now);
            rtpAt = now + RTPPERIODIC_EVERY;
        }
        if (now - lastTimeExpiryChecked >= EXPIRY_CHECK_EVERY) {
            checkIfProfileExpiresSoon();
        }
    }

    /**
     * Builds the stats text and drops its trailing CRLF before handing it to the dump.
     */
    void dumpConnectionStats() {
        if (ems.dump == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        dumpConnectionStats(sb);
        int l = sb.length();
        if (l >= 2) {
            if (sb.charAt(l - 2) == '\r' && sb.charAt(l - 1) == '\n') {
                sb.setLength(l - 2);
            }
        }
        ems.dump.dump("connection stats", sb.toString());
    }

    // get all stats for a state dump
    void dumpConnectionStats(StringBuilder sb) {
        // Each section ends in CRLF, and sections without data are left out.
        if (openvpn != null) {
            sb.append("OpenVPN: ");
            sb.append(openvpn.toString());
            sb.append("\r\n");
        }
        sb.append("Streams: "); sb.append(getNumOfStreams()); sb.append("\r\n");
        if (sendq != null) {
            sb.append("SendQ: ");
            sb.append("size="); sb.append(sendq.getSize());
            sb.append(" entries="); sb.append(sendq.size());
            sb.append(" headroom="); sb.append(sendq.headroom());
            sb.append("\r\n");
        }
        sb.append("AdjQ: ");
        sb.append("buffersize="); sb.append(buffersize);
        sb.append(" desirableQueueSize="); sb.append(desirableQueueSize);
        sb.append("\r\n");
        if (ems.cs != null) {
            sb.append("ConnStats: ");
            // returned values should be in a consistent state now
            synchronized (ems.cs) {
                sb.append("rxrate="); sb.append(ems.cs.getReceiveRate());
                sb.append(" txrate="); sb.append(ems.cs.getSendRate());
                sb.append(" rxbytes="); sb.append(ems.cs.getReceivedBytes());
                sb.append(" txbytes="); sb.append(ems.cs.getSentBytes());
            }
            sb.append("\r\n");
        }
        if (profile != null) {
            sb.append("BW: ");
            sb.append("uplink="); sb.append(profile.bw_uplink);
            sb.append(" downlink="); sb.append(profile.bw_downlink);
            sb.append("\r\n");
        }
    }

    /**
     * A rekey frame carries 16 fresh random bytes from the shared generator.
     */
    Frame generateRekeyFrame() {
        if (rnd == null) {
            rnd = new SecureRandom();
        }
        byte[] key = new byte[16];
        rnd.nextBytes(key);
        Frame f = Frame.getInstance(Frame.FRAME_REKEY, key); // rekey
        return f;
    }

    /* ****************** [ Runq related stuff ] ***************** */

    public String runq_getName() {
        return runq_name;
    }

    public void runq_setName(String name) {
        runq_name = name;
    }

    public int getRunqState() {
        return runq_state;
    }

    public void setRunqState(int state) {
        runq_state = state;
    }

    /**
     * Only HINT_CONNECTION_STATE_CHANGED is handled; other hints are ignored.
     */
    public void runq_run(int hint) {
        switch(hint) {
        case HINT_CONNECTION_STATE_CHANGED: {
            ems.connectionStateChanged();
            break;
        }
        }
    }

    /* ************************** [ abstract ] ***************************** */

    public abstract String getProtoName();
    public abstract String getAdditionalConnectionInfo();
    public abstract boolean protocolUsesIVInsteadOfRekey();

    public boolean fast_retransmit() {
        return false;
    }

    public int getMaxBufferSize() {
        return MAX_BUFFERSIZE;
    }

    public int getMinBufferSize() {
        return MIN_BUFFERSIZE;
    }

    public EMS getEMS() {
        return ems;
    }

    /**
     * The set is sorted, so {"b", "a"} gives "a;b"; an empty set gives "".
     */
    public String connectedVia() {
        StringBuilder sb = new StringBuilder();
        Iterator<String> i = connectedVia.iterator();
        while (i.hasNext()) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(i.next());
        }
        return sb.toString();
    }

    public void addConnectedVia(String ip) {
        // A ';'-separated list is split and each part added by a recursive call; a null value is
        // ignored.
        if (ip == null) {
            return;
        }
        if (ip.indexOf(';') >= 0) {
            String[] ips = Misc.StringSplit(ip, ';');
            for (String ip1 : ips) {
                addConnectedVia(ip1);
            }
            return;
        }
        connectedVia.add(ip);
    }

    /**
     * Builds a report with no transport details.
     */
    void reportConnectionMethod() {
        if (connMethodReported) {
            return;
        }
        reportConnectionMethod(new StringBuilder());
    }

    // collects the client environment once and sends it to the server after a delay
    String[] props = {"os.name","os.version","os.arch","java.runtime.version"};
    /**
     * Adds os.name, os.version, os.arch and java.runtime.version (when set), then the server,
     * port, protocol, via addresses and session id, each as a key=value line. Debug info and
     * tweaks follow when present. The text is stored and sent DELAY_CONNMETHOD later through
     * to_connmethod, and the flag makes this happen only once.
     */
    protected void reportConnectionMethod(StringBuilder sb) {
        if (connMethodReported) { // only do this once
            return;
        }
        connMethodReported = true;
        Properties ps = System.getProperties();
        for (String prop1 : props) {
            String prop = (String)ps.get(prop1);
            if (prop != null) {
                sb.append(prop1);
                sb.append('=');
                sb.append(prop);
                sb.append('\n');
            }
        }
        sb.append("server=");
        sb.append(current_server);
        sb.append('\n');
        sb.append("port=");
        sb.append(ems.newConfig.get(Config.TUNNELPORT, Integer.valueOf(0)));
        sb.append('\n');
        sb.append("protocol=");
        sb.append(getProtoName());
        sb.append('\n');
        sb.append("via=");
        sb.append(connectedVia());
        sb.append('\n');
        sb.append("session=");
        sb.append(session_id);
        sb.append('\n');
        if (ems.debug_info != null) {
            sb.append("debug=");
            sb.append(ems.debug_info);
            sb.append('\n');
        }
        String ts = ems.newConfig.get(Config.TWEAKS);
        if (ts != null && !"".equals(ts)) {
            sb.append("tweaks=");
            sb.append(ts);
            sb.append('\n');
        }
        connmethod_string = sb.toString();
        to_connmethod = TimeOuterFactory.create(this, "EMSC_SC connmethod");
        to_connmethod.reschedule(DELAY_CONNMETHOD);
    }

    /**
     * Clears the timer field first; it then sends the stored report once and drops it, so a second
     * firing finds nothing to send.
     */
    private void reportConnectionMethod_delayed() { // on scheduled run
        to_connmethod = null;
        if (connmethod_string == null) {
            return;
        }
        byte[] data;
        try {
            data = connmethod_string.getBytes("UTF-8");
            Frame f = Frame.getInstance(Frame.FRAME_CONNMETHOD, data); // connection method report
            sendFrame(f);
        } catch(UnsupportedEncodingException e) {
        }
        connmethod_string = null; // already sent, free it
    }

    /**
     * Puts the web connection's host, ports, success flag and any Via reply header in front of the
     * common report. A null wc sends nothing and leaves the once-only flag unset.
     */
    protected void reportConnectionMethod(WebConnection wc) {
        if (connMethodReported) { // only report once
            return;
        }
        StringBuilder sb = new StringBuilder();
        if (wc != null) {
            sb.append("wc_host=");
            sb.append(wc.getHost());
            sb.append('\n');
            sb.append("wc_port=");
            sb.append(wc.getPort());
            sb.append('\n');
            sb.append("wc_worked=");
            sb.append(wc.worked());
            sb.append('\n');
            sb.append("wc_localhost=");
            sb.append(wc.getLocalHost());
            sb.append('\n');
            sb.append("wc_localport=");
            sb.append(wc.getLocalPort());
            sb.append('\n');
            Map<String, Object> r = wc.getReplyHeaders();
            if (r != null) {
                String via = (String)r.get("Via");
                if (via != null) {
                    sb.append("wc_via=");
                    sb.append(via);
                    sb.append('\n');
                }
            }
            reportConnectionMethod(sb);
        }
    }

    /**
     * Uplink pacing delay in ms; nothing is computed without a profile or when the next queued
     * frame is not big. With FLATTEN_BURSTS on, the delay is at least 6000*len/bandwidth. For 1500
     * bytes at 1000000 that gives 9 ms. Over UDP with bandwidth 0, 4194304 is assumed, giving 2,
     * and the UDP decrement turns it into 1.
     */
    protected int calculateSleep(Frame f, int len) { // f != null || len != 0
        int sleep = 0;
        int pp;
        int rs;
        if (profile != null && !sendq.nextFrameIsNotBig()) {
            if (len == 0 && f != null) {
                len = f.getDataLength();
            }
            sleep = profile.policeFrameUplink(f, len);
            if (ems.newConfig.get(Config.FLATTEN_BURSTS, Boolean.valueOf(false)) &&
                (profile.actual_bw_uplink > 0 || this instanceof EMSC_SC_udp)) {
                pp = profile.actual_bw_uplink;
                if (pp == 0) {
                    pp = 1048576*4;
                }
                rs = 1000*6*len/pp;
                if (sleep < rs) {
                    sleep = rs;
                }
                if (sleep > 1 && this instanceof EMSC_SC_udp) {
                    sleep--;
                }
            }
        }
        return sleep;
    }

    protected long calculateSleepNanos(Frame f, int len) { // calculateSleep in ns
        // Same delay converted to nanoseconds; the 1000000L makes the product a long.
        return calculateSleep(f, len) * 1000000L;
    }

    // report the client id problem to the server
    void sendCLIDProblem() {
        // Sends nothing when ems reports no client-id problem.
        String clid_problem = ems.getCLIDProblem();
        if (clid_problem == null) {
            return;
        }
        byte[] data = clid_problem.getBytes(Charsets.UTF_8);
        sendMessage("clid_problem", data);
    }

    /**
     * Hands the voucher dialog text to ems unchanged.
     */
    void processVoucherDialog(String data) {
        ems.processVoucherDialog(data);
    }

    /**
     * Sends the dialog text as a UTF-8 voucher frame, with no username line in front.
     */
    public void sendVoucherDialog(String data) {
        byte[] info = null;
        info = data.getBytes(Charsets.UTF_8);
        Frame f = Frame.getInstance(Frame.FRAME_VOUCHER, info); // voucher dialog
        sendFrame(f);
    }

    /**
     * Each config barf entry is removed from the list before it is decoded and sent, so every
     * entry is sent at most once. An entry that fails to decode ends the loop, and the entries
     * after it stay for the next call.
     */
    void sendBarf() {
        try {
            if (ems == null) {
                return;
            }
            if (ems.newConfig == null) {
                return;
            }
            Iterator<String> barfs = ems.newConfig.get(Config.BARF).iterator();
            while (barfs.hasNext()) {
                String barf = barfs.next();
                barfs.remove();
                byte[] barfBytes = MyBase64.base64ToByteArray(barf);
                Frame f = Frame.getInstance(Frame.FRAME_BARF, barfBytes);
                sendFrame(f);
            }
        } catch (IllegalArgumentException e) {
            // undecodable entry, stop sending
        }
    }

    // builds a random lowercase tag whose character sum is a multiple
    // of modval but not of badmodval
    protected String genSidTag(boolean isUplink) {
        // Tags are 6 to 30 lowercase letters whose character sum is a multiple of modval. If 30
        // letters are reached without one, or the sum is a multiple of badmodval, the whole tag is
        // drawn again. On the downlink a sum of 300 passes, but 400 fails because it is also a
        // multiple of 200.
        Random random = new Random();
        StringBuilder tag = new StringBuilder(64);

        int modval = 100;
        int badmodval = 200;
        if (isUplink) {
            modval = 200;
            badmodval = 1000000000;
        }
        int sum = 0;
        do {
            sum = 0;
            tag.setLength(0);
            while ((tag.length() < 6 || sum % modval != 0) && tag.length() < 30) {
                int v = random.nextInt(26);
                char ch = (char)('a' + v);
                tag.append(ch);
                sum += ch;
            }
        } while (sum % modval != 0 || sum % badmodval == 0);
        return tag.toString();
    }

    /**
     * True when the sum of the character codes is a multiple of modval; an empty builder gives sum
     * 0 and thus true.
     */
    protected boolean modTest(StringBuilder x, int modval) {
        int sum = 0;
        for (int i = 0; i < x.length(); i++) {
            sum += x.charAt(i);
        }
        return sum % modval == 0;
    }

    /**
     * A config value outside atLeast..atMost falls through to the tweaks, and a tweak outside the
     * range falls through to the default. With range 1..10, config 20 and tweak 5, the result is
     * 5.
     */
    protected int getIntFromConfigOrTweaks(String name, Config config, Tweaks tweaks, int defaultValue, int atLeast, int atMost) {
        Object def = Config.globalReg.get(name);
        Integer val;
        if (config != null && def != null && def instanceof Config.ValueDef) {
            if (Integer.class.isAssignableFrom(((Config.ValueDef)def).getType())) {
                val = (Integer)config.get((Config.ValueDef)def);
                if (val != null && val >= atLeast && val <= atMost) {
                    return val;
                }
            }
        }
        if (tweaks != null) {
            int val2 = tweaks.getOtherInt(name);
            if (val2 >= atLeast && val2 <= atMost) {
                return val2;
            }
        }
        return defaultValue;
    }

    /**
     * Float version of getIntFromConfigOrTweaks, with the same order: config, then tweaks, then
     * default, each range-checked.
     */
    protected float getFloatFromConfigOrTweaks(String name, Config config, Tweaks tweaks, float defaultValue, float atLeast, float atMost) {
        Object def = Config.globalReg.get(name);
        Float val;
        float val2;
        if (config != null && def != null && def instanceof Config.ValueDef) {
            if (Float.class.isAssignableFrom(((Config.ValueDef)def).getType())) {
                val = (Float)config.get((Config.ValueDef)def);
                if (val != null && val >= atLeast && val <= atMost) {
                    return val;
                }
            }
        }
        if (tweaks != null) {
            val2 = tweaks.getOtherFloat(name);
            if (val2 != Float.NaN && val2 >= atLeast && val2 <= atMost) {
                return val2;
            }
        }
        return defaultValue;
    }

    /**
     * The config value wins when set. The tweak's int is used only when it is 0 or more, with 0
     * meaning false and anything above meaning true, and otherwise defaultValue is returned.
     */
    protected boolean getBooleanFromConfigOrTweaks(String name, Config config, Tweaks tweaks, boolean defaultValue) {
        Object def = Config.globalReg.get(name);
        Boolean val;
        if (config != null && def != null && def instanceof Config.ValueDef) {
            if (Boolean.class.isAssignableFrom(((Config.ValueDef)def).getType())) {
                val = (Boolean)config.get((Config.ValueDef)def);
                if (val != null) {
                    return val;
                }
            }
        }
        if (tweaks != null) {
            int val2 = tweaks.getOtherBoolean(name);
            if (val2 >= 0) {
                return val2 > 0;
            }
        }
        return defaultValue;
    }

    public void underlyingNetworkHasChanged() {
        // default NOP
    }

    /**
     * Reports the send queue's own level.
     */
    public int getQueueLevel() {
        return sendq.getQueueLevel();
    }

}
