/*
 * Accepts HTTP proxy clients on a local port and, when a local authentication list applies, checks
 * Basic proxy credentials before any stream is created. authenticateAgainstList reads each
 * request's header lines from a PushbackSocket; on a match it pushes the headers back without
 * Proxy-Authorization, so the stream sees the request as it was sent. On a mismatch it drains the
 * body, sends a 407 reply and reads the next request on the same connection. MIMEPart3Decoder
 * decodes the Base64 credentials and any encoded words inside them.
 */
package de.priritor.emsc;

import de.priritor.ByteBuffer;
import de.priritor.Log;
import de.priritor.Misc;
import de.priritor.MyBase64;
import de.priritor.PushbackSocket;
import de.priritor.ems.Connection;
import de.priritor.ems.Stream;
import de.priritor.ems.Streams;
import de.priritor.utils.Charsets;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A ClientPort for HTTP proxy connections, optionally requiring Basic proxy
 * authentication from clients.
 */
public class ProxyPort extends ClientPort
{
	static final boolean IMPLEMENT_LOCAL_AUTHENTICATION = true;

	static final boolean DEBUG_LOCAL_AUTHENTICATION = false;

	static final int PUSHBACK_BUFFER_SIZE = 16384;

	public ProxyPort(Connection sc, int localport) throws IOException
	{
		super(sc, localport, "", 3128);
	}

	protected void _client_create_stream(Socket s)
	{
		Stream ss = null;
		try
		{
			Config c = (Config) sc.getConfig();
			List<String> lal = c.get(Config.LOCALAUTH);
			// An empty or missing LOCALAUTH list turns authentication off; otherwise local clients
			// skip it unless LOCALAUTH_LOCAL is true.
			if (IMPLEMENT_LOCAL_AUTHENTICATION && lal != null && !lal.isEmpty()
					&& (c.get(Config.LOCALAUTH_LOCAL, false).booleanValue() || !sc.isLocalIPAddress(((InetSocketAddress) s.getRemoteSocketAddress()).getAddress()
							.getHostAddress())))
			{
				// Authentication is required for non-local clients, or for all clients if so configured.

				// Use a pushback stream to restore the original data.
				PushbackSocket ps = PushbackSocket.createFromSocket(s, PUSHBACK_BUFFER_SIZE);

				// Now follow with authentication.
				boolean authenticated = authenticateAgainstList(ps, lal);
				// False comes back only at end of stream or on a non-numeric Content-Length, so
				// the connection is closed without a stream.
				if (!authenticated)
				{
					Log.getLog().info("Refused connection on local port " + localport + " from " + s.getInetAddress().getHostAddress() + " port " + s.getPort()
							+ ", authentication failed");
					s.close();
					return;
				}
				// From here on the stream reads the pushed-back headers first, then whatever
				// follows them on the socket.
				s = ps;
			}
			ss = Streams.createStream(s, remotehost, remoteport, sc);
			ss.start();
		}
		catch (IOException e)
		{
			Log.getLog().error("Could not create stream from local port " + localport + " to " + remotehost + " remoteport " + s.getPort() + ", dropping connection.");
			e.printStackTrace();
			try
			{
				s.close();
			}
			catch (IOException e1)
			{
			}
		}
	}

