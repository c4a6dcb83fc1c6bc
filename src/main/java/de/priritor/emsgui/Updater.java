/*
 * Runs a four-step update wizard in its own window: a welcome page, a check of the latest
 * published version, a download of the installer with an MD5 check, and the launch of that
 * installer. Each step rebuilds the whole panel through setStage and displayStage, and the network
 * work is handed to TimeOuterFirer with a hint that comes back through runq_run to
 * _findCurrentVersion or _download. Those steps share the filename field: _findCurrentVersion sets
 * it when the installed build is older, and _download and stage_install depend on it, so the steps
 * must run in order. Files are fetched through the live EMS connection when it is up, otherwise
 * directly or through the configured proxy, with HTTPS tried before plain HTTP.
 */
package de.priritor.emsgui;

import de.priritor.Barfers;
import de.priritor.ByteBuffer;
import de.priritor.IPCSocket;
import de.priritor.Log;
import de.priritor.MD5;
import de.priritor.Misc;
import de.priritor.Runq_Runnable;
import de.priritor.TimeOutable;
import de.priritor.TimeOuter;
import de.priritor.TimeOuterFactory;
import de.priritor.TimeOuterFirer;
import de.priritor.ems.Stream;
import de.priritor.ems.Streams;
import de.priritor.emsc.Config;
import de.priritor.emsc.EMS;
import de.priritor.emsc.WebConnection;
import de.priritor.emsc.lang.Xlate;
import de.priritor.utils.OsArchHelper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class Updater extends JFrame implements Runq_Runnable, TimeOutable {

	private static final boolean DONT_SHOW = false;

	private static final boolean FAKE_JET = false;

	private static final boolean FAKE_NSIS = false;

	private static final boolean FAKE_OLD = false;

	/**
	 * Appended to PATH_UPDATES to name the small file on the server that holds the latest version
	 * string for each install kind.
	 */
	private static final String SUFFIX_NSIS = "latest-nsi";
	private static final String SUFFIX_JET = "latest-installer";
	private static final String PATH_UPDATES = "/ems-dist/";
	private static final String SERVER_UPDATES = "downloads.example";
	private static final String USERAGENT = "Mozilla/5.0 (Windows NT 5.1) YF/" + EMS.getClientVersion();
	/**
	 * The installer name is prefix + version + suffix, and the same name is used on the server, in
	 * the temp directory and when it is run.
	 */
	private static final String FILENAME_NSIS_PREFIX = "yf-install_";
	private static final String FILENAME_NSIS_SUFFIX = ".exe";
	private static final String FILENAME_JET_PREFIX = "freedom-";
	private static final String FILENAME_JET_SUFFIX = ".exe";
	private static final String SUFFIX_MD5 = ".md5";
	private static final int STRUT = 8;

	/**
	 * Stage numbers must stay consecutive, because Next moves to stage + 1; STAGE_INSTALL is the
	 * last step.
	 */
	public static final int STAGE_WELCOME = 1;
	public static final int STAGE_FIND_CURRENT_VERSION = 2;
	public static final int STAGE_DOWNLOAD = 3;
	public static final int STAGE_INSTALL = 4;

	protected EMSGUI emsgui;
	private Closing closing;

	JPanel panel;
	/**
	 * The current wizard step. displayStage reads it to pick the page, and the Next handler adds
	 * one to it.
	 */
	int stage;
	/**
	 * A vertical box at the top of the window that collects the status lines of the current step;
	 * displayStage replaces it on every step change.
	 */
	Box northbox;
	Box centerbox;
	JButton b_again;
	JButton b_next;
	/**
	 * Created by _download and null before that, so getFileContentsFromSocket skips progress
	 * updates during the version lookup.
	 */
	JProgressBar pb;

	/**
	 * Set by _findCurrentVersion only when a newer build exists, and then used to build the
	 * download path, the temp file and the command line.
	 */
	String filename;
	/**
	 * Hints passed to TimeOuterFirer.fire and matched again in runq_run.
	 */
	private static final int RUNQ_FIND_CURRENT_VERSION = 1;
	private static final int RUNQ_DOWNLOAD = 2;
	private static final String tmpdir = System.getProperty("java.io.tmpdir");
	/**
	 * Watchdog armed by stage_install; timeout compares against it to ignore other timers.
	 */
	TimeOuter to_install;
	/**
	 * Volatile because stage_install writes these and the timeout callback reads them, possibly
	 * from another thread.
	 */
	volatile Process p;
	volatile Thread t;

	/**
	 * Only keeps references here; the window contents are built in start().
	 */
	public Updater(EMSGUI emsgui, Closing closing) {
		super(Xlate.get("Updater_TITLE"));

		this.emsgui = emsgui;
		this.closing = closing;
	}

	/**
	 * Fixes the panel at a scaled 600x400, sends a window close through the same teardown as
	 * Cancel, and opens at the welcome step.
	 */
	public void start() {
		setResizable(false);
		panel = new JPanel(new java.awt.BorderLayout());
		setContentPane(panel);

		Dimension d = new Dimension(emsgui.scaler.scale(600), emsgui.scaler.scale(400));
		panel.setPreferredSize(d);
		panel.setMinimumSize(d);
		panel.setMaximumSize(d);
		pack();

		toFront();

		panel.applyComponentOrientation(Xlate.getCurrent().getComponentOrientation());

		addWindowListener(
				new WindowAdapter() {

					@Override
					public void windowClosing(WindowEvent e) {
						exit();
					}
				}
		);

		setStage(STAGE_WELCOME);
	}

	protected void setStage(int s) {
		stage = s;
		displayStage();
	}

	void northbox_start() {
		northbox.removeAll();
		northbox.add(Box.createHorizontalStrut(emsgui.scaler.scale(STRUT)));
	}

	void northbox_end() {
		northbox.add(Box.createHorizontalStrut(emsgui.scaler.scale(STRUT)));
	}

	/**
	 * Discards all previous components and builds fresh boxes each time, so a step's handlers and
	 * labels never carry over. Next starts disabled, and only the step method enables it when its
	 * work succeeds.
	 */
	protected void displayStage() {
		panel.removeAll();
		panel.repaint();
		northbox = new Box(BoxLayout.PAGE_AXIS);
		northbox_start();
		panel.add(northbox, BorderLayout.PAGE_START);

		centerbox = new Box(BoxLayout.LINE_AXIS);

		centerbox.add(Box.createHorizontalStrut(emsgui.scaler.scale(STRUT)));
		panel.add(centerbox, BorderLayout.CENTER);

		Box buttons = new Box(BoxLayout.LINE_AXIS);
		panel.add(buttons, BorderLayout.PAGE_END);

		JButton b_cancel = new JButton(Xlate.get("Cancel"));
		buttons.add(b_cancel);
		ActionListener cancelPressed = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				exit();
			}
		};
		b_cancel.addActionListener(cancelPressed);

		// Again exists only on the version-check page and restarts that same step.
		if (stage == STAGE_FIND_CURRENT_VERSION) {
			b_again = new JButton(Xlate.get("Again"));
			buttons.add(b_again);
			ActionListener againPressed = new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					setStage(STAGE_FIND_CURRENT_VERSION);
				}
			};
			b_again.addActionListener(againPressed);
		}

		b_next = new JButton(Xlate.get("Next"));
		buttons.add(b_next);
		ActionListener nextPressed = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Moves one step forward, for example from STAGE_DOWNLOAD (3) to STAGE_INSTALL
				// (4).
				setStage(stage + 1);
			}
		};
		b_next.addActionListener(nextPressed);
		b_next.setEnabled(false);

		setVisible(true);

		// A stage value outside 1..4 matches no case and leaves a page with only the buttons.
		switch (stage) {
			case STAGE_WELCOME:
				stage_welcome();
				break;

			case STAGE_FIND_CURRENT_VERSION:
				stage_find_current_version();
				break;

			case STAGE_DOWNLOAD:
				stage_download();
				break;

			case STAGE_INSTALL:
				stage_install();
				break;
		}

		// The closing struts go in after the step content so the padding brackets both sides.
		// Orientation is applied again because the newly added components do not yet have the
		// current language's direction.
		northbox_end();
		centerbox.add(Box.createHorizontalStrut(emsgui.scaler.scale(STRUT)));
		panel.applyComponentOrientation(Xlate.getCurrent().getComponentOrientation());
		applyComponentOrientation(Xlate.getCurrent().getComponentOrientation());
		getContentPane().applyComponentOrientation(Xlate.getCurrent().getComponentOrientation());
		pack();
	}

	/**
	 * Notifies the closing callback at most once, because the references are cleared afterwards
	 * and the null check skips the callback on a second call.
	 */
	public void exit() {
		setVisible(false);

		if (closing != null) {
			closing.closing(this);
		}

		emsgui = null;
		closing = null;
	}

	/**
	 * True only on Windows and only when one of the two detected install layouts is present;
	 * otherwise the wizard has nothing it can install.
	 */
	public static boolean updatePossible() {
		if (isWindows()) {
			if (isExcelsiorJET()) {
				return true;
			}

			if (isNSIS()) {
				return true;
			}
		}
		return false;
	}

	private static boolean isWindows() {
		return OsArchHelper.windows;
	}

	/**
	 * Detects the natively compiled install: the VM name must equal the expected runtime name, and
	 * java.ext.dirs must point into the product's rt\lib\ext folder under Program Files. A missing
	 * property gives false.
	 */
	private static boolean isExcelsiorJET() {
		String jvn = System.getProperty("java.vm.name");
		if (!"Excelsior JET".equals(jvn)) {
			return false;
		}

		String jed = System.getProperty("java.ext.dirs");
		if (jed == null) {
			return false;
		}
		if (jed.contains("\\Program Files") && jed.contains("\\Your Freedom\\rt\\lib\\ext")) {
			return true;
		}

		return false;
	}

	/**
	 * Detects the installer-based layout: the VM name must match, and sun.java.command must launch
	 * freedom.jar from the product folder under Program Files. A missing property gives false.
	 */
	private static boolean isNSIS() {
		String jvn = System.getProperty("java.vm.name");
		if (!"Java HotSpot(TM) Client VM".equals(jvn)) {
			return false;
		}

		String sjc = System.getProperty("sun.java.command");
		if (sjc == null) {
			return false;
		}
		if (sjc.contains("\\Program Files") && sjc.contains("\\Your Freedom\\") && sjc.contains("\\freedom.jar")) {
			return true;
		}

		return false;
	}

	/**
	 * Picks the marker file by install kind, for example PATH_UPDATES + SUFFIX_NSIS gives
	 * /ems-dist/latest-nsi. It fetches that file and trims surrounding whitespace such as a
	 * trailing newline, and returns null when the kind is unknown or the fetch fails.
	 */
	private String getCurrentVersion() {
		String suffix = null;

		if (isNSIS()) {
			suffix = SUFFIX_NSIS;
		} else if (isExcelsiorJET()) {
			suffix = SUFFIX_JET;
		}

		if (suffix == null) {
			return null;
		}

		String path = PATH_UPDATES + suffix;
		String version = getFileContentsAsString(SERVER_UPDATES, path);

		if (version == null) {
			return null;
		}

		version = version.trim();

		return version;
	}

	private String getFileContentsAsString(String server, String uri) {
		byte[] contents = getFileContents(server, uri);

		if (contents == null) {
			return null;
		}

		try {
			// UTF-8 is a charset every Java platform must provide, so the catch below is not
			// expected to run.
			String string = new String(contents, "UTF-8");
			return string;
		} catch (UnsupportedEncodingException ex) {
			return null;
		}
	}

	/**
	 * Makes up to two attempts, HTTPS first and then HTTP. When the EMS client is connected, both
	 * go through the tunnel; otherwise both go through a WebConnection. The first non-null result
	 * is returned, and null means both attempts failed.
	 */
	private byte[] getFileContents(String server, String uri) {
		if (emsgui.ems.isConnected()) {
			byte[] fc = getFileContentsThroughConnection(server, uri, true);
			if (fc != null) {
				return fc;
			}

			fc = getFileContentsThroughConnection(server, uri, false);

			return fc;
		} else {
			byte[] fc = getFileContentsThroughWebConnection(server, uri, true);
			if (fc != null) {
				return fc;
			}

			fc = getFileContentsThroughWebConnection(server, uri, false);
			return fc;
		}
	}

	/**
	 * IPCSocket creates a local socket pair and Streams carries one end across the EMS connection
	 * to port 443 or 80, so this code talks HTTP on the mirror end as if it were connected
	 * directly. It sends a GET with Connection: close, reads the header up to the blank line,
	 * requires status 200, takes Content-Length, and leaves the body to getFileContentsFromSocket.
	 */
	private byte[] getFileContentsThroughConnection(String server, String uri, boolean use_https) {
		int dport = use_https ? 443 : 80;
		IPCSocket ipcs;
		try {
			ipcs = new IPCSocket(SERVER_UPDATES, dport, "localhost", 10000);
		} catch (UnknownHostException e) {
			return null;
		}

		Socket s = ipcs.getMirrorSocket();
		try {
			Stream stream = Streams.createStream(ipcs, server, dport, emsgui.ems.c);
			stream.start();
		} catch (IOException e) {
			return null;
		} catch (NullPointerException e) {
			return null;
		}

		// Layers TLS over the tunnelled socket with autoClose set to true. Setting the endpoint
		// identification algorithm to HTTPS makes the handshake check the host name against
		// SERVER_UPDATES.
		if (use_https) {
			try {
				SSLContext sslc = SSLContext.getInstance("TLSv1");
				sslc.init(null, null, null);
				SSLSocketFactory sf = sslc.getSocketFactory();
				SSLSocket ssl = (SSLSocket) sf.createSocket(s, SERVER_UPDATES, dport, true);
				SSLParameters sslParams = ssl.getSSLParameters();
				sslParams.setEndpointIdentificationAlgorithm("HTTPS");
				ssl.setSSLParameters(sslParams);
				String[] protos = {"SSLv2Hello", "SSLv3", "TLSv1"};
				ssl.setEnabledProtocols(protos);

				ssl.setUseClientMode(true);
				ssl.startHandshake();
				s = ssl;
			} catch (SSLHandshakeException e) {
				Log.getLog().error("SSL connection closed during initial handshake");
				return null;
			} catch (NoSuchAlgorithmException e) {
				Barfers.barf("getFileContentsThroughConnection(" + server + "," + uri + "," + use_https + ")", e);
				return null;
			} catch (KeyManagementException e) {
				Barfers.barf("getFileContentsThroughConnection(" + server + "," + uri + "," + use_https + ")", e);
				return null;
			} catch (IOException e) {
				Barfers.barf("getFileContentsThroughConnection(" + server + "," + uri + "," + use_https + ")", e);
				return null;
			}
		}

		// Stays 0 when the reply has no Content-Length, and 0 tells getFileContentsFromSocket to
		// read until end of stream.
		int content_length = 0;

		try {
			OutputStream os = s.getOutputStream();

			String request = "GET " + uri + " HTTP/1.1\r\n" +
					"Host: " + server + "\r\n" +
					"User-Agent: " + USERAGENT + "\r\n" +
					"Accept-Encoding: identity\r\n" +
					"Connection: close\r\n" +
					"\r\n";

			byte[] h = request.getBytes("ISO-8859-1");
			os.write(h);
			InputStream is = s.getInputStream();

			ByteBuffer bb = new ByteBuffer();

			// read the reply header up to the empty line
			int b;
			// Counts consecutive LF bytes, skips CR and resets on any other byte, so the loop
			// stops right after the blank line. For example, "OK\r\n\r\n" gives 1 on the first \n
			// and 2 on the second.
			int cnt = 0;
			while ((b = is.read()) >= 0) {
				bb.append((byte) b);

				if (b == 0x0d) {
					continue;
				} else if (b == 0x0a) {
					cnt += 1;
				} else {
					cnt = 0;
				}

				if (cnt == 2) {
					break;
				}
			}

			String rhdr = new String(bb.getBytes(), "ISO-8859-1");
			String lines[] = Misc.StringSplit(rhdr, '\n');

			// A status line such as "HTTP/1.1 200 OK" is split into at most three fields, so r[1]
			// is "200". Any status other than 200, including redirects, gives null.
			String r[] = Misc.StringSplitWhitespace(lines[0], 3);
			if (r.length < 2) {
				return null;
			}

			int ec = Integer.parseInt(r[1]);
			if (ec != 200) {
				return null;
			}

			// Splitting on ": " turns "Content-Length: 1234" into two parts. trim first removes
			// the trailing CR, and if the header repeats, the last value wins.
			for (String line : lines) {
				line = line.trim();
				String ll[] = Misc.StringSplit(line, ": ");
				if (ll.length == 2 && "Content-Length".equalsIgnoreCase(ll[0])) {
					content_length = Integer.parseInt(ll[1]);
				}
			}
		} catch (IOException e) {
			return null;
		}

		return getFileContentsFromSocket(s, content_length);
	}

	/**
	 * Builds the request from the client configuration: protocol, HTTP version, IP version, DNS
	 * avoidance, proxy and its authentication, user agent, extra headers and tweaks. For HTTPS the
	 * connection is opened with CONNECT and setNoConnect(true), and this method then does the TLS
	 * handshake and its own GET on the returned socket. For HTTP the WebConnection's reply and its
	 * Content-Length are used directly.
	 */
	private byte[] getFileContentsThroughWebConnection(String server, String uri, boolean use_https) {
		WebConnection wc = new WebConnection(emsgui.ems.dump);
		wc.fool_pix(emsgui.ems.newConfig.get(Config.FOOL_PIX, false));
		if (use_https) {
			wc.setProtocol("https");
		} else {
			wc.setProtocol("http");
		}
		if (emsgui.ems.newConfig.get(Config.USE_HTTP11, false)) {
			wc.setHTTP11();
		} else {
			wc.setHTTP10();
		}
		wc.setIPVersion(emsgui.ems.newConfig.get(Config.SERVER_CONNECTION_PROTOCOL, 0));
		wc.setAvoidDNS(emsgui.ems.newConfig.get(Config.AVOID_DNS, false));
		if (use_https) {
			wc.setMethod("CONNECT");
		} else {
			wc.setMethod("GET");
		}
		Map<String, Object> headers = new HashMap<String, Object>();
		wc.setTarget(server, use_https ? 443 : 80);
		if (use_https) {
			wc.setNoConnect(true);
		}
		// A proxy is used only when a host is set and the port is non-zero, and only then is
		// Connection: close added.
		if (emsgui.ems.newConfig.get(Config.PROXYHOST) != null && emsgui.ems.newConfig.get(Config.PROXYPORT, 0) != 0) {
			wc.setProxy(emsgui.ems.newConfig.get(Config.PROXYHOST), emsgui.ems.newConfig.get(Config.PROXYPORT, 0));
			wc.setProxyType(emsgui.ems.newConfig.get(Config.PROXYTYPE));
			if (emsgui.ems.newConfig.get(Config.PROXYUSER) != null) {
				wc.setProxyAuth(emsgui.ems.newConfig.get(Config.PROXYUSER), emsgui.ems.newConfig.get(Config.PROXYPASS), emsgui.ems.newConfig.get(Config.PROXYDOMAIN), emsgui.ems.newConfig.get(Config.PROXYAUTH));
			}
			headers.put("Connection", "close");
		}
		if (emsgui.ems.newConfig.get(Config.USERAGENT) != null) {
			wc.setUserAgent(emsgui.ems.newConfig.get(Config.USERAGENT));
		} else {
			wc.setUserAgent(USERAGENT);
		}
		wc.setURI(uri);

		wc.setHeaders(headers);
		// Flattens the configured extra headers into "Key: Value" strings in map iteration order.
		Map<String, String> ahs = emsgui.ems.newConfig.get(Config.HEADER);
		String[] ah = new String[ahs.size()];
		int i = 0;

		for (Map.Entry<String, String> entry : ahs.entrySet()) {
			ah[i++] = entry.getKey() + ": " + entry.getValue();
		}
		wc.setAdditionalHeaders(ah);

		wc.setTweaks(emsgui.ems.newConfig.get(Config.TWEAKS));

		int content_length;
		try {
			// Any failure other than an unknown host returns null without logging, which lets
			// getFileContents move on to the plain HTTP attempt.
			wc.request(emsgui.ems.newConfig.get(Config.CONNECT_TIMEOUT, 0));
			content_length = 0;
		} catch (UnknownHostException e) {
			Log.getLog().error(Xlate.get("SC_UNKNOWN_HOST", server));
			return null;
		} catch (Exception e) {
			return null;
		}
		// For HTTP this is the body length. For HTTPS it is replaced further down if the server's
		// own reply carries a Content-Length.
		try {
			String scl = wc.getReplyHeader("Content-Length");
			if (scl != null) {
				content_length = Integer.parseInt(scl);
			}
		} catch (NullPointerException e) {
			// ignore
		}
		Socket s = wc.getSocket();
		if (use_https) {
			String SSLproto = null;
			if (emsgui.ems.newConfig != null) {
				SSLproto = emsgui.ems.newConfig.get(Config.SSLPROTO);
			}
			try {
				SSLContext sslc = SSLContext.getInstance("TLSv1");
				sslc.init(null, null, null);
				SSLSocketFactory sf = sslc.getSocketFactory();
				SSLSocket ssl = (SSLSocket) sf.createSocket(s, server, 443, true);
				SSLParameters sslParams = ssl.getSSLParameters();
				sslParams.setEndpointIdentificationAlgorithm("HTTPS");
				ssl.setSSLParameters(sslParams);
				// A null value or "any" keeps the platform's default protocols. "SSLv2" enables
				// SSLv2Hello, SSLv3 and TLSv1; "fakeOpenVPN" enables TLSv1 only; any other value
				// is used as the single protocol name, for example "TLSv1.2".
				if (SSLproto != null && !"any".equals(SSLproto)) {
					String[] protos;
					if ("SSLv2".equals(SSLproto)) {
						protos = new String[]{"SSLv2Hello", "SSLv3", "TLSv1"};
					} else if ("fakeOpenVPN".equals(SSLproto)) {
						protos = new String[]{"TLSv1"};
					} else {
						protos = new String[]{SSLproto};
					}
					ssl.setEnabledProtocols(protos);
				}
				ssl.setUseClientMode(true);
				ssl.startHandshake();
				s = ssl;
			} catch (javax.net.ssl.SSLHandshakeException e) {
				Log.getLog().error("SSLHandshakeException, maybe try other SSL protocol type");
				if (emsgui.ems.dump != null) {
					emsgui.ems.dump.dumpException(e);
				}
				return null;
			} catch (SocketException e) {
				Log.getLog().error("socket exception during SSL download https://" + server + uri);
				return null;
			} catch (SSLException e) {
				Log.getLog().error("SSL exception during download https://" + server + uri);
				return null;
			} catch (Exception e) {
				if (emsgui.ems.dump != null) {
					emsgui.ems.dump.dumpException(e);
				}
				Barfers.barf("getFileContentsThroughWebConnection(" + server + "," + uri + "," + use_https, e);
				return null;
			}

			try {
				OutputStream os = s.getOutputStream();

				String request = "GET " + uri + " HTTP/1.0\r\n" +
						"Host: " + server + "\r\n" +
						"User-Agent: " + USERAGENT + "\r\n" +
						"Accept-Encoding: identity\r\n" +
						"Connection: close\r\n" +
						"\r\n";

				byte[] h = request.getBytes("ISO-8859-1");
				os.write(h);
				InputStream is = s.getInputStream();

				ByteBuffer bb = new ByteBuffer();

				// read the reply header up to the empty line
				int b;
				int cnt = 0;
				while ((b = is.read()) >= 0) {
					bb.append((byte) b);

					if (b == 0x0d) {
						continue;
					} else if (b == 0x0a) {
						cnt += 1;
					} else {
						cnt = 0;
					}

					if (cnt == 2) {
						break;
					}
				}

				String rhdr = new String(bb.getBytes(), "ISO-8859-1");
				String lines[] = Misc.StringSplit(rhdr, '\n');

				String r[] = Misc.StringSplitWhitespace(lines[0], 3);
				if (r.length < 2) {
					return null;
				}

				int ec = Integer.parseInt(r[1]);
				if (ec != 200) {
					return null;
				}

				for (String line : lines) {
					line = line.trim();
					String ll[] = Misc.StringSplit(line, ": ");
					if (ll.length == 2 && "Content-Length".equalsIgnoreCase(ll[0])) {
						content_length = Integer.parseInt(ll[1]);
					}
				}
			} catch (IOException e) {
				Log.getLog().error("error during download of " + uri + " from server " + server);
				return null;
			}
		}


		return getFileContentsFromSocket(s, content_length);
	}

	private byte[] getFileContentsFromSocket(Socket s) {
		return getFileContentsFromSocket(s, 0);
	}

	/**
	 * Reads in chunks of up to 1024 bytes. With a known length, each read is capped so it stops
	 * exactly at content_length; with 0 it reads until end of stream. The percentage is rounded:
	 * 335 of 1000 gives 33.5 + 0.5 = 34. An early end of stream returns the bytes read so far, not
	 * null.
	 */
	private byte[] getFileContentsFromSocket(Socket s, int content_length) {
		ByteBuffer bb = new ByteBuffer();

		try {
			InputStream is = s.getInputStream();

			byte[] buffer = new byte[1024];
			int b = 0;

			int len = 0;

			if (pb != null) {
				if (content_length != 0) {
					pb.setMaximum(content_length);
				} else {
					pb.setIndeterminate(true);
				}
			}

			while (content_length == 0 || len < content_length) {
				if (pb != null) {
					pb.setValue(len);
					if (content_length > 0) {
						int percent = (int) (100 * (float) len / (float) content_length + 0.5f);
						pb.setString(Xlate.get("Updater_Percent", percent));
					} else {
						pb.setString(Xlate.get("Updater_DownloadInProgress"));
					}
				}

				int rl = content_length > 0 ? Math.min(buffer.length, content_length - len) : buffer.length;
				b = is.read(buffer, 0, rl);
				if (b < 0) {
					break;
				}
				len += b;
				bb.append(buffer, 0, b);
			}

			// The socket is closed only when end of stream was reached. A read that stopped at
			// exactly content_length leaves it open.
			if (b < 0) {
				s.close();
			}
		} catch (IOException e) {
			return null;
		}

		// With an unknown length this sets the value to 0 while the bar is in indeterminate mode.
		if (pb != null) {
			pb.setValue(content_length);
			pb.setString(Xlate.get("Updater_DownloadDone"));
		}

		return (bb.getBytes());
	}

	protected void install() {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	/**
	 * There is nothing to wait for on this page, so Next is enabled at once.
	 */
	private void stage_welcome() {
		JLabel welcome = new JLabel(Xlate.get("Updater_Welcome"));
		northbox.add(welcome);
		northbox.add(Box.createVerticalStrut(STRUT));

		String cs;
		if (emsgui.ems.isConnected()) {
			cs = "Updater_ConnectionStatus_Connected";
		} else {
			cs = "Updater_ConnectionStatus_NotConnected";
		}
		cs = Xlate.get(cs);
		JLabel cstat = new JLabel(Xlate.get("Updater_ConnectionStatus", cs));
		northbox.add(cstat);

		b_next.setEnabled(true);
	}

	/**
	 * Again stays disabled until _findCurrentVersion, reached through runq_run with
	 * RUNQ_FIND_CURRENT_VERSION, finishes and enables it.
	 */
	private void stage_find_current_version() {
		JLabel msg = new JLabel(Xlate.get("Updater_FindCurrentVersion"));
		northbox.add(msg);
		northbox.add(Box.createVerticalStrut(STRUT));

		b_again.setEnabled(false);

		TimeOuterFirer.fire(this, RUNQ_FIND_CURRENT_VERSION);
	}

	/**
	 * Both strings must be exactly YYYYMMDD-NN, or the result is false and the install counts as
	 * outdated. The fields are compared from year to index, and an equal or newer installed build
	 * counts as current. For example, the same date with index 01 installed and 02 published
	 * returns false.
	 */
	private boolean isCurrent(String mostCurrentVersion, String installedVersion) {
		Pattern pt = Pattern.compile("(\\d\\d\\d\\d)(\\d\\d)(\\d\\d)-(\\d\\d)");
		Matcher m = pt.matcher(mostCurrentVersion);

		if (!m.matches()) {
			return false;
		}

		int mcv_year = Integer.parseInt(m.group(1));
		int mcv_month = Integer.parseInt(m.group(2));
		int mcv_day = Integer.parseInt(m.group(3));
		int mcv_idx = Integer.parseInt(m.group(4));

		m = pt.matcher(installedVersion);

		if (!m.matches()) {
			return false;
		}

		int iv_year = Integer.parseInt(m.group(1));
		int iv_month = Integer.parseInt(m.group(2));
		int iv_day = Integer.parseInt(m.group(3));
		int iv_idx = Integer.parseInt(m.group(4));

		if (iv_year < mcv_year) {
			return false;
		}
		if (iv_year > mcv_year) {
			return true;
		}

		if (iv_month < mcv_month) {
			return false;
		}
		if (iv_month > mcv_month) {
			return true;
		}

		if (iv_day < mcv_day) {
			return false;
		}
		if (iv_day > mcv_day) {
			return true;
		}

		if (iv_idx < mcv_idx) {
			return false;
		}
		if (iv_idx > mcv_idx) {
			return true;
		}

		return true;
	}

	/**
	 * If the lookup fails, only Again is re-enabled. If a newer build exists, filename becomes,
	 * for example, "yf-install_" + version + ".exe", and Next is relabelled Download and enabled.
	 * If the install is current, Next stays disabled and the wizard goes no further.
	 */
	private void _findCurrentVersion() {
		String most_current_version = getCurrentVersion();

		if (most_current_version == null) {
			JLabel err = new JLabel(Xlate.get("Updater_CannotDetermineCurrentVersion"));
			northbox.add(err);
			b_again.setEnabled(true);
			return;
		}

		String cv = Xlate.get("Updater_CurrentVersion", most_current_version);
		JLabel lcv = new JLabel(cv);
		northbox.add(lcv);

		String installed_version = EMS.getClientVersion();
		String iv = Xlate.get("Updater_InstalledVersion", installed_version);
		JLabel liv = new JLabel(iv);
		northbox.add(liv);

		northbox.add(Box.createVerticalStrut(STRUT));

		pack();

		if (!isCurrent(most_current_version, installed_version)) {
			if (isNSIS()) {
				filename = FILENAME_NSIS_PREFIX + most_current_version + FILENAME_NSIS_SUFFIX;
			} else if (isExcelsiorJET()) {
				filename = FILENAME_JET_PREFIX + most_current_version + FILENAME_JET_SUFFIX;
			}

			String ui = Xlate.get("Updater_InstallationNotCurrent", tmpdir, filename);
			JLabel lui = new JLabel(ui);
			northbox.add(lui);
			b_next.setText(Xlate.get("DownloadButton"));
			b_next.setEnabled(true);
		} else {
			String ui = Xlate.get("Updater_InstallationIsCurrent");
			JLabel lui = new JLabel(ui);
			northbox.add(lui);
		}
		b_again.setEnabled(true);
		pack();
	}

	/**
	 * Next is relabelled Install but stays disabled until _download confirms the checksum.
	 */
	private void stage_download() {
		JLabel downloading = new JLabel(Xlate.get("Updater_Downloading", tmpdir, filename));
		northbox.add(downloading);

		northbox.add(Box.createVerticalStrut(STRUT));

		b_next.setText(Xlate.get("InstallButton"));

		pack();

		TimeOuterFirer.fire(this, RUNQ_DOWNLOAD);
	}

	/**
	 * Fetches the .md5 file first, and if that file is missing or not valid hex the step stops
	 * before any installer download. It then reuses an existing temp file whose hash matches.
	 * Otherwise it downloads the whole installer into memory, writes it to tmpdir and hashes it.
	 * Next is enabled only when the hash matches, so a wrong checksum leaves the file on disk but
	 * blocks the install.
	 */
	private void _download() {
		Box bp = Box.createHorizontalBox();

		bp.add(Box.createHorizontalStrut(STRUT));
		pb = new JProgressBar(0, 100);
		pb.setValue(0);
		pb.setString(Xlate.get("Updater_Connecting"));
		pb.setStringPainted(true);

		bp.add(pb);
		bp.add(Box.createHorizontalStrut(STRUT));
		northbox.add(bp);

		pack();

		String uri = PATH_UPDATES + filename;
		String fn = tmpdir + File.separator + filename;

		String md5uri = PATH_UPDATES + filename + SUFFIX_MD5;
		JLabel info = new JLabel(Xlate.get("Updater_DownloadingMD5"));
		northbox.add(info);

		pack();

		String md5sum = getFileContentsAsString(SERVER_UPDATES, md5uri);

		if (md5sum == null) {
			String fail = Xlate.get("Updater_MD5DownloadFailed");
			northbox.add(new JLabel(fail));
			pack();
			return;
		}

		md5sum = md5sum.trim();

		byte[] correct_md5;

		try {
			correct_md5 = Misc.hex2byte(md5sum);
		} catch (IllegalArgumentException e) {
			String fail = Xlate.get("Updater_MD5DownloadFailed");
			northbox.add(new JLabel(fail));
			pack();
			return;
		}

		northbox.remove(info);
		info = new JLabel(Xlate.get("Updater_DownloadingFile"));
		northbox.add(info);
		northbox.add(Box.createVerticalStrut(STRUT));

		pack();

		// reuse an already downloaded file if its checksum matches
		try {
			long length;

			File f = new File(fn);
			// An existing file is reused only if it is readable, not empty and at most 50,000,000
			// bytes. A larger file throws, and that or any read error falls through to a fresh
			// download.
			if (f.canRead() && (length = f.length()) > 0) {
				if (length > 50000000L)
				{
					throw new IOException("ridiculous file length");
				}

				FileInputStream fis = new FileInputStream(f);
				byte data[] = new byte[(int) length];

				int n;
				// Loops because read may return fewer bytes than requested; end of stream before
				// length bytes counts as a short file.
				for (int ptr = 0; ptr < length; ptr += n) {
					n = fis.read(data, ptr, (int) length - ptr);
					if (n < 0) {
						throw new IOException("short file");
					}
				}

				fis.close();

				MD5 md5 = new MD5();
				md5.init();
				md5.update(data);
				md5.finish();
				byte[] hash = md5.digestBits;

				if (Arrays.equals(correct_md5, hash)) {
					String veri = Xlate.get("Updater_ChecksumOK");
					northbox.add(new JLabel(veri));
					b_next.setEnabled(true);
					pack();
					return;
				}
			}
		} catch (IOException e) {
			// fall through
		}

		// The whole installer is held in memory before it is written, and it is hashed from that
		// same array.
		byte data[] = getFileContents(SERVER_UPDATES, uri);
		if (data == null) {
			String failed = Xlate.get("Updater_DownloadFailed");
			JLabel f = new JLabel(failed);
			northbox.add(f);
		} else {
			try {
				File f = new File(fn);
				f.createNewFile();

				FileOutputStream fos = new FileOutputStream(f);
				fos.write(data);
				fos.close();

				String success = Xlate.get("Updater_DownloadCompleted");
				JLabel s = new JLabel(success);
				northbox.add(s);
				pack();

				MD5 md5 = new MD5();
				md5.init();
				md5.update(data);
				md5.finish();
				byte[] hash = md5.digestBits;

				if (Arrays.equals(correct_md5, hash)) {
					String veri = Xlate.get("Updater_ChecksumOK");
					northbox.add(new JLabel(veri));
					b_next.setEnabled(true);
				} else {
					String veri = Xlate.get("Updater_ChecksumWrong");
					northbox.add(new JLabel(veri));
				}

			} catch (IOException e) {
				String failed = Xlate.get("Updater_SaveFailed");
				JLabel f = new JLabel(failed);
				northbox.add(f);
			}
		}
		pack();
	}

	/**
	 * Fires 5000 ms after stage_install arms it. Interrupting the waiting thread ends p.waitFor()
	 * with InterruptedException; two seconds later the installer process is destroyed.
	 */
	@Override
	public void timeout(TimeOuter to) {
		// stop waiting for the installer and kill it
		if (to == to_install) {
			t.interrupt();
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
			p.destroy();
		}
	}

	/**
	 * Stops the EMS client with reason "update" before launching the installer from tmpdir. A
	 * failed start or a non-zero exit code shows an error and returns. A zero exit code, or the
	 * watchdog interrupt after 5 s, cancels the timer and ends the JVM with System.exit(0).
	 */
	private void stage_install() {
		emsgui.ems.stop("update", true);


		try {
			to_install = TimeOuterFactory.create("Updater install");
			to_install.init(this);
			to_install.reschedule(5000);

			// Records the thread blocked in waitFor so timeout can interrupt it.
			t = Thread.currentThread();

			p = Runtime.getRuntime().exec(tmpdir + File.separator + filename);
			int exitcode = p.waitFor();

			if (exitcode != 0) {
				throw new IOException("exit code not zero");
			}
		} catch (IOException e) {
			String failed = Xlate.get("Updater_CannotInstall");
			northbox.add(new JLabel(failed));
			pack();
			b_again.setEnabled(true);
			return;
		} catch (InterruptedException e) {
		}

		to_install.cancel();

		System.exit(0);
	}

	/**
	 * Runs the queued network work for the step that queued it; an unknown hint does nothing.
	 */
	@Override
	public void runq_run(int hint) {
		switch (hint) {
			case RUNQ_FIND_CURRENT_VERSION:
				_findCurrentVersion();
				break;
			case RUNQ_DOWNLOAD:
				_download();
				break;
		}
	}

	/**
	 * The name the run queue assigns through runq_setName and reads back through runq_getName.
	 */
	String runq_name;

	@Override
	public void runq_setName(String name) {
		runq_name = name;
	}

	@Override
	public String runq_getName() {
		return runq_name;
	}
}
