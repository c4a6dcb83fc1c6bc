package de.priritor.emsc;

import de.priritor.Log;
import de.priritor.Misc;
import de.priritor.emsc.lang.Xlate;
import de.priritor.utils.Charsets;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Random;

/**
 * Common part of the web search based server harvest: asks a search engine (by host name) for
 * pages carrying the marker phrase 'pattern', several result pages at once, and collects the
 * address strings that follow the phrase in the result pages. An entry may hold several
 * ';'-separated addresses. The seed varies the query.
 */
abstract class WebSearchParallel
	{
	static final int TIMEOUT = 10000;
	static final int PAGES = 2;
	static final int MAX_PAGE_SIZE = 512 * 1024;
	
	final EMS ems;
	final Config config;
	final long seed;
	final SearchStatus status;
	final String type;
	final String pattern;
	final LinkedHashSet<String> results = new LinkedHashSet<String>();
	
	WebSearchParallel (EMS ems, Config config, long seed, SearchStatus status, String type, String pattern)
		{
		this.ems = ems;
		this.config = config;
		this.seed = seed;
		this.status = status;
		this.type = type;
		this.pattern = pattern;
		}
	
	/** host name of the search engine */
	abstract String engineHost ();
	
	/** request URI for the url-encoded query and the result page (0 = first) */
	abstract String searchURI (String query, int page);
	
	/**
	 * Runs all queries in parallel and returns once all have ended (or timed out).
	 */
	public void start ()
		{
		if (status != null) status.SearchStatus_text_detail(Xlate.get("SS_SearchingFor", Xlate.get(type)));
		
		// the phrase alone, and the phrase with a tag made from the seed
		String[] queries = new String[] { "\"" + pattern + "\"", "\"" + pattern + "\" " + Long.toString(new Random(seed).nextInt(Integer.MAX_VALUE), 36) };
		ArrayList<Thread> threads = new ArrayList<Thread>();
		for (final String q : queries)
			for (int p = 0; p < PAGES; p++)
				{
				final int page = p;
				Thread t = new Thread(new Runnable()
					{
					public void run()
						{
						try
							{
							searchPage (q, page);
							}
						catch (Exception e)
							{
							Log.getLog().debug (getClass().getName()+": "+engineHost()+": "+e);
							}
						}
					});
				t.setName("web search " + engineHost());
				t.setDaemon(true);
				threads.add(t);
				t.start();
				}
		
		long end = System.currentTimeMillis() + 3 * TIMEOUT;
		for (Thread t : threads)
			{
			long left = end - System.currentTimeMillis();
			if (left <= 0) break;
			try { t.join(left); } catch (InterruptedException e) { break; }
			}
		if (status != null) status.SearchStatus_text_detail(Xlate.get("Done"));
		}
	
	/**
	 * @return the address strings found, null when none
	 */
	public String[] getResults ()
		{
		synchronized (results)
			{
			if (results.isEmpty()) return null;
			return results.toArray(new String[results.size()]);
			}
		}
	
	void searchPage (String query, int page) throws Exception
		{
		String q;
		try
			{
			q = URLEncoder.encode(query, "UTF-8");
			}
		catch (UnsupportedEncodingException e)
			{
			return;
			}
		WebConnection wc = new WebConnection(ems.dump);
		if ((config.get(Config.PROXYHOST) != null) && (config.get(Config.PROXYPORT, Integer.valueOf(0)).intValue() != 0))
			{
			wc.setProxy(config.get(Config.PROXYHOST), config.get(Config.PROXYPORT, Integer.valueOf(0)).intValue());
			wc.setProxyType(config.get(Config.PROXYTYPE));
			if ((config.get(Config.PROXYUSER) != null) && (config.get(Config.PROXYPASS) != null))
				wc.setProxyAuth(config.get(Config.PROXYUSER), config.get(Config.PROXYPASS), config.get(Config.PROXYDOMAIN), config.get(Config.PROXYAUTH));
			}
		if (config.get(Config.USERAGENT) != null) wc.setUserAgent(config.get(Config.USERAGENT));
		wc.setProtocol("https");
		wc.setTarget(engineHost(), 443);
		wc.setURI(searchURI(q, page));
		wc.setMethod("GET");
		wc.setHTTP10();
		Map<String, Object> headers = new HashMap<String, Object>();
		headers.put("Connection", "close");
		wc.setHeaders(headers);
		
		wc.request(TIMEOUT);
		Socket s = wc.getSocket();
		try
			{
			if (wc.errcode() / 100 != 2)
				{
				Log.getLog().debug (engineHost()+": "+wc.errcode()+" "+wc.errtext());
				return;
				}
			s.setSoTimeout(TIMEOUT);
			InputStream in = s.getInputStream();
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while (bo.size() < MAX_PAGE_SIZE && (n = in.read(buf)) > 0) bo.write(buf, 0, n);
			parse (new String(bo.toByteArray(), Charsets.UTF_8));
			}
		finally
			{
			try { s.close(); } catch (Exception e) {}
			}
		}
	
	/**
	 * Takes the word right after each occurrence of the phrase in the page text (tags removed).
	 */
	void parse (String page)
		{
		String text = page.replaceAll("<[^>]*>", " ").replace("&nbsp;", " ").replace("&quot;", "\"").replace("&amp;", "&");
		int pos = 0;
		while ((pos = text.indexOf(pattern, pos)) >= 0)
			{
			pos += pattern.length();
			int i = pos;
			while (i < text.length() && (Character.isWhitespace(text.charAt(i)) || text.charAt(i) == '"')) i++;
			int j = i;
			while (j < text.length() && isAddressChar(text.charAt(j))) j++;
			String word = text.substring(i, j);
			// trailing punctuation belongs to the sentence
			while (word.length() > 0 && ".;:/".indexOf(word.charAt(word.length() - 1)) >= 0) word = word.substring(0, word.length() - 1);
			if (accept(word))
				synchronized (results)
					{
					results.add(word);
					}
			}
		}
	
	static boolean isAddressChar (char c)
		{
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "._-:;/~%?=&+".indexOf(c) >= 0;
		}
	
	/** keeps words whose every part is an address of the kind searched for */
	boolean accept (String word)
		{
		if (word.length() < 7) return false;
		for (String a : Misc.StringSplit(word, ';'))
			{
			if (a.length() == 0) continue;
			if ("SS_CGIServers".equals(type))
				{
				if (a.indexOf('/') <= 0) return false;
				}
			else if ("SS_DirectServersIPv6".equals(type))
				{
				if ( ! Misc.smellsLikeIPv6(a) && ! a.startsWith("U2")) return false;
				}
			else if (a.indexOf('/') >= 0 || (a.indexOf('.') < 0 && ! a.startsWith("U2"))) return false;
			}
		return true;
		}
	}
