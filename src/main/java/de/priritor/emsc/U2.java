package de.priritor.emsc;

import de.priritor.MyBase64;
import de.priritor.RC4;
import de.priritor.utils.Charsets;
import de.priritor.utils.OsArchHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

public class U2
{

	private static boolean DEBUG = false;

	static EMS ems;

	static long lines_when;
	static ArrayList<String> lines;

	private static String cachedPassword;
	private static boolean snifferDetected;
	private static long lastSnifferCheck;

	public static void init(EMS ems)
	{
		U2.ems = ems;
		checkLocalProxy(ems);
	}
	
	// treats a proxy on this machine like a sniffer
	private static void checkLocalProxy(EMS ems)
	{
		U2.ems = ems;

		String ph = ems.newConfig.get(Config.PROXYHOST);
		InetAddress ia = null;

		try
		{
			ia = InetAddress.getByName(ph);
		}
		catch (Exception e)
		{
			return;
		}

		if (ia.isLoopbackAddress())
		{
			snifferDetected = true;
			return;
		}

		Enumeration<NetworkInterface> nis = null;

		try
		{
			nis = NetworkInterface.getNetworkInterfaces();
		}
		catch (SocketException e)
		{
			return;
		}
		if (nis == null)
			return;

		while (nis.hasMoreElements())
		{
			NetworkInterface ni = nis.nextElement();
			Enumeration<InetAddress> addrs = ni.getInetAddresses();
			while (addrs.hasMoreElements())
			{
				InetAddress i = addrs.nextElement();
				if (ia.equals(i))
				{
					snifferDetected = true;
					return;
				}
			}
		}
	}

	public static String decode(String ciphertext)
	{
		
		if (!ciphertext.startsWith("U2"))
			return ciphertext;

		if (ciphertext.length() < 10 + 4)
			return ciphertext;

		if (isSnifferPresent())
			return null;

		String cipher = ciphertext.substring(10);

		try
		{

			byte[] bcipher = MyBase64.base64ToByteArray(cipher);

			String salt = ciphertext.substring(2, 10);

			String pass = salt + getPassword();

			RC4 rc4 = new RC4(pass);
			rc4.doCrypto(bcipher);

			String clear = new String(bcipher, Charsets.UTF_8);

			return clear;
		}
		catch (IllegalArgumentException e)
		{
			return ciphertext;
		}

	}

	private static String getPassword()
	{
		if (cachedPassword == null)
		{
			cachedPassword = deobfuscate("");
		}
		return cachedPassword;
	}

	// RC4 keyed with the class name
	private static String deobfuscate(String encoded)
	{
		String key = new U2().getClass().getName();
		RC4 rc4 = new RC4(key);
		byte[] b = MyBase64.base64ToByteArray(encoded);
		rc4.doCrypto(b);
		String result = null;
		result = new String(b, Charsets.UTF_8);
		return result;
	}

	private static boolean isSnifferPresent()
	{
		if ("devuser".equals(System.getProperty("user.name")))
			return false;

		if (snifferDetected)
			return true;
		
		if (System.currentTimeMillis() - lastSnifferCheck < 3000)
			return snifferDetected;

		lastSnifferCheck = System.currentTimeMillis();

		if (OsArchHelper.windows)
		{
			String[] paths =
			{
					deobfuscate(""),
					deobfuscate(""),
					deobfuscate(""),
					deobfuscate("") };
			if (anyFileExists(paths))
			{
				if (DEBUG)
					System.out.println("looks like a sniffer is installed");
				snifferDetected = true;
			}
		}
		else
		// Linux & Unix
		{
			String[] paths =
			{
					deobfuscate(""),
					deobfuscate("") };
			if (anyFileExists(paths))
			{
				if (DEBUG)
					System.out.println("looks like a sniffer is installed");
				snifferDetected = true;
			}

		}

		// Common

		if (isProcessRunning(deobfuscate("")))
			snifferDetected = true;
		if (isProcessRunning(deobfuscate("")))
			snifferDetected = true;
		if (isProcessRunning(deobfuscate("")))
			snifferDetected = true;
		if (isProcessRunning(deobfuscate("")))
			snifferDetected = true;

		if (DEBUG)
			if (snifferDetected)
				System.out.println("looks like a sniffer is running");

		return snifferDetected;
	}

	private static boolean anyFileExists(String[] paths)
	{
		for (int i = 0; i < paths.length; i++)
		{
			File f = new File(paths[i]);
			if (f.exists())
				return true;
		}
		return false;
	}

	private static synchronized boolean isProcessRunning(String name)
	{
		name = name.toLowerCase();

		long now = System.currentTimeMillis();

		if (now - lines_when > 3000)
		{
			fetchProcesses();
			lines_when = now;
		}

		int l = lines.size();

		for (int i = 0; i < l; i++)
		{
			String p = lines.get(i).toLowerCase();
			if (p.indexOf(name) >= 0)
			{
				if (DEBUG)
					System.out.println("found process " + name);
				return true;
			}
		}

		return false;
	}

	private static synchronized boolean fetchProcesses()
	{
		if (OsArchHelper.windows)
			return fetchProcessesWindows();
		else
			return fetchProcessesUnix();
	}

	private static synchronized boolean fetchProcessesWindows()
	{
		lines = new ArrayList<String>();
		try
		{
			Process p = Runtime.getRuntime().exec("tasklist.exe /fo csv /nh");
			BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;

			while ((line = input.readLine()) != null)
			{
				if (!line.trim().equals(""))
				{
					line = line.substring(1);
					lines.add(line.substring(0, line.indexOf("\"")));

				}
			}
			input.close();
			/* fall through */
		}
		catch (Exception err)
		{
			return true;
		}
		return false;
	}

	private static synchronized boolean fetchProcessesUnix()
	{
		lines = new ArrayList<String>();
		try
		{
			Process p = Runtime.getRuntime().exec("ps axw");
			BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;

			while ((line = input.readLine()) != null)
			{
				if (!line.trim().equals(""))
				{
					lines.add(line);
				}
			}
			input.close();
			/* fall through */
		}
		catch (Exception err)
		{
			return true;
		}
		return false;
	}
}
