/*
 * Holds one program's settings as typed values, lists, sets and string-keyed maps, and reads and
 * writes them as a line-based text format of "name value" pairs. Each setting is a static
 * definition object that registers its name in globalReg as the class loads. A Config instance
 * keeps its data in three maps keyed by these definition objects. _readConfig looks each line's
 * name up in globalReg and turns the text into an object with a parser chosen by the definition's
 * type. writeConfig turns the data back into text with a type writer, and values from
 * EncryptedValueDef definitions pass through CryptUtils in both directions.
 */
package de.priritor.emsc;

import de.priritor.Misc;
import de.priritor.MyBase64;
import de.priritor.ems.VoucherCode;
import de.priritor.utils.Charsets;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.Set;

/**
 * The definition objects below have no equals or hashCode in the shown code, so the instance maps
 * are keyed by object identity and each static constant is the one key for its setting.
 */
public final class Config
{
	/**
	 * Marks a setting that may appear on many lines and keeps its items in file order.
	 * get(CollectionDef) backs it with an ArrayList, so repeated lines with the same text give
	 * repeated items.
	 */
	public static final class ListDef<T>
        extends CollectionDef<T>
	{
        private ListDef(String name, Class<T> type)
        {
            super(name, type);
        }

        /**
         * Registers the new definition under its file name as well as returning it. A later create
         * with the same name would replace this entry, and file lines would then resolve to the
         * later object.
         */
        private static<T> ListDef<T> create(String name, Class<T> type)
        {
            ListDef<T> result;

            result = new ListDef<>(name, type);
            globalReg.put(name, result);

            return(result);
        }
	}

	/**
	 * Marks a multi-line setting whose items are kept in a HashSet, so duplicate lines collapse
	 * according to the item type's equals, and the write order follows hash iteration rather than
	 * file order.
	 */
	public static final class SetDef<T>
        extends CollectionDef<T>
	{
        private SetDef(String name, Class<T> type)
        {
            super(name, type);
        }

        private static<T> SetDef<T> create(String name, Class<T> type)
        {
            SetDef<T> result;

            result = new SetDef<>(name, type);
            globalReg.put(name, result);

            return(result);
        }
	}

	/**
	 * Shared base of ListDef and SetDef, which lets the lists map and writeConfig treat both kinds
	 * alike. The constructor is private, so only nested classes of Config can extend it.
	 */
	public static abstract class CollectionDef<T>
	{
        final private String name;
        final private Class<T> type;

        private CollectionDef(String name, Class<T> type)
        {
            this.name = name;
            this.type = type;
        }

        public String getName()
        {
            return(name);
        }

        public Class<T> getType()
        {
            return(type);
        }
	}

	/**
	 * Describes a setting read from lines of the form "name key value" into a map. It is not a
	 * CollectionDef, so _readConfig, get and writeConfig handle it in their own branches.
	 */
	public static final class MapDef<K, V>
	{
        final private String name;
        final private Class<K> keyType;
        final private Class<V> valueType;

        private MapDef(String name, Class<K> keyClass, Class<V> valueClass)
        {
            super();

            this.name = name;
            keyType = keyClass;
            valueType = valueClass;
        }

        public String getName()
        {
            return(name);
        }

        public Class<K> getKeyType()
        {
            return(keyType);
        }

        public Class<V> getValueType()
        {
            return(valueType);
        }

        private static<K, V> MapDef<K, V> create(
            String name,
            Class<K> keyClass,
            Class<V> valueClass)
        {
            MapDef<K, V> mapDef;

            mapDef = new MapDef<>(name, keyClass, valueClass);
            globalReg.put(name, mapDef);

            return(mapDef);
        }

	}

	/**
	 * Describes a single-valued setting. The type decides which parser getParserFor returns when
	 * the value is read, so it must be a Number subclass, Boolean, String or a type with a
	 * registered parser.
	 */
	public static class ValueDef<T>
	{
        private final Class<T> type;
        private final String name;

        private ValueDef(
            String name,
            Class<T> type)
        {
            this.name = name;
            this.type = type;
        }

        private static<T> ValueDef<T> create(String name, Class<T> type)
        {
            ValueDef<T> result;

            result = new ValueDef<>(name, type);
            globalReg.put(name, result);

            return(result);
        }

        public String getName()
        {
            return(name);
        }

        public Class<T> getType()
        {
            return(type);
        }
	}

	/**
	 * A ValueDef whose text is passed through CryptUtils with the setting's name as the seed:
	 * decrypt in _readConfig and encrypt in writeConfig.
	 */
	public static final class EncryptedValueDef<T>
        extends ValueDef<T>
	{
        private EncryptedValueDef(String name, Class<T> type)
        {
            super(name, type);
        }

        private static<T> EncryptedValueDef<T> create(String name, Class<T> type)
        {
            EncryptedValueDef<T> result;

            result = new EncryptedValueDef<>(name, type);
            globalReg.put(name, result);

            return(result);
        }
	}

	/**
	 * Must be declared and initialised before the definition constants below. Static fields
	 * initialise in source order, and every create call puts into this map, so moving it lower
	 * would make the first create fail on a null map.
	 */
	static final Map<String, Object> globalReg = new HashMap<String, Object>();

