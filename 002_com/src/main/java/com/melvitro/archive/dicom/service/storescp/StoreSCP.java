package com.melvitro.archive.dicom.service.storescp;

import com.melvitro.archive.config.aesettings.DcmSrvNetworkAeCfg;
import com.melvitro.archive.config.srv.DcmSrvCfg;
import com.melvitro.archive.dicom.service.storescp.holders.DBFlusher;
import com.melvitro.archive.dicom.service.storescp.holders.DbFlushHolder;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.holder.DtoHolder;
import com.melvitro.dto.filelocation.FileLocationDto;
import com.melvitro.dto.instance.InstanceDto;
import com.melvitro.dto.patient.PatientDto;
import com.melvitro.dto.series.SeriesDto;
import com.melvitro.dto.study.StudyDto;
import com.melvitro.log.base.Action;
import com.melvitro.reader.dicom.convert.DatasetToDto;
import com.melvitro.notification.archive.store.StoreInfoHandler;
import com.melvitro.notification.archive.store.StoreInfoNotifier;
import com.melvitro.util.flreadwrite.FLCache;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

import org.dcm4che.data.Command;
import org.dcm4che.data.DcmEncodeParam;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.data.Dataset;
import org.dcm4che.dict.Tags;
import org.dcm4che.net.ActiveAssociation;
import org.dcm4che.net.Association;
import org.dcm4che.net.AssociationListener;
import org.dcm4che.net.DcmServiceBase;
import org.dcm4che.net.DcmServiceException;
import org.dcm4che.net.Dimse;

/**
 * C-STORE (and C-ECHO) SCP. Each instance is written into the FLCache holder of its series (as
 * SOP-instance-UID.flush) and added to the patient tree of its association; when the association
 * ends the tree is queued for the DB flusher, which writes the rows and then moves the files to
 * the file location: the store folder of the called AE's store settings, study UID/series UID;
 * and the store's listeners are told what it stored.
 */
public class StoreSCP extends DcmServiceBase implements AssociationListener {

	/** Refused: out of resources (the DB flusher takes no input). */
	private static final int OUT_OF_RESOURCES = 0xA700;
	/** Refused: cannot understand (the dataset lacks its UIDs). */
	private static final int CANNOT_UNDERSTAND = 0xC000;

	private DcmSrvCfg dcmSrvCfg;

	/** What an association received: the patient trees and the file location of each series. */
	private static class AssocStore {
		final DtoHolder holder = new DtoHolder();
		final HashMap<String, SeriesDto> series = new HashMap<String, SeriesDto>();
		final ArchiveLogMessage log;

		AssocStore(Association a) {
			log = new ArchiveLogMessage(new Action("CSTORE"), a.getCallingAET() + "->" + a.getCalledAET());
		}
	}

	public StoreSCP(DcmSrvCfg dcmSrvCfg) {
		this.dcmSrvCfg = dcmSrvCfg;
	}

	public void setDcmSrvCfg(DcmSrvCfg dcmSrvCfg) {
		this.dcmSrvCfg = dcmSrvCfg;
	}

