package com.melvitro.data;

import com.melvitro.dto.base.holder.DtoHolder;

import java.util.ArrayList;

/**
 * Told when the DB flusher has written DTO holders to the database, or failed to.
 */
public interface DBFlusherListener {

	void dtoHolderFlushed(DtoHolder flushed);

	void dtoHolderFlushError(ArrayList<DtoHolder> holders);
}
