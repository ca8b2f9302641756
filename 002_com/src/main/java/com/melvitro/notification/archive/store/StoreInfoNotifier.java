package com.melvitro.notification.archive.store;

import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.ArrayList;

/**
 * Sends the store notifications collected to their handlers.
 */
public class StoreInfoNotifier {

	private static final StoreInfoNotifier instance = new StoreInfoNotifier();

	private final ArrayList<Runnable> pending = new ArrayList<Runnable>();

	public static StoreInfoNotifier getInstance() {
		return instance;
	}

	public synchronized void addNotification(Runnable notification) {
		pending.add(notification);
	}

	/** Sends every pending notification now. */
	public synchronized void sendAllHandlers(ArchiveLogMessage log) {
		log.addInfo("StoreInfoNotifier sends " + pending.size() + " pending notifications");
		for (Runnable r : pending) {
			try {
				r.run();
			} catch (Exception e) {
				log.addError("store notification failed", e);
			}
		}
		pending.clear();
	}
}