	/**
	 * Reads request headers from the socket and checks the Basic Proxy-Authorization credentials against the list of
	 * "username\tpassword" entries. On success the headers, minus Proxy-Authorization, are pushed back onto the socket
	 * and true is returned. Otherwise a 407 reply is sent and the next request is read. Returns false at end of stream
	 * or on a malformed Content-Length.
	 */
	boolean authenticateAgainstList(PushbackSocket s, List<String> lal) throws IOException
	{
		// Bytes are read singly so nothing past the header block leaves the stream; the body stays
		// there for the stream after pushback.
		InputStream is = s.getInputStream();
		// Each pass handles one request; a client refused with 407 may retry on the same
		// connection.
		while (true)
		{
			ArrayList<String> header = new ArrayList<String>();

			// Read in all the header lines.
			StringBuilder sb = new StringBuilder();
			String line;
			while (true)
			{
				while (true)
				{
					sb.setLength(0);
					while (true)
					{
						int b = is.read();
						if (b < 0)
						{
							return false;
						}
						// The byte becomes a char 0..255, which getBytes with ISO-8859-1 turns
						// back into the same byte when the headers are pushed back.
						char c = (char) b;
						sb.append(c);
						if (c == '\n')
						{
							break;
						}
					}
					line = sb.toString();
					// Lines keep their line ending, and the blank closing line is stored too, so
					// the rebuilt header block matches the received bytes.
					header.add(line);
					break;
				}
				if (hasOnlyCRLF(line))
				{
					break;
				}
			}

			// Now check for the credentials
			String whatWasWrong = "Authentication required.";

			String pah = getHeaderValue(header, "proxy-authorization:");
			if (pah != null)
			{
				String[] x = Misc.StringSplitWhitespace(pah, 2);
				if (x.length < 2 || !"basic".equals(x[0].toLowerCase()))
				{
					whatWasWrong = "Basic authentication required.";
				}
				else
				{
					// Malformed Base64 throws UnsupportedEncodingException, an IOException, which
					// leaves this method and closes the socket in _client_create_stream.
					byte[] upb = MIMEPart3Decoder.decodeBase64(x[1]);
					String ups = new String(upb, Charsets.ISO_8859_1);
					// With fewer than two parts at ':' there is no password to check.
					String[] up = Misc.StringSplit(ups, ':', 2);
					if (up.length < 2)
					{
						whatWasWrong = "Basic authentication with username and password required.";
					}
					else
					{
						// Encoded words such as =?charset?B?...?= in either part are decoded; text
						// without them passes through unchanged.
						String username = MIMEPart3Decoder.decode(up[0]);
						String password = MIMEPart3Decoder.decode(up[1]);

						// Username/password are in list ?
						String username_tab_password = username + "\t" + password;
						// An entry must equal the username and password joined by a tab, exactly
						// and case-sensitively.
						if (lal.contains(username_tab_password))
						{
							// Yes, proceed.

							// Reconstruct the headers, except the proxy-authorization one.
							ByteBuffer bb = new ByteBuffer(256);
							for (String hl : header)
							{
								// Every Proxy-Authorization line is dropped so the credentials are
								// not passed on.
								if (!hl.toLowerCase().startsWith("proxy-authorization:"))
								{
									bb.append(hl.getBytes(Charsets.ISO_8859_1));
								}
							}

							// Push the headers back so the stream sees the request.
							byte[] bytes = bb.getBytes();
							s.pushback(bytes, 0, bytes.length);

							return true;
						}
						else
						{
							whatWasWrong = "Authentication not valid.";
						}
					}
				}
			}

			// Drain the content-length.
			String cl = getHeaderValue(header, "content-length:");
			int contentLength = 0;
			if (cl != null)
			{
				try
				{
					// Draining the refused request's body lets the next read start at the client's
					// next request; a non-numeric value ends with false.
					contentLength = Integer.parseInt(cl);
				}
				catch (NumberFormatException e)
				{
					return false;
				}
			}
			while (contentLength > 0)
			{
				int b = is.read();
				if (b < 0)
				{
					return false;
				}
				contentLength--;
			}

			// Respond to the user authentication failure
			reply(s, 407, "Proxy-Authenticate: Basic realm=\"Your Freedom\"", "Proxy authentication required", whatWasWrong);
		}
	}

	/**
	 * A line that is just a line feed, with or without a preceding carriage return, ends a header
	 * block.
	 */
	static boolean hasOnlyCRLF(String line)
	{
		if ("\r\n".equals(line))
		{
			return true;
		}
		if ("\n".equals(line))
		{
			return true;
		}
		return false;
	}

	/**
	 * The header argument must be lower case and include the colon; trim also strips the line
	 * ending, and null means no such line.
	 */
	String getHeaderValue(List<String> lines, String header)
	{
		for (String line : lines)
		{
			if (line.toLowerCase().startsWith(header))
			{
				String rv = line.substring(header.length());
				rv = rv.trim();
				return rv;
			}
		}
		return null;
	}

