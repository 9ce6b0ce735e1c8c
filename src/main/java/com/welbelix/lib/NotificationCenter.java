package com.welbelix.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;

/** Named notifications to java.util.Observer objects. */
public class NotificationCenter {
	private static final NotificationCenter INSTANCE = new NotificationCenter();
	private final Map<String, List<Observer>> observers = new HashMap<String, List<Observer>>();

	public static NotificationCenter defaultCenter() {
		return INSTANCE;
	}

	public synchronized void addObserver(String name, Observer observer) {
		List<Observer> list = observers.get(name);
		if (list == null) {
			list = new ArrayList<Observer>();
			observers.put(name, list);
		}
		if (observer != null && !list.contains(observer)) list.add(observer);
	}

	public synchronized void removeObserver(String name, Observer observer) {
		List<Observer> list = observers.get(name);
		if (list != null) list.remove(observer);
	}

	/** Calls update(null, userInfo) on each observer of name; one removed meanwhile is skipped. */
	public void postNotification(String name, Object userInfo) {
		List<Observer> copy;
		synchronized (this) {
			List<Observer> list = observers.get(name);
			if (list == null) return;
			copy = new ArrayList<Observer>(list);
		}
		for (Observer observer : copy) {
			if (isObserving(name, observer)) observer.update(null, userInfo);
		}
	}

	private synchronized boolean isObserving(String name, Observer observer) {
		return observers.get(name).contains(observer);
	}
}
