package de.priritor.emsc;

/**
 * Receives status updates during a search: a major and a minor status text,
 * a detail text, and a completion value for the major part.
 */
public interface SearchStatus
{
	public void SearchStatus_text_major(String text);

	public void SearchStatus_text_minor(String text);

	public void SearchStatus_text_detail(String text);

	public void SearchStatus_done_major(int value);
}