	/**
	 * The string passed to create is the key used in the file, and it need not match the field
	 * name. For example, FTP_POSSIBLE_SUFFIXES is read and written as "ftp_possible_suffix".
	 */
	public static final ValueDef<Boolean> AES = ValueDef.create("aes", Boolean.class);
	public static final ValueDef<Boolean> AUTOSCROLL_MESSAGES = ValueDef.create("autoscroll_messages", Boolean.class);
	public static final ValueDef<Boolean> AVOID_DNS = ValueDef.create("avoid_dns", Boolean.class);
	public static final ValueDef<String> BANDWIDTH_UNIT = ValueDef.create("bandwidth_unit", String.class);
	public static final ListDef<String> BARF = ListDef.create("barf", String.class);
	public static final ValueDef<Integer> BW_DOWNLINK = ValueDef.create("bw_downlink", Integer.class);
	public static final ValueDef<Integer> BW_UPLINK = ValueDef.create("bw_uplink", Integer.class);
	public static final ValueDef<Integer> CGI_DOWNLINK_CONNECT_TIMEOUT = ValueDef.create("cgi_downlink_connect_timeout", Integer.class);
	public static final ValueDef<Integer> CGI_DOWNLINK_RECONNECT_DELAY = ValueDef.create("cgi_downlink_reconnect_delay", Integer.class);
	public static final ValueDef<Integer> CGI_UPLINK_MAXDELAY = ValueDef.create("cgi_uplink_maxdelay", Integer.class);
	public static final ValueDef<Integer> CGI_UPLINK_MINDELAY = ValueDef.create("cgi_uplink_mindelay", Integer.class);
	public static final ValueDef<Integer> CGI_UPLINK_THRESHOLD = ValueDef.create("cgi_uplink_threshold", Integer.class);
	public static final ValueDef<Integer> CGI_UPLINK_URGENTDELAY = ValueDef.create("cgi_uplink_urgentdelay", Integer.class);
	public static final ValueDef<String> CLID = ValueDef.create("clid", String.class);
	public static final ValueDef<Boolean> CONNECT_ON_STARTUP = ValueDef.create("connect_on_startup", Boolean.class);
	public static final ValueDef<Integer> CONNECT_TIMEOUT = ValueDef.create("connect_timeout", Integer.class);
	public static final ValueDef<Integer> DEBUGLEVEL = ValueDef.create("debuglevel", Integer.class);
	public static final ValueDef<String> DNS_DOMAIN = ValueDef.create("dns_domain", String.class);
	public static final ValueDef<Integer> DNS_MAX_TX_INTERVAL = ValueDef.create("dns_max_tx_interval", Integer.class);
	public static final ValueDef<Integer> DNS_MIN_TX_INTERVAL = ValueDef.create("dns_min_tx_interval", Integer.class);
	public static final ValueDef<Boolean> DNS_NO_DIRECT_CONNECTION = ValueDef.create("dns_no_direct_connection", Boolean.class);
	public static final ValueDef<Integer> DNS_REP_INTERVAL = ValueDef.create("dns_rep_interval", Integer.class);
	public static final ValueDef<Float> DNS_TX_ADAPTION_FACTOR = ValueDef.create("dns_tx_adaption_factor", Float.class);
	public static final ValueDef<Boolean> DNS_AVOID_EDNS = ValueDef.create("dns_avoid_edns", Boolean.class);
	public static final ValueDef<Integer> DNS_QUERY_TYPE = ValueDef.create("dns_query_type", Integer.class);
	public static final ValueDef<Boolean> DONT_SHOW_POPUPS = ValueDef.create("dont_show_popups", Boolean.class);
	public static final ValueDef<Integer> ECHO_MAX_TX_INTERVAL = ValueDef.create("echo_max_tx_interval", Integer.class);
	public static final ValueDef<Integer> ECHO_MIN_TX_INTERVAL = ValueDef.create("echo_min_tx_interval", Integer.class);
	public static final ValueDef<Float> ECHO_TX_ADAPTION_FACTOR = ValueDef.create("echo_tx_adaption_factor", Float.class);
	public static final ValueDef<Integer> ECHO_MAX_PAYLOAD_SIZE = ValueDef.create("echo_max_payload_size", Integer.class);
	public static final ValueDef<Boolean> ENCRYPTION = ValueDef.create("encryption", Boolean.class);
	public static final ValueDef<String> FILE_EXTIP = ValueDef.create("file_extip", String.class);
	public static final ValueDef<Boolean> FLATTEN_BURSTS = ValueDef.create("flatten_bursts", Boolean.class);
	public static final ValueDef<Boolean> FOLLOW_SERVER_RECOMMENDATIONS = ValueDef.create("follow_server_recommendations", Boolean.class);
	public static final ValueDef<Boolean> FOOL_PIX = ValueDef.create("fool_pix", Boolean.class);
	public static final ListDef<String> FOUND_SERVERS = ListDef.create("found_servers", String.class);
	public static final ValueDef<String> FTP_MODE = ValueDef.create("ftp_mode", String.class);
	public static final ValueDef<String> FTPPROXY = ValueDef.create("ftpproxy", String.class);
	public static final ValueDef<Integer> FTPPROXYPORT = ValueDef.create("ftpproxyport", Integer.class);
	public static final SetDef<String> FTP_POSSIBLE_SUFFIXES = SetDef.create("ftp_possible_suffix", String.class);
	public static final MapDef<String, String> HEADER = MapDef.create("header", String.class, String.class);
    public static final ValueDef<Boolean> HIDE_TRAY_ICON = ValueDef.create("hide_tray_icon", Boolean.class);
	public static final ValueDef<Boolean> HTTPS_SSL = ValueDef.create("https_ssl", Boolean.class);
	public static final ValueDef<Integer> GET_AVG_UPLINK_DUR = ValueDef.create("get_avg_uplink_dur", Integer.class);
	public static final ValueDef<Integer> GET_ERR_HOLDOFF = ValueDef.create("get_err_holdoff", Integer.class);
	public static final ValueDef<Integer> GET_MAX_BLOCKS = ValueDef.create("get_max_blocks", Integer.class);
	public static final ValueDef<Integer> GET_MAX_CONNECTIONS = ValueDef.create("get_max_connections", Integer.class);
	public static final ValueDef<Integer> GET_MAX_GET_SIZE = ValueDef.create("get_max_get_size", Integer.class);
	public static final ValueDef<Integer> GET_MAX_HOLDOFF = ValueDef.create("get_max_holdoff", Integer.class);
	public static final ValueDef<Integer> GET_MIN_GET_SIZE = ValueDef.create("get_min_get_size", Integer.class);
	public static final ValueDef<Integer> GET_MIN_HOLDOFF = ValueDef.create("get_min_holdoff", Integer.class);
	public static final ValueDef<Integer> GET_MIN_QUEUE = ValueDef.create("get_min_queue", Integer.class);
	public static final ValueDef<Integer> GET_TYP_HOLDOFF = ValueDef.create("get_typ_holdoff", Integer.class);
	public static final ValueDef<Integer> HTTP_FLUSH = ValueDef.create("http_flush", Integer.class);
	public static final ValueDef<String> HTTP_POSTFIX = ValueDef.create("http_postfix", String.class);
	public static final ValueDef<Integer> IDLE_KILL = ValueDef.create("idle_kill", Integer.class);
	public static final ValueDef<Integer> INITIAL_POST_SIZE = ValueDef.create("initial_post_size", Integer.class);
	public static final ValueDef<Integer> KEEPALIVE_INTERVAL = ValueDef.create("keepalive_interval", Integer.class);
	public static final ValueDef<Integer> LEVEL_MESSAGES = ValueDef.create("level_messages", Integer.class);
	public static final ListDef<String> LOCALAUTH = ListDef.create("localauth", String.class);
	public static final ValueDef<Boolean> LOCALAUTH_LOCAL = ValueDef.create("localauth_local", Boolean.class);
	public static final ValueDef<String> LOCALE = ValueDef.create("locale", String.class);
	public static final ValueDef<Integer> LOCATION_X = ValueDef.create("location_x", Integer.class);
	public static final ValueDef<Integer> LOCATION_Y = ValueDef.create("location_y", Integer.class);
	public static final ValueDef<Integer> MINIMUM_POST_SIZE = ValueDef.create("minimum_post_size", Integer.class);
	public static final ValueDef<Integer> MIN_BUFFERSIZE = ValueDef.create("min_buffersize", Integer.class);
	public static final ValueDef<Integer> OPENVPN = ValueDef.create("openvpn", Integer.class);
	public static final ListDef<String> OPENVPN_EXCLUDE = ListDef.create("openvpn_exclude", String.class);
	public static final ListDef<String> OPENVPN_NAT_INTERFACE = ListDef.create("openvpn_nat_interface", String.class);
	public static final ListDef<String> OPENVPN_OPTION = ListDef.create("openvpn_option", String.class);
	public static final ValueDef<String> OPENVPN_PATH = ValueDef.create("openvpn_path", String.class);
	public static final ValueDef<Integer> OPENVPN_TAP_SLEEP = ValueDef.create("openvpn_tap_sleep", Integer.class);
	public static final ValueDef<Integer> OPENVPN_ROUTE_DELAY = ValueDef.create("openvpn_route_delay", Integer.class);
	public static final ValueDef<String> OPENVPN_ROUTE_METHOD = ValueDef.create("openvpn_route_method", String.class);
	public static final ValueDef<String> OPENVPN_IP_METHOD = ValueDef.create("openvpn_ip_method", String.class);
	public static final ValueDef<String> OPENVPN_TMP = ValueDef.create("openvpn_tmp", String.class);
	public static final ValueDef<Boolean> OPENVPN_UDP = ValueDef.create("openvpn_udp", Boolean.class);
	/**
	 * Only PASSWORD and PROXYPASS use EncryptedValueDef, so only these two are stored in the file
	 * in encrypted "~...~" form.
	 */
	public static final EncryptedValueDef<String> PASSWORD = EncryptedValueDef.create("password", String.class);
	public static final ListDef<PortAccept> PORTACCEPT = ListDef.create("portaccept", PortAccept.class);
	public static final ListDef<PortForward> PORTFORWARD = ListDef.create("portforward", PortForward.class);
	public static final ValueDef<Integer> POST_AVG_UPLINK_DUR = ValueDef.create("post_avg_uplink_dur", Integer.class);
	public static final ValueDef<Integer> POST_ERR_HOLDOFF = ValueDef.create("post_err_holdoff", Integer.class);
	public static final ValueDef<Integer> POST_MAX_CONNECTIONS = ValueDef.create("post_max_connections", Integer.class);
	public static final ValueDef<Integer> POST_MAX_FRAMES = ValueDef.create("post_max_frames", Integer.class);
	public static final ValueDef<Integer> POST_MAX_HOLDOFF = ValueDef.create("post_max_holdoff", Integer.class);
	public static final ValueDef<Integer> POST_MIN_HOLDOFF = ValueDef.create("post_min_holdoff", Integer.class);
	public static final ValueDef<Integer> POST_MIN_POST_SIZE = ValueDef.create("post_min_post_size", Integer.class);
	public static final ValueDef<Integer> POST_MIN_QUEUE = ValueDef.create("post_min_queue", Integer.class);
	public static final ValueDef<Integer> POST_TYP_HOLDOFF = ValueDef.create("post_typ_holdoff", Integer.class);
	public static final ValueDef<String> PROTOCOL = ValueDef.create("protocol", String.class);
	public static final ValueDef<Integer> PROXY = ValueDef.create("proxy", Integer.class);
	public static final ValueDef<String> PROXYAUTH = ValueDef.create("proxyauth", String.class);
	public static final ValueDef<String> PROXYDOMAIN = ValueDef.create("proxydomain", String.class);
	public static final ValueDef<String> PROXYHOST = ValueDef.create("proxyhost", String.class);
	public static final EncryptedValueDef<String> PROXYPASS = EncryptedValueDef.create("proxypass", String.class);
	public static final ValueDef<Integer> PROXYPORT = ValueDef.create("proxyport", Integer.class);
	public static final ValueDef<String> PROXYTYPE = ValueDef.create("proxytype", String.class);
	public static final ValueDef<String> PROXYUSER = ValueDef.create("proxyuser", String.class);
	public static final ValueDef<Boolean> PROXY_OLDIMPL = ValueDef.create("proxy_oldimpl", Boolean.class);
	public static final ValueDef<Integer> RCPORT = ValueDef.create("rcport", Integer.class);
	public static final ValueDef<Boolean> RECONNECT_AFTER_SHUTDOWN = ValueDef.create("reconnect_after_shutdown", Boolean.class);
	public static final ValueDef<Integer> RECONNECT_DELAY = ValueDef.create("reconnect_delay", Integer.class);
	public static final ValueDef<Boolean> REDIRECT_DNS = ValueDef.create("redirect_dns", Boolean.class);
	public static final ValueDef<Boolean> REKEY = ValueDef.create("rekey", Boolean.class);
	public static final ValueDef<Boolean> RELAY = ValueDef.create("relay", Boolean.class);
	public static final ValueDef<Integer> RTT_INTERVAL = ValueDef.create("rtt_interval", Integer.class);
    public static final ValueDef<Integer> SERVER_CONNECTION_PROTOCOL = ValueDef.create("server_connection_protocol", Integer.class);
	/**
	 * The items are built by the ServerCriterion parser registered in the static block below, and
	 * initDefaults seeds this set before any file is read.
	 */
	public static final SetDef<ServerCriterion> SERVER_CRITERION = SetDef.create("server_criterion", ServerCriterion.class);
	public static final ListDef<SIPForward> SIPFORWARD = ListDef.create("sipforward", SIPForward.class);
	public static final ValueDef<Boolean> SIP_FIXUP_AUDIOSTREAM = ValueDef.create("sip_fixup_audiostream", Boolean.class);
	public static final ValueDef<Integer> SOCKS = ValueDef.create("socks", Integer.class);
	public static final ValueDef<String> SSLPROTO = ValueDef.create("sslproto", String.class);
	public static final ValueDef<Boolean> START_MINIMIZED = ValueDef.create("start_minimized", Boolean.class);
	public static final ValueDef<Integer> STOPAFTER_FOUND = ValueDef.create("stopafter_found", Integer.class);
	public static final ValueDef<Integer> STOPAFTER_TRIED = ValueDef.create("stopafter_tried", Integer.class);
	public static final ValueDef<Float> SWING_SCALE = ValueDef.create("swing_scale", Float.class);
	public static final ValueDef<String> TUNNELHOST = ValueDef.create("tunnelhost", String.class);
	public static final ValueDef<Integer> TUNNELPORT = ValueDef.create("tunnelport", Integer.class);
	public static final ValueDef<String> TWEAKS = ValueDef.create("tweaks", String.class);
	public static final ValueDef<Integer> UDP_NEWSRCPORTEVERY = ValueDef.create("udp_newsrcportevery", Integer.class);
	public static final ValueDef<Integer> UDP_NEWSRCPORTTIME = ValueDef.create("udp_newsrcporttime", Integer.class);
	public static final ValueDef<Integer> UDP_SRCPORT = ValueDef.create("udp_srcport", Integer.class);
	public static final ValueDef<String> USERAGENT = ValueDef.create("useragent", String.class);
	public static final ValueDef<String> USERNAME = ValueDef.create("username", String.class);
	public static final ValueDef<Boolean> USE_HTTP11 = ValueDef.create("use_http11", Boolean.class);
	public static final ListDef<VoucherCode> VM_CODE = ListDef.create("vm_code", VoucherCode.class);
	public static final ValueDef<Boolean> VPN = ValueDef.create("vpn", Boolean.class);
	public static final ValueDef<Integer> WEBPROXY = ValueDef.create("webproxy", Integer.class);

