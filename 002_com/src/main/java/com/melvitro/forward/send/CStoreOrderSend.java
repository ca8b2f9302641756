package com.melvitro.forward.send;

import com.melvitro.archive.config.network.JallaTroSettings;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.util.StyFLocTouchedUpdater;
import com.melvitro.forward.main.ForwardGroupHandle;
import com.melvitro.forward.main.ForwardObj;
import com.melvitro.forward.main.ForwardOrderInfo;

import config.AEData;

import java.util.ArrayList;

import org.dcm4che.net.ActiveAssociation;

/**
 * Sends the image orders of a forward group to one receiver: opens the association (or what
 * stands for it), sends each order's instances, closes it.
 */
public abstract class CStoreOrderSend {

	protected ForwardOrderInfo forwardOrderInfo;
	protected ForwardGroupHandle orderGroup;
	protected ArchiveLogMessage log;
	protected AEData aeData;

	public CStoreOrderSend(ForwardOrderInfo forwardOrderInfo, ForwardGroupHandle orderGroup, ArchiveLogMessage log) {
		this.forwardOrderInfo = forwardOrderInfo;
		this.orderGroup = orderGroup;
		this.log = log;
	}

	public abstract ActiveAssociation openForwardAssociation(AEData receiverAE, JallaTroSettings connectSettings, ForwardObj obj,
			String calling) throws Exception;

	/** Sends the order's instances; what fails is added to the order as its error. */
	public abstract void sendCStoreOrder(ForwardObj obj);

	public abstract void closeAssoc();

	/** Marks the file locations the orders read from as touched now; a failure is only logged. */
	protected void updateUsedFL() {
		ArrayList fls = new ArrayList();
		for (Object list : forwardOrderInfo.getMapFileLocs().values())
			fls.addAll((ArrayList) list);
		try {
			new StyFLocTouchedUpdater(new ArrayList(), fls, true);
		} catch (Exception e) {
			log.addWarn("CStoreOrderSend updateUsedFL failed: " + e);
		}
	}
}
