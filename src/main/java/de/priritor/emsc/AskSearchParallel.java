package de.priritor.emsc;

/**
 * Web search based server harvest using Ask.
 */
public class AskSearchParallel extends WebSearchParallel
	{
	public AskSearchParallel (EMS ems, Config config, long seed, SearchStatus status, String type, String pattern)
		{
		super (ems, config, seed, status, type, pattern);
		}
	
	String engineHost ()
		{
		return "www.ask.com";
		}
	
	String searchURI (String query, int page)
		{
		return "/web?q=" + query + "&page=" + (page + 1);
		}
	}