	/**
	 * Single-valued settings. Unlike lists and maps, this map is not guarded by synchronized
	 * blocks.
	 */
	private final Map<ValueDef<?>, Object> values;
	/**
	 * One collection per ListDef or SetDef, created lazily by get(CollectionDef) and handed out
	 * live to callers.
	 */
	private final Map<CollectionDef<?>, Collection<?>> lists;
	/**
	 * One HashMap per MapDef, created lazily by get(MapDef) and handed out live to callers.
	 */
	private final Map<MapDef<?, ?>, Map<?, ?>> maps;

	/**
	 * Registers parsers for the item types that cannot be built through a static valueOf(String).
	 * It runs after all the definition constants, because static initialisation follows source
	 * order.
	 */
	static
	{
		Config.registerParser(VoucherCode.class,
				new TypeParser<VoucherCode>()
				{
					@Override
					public VoucherCode parse(String text) {
						return new VoucherCode(text);
					}

				});

		Config.registerParser(PortForward.class,
				new TypeParser<PortForward>()
				{
					@Override
					public PortForward parse(String text) {
						return new PortForward(text);
					}

				});

		Config.registerParser(SIPForward.class,
				new TypeParser<SIPForward>()
				{
					@Override
					public SIPForward parse(String text) {
						return new SIPForward(text);
					}

				});

		Config.registerParser(PortAccept.class,
				new TypeParser<PortAccept>()
				{
					@Override
					public PortAccept parse(String text) {
						return new PortAccept(text);
					}

				});

		// Reads a line value such as "load 5" as new ServerCriterion("load", 5). A second piece
		// that is not an integer makes Integer.parseInt throw NumberFormatException.
		Config.registerParser(ServerCriterion.class,
				new TypeParser<ServerCriterion>()
				{
					@Override
					public ServerCriterion parse(String text) {
                        String[] parts;

                        // Only elements 0 and 1 of the split result are used.
                        parts = Misc.StringSplitWhitespace(text, 2);
                        return(new ServerCriterion(parts[0], Integer.parseInt(parts[1])));
					}

				});
	}

