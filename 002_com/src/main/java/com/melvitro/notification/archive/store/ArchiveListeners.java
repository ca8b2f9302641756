package com.melvitro.notification.archive.store;

import com.melvitro.data.DBFlusherListener;

import java.util.ArrayList;

/**
 * The listeners of the archive's store and flush events.
 */
public class ArchiveListeners {

	private static final ArrayList<DBFlusherListener> dbFlushListeners = new ArrayList<DBFlusherListener>();

	/** @return the listeners told of each flush; add to register one */
	public static ArrayList<DBFlusherListener> getDbFlushListeners() {
		return dbFlushListeners;
	}
}
