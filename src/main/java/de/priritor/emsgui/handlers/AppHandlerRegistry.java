/*
 * Keeps a single process-wide registry that groups AppHandler instances by category string. The
 * registry is created lazily through a holder class. Per-category lists are created on demand, so
 * asking for an unknown category stores and returns an empty list.
 */
package de.priritor.emsgui.handlers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppHandlerRegistry {
	
	/**
	 * Holder idiom: the JVM initializes INSTANCE only when getInstance first touches this class,
	 * and class initialization runs once even with concurrent callers.
	 */
	static private class InstanceHolder {
		static public AppHandlerRegistry INSTANCE = new AppHandlerRegistry();
	}
	
	static public AppHandlerRegistry getInstance() {
		return InstanceHolder.INSTANCE;
	}
	
	private final Map<String, List<AppHandler>> handlers = new HashMap<String, List<AppHandler>>();
	
	public void registerHandler(String category, AppHandler handler) {
		List<AppHandler> categoryList = getCategoryList(category); 
		categoryList.add(handler);
	}
	
	/**
	 * Empty lists, such as those created by getHandlers for unknown categories, do not count as
	 * having handlers.
	 */
	public boolean hasHandlers() {
		for (List<AppHandler> h : handlers.values()) {
			if (!h.isEmpty()) return true;
		}
		return false;
	}

	private List<AppHandler> getCategoryList(String category) {
		List<AppHandler> categoryList = null;
		// The lock makes lookup-then-insert atomic, so two callers can't create separate lists for
		// the same category.
		synchronized (handlers) {
			categoryList = handlers.get(category);
			if (categoryList == null) {
				categoryList = new ArrayList<AppHandler>();
				handlers.put(category, categoryList);
			}
		}
		return categoryList;
	}
	
	public List<AppHandler> getHandlers(String category) {
		// Returns a read-only view of the stored list, so handlers registered later in this
		// category appear through it.
		return Collections.unmodifiableList(getCategoryList(category));
	}
}