	/**
	 * Starts empty apart from SWING_SCALE. Defaults from initDefaults are applied only through
	 * readConfig.
	 */
	public Config()
	{
		super();

		values = new HashMap<Config.ValueDef<?>, Object>();
		lists = new HashMap<Config.CollectionDef<?>, Collection<?>>();
		maps = new HashMap<Config.MapDef<?, ?>, Map<?, ?>>();
		// Gives SWING_SCALE a value of 1.0f even for a Config that never reads a file, so
		// get(SWING_SCALE) does not return null.
		values.put(SWING_SCALE, 1.0f);
	}

	/**
	 * Returns null both when the setting was never set and when null was set explicitly. The cast
	 * is unchecked, so a mismatched object would only fail where the caller uses the result.
	 */
	public<T> T get(ValueDef<T> def)
	{
		Object rawValue;

		rawValue = values.get(def);

		return((T)rawValue);
	}
	
	/**
	 * @param ifNullValue Value to return if no setting available for definition <code>def</code>
	 */
	public<T> T get(ValueDef<T> def, T ifNullValue)
	{
		Object rawValue;

		rawValue = values.get(def);

		// A stored null counts as absent, so set(def, null) makes this overload return
		// ifNullValue.
		return(rawValue != null ? (T)rawValue : ifNullValue);
	}

