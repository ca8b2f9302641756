package com.melvitro.notification.archive.store;

import com.melvitro.archive.log.ArchiveLogMessage;

/**
 * Told of what a store association has stored: at its start, before and at the notification.
 */
public interface StoreInfoListener {

	void startNotification(StoreInfoHandler storeHandler, ArchiveLogMessage log);

	void beforeNotification(StoreInfoHandler storeHandler, ArchiveLogMessage log);

	void doNotification(StoreInfoHandler storeHandler, ArchiveLogMessage log);
}
