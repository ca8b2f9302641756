package com.melvitro.archive.config.forward;

import com.melvitro.archive.config.device.DcmDeviceCfg;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A DcmImgToKos configuration that runs for a store, with the KosToSubSet configuration of the
 * same name, which sends its key object to XDS in place of its store AE titles; null when there
 * is none.
 */
public class DcmImgToKosToSubSetRunning {

	private final DcmImgToKos dcmImgToKos;
	private final KosToSubSet kosToSubSet;

	public DcmImgToKosToSubSetRunning(DcmImgToKos dcmImgToKos, KosToSubSet kosToSubSet) {
		this.dcmImgToKos = dcmImgToKos;
		this.kosToSubSet = kosToSubSet;
	}

	public DcmImgToKos getDcmImgToKos() { return dcmImgToKos; }
	public KosToSubSet getKosToSubSet() { return kosToSubSet; }

	/**
	 * @return the configurations that run for a store from the calling AE: those whose ifCalling
	 *         is empty or lists it
	 */
	public static ArrayList getRunning(String calling) {
		ArrayList list = new ArrayList();
		for (Iterator it = DcmDeviceCfg.getInstance().getListDcmImgToKos().values().iterator(); it.hasNext();) {
			DcmImgToKos cfg = (DcmImgToKos) it.next();
			String ifCalling = cfg.getOnlyIfNotForward() == null ? null : cfg.getOnlyIfNotForward().getIfCalling();
			if (ifCalling != null && ifCalling.trim().length() > 0 && !("," + ifCalling.replace(" ", "") + ",").contains("," + calling + ","))
				continue;
			list.add(new DcmImgToKosToSubSetRunning(cfg, DcmDeviceCfg.getInstance().getKosToSubSet(cfg.getName())));
		}
		return list;
	}
}