	/**
	 * A null value is stored, but writeConfig skips null entries and isIncomplete treats them as
	 * missing.
	 */
	public<T> void set(ValueDef<T> def, T value)
	{
		values.put(def, value);
	}

	/**
	 * Creates the backing collection on first access and keeps it, so later calls and add all work
	 * on the same object. The lock covers only the lookup and creation, not later use of the
	 * returned collection.
	 */
	@SuppressWarnings("unchecked")
	public<T> Collection<T> get(CollectionDef<T> def)
	{
		Collection<T> result;

		synchronized(lists)
		{
			result = (Collection<T>)lists.get(def);

			if(result == null)
			{
                    // The concrete kind of collection follows the definition's class: an ArrayList
                    // for ListDef and a HashSet for SetDef.
                    if(def instanceof ListDef<?>)
                    {
                        result = new ArrayList<>();

				lists.put(def, result);
                    }
                    else if(def instanceof SetDef<?>)
                    {
                        result = new HashSet<>();

				lists.put(def, result);
                    }
			}
		}

		return result;
	}

	/**
	 * The cast holds because get(CollectionDef) always backs a ListDef with an ArrayList.
	 */
	public<T> List<T> get(ListDef<T> def)
	{
		return (List<T>)get((CollectionDef<T>)def);
	}

	/**
	 * The cast holds because get(CollectionDef) always backs a SetDef with a HashSet.
	 */
	public<T> Set<T> get(SetDef<T> def)
	{
        return (Set<T>)get((CollectionDef<T>)def);
	}

	/**
	 * Goes through get(def), so the first add for a definition also creates its collection. For a
	 * SetDef, an item equal to one already present leaves the set unchanged.
	 */
	public<T> void add(Config.CollectionDef<T> def, T value)
	{
		get(def).add(value);
	}

	/**
	 * Like the collection getter, this lazily creates one HashMap per definition and returns it
	 * live, so callers and _readConfig insert into it directly.
	 */
	@SuppressWarnings("unchecked")
	public <K, V> Map<K, V> get(MapDef<K, V> def)
	{
		Map<K, V> result;

		synchronized(maps)
		{
			result = (Map<K, V>)maps.get(def);

			if(result == null)
			{
				result = new HashMap<K, V>();
				maps.put(def, result);
			}
		}

		return result;
	}

	/**
	 * Runs before the file is read in readConfig, so any line in the file overrides these scalar
	 * values. Collection entries from the file are added to the defaults here rather than
	 * replacing them.
	 */
	private static void initDefaults(Config dest)
	{
		dest.set(ENCRYPTION, true);
		dest.set(AES, true);
		dest.set(REKEY, true);
		dest.set(INITIAL_POST_SIZE, 10000000);
		dest.set(MINIMUM_POST_SIZE, 20000);
		dest.set(RECONNECT_AFTER_SHUTDOWN, true);
		dest.set(RECONNECT_DELAY, 5000);
		dest.set(FLATTEN_BURSTS, false);
		dest.set(CONNECT_TIMEOUT, 10000);
        dest.set(SSLPROTO, "TLSv1");
		dest.set(SOCKS, 1080);
		dest.set(PROXY, 8080);
		dest.set(OPENVPN_UDP, true);
		dest.set(DNS_QUERY_TYPE, 10);

		dest.set(RELAY, false);

		dest.set(REDIRECT_DNS, true);

		// These criteria all use the one-argument ServerCriterion constructor. Whether a file line
		// equal to one of them adds a second entry depends on ServerCriterion's equals.
		dest.add(SERVER_CRITERION, new ServerCriterion("openvpn"));
		dest.add(SERVER_CRITERION, new ServerCriterion("load"));
		dest.add(SERVER_CRITERION, new ServerCriterion("europe"));
		dest.add(SERVER_CRITERION, new ServerCriterion("northamerica"));
		dest.add(SERVER_CRITERION, new ServerCriterion("volume"));
		dest.add(SERVER_CRITERION, new ServerCriterion("p2p"));
		dest.add(SERVER_CRITERION, new ServerCriterion("voip"));
		dest.add(SERVER_CRITERION, new ServerCriterion("interactive"));
		dest.add(SERVER_CRITERION, new ServerCriterion("ipv6"));
		dest.add(SERVER_CRITERION, new ServerCriterion("free"));

		Set<String> default_ftp_suffixes;

		// Fills the set through the live collection returned by get, which creates and registers
		// it in the lists map.
		default_ftp_suffixes = dest.get(FTP_POSSIBLE_SUFFIXES);
		default_ftp_suffixes.addAll(Arrays.asList("bmp", "txt", "jpg", "iso", "img", "gif", "png", "htm", "mp3", "avi")); 

		dest.set(DEBUGLEVEL, 999);
		dest.set(MIN_BUFFERSIZE, 1500);
		dest.set(PROXYTYPE, "HTTP/HTTPS");
	}

	/**
	 * Applies defaults and then the stream's settings on top of them. Calling this on a Config
	 * that already holds data keeps that data and adds further collection items.
	 */
	public static void readConfig(InputStream is, Config dest) throws IOException
	{
		initDefaults(dest);

		_readConfig(is, dest);
	}

