package de.priritor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * forwards errors to all registered Barfer objects.
 * 
 * if none is registered, we write out into stderr.
 */
public final class Barfers {

	/**
	 * Holder interfaces defer creating the registry and the fallback until first use.
	 */
	private static interface BarferRegistryHolder {
		static List<Barfer> barfers = Collections.synchronizedList(new ArrayList<Barfer>());
	}

	private static interface FallbackBarferHolder {
		static Barfer fallbackBarfer = new Barfer() {
			@Override
			public void barf(String where, Throwable t) {
				System.err.println("Raised exception in " + where);
				if (t != null) {
					t.printStackTrace();
				}
			}
		};
	}

	/**
	 * not instantiable
	 */
	private Barfers() {}

	/**
	 * installs a new barfer handling all future barf() events
	 * 
	 * @param barfer
	 *            the new barfer
	 */
	public static void installBarfer(Barfer barfer) {
		// Barfers accumulate; there is no removal, so each stays active for good.
		BarferRegistryHolder.barfers.add(barfer);
	}

	/**
	 * raise an error with all registered barfers
	 * 
	 * @param where
	 *            the info passed along
	 * @param t
	 *            the throwable
	 */
	public static void barf(String where, Throwable t) {
		// stderr output is used only while no barfer is registered.
		if (BarferRegistryHolder.barfers.isEmpty()) {
			FallbackBarferHolder.fallbackBarfer.barf(where, t);
		} else {
			for (Barfer b : BarferRegistryHolder.barfers) {
				try {
					b.barf(where, t);
				} catch (Exception e) {
					// ignore.
				}
			}
		}
	}
}
