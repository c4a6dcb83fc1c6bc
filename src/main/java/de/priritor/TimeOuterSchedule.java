package de.priritor;

import java.util.List;

/**
	Interface to the TimeOuters schedule, allowing different
	schedule implementations.
	**/

interface TimeOuterSchedule
	{
	// TimeOuterSchedule accepts TimeOuterContainers

	/**
		Add to the schedule.
		**/
	abstract void addToSchedule (TimeOuterContainer c);

	/**
		Delete from the schedule.
		**/
	abstract void removeFromSchedule (TimeOuterContainer c);

	/**
		Show scheduled.
		**/
	abstract List<TimeOuterContainer> getList();

	/**
		How many?
	 **/

	abstract int size();

	/**
		Initialise and any startup activity.
	 **/

	abstract void init();

	/**
		Report status as a text.
	 **/

	abstract String status();

	}
