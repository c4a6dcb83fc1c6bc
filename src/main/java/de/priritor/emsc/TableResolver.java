package de.priritor.emsc;

import de.priritor.Log;
import de.priritor.Misc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TableResolver
{
	public static final int FILTER_ANY = 0;
	public static final int FILTER_IPV4 = 4;
	public static final int FILTER_IPV6 = 6;
	public static final int FILTER_IPV4_IPV6 = 46;
	public static final int FILTER_IPV6_IPV4 = 64;

	static final String DEFAULT_DOMAIN = "service-domain.example";

	static final Map<String, String> ipv4 = new HashMap<String, String>();
	static final Map<String, String> ipv6 = new HashMap<String, String>();

	static boolean isInitialized = false;

	static void init()
	{
		init("serverlist");
	}

	static synchronized void init(String filename)
	{
		if (isInitialized)
			return;
		Pattern p = Pattern.compile("(.*?)(?:^|\\s+)#.*");
		Pattern p2 = Pattern.compile("(.*?);(.*)");
		Pattern p3 = Pattern.compile(".*?#\\s*(\\S*).*");
		try
		{
			EMS.getInstance();
			InputStream is = EMS.readAsset(TableResolver.class, filename);
			if (is == null)
			{
				Log.getLog().error("no serverlist file: " + filename);
				return;
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line;
			while ( (line = br.readLine()) != null)
			{
				String fullline = line = line.trim();

				Matcher m = p.matcher(line);
				if (m.matches())
					line = m.group(1);
				if ("".equals(line))
					continue;

				String[] x = Misc.StringSplitWhitespace(line);

				String key = x[0];

				if (x.length < 2)
					continue;

				String value = x[1];

				Matcher m2 = p2.matcher(value);
				if (m2.matches())
				{
					ipv4.put(m2.group(1).toLowerCase(), m2.group(2));
					continue;
				}

				if ("ipv6".equals(key))
				{
					Matcher m3 = p3.matcher(fullline);
					if (m3.matches())
					{
						String hn = m3.group(1);
						if (!hn.contains("."))
							hn = hn + "." + DEFAULT_DOMAIN;
						ipv6.put(hn.toLowerCase(), value);
					}
				}
			}
			is.close();
			isInitialized = true;
		}
		catch (IOException e)
		{
			Log.getLog().error("cannot read serverlist file: " + filename);
		}
		catch (NullPointerException e)
		{
		}
	}

	public static InetAddress[] lookupIPsAsInetAddress(String name, int filter)
	{
		String[] s = lookupIPs(name, filter);
		if (s == null)
			return null;
		ArrayList<InetAddress> ias = new ArrayList<InetAddress>();
		for (String item : s)
		{
			byte[] b_addr = null;
			if (Misc.looksLikeIP(item))
				b_addr = Misc.IPDottedToBytes(item);
			else if (Misc.smellsLikeIPv6(item))
				b_addr = Misc.extractIP6(item);
			if (b_addr != null)
			{
				try
				{
					ias.add(InetAddress.getByAddress(b_addr));
				}
				catch (UnknownHostException e)
				{
				}
			}
		}
		InetAddress[] result = new InetAddress[ias.size()];
		ias.toArray(result);
		return result;
	}

	public static String[] lookupIPs(String name, int filter)
	{
		init();
		name = name.toLowerCase();
		
		if (Misc.looksLikeIP(name))
		{
			if ((filter == FILTER_ANY) || (filter == FILTER_IPV4)
					|| (filter == FILTER_IPV4_IPV6)
					|| (filter == FILTER_IPV6_IPV4))
				return new String[]
				{ name };
			return null;
		}
		if (Misc.smellsLikeIPv6(name))
		{
			if ((filter == FILTER_ANY) || (filter == FILTER_IPV6)
					|| (filter == FILTER_IPV4_IPV6)
					|| (filter == FILTER_IPV6_IPV4))
				return new String[]
				{ name };
			return null;
		}
		else if ("localhost".equals(name))
		{
			if ((filter == FILTER_ANY) || (filter == FILTER_IPV4_IPV6))
				return new String[]
				{ "127.0.0.1", "0:0:0:0:0:0:0:1" };
			if (filter == FILTER_IPV6_IPV4)
				return new String[]
				{ "0:0:0:0:0:0:0:1", "127.0.0.1" };
			if (filter == FILTER_IPV4)
				return new String[]
				{ "127.0.0.1" };
			if (filter == FILTER_IPV6)
				return new String[]
				{ "0:0:0:0:0:0:0:1" };
			return null;
		}

		ArrayList<String> ips = new ArrayList<String>();
		String[] ip;
		if ((filter == FILTER_ANY) || (filter == FILTER_IPV4)
				|| (filter == FILTER_IPV4_IPV6))
		{
			String i = ipv4.get(name);
			if (i != null)
			{
				ip = Misc.StringSplit(i, ',');
				ips.addAll(Arrays.asList(ip));
			}
			if ((filter == FILTER_IPV4_IPV6) || (filter == FILTER_ANY))
			{
				i = ipv6.get(name);
				if (i != null)
				{
					ip = Misc.StringSplit(i, ',');
					ips.addAll(Arrays.asList(ip));
				}
			}
		}
		if ((filter == FILTER_IPV6) || (filter == FILTER_IPV6_IPV4))
		{
			String i = ipv6.get(name);
			if (i != null)
			{
				ip = Misc.StringSplit(i, ',');
				ips.addAll(Arrays.asList(ip));
			}
			if ((filter == FILTER_IPV6_IPV4))
			{
				i = ipv4.get(name);
				if (i != null)
				{
					ip = Misc.StringSplit(i, ',');
					ips.addAll(Arrays.asList(ip));
				}
			}
		}
		int l = ips.size();
		if (l == 0)
			return null;
		String[] ip_array = new String[l];
		ips.toArray(ip_array);
		return ip_array;
	}

}
