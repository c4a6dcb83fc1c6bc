package de.priritor.emsc;

import de.priritor.Barfers;
import de.priritor.Log;
import de.priritor.Misc;
import de.priritor.emsc.lang.Xlate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Tweaks
{
	
	static final String assetsPath = "tweaks";

	static final List<String> options = new ArrayList<String>();
	static final List<String> descriptions = new ArrayList<String>();
	static volatile boolean loaded;

	String name;
	boolean nonexistant;

	ArrayList<String> skip;
	ArrayList<Pattern> skip_regex;
	HashSet<String> protocol_enabled;
	HashSet<String> protocol_disabled;
	final HashSet<String> disable = new HashSet<String>();
	boolean enable_u2;
	boolean use_cgi_for_http;
	boolean use_post_for_http;
	
	HashMap<String, String> other = new HashMap<String, String>();
	

	ArrayList<String> openvpnExcludes;

	public static Tweaks get(String name)
	{
		try
		{
			return new Tweaks(name);
		}
		catch (IOException e)
		{
			Barfers.barf("Tweaks.get", e);
			try
			{
				return new Tweaks(null);
			}
			catch (Exception e1)
			{
				return null;
			}
		}
	}

	private Tweaks(String name) throws IOException
	{
		this.name = name;
		if (name == null)
			return;

		other = new HashMap<String, String>();

		BufferedReader br = getBufferedReader();
		if (br == null)
		{
			nonexistant = true;
			return;
		}
		
		String line;
		while ((line = br.readLine()) != null)
		{
			if (line.length() == 0 || line.charAt(0) == '#'
					|| Character.isWhitespace(line.charAt(0)))
				continue;
			String[] parts = Misc.StringSplitWhitespace(line, 2);

			if ("skip".equals(parts[0]))
			{
				if (parts.length >= 2)
				{
					if (skip == null)
						skip = new ArrayList<String>();
					skip.add(parts[1].toLowerCase());
				}
				continue;
			}
			
			if ("skip_regex".equals(parts[0]))
			{
				if (parts.length >= 2)
				{
					if (skip_regex == null)
						skip_regex = new ArrayList<Pattern>();
					Pattern p = Pattern.compile(parts[1]);
					if (p != null)
						skip_regex.add(p);
				}
				continue;
			}

			if ("protocol_disabled".equals(parts[0]))
			{
				if (parts.length >= 2)
				{
					String p = parts[1].toLowerCase();
					if (protocol_disabled == null)
						protocol_disabled = new HashSet<String>();
					protocol_disabled.add(p);
					if (protocol_enabled != null)
						protocol_enabled.remove(p);
				}
				continue;
			}

			if ("protocol_enabled".equals(parts[0]))
			{
				if (parts.length >= 2)
				{
					String p = parts[1].toLowerCase();
					if (protocol_enabled == null)
						protocol_enabled = new HashSet<String>();
					protocol_enabled.add(p);
					if (protocol_disabled != null)
						protocol_disabled.remove(p);
				}
				continue;
			}
			
			if ("disable".equals(parts[0]))
			{
				if (parts.length >= 2)
				{
					String w = parts[1].toLowerCase();
					synchronized(disable)
					{
						disable.add(w);
					}
				}
				continue;
			}

			if ("enable_u2".equals(parts[0]))
			{
				enable_u2 = true;
				continue;
			}

			if ("use_cgi_for_http".equals(parts[0]))
			{
				use_cgi_for_http = true;
				continue;
			}
			
			if ("use_post_for_http".equals(parts[0]))
			{
				use_post_for_http = true;
				continue;
			}
			
			if ("openvpn_exclude".equals(parts[0]))
			{
				if (parts.length >= 2)
				{
					if (openvpnExcludes == null)
						openvpnExcludes = new ArrayList<String>();
					openvpnExcludes.add(parts[1]);
				}
				continue;
			}
			
			if (parts.length == 2)
				other.put(parts[0], parts[1]);
		}
		br.close();
	}

	public BufferedReader getBufferedReader()
	{
		return getBufferedReader(name);
	}

	public static BufferedReader getBufferedReader(String name)
	{
		try
		{
			EMS ems = EMS.getInstance();
			if (ems == null)
				return null;
			InputStream is = EMS.readAsset(Tweaks.class, assetsPath + "/"
					+ name);
			if (is == null)
				return null;
			return new BufferedReader(new InputStreamReader(is));
		}
		catch (IOException e)
		{
			Barfers.barf("Tweaks " + name, e);
			return null;
		}
	}

	public boolean skipThis(String what)
	{
		
		if (what == null)
			return true;
		
		what = what.toLowerCase();
		
		if (skip != null)
		{
			int l = skip.size();
			for (int i = 0; i < l; i++)
			{
				String vv = skip.get(i);
				if (what.equals(vv))
					return true;
			}
		}
		
		if (skip_regex != null)
		{
			int l = skip_regex.size();
			for (int i = 0; i < l; i++)
			{
				Matcher m = skip_regex.get(i).matcher(what);
				if (m.matches())
					return true;
			}
		}
		
		return false;
	}

	public boolean isDisabled(String what)
	{
		if (what == null)
			return true;
		
		what = what.toLowerCase();
		
		if (disable == null)
			return false;
		
		boolean dis = false;
		synchronized(disable)
		{
			dis = disable.contains(what);
		}
		
		return dis;
	}

	public boolean protocolDisabled(String protocol)
	{
		if (protocol == null)
			return false;
		protocol = protocol.toLowerCase();

		if (protocol_disabled == null)
			return false;
		if (protocol_disabled.contains(protocol))
			return true;
		return false;
	}

	public boolean protocolEnabled(String protocol)
	{
		if (protocol == null)
			return false;
		protocol = protocol.toLowerCase();

		if (protocol_enabled == null)
			return false;
		if (protocol_enabled.contains(protocol))
			return true;
		return false;
	}

	public boolean enableU2()
	{
		return enable_u2;
	}

	public boolean useCGIforHTTP()
	{
		return use_cgi_for_http;
	}
	
	public boolean usePOSTforHTTP()
	{
		return use_post_for_http;
	}
	
	public ArrayList<String> getOpenvpnExcludes()
	{
		return openvpnExcludes;
	}

	public String getOther(String key)
	{
		return other.get(key);
	}

	public int getOtherInt(String key)
	{
		String value = getOther(key);
		if (value == null)
			return -1;
		return Integer.parseInt(value);
	}

	public float getOtherFloat(String key)
	{
		String value = getOther(key);
		if (value == null)
			return Float.NaN;
		return Float.parseFloat(value);
	}

	public int getOtherBoolean(String key)
	{
		String value = getOther(key);
		if (value == null)
			return -1;
		if ("true".equals(value) || "yes".equals(value))
			return 1;
		if ("false".equals(value) || "no".equals(value))
			return 0;
		return -1;
	}

	public static int getSize()
	{
		return Math.max(options.size(), descriptions.size());
	}

	public static List<String> getOptions()
	{
		return options;
	}

	public static List<String> getDescriptions()
	{
		return descriptions;
	}

	public static void loadTweaks()
	{
		if (loaded)
			return;
		_loadTweaks();
	}

	static void _loadTweaks()
	{
		synchronized (options)
		{
			synchronized (descriptions)
			{
				if (loaded)
					return;
				int i;
				options.clear();
				descriptions.clear();
				try
				{
					String[] tweakFileNames = EMS.getInstance().getAssetList(Tweaks.class, assetsPath);
					Log.getLog().debug("number of tweaks: " + tweakFileNames.length);
					for (String tweakFileName : tweakFileNames)
					{
						String res = assetsPath + "/" + tweakFileName;
						EMS.getInstance();
						InputStream is = EMS.readAsset(Tweaks.class, res);
						if (is == null)
						{
							Log.getLog().error("unable to load assets resource: " + res);
							continue;
						}
						BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
						String line;
						String label = null;
						boolean hide = false;
						while ((line = br.readLine()) != null)
						{
							if (line.length() == 0 || line.charAt(0) == '#')
								continue;
							String[] parts = line.split("\\s+", 2);
							if (parts.length < 2)
								continue;
							if ("label".equals(parts[0]))
							{
								label = parts[1];
								continue;
							}
							if ("hide".equals(parts[0]) && ("true".equals(parts[1]) || "yes".equals(parts[1])))
							{
								hide = true;
								continue;
							}
						}
						br.close();
						if (label == null || hide)
							continue;
						options.add(tweakFileName);
						descriptions.add(label);
					}
					int size = descriptions.size();
					for (i = 0; i < size - 1; i++)
					{
						for (int j = i + 1; j < size; j++)
						{
							int x = descriptions.get(i)
									.compareTo(descriptions.get(j));
							if (x > 0)
							{
								{
									String foo = descriptions.get(i);
									descriptions.set(i, descriptions.get(j));
									descriptions.set(j, foo);
								}
								{
									String foo = options.get(i);
									options.set(i, options.get(j));
									options.set(j, foo);
								}
							}
						}
					}

					options.add(0, "none");
					descriptions.add(0, Xlate.get("TweaksNone"));
				}
				catch (IOException e)
				{
					Log.getLog().error("unable to open assets path " + assetsPath);
				}
				loaded = true;
			}
		}
	}
}
