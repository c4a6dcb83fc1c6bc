package de.priritor;

/**
 * Receives error reports raised via {@link Barfers}.
 *
 */
public interface Barfer {

	/**
	 * raise an error of any kind.
	 *
	 * @param where
	 *            a description of where the error occurred
	 * @param t
	 *            the exception thrown. May be null.
	 */
	public void barf(String where, Throwable t);
}