	/**
	 * Parses each line as a setting name followed by the value text. An unknown name, a missing
	 * parser or a malformed value stops the read with a RuntimeException, leaving earlier lines
	 * already applied to dest.
	 */
	static void _readConfig(InputStream is, Config dest)
			throws IOException, RuntimeException
			{
		BufferedReader br;
		String line;
		int idx;

		// InputStreamReader without a charset uses the platform default, which matches the
		// PrintWriter in writeConfig only on the same platform.
		br = new BufferedReader(new InputStreamReader(new BufferedInputStream(is)));

		while((line = br.readLine()) != null)
		{
			line = line.trim();

			// Everything from the first '#' onward is dropped, so a value can never contain '#'. A
			// line holding only a comment becomes empty and is skipped.
			if((idx = line.indexOf('#')) != -1)
				line = line.substring(0, idx);

			if(line.isEmpty())
				continue;

			String[] parts;
			String key;
			Object def;

			// The line is split on a space with a limit of 2. parts[0] is the setting name, and
			// parts[1] is handed whole to the parser, so values may contain spaces. For example,
			// "useragent My Agent" yields the value "My Agent".
			parts = Misc.StringSplit(line, ' ', 2);
			key = parts[0];

			// Lookup is by the exact name string, so names are case-sensitive.
			def = Config.globalReg.get(key);

			if(def == null)
				throw(new RuntimeException("Could not read property " + key + ". Unable to find property definition."));

			// EncryptedValueDef extends ValueDef, so it is handled inside this branch and its text
			// is decrypted before parsing.
			if(def instanceof ValueDef<?>)
			{
				ValueDef<Object> valueDef;
				Class<?> type;
                String textForm;

				valueDef = (ValueDef<Object>)def;
				type = valueDef.getType();

                if(def instanceof EncryptedValueDef<?>)
                {
                    textForm = CryptUtils.decrypt(valueDef.getName(), parts[1]);
                }
                else
                {
                    textForm = parts[1];
                }

				TypeParser<?> parser;
				Object value;

				// A new parser is looked up for every line. For example, "proxyport 8080" finds
				// Integer, so Integer.valueOf("8080") is called through ValueOfMethodBasedParser,
				// and a later line with the same name overwrites the value.
				parser = getParserFor(type);
				value = parser.parse(textForm);

				dest.set(valueDef, value);
			}
			else if(def instanceof ListDef<?>)
			{
				ListDef<Object> listDef;
				Class<?> type;

				listDef = (ListDef<Object>)def;
				type = listDef.getType();

				TypeParser<?> parser;
				Object value;

				parser = getParserFor(type);
				// Each line for a list or set adds one parsed item. A ListDef keeps every repeat.
				value = parser.parse(parts[1]);

				dest.add(listDef, value);
			}
			else if(def instanceof SetDef<?>)
			{
				SetDef<Object> setDef;
				Class<?> type;

				setDef = (SetDef<Object>)def;
				type = setDef.getType();

				TypeParser<?> parser;
				Object value;

				parser = getParserFor(type);
				value = parser.parse(parts[1]);

				// Adding to a HashSet-backed definition drops items equal to ones already present,
				// including defaults from initDefaults.
				dest.add(setDef, value);
			}
			else if(def instanceof MapDef<?, ?>)
			{
				MapDef<Object, Object> mapDef;
				TypeParser<Object> keyParser, valueParser;
				Object key2, value2;

				// Reads "name key value". For example, "header Accept text/html" puts "Accept" ->
				// "text/html" into the HEADER map, and a repeated key replaces the earlier value.
				mapDef = (MapDef<Object, Object>)def;
				keyParser = getParserFor(mapDef.getKeyType());
				valueParser = getParserFor(mapDef.getValueType());

				String[] subparts;

				// Only elements 0 and 1 of the whitespace split are used, so text after the second
				// piece does not reach the map.
				subparts = Misc.StringSplitWhitespace(parts[1]);

				key2 = keyParser.parse(subparts[0]);
				value2 = valueParser.parse(subparts[1]);

				dest.get(mapDef).put(key2, value2);
			}
			else
			{
				// Reached only for a registered object that is none of the four definition kinds.
				throw(new RuntimeException("Could not read property defined by " + def));
			}
		}
			}

	/**
	 * Emits one "name text" line per non-null value, one line per collection item, and one "name
	 * key value" line per map entry. Lines follow HashMap iteration order, not definition order.
	 * The output uses the same syntax _readConfig accepts.
	 */
	public static void writeConfig(OutputStream os, Config src)
	{
		PrintWriter pw;

		// No charset is given, so the platform default encoding is used, as in _readConfig.
		pw = new PrintWriter(os);

		Object value;

		// Each value uses the writer registered for its definition's type, or String.valueOf when
		// none is registered.
		for(Map.Entry<Config.ValueDef<?>, Object> entry : src.values.entrySet())
		{
            String stringForm;
            String finalForm; 
			TypeWriter<Object> typeWriterFor;

			typeWriterFor = getTypeWriterFor((Class<Object>) entry.getKey().getType());

			value = entry.getValue();

			// Null values are skipped entirely, so a later read leaves such a setting at its
			// default rather than null.
			if(value != null)
			{
                stringForm = typeWriterFor.write(value);
                // Only the written text of EncryptedValueDef settings is encrypted, seeded with
                // the setting's name, so the file holds "~...~" where _readConfig will call
                // decrypt with the same seed.
                if(entry.getKey() instanceof Config.EncryptedValueDef<?>)
                { 
                    finalForm = CryptUtils.encrypt(entry.getKey().getName(), stringForm);
                }
                else
                {
                    finalForm = stringForm;
                }
				pw.println(entry.getKey().getName() + " " +  finalForm);
			}
		}

		// Lists and sets share this loop. An empty collection, such as one created only by a get
		// call, writes no lines.
		for(Map.Entry<Config.CollectionDef<?>, Collection<?>> entry : src.lists.entrySet())
		{
			TypeWriter<Object> typeWriterFor;

			typeWriterFor = (TypeWriter<Object>)getTypeWriterFor(entry.getKey().getType());

			// Items are written with the writer for the item type and are never encrypted. A null
			// item would be written as the text "null" by the default writer.
			for(Object item : entry.getValue())
			{
				pw.println(entry.getKey().getName() + " " + typeWriterFor.write(item));
			}
		}

		// Map keys and values are joined with a single space, matching the two-piece split in
		// _readConfig.
		for(Map.Entry<Config.MapDef<?, ?>, Map<?, ?>> mapEntry : src.maps.entrySet())
		{
			TypeWriter<Object> keyWriter, valueWriter;

			keyWriter = (TypeWriter<Object>)getTypeWriterFor(mapEntry.getKey().getKeyType());
			valueWriter = (TypeWriter<Object>)getTypeWriterFor(mapEntry.getKey().getValueType());

			for(Map.Entry<?, ?> e : mapEntry.getValue().entrySet())
			{
				pw.println(mapEntry.getKey().getName()
						+ " "
						+ keyWriter.write(e.getKey())
						+ " "
						+ valueWriter.write(e.getValue()));
			}
		}

		// Closing the PrintWriter flushes it and also closes the caller's stream, so os cannot be
		// written to afterwards.
		pw.close();
	}

