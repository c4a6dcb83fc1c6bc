package de.priritor.emsc;

import de.priritor.Misc;

import java.util.Collection;
import java.util.HashMap;

public class ServerCriterion
{

	public static final int MAX_VALUE = 10;

	public static final int MIN_VALUE = 0;

	// The tag, and the resource keys for its name and description.
	public String tag;

	public String name;

	public String description;

	// This should hold a value from 0..10
	public int value;

	// Resource keys for name and description, by tag.
	static final HashMap<String, String> names = new HashMap<String, String>();

	static final HashMap<String, String> descriptions = new HashMap<String, String>();

	static {
		add("openvpn", "SC_OpenVPN_Support", "SC_OpenVPN_Support_desc");
		add("load", "SC_Low_Server_Load", "SC_Low_Server_Load_desc");
		add("europe", "SC_European_Server", "SC_European_Server_desc");
		add("northamerica", "SC_North_American_Server",
				"SC_North_American_Server_desc");
		add("volume", "SC_Volume", "SC_Volume_desc");
		add("p2p", "SC_P2P_Server", "SC_P2P_Server_desc");
		add("voip", "SC_VoIP_Server", "SC_VoIP_Server_desc");
		add("interactive", "SC_Interactive", "SC_Interactive_desc");
		add("ipv6", "SC_IPv6", "SC_IPv6_desc");
		add("free", "SC_Free", "SC_Free_desc");
	}

	static void add(String tag, String name, String description)
	{
		names.put(tag, name);
		descriptions.put(tag, description);
	}

	/**
	 * Instantiate a new ServerCriterion.
	 */
	public ServerCriterion(String tag)
	{
		this(tag, 5);
	}

	public ServerCriterion(String tag, int default_value)
	{
		this.tag = tag;
		// Unknown tags get null name and description.
		this.name = names.get(tag);
		this.description = descriptions.get(tag);
		this.value = default_value;
	}

	public String toString()
	{
		return tag + " " + value;
	}

	/**
	 * Apply a binary criterion to a given input priority factor.
	 * 
	 * @param want_in
	 *           input priority factor
	 * @param applies
	 *           whether the criterion applies to the server
	 * @return the adjusted factor
	 */
	double applyCriterion(double want_in, boolean applies)
	{
		double want;
		if (applies)
		{
			// Factor 2^(value-5) minus 2^-5; at the neutral value 5 it is 1 - 1/32 ≈ 0.97. Not
			// applying mirrors the value, e.g. value 8 gives 2^-3 - 2^-5 ≈ 0.094.
			want = want_in * (Math.pow(2, (value - (MIN_VALUE + MAX_VALUE) / 2D)) - OFFS_LOCALPREF);
		}
		else
		{
			want = want_in * (Math.pow(2, ((MAX_VALUE - value) - (MIN_VALUE + MAX_VALUE) / 2D)) - OFFS_LOCALPREF);
		}
		return want;
	}

	/**
	 * Apply a criterion to a given input priority factor and a given measured value,
	 * normalized against a reference value.
	 * 
	 * @param want_in
	 *           input priority factor
	 * @param data
	 *           measured value
	 * @param ref
	 *           Reference value (base, 100%)
	 * @param base
	 *           Base of the exponential weighting
	 * @return the adjusted factor
	 */
	double applyCriterion(double want_in, int data, int ref, double base)
	{
		// At value 5, load equal to ref gives factor 1; zero load gives 1.2. A higher value halves
		// the effective load per step.
		return (want_in * Math.pow(base, 1 - ((double) data) / ref / Math.pow(2, (MIN_VALUE + MAX_VALUE) / 2D - value)));
	}

	static final int MAX_LOCALPREF = 10;

	static final int MIN_LOCALPREF = 0;

	static final int BASE_LOCALPREF = 2;

	static final double AVG_LOCALPREF = (MAX_LOCALPREF - MIN_LOCALPREF) / 2D;

	static final double OFFS_LOCALPREF = Math.pow(2, -AVG_LOCALPREF);

	/**
	 * This is the default load value for the 1x factor load.
	 */
	static final int DEFAULT_LOAD = 30000;

	/**
	 * Load is capped at this value
	 */
	static final int MAX_LOAD = 500000;

	static final double MAX_FACTOR = 1000D;

	public static int applyCriteria(Collection<ServerCriterion> sca, String servergroups, int pref_in, int load)
	{
		String[] sgs = null;
		if (servergroups != null)
		{
			sgs = Misc.StringSplit(servergroups, ',');
			return applyCriteria(sca, sgs, pref_in, load);
		}
		else
		{
			// Without server groups the criteria are skipped; the 1000 scale matches the one
			// used below.
			return pref_in * 1000;
		}
	}

	/**
	 * Compute a server priority from the base priority, the criteria, the server's
	 * groups and its load.
	 * 
	 * @param sca
	 *           the criteria
	 * @param sgs
	 *           The server groups assigned to the server. Tags not in here are
	 *           taken as not applying.
	 * @param pref_in
	 *           base priority
	 * @param load
	 *           server load; values of 0 or less mean the default load
	 * @return the resulting priority
	 */
	public static int applyCriteria(Collection<ServerCriterion> sca, String[] sgs, int pref_in, int load)
	{
		if (sca != null && sca.size() != 0)
		{

			if (load <= 0)
			{
				load = DEFAULT_LOAD;
			}

			double want = 1D;

			for (ServerCriterion sc : sca)
			{
				if ("load".equals(sc.tag))
				{
					want = sc.applyCriterion(want, (load > MAX_LOAD ? MAX_LOAD : load), DEFAULT_LOAD, 1.2);
				}
				else
				{
					// With no groups array, non-load criteria are skipped, not taken as missing.
					if (sgs != null)
					{
						// find sc.tag in sgs.
						boolean in = false;
						for (int j = 0; j < sgs.length; j++)
						{
							if (sc.tag.equals(sgs[j]))
							{
								in = true;
								break;
							}
						}
						want = sc.applyCriterion(want, in);
					}
				}
			}

			// Caps the factor so the priority stays bounded; the long cast then saturates at
			// Integer.MAX_VALUE.
			if (want > MAX_FACTOR)
			{
				want = MAX_FACTOR;
			}
			// Example: want 1.5, pref_in 10 gives 15000.
			long l = (long) (want * pref_in * 1000.0D);
			if (l > Integer.MAX_VALUE)
			{
				l = Integer.MAX_VALUE;
			}
			return (int) (l);
		}
		else
		{
			return pref_in * 1000;
		}
	}

	@Override
	public int hashCode()
	{
		// Hashes on tag only, matching equals.
		int hash = 7;
		hash = 59 * hash + (this.tag != null ? this.tag.hashCode() : 0);
		return hash;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == null)
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		final ServerCriterion other = (ServerCriterion) obj;
		if ((this.tag == null) ? (other.tag != null) : !this.tag.equals(other.tag))
		{
			return false;
		}
		return true;
	}

}
