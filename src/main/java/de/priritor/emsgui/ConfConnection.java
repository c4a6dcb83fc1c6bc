package de.priritor.emsgui;

import de.priritor.emsc.Tweaks;

/**
 * Connection settings. Holds the choices for the tweaks setting: the values stored in the config
 * and, at the same index, the texts shown for them.
 */
public class ConfConnection {

	/** Values for Config.TWEAKS, "none" first. */
	static String[] tweaks_options;

	/** Display texts matching tweaks_options. */
	static String[] tweaks_options_dis;

	/**
	 * Fills both arrays from the tweaks assets; these are read once per run, later calls only copy
	 * the lists again.
	 */
	static void loadTweakOptions() {
		Tweaks.loadTweaks();
		tweaks_options = Tweaks.getOptions().toArray(new String[0]);
		tweaks_options_dis = Tweaks.getDescriptions().toArray(new String[0]);
	}
}
