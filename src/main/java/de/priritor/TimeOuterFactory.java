package de.priritor;

import de.priritor.utils.OsArchHelper;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
	TimeOuterFactory is the factory for TimeOuter.

		TimeOuter t = TimeOuterFactory.create ("name");
	**/

public class TimeOuterFactory
	{
	static TimeOuterSchedule schedule;

	/**
	 * Chosen once when the class loads; all TimeOuters share this single schedule.
	 */
	static
		{
		if (OsArchHelper.android)
			schedule = new TimeOuterScheduleArrayList();
		else
			schedule = new TimeOuterScheduleTreeSet();

		// init() starts the timer thread, so scheduling works as soon as this class is loaded.
		schedule.init();
		}

	/**
		Return the name of the current schedule implementation.
		**/
	public static String getScheduleType()
		{
		return schedule.getClass().getCanonicalName();
		}

	/**
		Create a new TimeOuter object.

		@param name
			Name of the TimeOuter, null for a numbered one.

		@return A TimeOuter object.
		**/
	public static TimeOuter create(String name)
		{
		return new TimeOuter (name);
		}

	/** Create a new TimeOuter that calls caller back on timeout. **/
	public static TimeOuter create(TimeOutable caller, String name)
		{
		TimeOuter t = new TimeOuter (name);
		t.init (caller);
		return t;
		}

	/**
		Return a list of all scheduled TimeOuters.
	 	**/

	public static String listTimeOuters()
		{
		Map<String, Integer> stat = new TreeMap<String, Integer>();
		StringBuilder sb = new StringBuilder(65536);
		int total = 0;

		// This works on a copy, so it can format the list without holding the schedule lock.
		List<TimeOuterContainer> cc = schedule.getList();
		long now = System.nanoTime();

		for (TimeOuterContainer c : cc)
			{
			sb.append("   ");
			sb.append(c.t.toString(now, c.when));
			sb.append("\r\n");

			// Entries are counted by name, so unnamed "(n)" TimeOuters each get their own line;
			// the TreeMap sorts them by name.
			Integer cnt = stat.get(c.t.t_name);
			if (cnt == null)
				cnt = 1;
			else
				cnt = cnt + 1;
			stat.put(c.t.t_name, cnt);
			total++;
			}

		sb.append("\r\nStatistics:\r\n");
		for (Map.Entry<String,Integer> e : stat.entrySet())
			sb.append(' ').append(Misc.numberformatter(e.getValue().intValue(), 4)).append(' ').append(e.getKey()).append("\r\n");

		sb.append("----------\r\n").append("Total: ").append(total).append("\r\n");

		return sb.toString();
		}

	/**
		Return the status of the schedule.
		**/
	public static String status()
		{
		return schedule.status();
		}

	/**
		Returns the current value of the system clock, in milliseconds.

		@return System time in milliseconds.
		**/
	@Deprecated
	public static long currentTimeMillis()
		{
		return System.currentTimeMillis();
		}
	}
