package com.melvitro.archive.dicom.service.storescp.holders;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.holder.DtoHolder;

import java.util.ArrayList;

/**
 * The DTO holders waiting for the DB flusher: one per finished store association, and the
 * forward orders.
 */
public class DbFlushHolder {

	private static ArrayList<DtoHolder> assocHolders = new ArrayList<DtoHolder>();
	private static DtoHolder forwardDtos = new DtoHolder();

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

	/**
	 * @return the forward orders queued since the last call
	 */
	public static synchronized DtoHolder getForwardDtosForFlush(ArchiveLogMessage log) {
		DtoHolder holder = forwardDtos;
		forwardDtos = new DtoHolder();
		return holder;
	}
}