	/**
	 * Wraps a non-null explanation in a small HTML page, then writes the status line, fixed
	 * headers, the optional extra header and a blank line before the body.
	 */
	void reply(Socket s, int code, String header, String message, String explanation) throws IOException
	{
		if (explanation != null)
		{
			// Compose a quick HTML page around the explanation
			StringBuilder sb = new StringBuilder(1024);
			sb.append("<html><head><title>").append(message).append("</title></head>\r\n");
			sb.append("<body>\r\n");
			sb.append("<h1>").append(message).append("</h1>\r\n");
			sb.append("<p>").append(explanation).append("</p>\r\n");
			sb.append("</body>\r\n");
			explanation = sb.toString();
		}

		OutputStream os = s.getOutputStream();
		PrintWriter pw = new PrintWriter(os);
		pw.println("HTTP/1.0 " + code + " " + message);
		pw.println("Content-Type: text/html");
		pw.println("Content-Length: " + (explanation != null ? explanation.length() : 0));
		// Keep-alive invites the client to resend on this connection, which the loop in
		// authenticateAgainstList reads as its next request.
		pw.println("Proxy-Connection: keep-alive");
		if (header != null)
		{
			pw.println(header);
		}
		pw.println();
		pw.print(explanation);
		pw.flush();
	}

	static class MIMEPart3Decoder
	{
		/**
		 * Groups are the text before an encoded word, its charset, encoding letter, data and the
		 * rest; the lazy first group picks the first encoded word.
		 */
		static Pattern p = Pattern.compile("(.*?)=\\?([^\\?]*)\\?([^\\?]*)\\?([^\\?]*)\\?=(.*)");

		static String decode(String input) throws UnsupportedEncodingException
		{
			Matcher m = p.matcher(input);
			if (m.matches())
			{
				input = m.group(1) + decipher(m.group(2), m.group(3), m.group(4)) + decode(m.group(5));
			}
			return input;
		}

		static String decipher(String charsetName, String encodingType, String encodedData) throws UnsupportedEncodingException
		{
			// The encoding letter is case-insensitive; only q and b are accepted and anything else
			// throws.
			encodingType = encodingType.toLowerCase();
			byte[] data;
			if ("q".equals(encodingType))
			{
				data = decodeQuotedPrintable(encodedData);
			}
			else if ("b".equals(encodingType))
			{
				data = decodeBase64(encodedData);
			}
			else
			{
				throw new UnsupportedEncodingException("MIME encoding type " + encodingType + " not supported");
			}
			return new String(data, charsetName);
		}

		static byte[] decodeBase64(String b64) throws UnsupportedEncodingException
		{
			try
			{
				return (MyBase64.base64ToByteArray(b64));
			}
			catch (IllegalArgumentException e)
			{
				throw new UnsupportedEncodingException("MIME base64 encoding is syntactically wrong");
			}
		}

		static byte[] decodeQuotedPrintable(String encodedData) throws UnsupportedEncodingException
		{
			int l = encodedData.length();
			ByteBuffer bb = new ByteBuffer(l);
			try
			{
				for (int i = 0; i < l; i++)
				{
					char c = encodedData.charAt(i);
					if (c == '=')
					{
						if (i + 2 >= l)
						{
							throw new UnsupportedEncodingException("MIME quoted-printable element too short");
						}
						char c1 = encodedData.charAt(++i);
						char c2 = encodedData.charAt(++i);
						// For example "=41" appends the byte 0x41.
						bb.append(Misc.hex2byte("" + c1 + c2));
					}
					else if (c >= 1 && c <= 127)
					{
						bb.append((byte) c);
					}
					else
					{
						throw new UnsupportedEncodingException("MIME quoted-printable encoding contains non-ASCII character");
					}
				}
			}
			catch (IllegalArgumentException e)
			{
				throw new UnsupportedEncodingException("MIME quoted-printable quotation element contains bad hex character");
			}
			return (bb.getBytes());
		}
	}
}
