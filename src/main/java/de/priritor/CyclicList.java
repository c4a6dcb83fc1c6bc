package de.priritor;

import java.util.ArrayList;

/**
 * a cyclic list
 * provides a method to get objects in a round robin mode
 */
public class CyclicList<E> extends ArrayList<E> {
    private static final long serialVersionUID = 8532996036501528068L;
	protected int idx;
	
	/**
	 * get a reference to the next object in line
	 */
	public synchronized E getNext() {
		int size=size();
		if (size==0) return null;
		// Wraps when the list has shrunk since the last call, or at the end of the list.
		if (idx>=size()) idx=0;
		return get(idx++);
	}

	/**
	 * get a reference to the previous object in line
	 */
	public synchronized E getPrevious() {
		int size=size();
		if (size==0) return null;
		// Steps back from the current idx, so after getNext this returns the item just before the
		// one that was returned.
		if (--idx<0 || idx>=size) idx=size-1;
		return get(idx);
	}

}
