package de.priritor.ems;

public interface ConnectionStatisticsListener {
	
	/**
	 * Invoked after each rate update; it carries no data itself.
	 */
	public void connectionStatisticsUpdated();

}
