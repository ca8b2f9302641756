/*
 * Stores forward orders on one DtoConnect: each list entry is cast to ForwardDto and inserted by
 * one ForwardDtoHandle, then the batch is committed once. insertOrder wraps a single order in a
 * one-element list and takes the same path.
 */
package com.melvitro.forward.ordermanag;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.dto.forward.ForwardDtoHandle;

import java.util.ArrayList;

/**
 * Puts forward orders into the forward queue's table at once, in one transaction.
 */
public class StoreForwardManag {

	/** @param list ForwardDtos, given their keys */
	public static void insertOrders(ArrayList list, ArchiveLogMessage log) throws Exception {
		DtoConnect connect = new DtoConnect();
		try {
			connect.create();
			ForwardDtoHandle handle = new ForwardDtoHandle();
			handle.setOutPutListener(log);
			for (Object dto : list)
				handle.insert(connect.getConnection(), (ForwardDto) dto);
			// Reached only when every insert returned; if any insert throws, there is no commit
			// and the exception goes to the caller.
			connect.commit();
			log.addInfo("StoreForwardManag inserted " + list.size() + " forward orders");
		} finally {
			// Runs on success and on failure alike.
			connect.remove();
		}
	}

	public static void insertOrder(ForwardDto dto, ArchiveLogMessage log) throws Exception {
		ArrayList list = new ArrayList();
		list.add(dto);
		insertOrders(list, log);
	}
}
