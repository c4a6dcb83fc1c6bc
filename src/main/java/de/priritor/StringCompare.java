package de.priritor;

import java.util.ArrayList;

/**
 * How alike the strings of a list are.
 */
public class StringCompare {
	/**
	 * The mean over all strings of the edit (Levenshtein) distance to the most similar other
	 * string of the list. Lists like "a1@x.com", "a2@x.com", "a3@x.com" give 1.0; 0 for fewer
	 * than two strings.
	 */
	public static double distance(ArrayList<String> strings) {
		int n = strings.size();
		if (n < 2) {
			return 0;
		}
		long sum = 0;
		for (int i = 0; i < n; i++) {
			int nearest = Integer.MAX_VALUE;
			for (int j = 0; j < n; j++) {
				if (i != j) {
					nearest = Math.min(nearest, levenshtein(strings.get(i), strings.get(j)));
				}
			}
			sum += nearest;
		}
		return (double) sum / n;
	}

	static int levenshtein(String a, String b) {
		int[] prev = new int[b.length() + 1];
		int[] cur = new int[b.length() + 1];
		for (int j = 0; j <= b.length(); j++) {
			prev[j] = j;
		}
		for (int i = 1; i <= a.length(); i++) {
			cur[0] = i;
			for (int j = 1; j <= b.length(); j++) {
				int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
				cur[j] = Math.min(Math.min(cur[j - 1] + 1, prev[j] + 1), prev[j - 1] + cost);
			}
			int[] t = prev;
			prev = cur;
			cur = t;
		}
		return prev[b.length()];
	}
}