	/**
	 * Renders the same text as writeConfig, but with the lines sorted, so the result does not
	 * depend on HashMap iteration order. Encrypted settings appear in their "~...~" form.
	 */
	@Override
	public String toString() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		writeConfig(baos, this);

		// Reads the written bytes back line by line, so the lines can be sorted before they are
		// joined again.
		java.io.ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
		Scanner sc = new Scanner(bais);

		List<String> lines = new ArrayList<String>();

		while(sc.hasNextLine())
		{
			String nextLine = sc.nextLine();

			lines.add(nextLine);
		}

		// Sorting is plain lexicographic String order of whole lines, which groups lines with the
		// same setting name together.
		Collections.sort(lines);

		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);

		for(String line : lines)
		{
			pw.println(line);
		}

		pw.close();

		return sw.toString();
	}

	/**
	 * Turns one value's text from a config line into an object. Implementations are registered per
	 * class through registerParser or built by getParserFor.
	 */
	public static interface TypeParser<T>
	{
		T parse(String text);
	}

	/**
	 * Used for Number subclasses and Boolean, calling the type's public static valueOf(String) by
	 * reflection. For example, Integer.valueOf("42") gives 42, and Boolean.valueOf gives true only
	 * for "true" ignoring case, so "yes" gives false.
	 */
	private static class ValueOfMethodBasedParser<T> implements TypeParser<T>
	{
		private final Class<T> type;

		public ValueOfMethodBasedParser(Class<T> type) {
			super();

			this.type = type;
		}

		@Override
		public T parse(String text) {
			try
			{
				// The method is looked up again on every call. A static method is invoked with a
				// null target.
				Method method = type.getMethod("valueOf", String.class);
				return (T) method.invoke(null, text);
			}
			catch(IllegalAccessException ex)
			{
				throw new RuntimeException("Parsing error. Cause ", ex);
			}
			catch(IllegalArgumentException ex)
			{
				throw new RuntimeException("Parsing error. Cause ", ex);
			}
			catch (InvocationTargetException ex)
			{
				throw new RuntimeException("Parsing error. Cause ", ex);
			} 
			catch (NoSuchMethodException ex) 
			{
				// NoSuchMethodException is treated as an AssertionError rather than a parse
				// failure, because getParserFor only builds this parser for Number and Boolean
				// types.
				throw new AssertionError("Unexpected error. Could not find method valueOf in class " + type.getName());
			}
			catch (SecurityException ex)
			{
				throw new RuntimeException("Parsing error. Cause ", ex);
			}
		}

	}

	/**
	 * Default writer used by getTypeWriterFor when no writer is registered for a type.
	 */
	private static class ToStringTypeWriter implements TypeWriter<Object>
	{
		private ToStringTypeWriter()
		{
			super();
		}

		@Override
		public String write(Object value) {
			// String.valueOf turns null into the text "null" instead of throwing.
			return String.valueOf(value);
		}

		/**
		 * Holds the single shared instance. An interface's constant is created when the interface
		 * is first initialised, which here is the first time a default writer is needed.
		 */
		public static interface InstanceHolder
		{
			static final ToStringTypeWriter INSTANCE = new ToStringTypeWriter();
		}

	}

	/**
	 * Keeps the parser registry in its own interface so that the map exists, through interface
	 * initialisation, by the time Config's static block calls registerParser.
	 */
	private static interface ParserRegHolder
	{
		static final Map<Class<?>, TypeParser<?>> parsersReg = new HashMap<Class<?>, TypeParser<?>>();
	}

	/**
	 * A later registration for the same class replaces the earlier one. Registrations for Number
	 * subclasses, Boolean or String are never consulted, because getParserFor handles those types
	 * first.
	 */
	public static <T> void registerParser(Class<T> type, final TypeParser<T> p)
	{
		ParserRegHolder.parsersReg.put(type, p);
	}

	/**
	 * Picks a parser in fixed priority: reflective valueOf for Number subclasses and Boolean,
	 * identity for String, then the registry. An unknown type fails with a RuntimeException, which
	 * aborts _readConfig.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static<T> TypeParser<T> getParserFor(Class<T> type)
	{
		TypeParser<T> result;

		if(Number.class.isAssignableFrom(type) || Boolean.class == type)
		{
			result = new ValueOfMethodBasedParser<T>(type);
		}
		else if(type == String.class)
		{
			// Returns the text unchanged, including any spaces it contains after the setting name.
			result = (TypeParser<T>)
				new TypeParser<String>()
				{
	
					@Override
					public String parse(String text)
					{
						return(text);
					}
	
				};
		}
		else if((result = (TypeParser<T>)ParserRegHolder.parsersReg.get(type)) != null)
		{
			// registered parser found
		}
		else throw(new RuntimeException("Could not find parser for type " + type.getName()));
	
		return(result);
	}

	/**
	 * Turns one value into the text written after the setting name. It should produce text that
	 * the matching TypeParser reads back into an equal value.
	 */
	public static interface TypeWriter<T>
	{
		String write(T value);
	}

	/**
	 * Lazy holder for the writer registry, for the same initialisation reason as ParserRegHolder.
	 */
	private static interface TypeWriterRegHolder
	{
		public static final Map<Class<?>, TypeWriter<?>> typeWriterReg =
				new HashMap<Class<?>, TypeWriter<?>>();
	}

	/**
	 * A later registration for the same class replaces the earlier one, and lookup is by exact
	 * class, not by subclass.
	 */
	public static <T> void registerTypeWriter(Class<T> type, TypeWriter<T> writer)
	{
		TypeWriterRegHolder.typeWriterReg.put(type, writer);
	}

	/**
	 * Returns the writer registered for exactly this class, or otherwise the shared String.valueOf
	 * writer. It never returns null, so writeConfig needs no missing-writer check.
	 */
	@SuppressWarnings("unchecked")
	private static<T> TypeWriter<T> getTypeWriterFor(Class<T> type)
	{
		TypeWriter<T> result;

		if((result = (TypeWriter<T>)TypeWriterRegHolder.typeWriterReg.get(type)) != null)
			return result;

		return ((TypeWriter<T>)ToStringTypeWriter.InstanceHolder.INSTANCE);
	}

    /**
     * Reversibly encodes and decodes setting text by XORing it with a java.util.Random byte stream
     * seeded from a string. Config always passes the setting's name as that string.
     */
    private static class CryptUtils
    {
        /**
         * Derives the random generator seed from the given string.
         */
        private static long seed(final String seed)
        {
            long hash;
            byte maskedHigh;
            int length;
            byte charByte;

            hash = 0;

            // Each character is folded into the running long, so equal strings always give equal
            // seeds.
            length = seed.length();

            for(int i = 0; i < length; i++)
            {
                // The masked bits are XORed back into the hash before each character is mixed in.
                // Nothing outside this loop depends on the particular mask values.
                maskedHigh = (byte)((byte)(hash >>> 24) & (byte)0b1000010);

                hash ^= maskedHigh;

                maskedHigh = (byte)((byte)(hash >>> 48) & (byte)~0b1111011);

                hash ^= maskedHigh;

                // The cast keeps only the low 8 bits of the char, so characters that share those
                // bits fold in the same way. When that byte is negative, it is sign-extended when
                // XORed into the long.
                charByte = (byte)seed.charAt(i);
                hash ^= charByte;

                // Shifting by 3 per character means characters mixed in early are eventually
                // shifted out of the 64-bit value in long strings.
                hash <<= 3;
            }

            return hash;
        }

        /**
         * java.util.Random gives the same byte sequence for the same seed. Applying crypt twice
         * with the same seed therefore restores the original bytes, which is how encrypt and
         * decrypt share this one method.
         */
        private static void crypt(byte[] data, final String seed)
        {

            Random random;
            byte[] keyStream;
            random = new Random(seed(seed));

            keyStream = new byte[data.length];
            random.nextBytes(keyStream);

            // Changes the array in place, so callers pass a freshly made byte array.
            for(int i = 0; i < data.length; i++)
            {
                data[i] = (byte)(data[i] ^ keyStream[i]);
            }
        }


        /**
         * <p>Überprüft formal, ob der String verschlüsselt ist.</p>
         *
         * <p>Beachtet wird, ob das erste und das letzte Zeichen
         * jeweils '~' ist.</p>
         *
         * @param seed The seed to use.
         * @param s The String.
         * @return Der Klartext oder <code>s</code>, wenn der String als
         * nicht verschlüsselt erkannt wurde.
         */
        static String decrypt(
            final String seed,
            final String s)
        {
            // Null passes through untouched, as in encrypt.
            if(s == null)
            {
                return(s);
            }

            // A value without a '~' at both ends is returned unchanged, so plain-text values in a
            // config file are accepted and used as they are.
            if(s.charAt(0) != '~')
            {
                return(s);
            }

            if(s.charAt(s.length() - 1) != '~')
            {
                return(s);
            }

            byte[] b;
            // The text that passed the '~' checks is handed to MyBase64 as is.
            b = MyBase64.base64ToByteArray(s);

            crypt(b, seed);

            String clear;

            // The bytes are decoded as UTF-8, mirroring the UTF-8 encoding in encrypt.
            clear = new String(b, Charsets.UTF_8);

            return(clear);
        }

        /**
         * Encrypts the given string, resulting a base64 String of
         * the encrypted bytes, enclosed in ~.
         *
         * @param seed The seed to use.
         * @param s The String to encrypt.
         * @return The encrypted String.
         */
        static String encrypt(
            final String seed,
            final String s)
        {
            // A null value is returned as null, not as an encrypted empty string.
            if(s == null)
            {
                return(s);
            }

            byte[] b;

            // The text is encoded to UTF-8 first, so non-ASCII characters survive the XOR and
            // base64 round trip.
            b = s.getBytes(Charsets.UTF_8);

            crypt(b, seed);

            final String b64;

            b64 = MyBase64.byteArrayToBase64(b);

            final StringBuilder sb;

            // The capacity is sized for the base64 text plus the two '~' markers that decrypt
            // looks for.
            sb = new StringBuilder(b64.length() + 2);

            sb.append('~');
            sb.append(b64);
            sb.append('~');

            return(sb.toString());
        }
    }

    /**
     * Replaces this Config's contents with newConfig's. putAll copies references, so the
     * collections and maps afterwards are the same objects in both configs, and a change through
     * either one is seen by both.
     */
    public void assume(Config newConfig)
    {
        // Clearing before copying drops settings that newConfig lacks, rather than merging the two
        // configs.
        values.clear();
        values.putAll(newConfig.values);

        lists.clear();
        lists.putAll(newConfig.lists);

        maps.clear();
        maps.putAll(newConfig.maps);
    }

    /**
     * Checks whether required fields have their non-null values
     * set.
     *
     * @return <code>true</code> if the current config is incomplete.
     */
    public boolean isIncomplete()
    {
        // Only null counts as missing, so an empty username, password or host still passes. The
        // checks use the plain get, so the SWING_SCALE-style fallbacks do not apply.
        if(get(USERNAME) == null)
        {
            return(true);
        }

        if(get(PASSWORD) == null)
        {
            return(true);
        }

        if(get(TUNNELHOST) == null)
        {
            return(true);
        }

        return(false);
    }
}
