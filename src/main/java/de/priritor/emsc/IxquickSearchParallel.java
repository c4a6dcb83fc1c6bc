package de.priritor.emsc;

/**
 * Web search based server harvest using Ixquick.
 */
public class IxquickSearchParallel extends WebSearchParallel
	{
	public IxquickSearchParallel (EMS ems, Config config, long seed, SearchStatus status, String type, String pattern)
		{
		super (ems, config, seed, status, type, pattern);
		}
	
	String engineHost ()
		{
		return "www.ixquick.com";
		}
	
	String searchURI (String query, int page)
		{
		return "/do/search?query=" + query + "&page=" + (page + 1);
		}
	}
