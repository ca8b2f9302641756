package com.melvitro.archive.dicom.service.storescp.holders;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.holder.DtoHolder;
import com.melvitro.forward.ordermanag.ForwardHandle;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The DTO holders waiting for the DB flusher: one per finished store association, and the
 * forward orders.
 */
public class DbFlushHolder {

	private static ArrayList<DtoHolder> assocHolders = new ArrayList<DtoHolder>();
	private static DtoHolder forwardDtos = new DtoHolder();
	private static final HashMap<String, Integer> queuedCounts = new HashMap<String, Integer>();
	private static long forwardCount;

	public static synchronized void addAssocHolder(DtoHolder holder) {
		assocHolders.add(holder);
	}

	/**
	 * @return the association holders queued since the last call; the queue is empty after
	 */
	public static synchronized ArrayList<DtoHolder> getAssocHandlesForFlush(ArchiveLogMessage log) {
		ArrayList<DtoHolder> list = assocHolders;
		assocHolders = new ArrayList<DtoHolder>();
		if (list.size() > 0)
			log.addFine("DbFlushHolder: " + list.size() + " association holders for flush");
		return list;
	}

	/** Counts orders queued for the flusher by who queued them (null: not named). */
	public static synchronized void increaseFLCount(int count, ArchiveLogMessage log, String name) {
		String key = name == null ? "unnamed" : name;
		Integer n = queuedCounts.get(key);
		queuedCounts.put(key, (n == null ? 0 : n) + count);
		log.addFine("DbFlushHolder " + key + " orders queued :" + queuedCounts.get(key));
	}

	/** Queues the orders of the handle for the next flush. */
	public static synchronized void addForwardDto(ForwardHandle handle, String name) {
		forwardDtos.put((name == null ? handle.getForwardType() : name) + "-" + (++forwardCount), handle);
	}

	/**
	 * @return the forward orders queued since the last call
	 */
	public static synchronized DtoHolder getForwardDtosForFlush(ArchiveLogMessage log) {
		DtoHolder holder = forwardDtos;
		forwardDtos = new DtoHolder();
		return holder;
	}
}
