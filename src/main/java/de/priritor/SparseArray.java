package de.priritor;

import java.util.Arrays;

/**
 * Map from int keys to values, kept as two arrays sorted by key; valueAt(i) walks the values in
 * key order. Not synchronized.
 */
public class SparseArray<T> {
	private int[] keys = new int[10];
	private Object[] values = new Object[10];
	private int size;

	/**
	 * @return the value for key, null if there is none
	 */
	@SuppressWarnings("unchecked")
	public T get(int key) {
		int i = Arrays.binarySearch(keys, 0, size, key);
		return i >= 0 ? (T) values[i] : null;
	}

	/**
	 * Set the value for key, replacing any value it had.
	 */
	public void put(int key, T value) {
		int i = Arrays.binarySearch(keys, 0, size, key);
		if (i >= 0) {
			values[i] = value;
			return;
		}
		i = -i - 1;
		if (size == keys.length) {
			keys = Arrays.copyOf(keys, size * 2);
			values = Arrays.copyOf(values, size * 2);
		}
		System.arraycopy(keys, i, keys, i + 1, size - i);
		System.arraycopy(values, i, values, i + 1, size - i);
		keys[i] = key;
		values[i] = value;
		size++;
	}

	public void remove(int key) {
		int i = Arrays.binarySearch(keys, 0, size, key);
		if (i < 0) {
			return;
		}
		System.arraycopy(keys, i + 1, keys, i, size - i - 1);
		System.arraycopy(values, i + 1, values, i, size - i - 1);
		size--;
		values[size] = null;
	}

	public int size() {
		return size;
	}

	/**
	 * @param index
	 *            0 to size()-1, in key order
	 */
	@SuppressWarnings("unchecked")
	public T valueAt(int index) {
		if (index < 0 || index >= size) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		return (T) values[index];
	}
}
