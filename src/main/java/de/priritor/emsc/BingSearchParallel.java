package de.priritor.emsc;

/**
 * Web search based server harvest using Bing.
 */
public class BingSearchParallel extends WebSearchParallel
	{
	public BingSearchParallel (EMS ems, Config config, long seed, SearchStatus status, String type, String pattern)
		{
		super (ems, config, seed, status, type, pattern);
		}
	
	String engineHost ()
		{
		return "www.bing.com";
		}
	
	String searchURI (String query, int page)
		{
		return "/search?q=" + query + "&first=" + (page * 10 + 1);
		}
	}
