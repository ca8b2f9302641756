package com.melvitro.notification.archive.store;

import com.melvitro.archive.config.forward.DcmImgToKosToSubSetRunning;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.notification.xdsi.dicom.XdsIDicomNotification;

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

	/**
	 * Tells the listeners of a store what the association stored: the XDS-I notification when
	 * DcmImgToKos configurations run for the calling AE.
	 */
	public void notifyStore(StoreInfoHandler handler, String called, String calling, ArchiveLogMessage log) {
		ArrayList<StoreInfoListener> listeners = new ArrayList<StoreInfoListener>();
		ArrayList cfgs = DcmImgToKosToSubSetRunning.getRunning(calling);
		if (cfgs.size() > 0)
			listeners.add(new XdsIDicomNotification(cfgs, called, calling));
		for (StoreInfoListener l : listeners) {
			l.startNotification(handler, log);
			l.beforeNotification(handler, log);
			l.doNotification(handler, log);
		}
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
