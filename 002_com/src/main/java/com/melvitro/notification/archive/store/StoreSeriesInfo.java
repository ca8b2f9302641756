package com.melvitro.notification.archive.store;

import com.melvitro.dto.filelocation.FileLocationDto;
import com.melvitro.dto.instance.InstanceDto;
import com.melvitro.dto.series.SeriesDto;

import java.io.File;
import java.util.ArrayList;

/**
 * A series stored by a store association: its instances, the folder of its file location and the
 * FLCache holder they wait in until the DB flusher moves them there.
 */
public class StoreSeriesInfo {

	private final SeriesDto series;
	private final ArrayList listInst = new ArrayList();

	public StoreSeriesInfo(SeriesDto series) {
		this.series = series;
		for (InstanceDto inst : series.getInstances())
			listInst.add(inst.getSopInstanceUID());
	}

	public String getInfo() { return series.toString(); }
	/** @return the SOP instance UIDs */
	public ArrayList getListInst() { return listInst; }

	public String getPath() {
		FileLocationDto fl = series.getFileLocations().get(0);
		return new File(fl.getMnt(), fl.getPath()).getPath();
	}

	public String getFileLocationHolderId() {
		return series.getFileLocations().get(0).getFileLocationTmpHolderID();
	}
}
