package com.melvitro.archive.config.aesettings;

import com.lanbelor.configuration.dicom.dataobjects.DicomNetworkAE;
import com.lanbelor.configuration.dicom.dataobjects.DicomTransferCapabilities;
import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.config.forward.RetrieveForwardGroupCfg;
import com.melvitro.archive.config.services.DcmSrvServiceCfg;
import com.melvitro.archive.mandantimpl.BaseMandantImpl;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The settings of one called AE of the device. Its transfer capabilities are grouped into
 * services by the service key their common name starts with ("C-Store.CT" belongs to
 * "C-Store"). Store, move and storage commitment settings are the ones named like the AE title,
 * else the ones named "default"; retrieve forward groups are the ones whose CalledAet is this
 * AE title.
 */
public class DcmSrvNetworkAeCfg {

	private final String calledAet;
	private final ArrayList<String> prefCallingAet;
	private final HashMap mapServiceCfg = new HashMap();
	private final StoreSettings storeSettings;
	private final MoveSettings moveSettings;
	private final BaseMandantImpl usedMandantImpl = new BaseMandantImpl();
	/** Where the patient id domain of an object received on this AE is looked for, in this order. */
	private final String[] domainFindOrdering = { "ISSUER", "CALLING", "CALLED" };

	public DcmSrvNetworkAeCfg(DicomNetworkAE nwae) {
		calledAet = nwae.getDicomAETitle();
		String[] calling = nwae.getDicomPreferredCallingAETitle();
		prefCallingAet = calling == null || calling.length == 0 ? null : new ArrayList<String>(Arrays.asList(calling));
		DicomTransferCapabilities[] tcs = nwae.getTransferCapabilitiesList();
		for (int i = 0; tcs != null && i < tcs.length; i++) {
			String cn = tcs[i].getCN();
			String service = cn.indexOf('.') > 0 ? cn.substring(0, cn.indexOf('.')) : cn;
			DcmSrvServiceCfg serviceCfg = (DcmSrvServiceCfg) mapServiceCfg.get(service);
			if (serviceCfg == null)
				mapServiceCfg.put(service, serviceCfg = new DcmSrvServiceCfg(service));
			serviceCfg.getTransferCapabilities().add(tcs[i]);
		}
		DcmDeviceCfg dev = DcmDeviceCfg.getInstance();
		storeSettings = dev.getStoreCfg(calledAet) != null ? dev.getStoreCfg(calledAet)
				: dev.getStoreCfg("default") != null ? dev.getStoreCfg("default") : new StoreSettings();
		moveSettings = dev.getMoveCfg(calledAet) != null ? dev.getMoveCfg(calledAet)
				: dev.getMoveCfg("default") != null ? dev.getMoveCfg("default") : new MoveSettings();
	}

	public String getCalledAet() { return calledAet; }

	/**
	 * @return the preferred calling AE titles, null when the AE names none
	 */
	public ArrayList<String> getPrefCallingAet() { return prefCallingAet; }

	public HashMap getMapServiceCfg() { return mapServiceCfg; }

	/**
	 * @return the transfer capabilities of the service, null when the AE has none for it
	 */
	public ArrayList getServiceCfgFor(String service) {
		DcmSrvServiceCfg cfg = (DcmSrvServiceCfg) mapServiceCfg.get(service);
		return cfg == null ? null : cfg.getTransferCapabilities();
	}

	public String[] getDomainFindOrdering() { return domainFindOrdering; }

	public StoreSettings getStoreSettings() { return storeSettings; }
	public MoveSettings getMoveSettings() { return moveSettings; }

	/**
	 * @return the retrieve forward group configured for this called AE and the calling AE, or null
	 */
	public RetrieveForwardGroupCfg getUsedRetrieveForwardGroups(String calling) {
		return DcmDeviceCfg.getInstance().getRetrieveForwardGroupFor(calledAet, calling);
	}

	public void logSettings(ArchiveLogMessage log) {
		log.addInfo("called AE:" + calledAet + " preferred calling:" + prefCallingAet + " services:"
				+ mapServiceCfg.keySet() + " store:" + storeSettings.getStoreConfigName() + " move:"
				+ moveSettings.getMoveConfigName());
	}

	/** @return which studies each calling AE sees of this AE: all, as the base implementation */
	public BaseMandantImpl getUsedMandantImpl() {
		return usedMandantImpl;
	}
}
