package de.priritor.ems;

import java.util.Random;

/**
 * Generates a reproducible stream of pseudo-random
 * lowercase words from a seed.
 */

public class WordGenerator {
	public final static long SEED_FREEDOM = 117774704L;
	public final static long SEED_CGI_FREEDOM = 118562819L;
	public final static long SEED_FREEDOMv6 = 67573622L;
	static final long SEED = 117774704L;
	static final int WORDLENGTH = 8;
	static final int NUMWORDS = 3;
	public final static int TOTALWORDS = 10000;

	long seed; // the seed of the stream
	Random rg; // our random number generator
	int lastpos; // last known position

	public WordGenerator() {
		this(0L);
	}

	public WordGenerator(long seed) {
		lastpos = -1;
		this.seed = seed;
		// A seed of 0 falls back to SEED for both the field and Random.
		if (seed == 0L)
			this.seed = SEED;
		rg = new Random(this.seed);
	}

	/**
	 * generate a single word on the stream
	 */
	public String nextWord() {
		char[] word = new char[WORDLENGTH];
		for (int i = 0; i < WORDLENGTH; i++)
			word[i] = (char) (rg.nextInt(26) + 'a');
		return new String(word);
	}

	/**
	 * Resets the stream to the beginning.
	 */
	public void startWith0() {
		lastpos = -1;
		rg.setSeed(seed);
	}

	/**
	 * Returns the word on the given position
	 * 
	 * @param pos
	 *            the position in the stream
	 * @return the word
	 */
	public String word(int pos) {
		int i;
		// Moving forward from the last position skips only the words in between, and any other
		// move replays from the seed. lastpos is never updated here, so every call replays from
		// the start.
		if (lastpos >= 0 && lastpos < pos) {
			i = pos - lastpos - 1;
		} else {
			rg.setSeed(seed);
			i = pos;
		}
		for (; i > 0; i--) {
			nextWord();
		}
		return nextWord();
	}

	public String[] getSomeWords() {
		// This local generator picks random positions and is separate from the reproducible word
		// stream in the rg field.
		Random rg = new Random();
		String[] words = new String[NUMWORDS];
		for (int i = 0; i < NUMWORDS; i++)
			words[i] = word(rg.nextInt(TOTALWORDS));
		return words;
	}
}