	protected void doCStore(ActiveAssociation assoc, Dimse rq, Command rspCmd) throws IOException, DcmServiceException {
		Association a = assoc.getAssociation();
		if (!DBFlusher.instance().acceptInput(a.getCalledAET()))
			throw new DcmServiceException(OUT_OF_RESOURCES, "DBFlusher " + DBFlusher.instance().notAcceptInputReason());
		Dataset ds = rq.getDataset();
		String iuid = ds.getString(Tags.SOPInstanceUID);
		String styUID = ds.getString(Tags.StudyInstanceUID);
		String serUID = ds.getString(Tags.SeriesInstanceUID);
		if (iuid == null || styUID == null || serUID == null || ds.getString(Tags.PatientID) == null)
			throw new DcmServiceException(CANNOT_UNDERSTAND, "missing PatientID, study, series or SOP instance UID");
		if (!isPathSafe(iuid) || !isPathSafe(styUID) || !isPathSafe(serUID))
			throw new DcmServiceException(CANNOT_UNDERSTAND, "invalid study, series or SOP instance UID");
		AssocStore st;
		synchronized (a) {
			st = (AssocStore) a.getProperty("StoreSCP");
			if (st == null)
				a.putProperty("StoreSCP", st = new AssocStore(a));
		}
		try {
			SeriesDto ser = getSeries(st, a.getCalledAET(), ds);
			FileLocationDto fl = ser.getFileLocations().get(0);
			File f = new File(new File(FLCache.getFileLocationHolderDir(), fl.getFileLocationTmpHolderID()), iuid + ".flush");
			String tsuid = rq.getTransferSyntaxUID();
			ds.setFileMetaInfo(DcmObjectFactory.getInstance().newFileMetaInfo(ds, tsuid));
			try (OutputStream out = new BufferedOutputStream(new FileOutputStream(f))) {
				ds.writeFile(out, DcmEncodeParam.valueOf(tsuid));
			}
			InstanceDto inst = new InstanceDto();
			inst.setSopInstanceUID(iuid);
			inst.setSopClassUID(ds.getString(Tags.SOPClassUID));
			inst.setInstanceNumber(ds.getString(Tags.InstanceNumber));
			inst.setTsx(tsuid);
			ser.getInstances().add(inst);
			st.log.addInfo("stored " + iuid + " to " + f);
		} catch (Exception e) {
			st.log.addError("store of " + iuid + " failed", e);
			throw new DcmServiceException(OUT_OF_RESOURCES, e);
		}
	}

	/**
	 * @return the series of the dataset in the association's tree, with its file location,
	 *         added with its patient and study when new
	 */
	private SeriesDto getSeries(AssocStore st, String called, Dataset ds) throws Exception {
		String serUID = ds.getString(Tags.SeriesInstanceUID);
		SeriesDto ser = st.series.get(serUID);
		if (ser != null)
			return ser;
		PatientDto converted = new DatasetToDto().__convert(ds);
		StudyDto convertedSty = converted.getStudies().get(0);
		ser = convertedSty.getSeries().get(0);
		ser.getInstances().clear();
		String patKey = converted.getPatID() + "^" + (converted.getIssuerOfPatID() == null ? "" : converted.getIssuerOfPatID());
		PatientDto pat = (PatientDto) st.holder.get(patKey);
		if (pat == null) {
			st.holder.put(patKey, converted);
		} else {
			StudyDto sty = null;
			for (StudyDto s : pat.getStudies())
				if (s.getStudyUID().equals(convertedSty.getStudyUID()))
					sty = s;
			if (sty == null)
				pat.getStudies().add(convertedSty);
			else
				sty.getSeries().add(ser);
		}
		DcmSrvNetworkAeCfg aeCfg = dcmSrvCfg.getDcmSrvNetworkAeCfgFor(called);
		FileLocationDto fl = new FileLocationDto();
		fl.setDtype("DISK");
		fl.setMnt(new File(aeCfg.getStoreSettings().getStoreDir()).getAbsolutePath());
		fl.setPath(convertedSty.getStudyUID() + File.separator + serUID);
		fl.setFlName(called);
		ser.addFileLocation(FLCache.addFileLocation(serUID, fl, st.log));
		st.series.put(serUID, ser);
		return ser;
	}

	/** @return whether the UID can be used as a single file name component */
	private static boolean isPathSafe(String uid) {
		return uid.indexOf('/') < 0 && uid.indexOf('\\') < 0 && uid.indexOf(File.separatorChar) < 0
				&& !uid.equals(".") && !uid.equals("..");
	}

	/**
	 * Queues what the association received for the DB flusher.
	 */
	public void closed(Association a) {
		AssocStore st = (AssocStore) a.getProperty("StoreSCP");
		if (st == null)
			return;
		if (st.holder.size() > 0)
			DbFlushHolder.addAssocHolder(st.holder);
		st.log.addInfo("association closed, " + st.series.size() + " series queued for the DB flusher");
		StoreInfoHandler info = new StoreInfoHandler(a.getCallingAET() + "->" + a.getCalledAET() + "@" + System.identityHashCode(a));
		for (Object pat : st.holder.values())
			info.addPatient((PatientDto) pat);
		StoreInfoNotifier.getInstance().notifyStore(info, a.getCalledAET(), a.getCallingAET(), st.log);
		st.log.log();
	}
}
