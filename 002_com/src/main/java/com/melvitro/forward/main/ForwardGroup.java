package com.melvitro.forward.main;

import com.lanbelor.adapter.config.SpiritXdsRepAdapterCfg;
import com.lanbelor.adapter.util.FQTimeLine;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLDevice;
import com.lanbelor.translog.log.obj.STLType;
import com.melvitro.adapter.xds.XdsRepAdapterDispatchUtil;
import com.melvitro.adapter.xds.XdsRepAdapterHandler;
import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.config.forward.BaseForwardCfg;
import com.melvitro.archive.config.forward.StoreForwardGroupCfg;
import com.melvitro.archive.config.network.JallaTroSettings;
import com.melvitro.archive.dicom.dcmsrv.DcmSrvSocketFac;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.connect.DtoSqlFetcher;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;
import com.melvitro.dto.filter.FilterValue;
import com.melvitro.dto.filelocation.FileLocationDto;
import com.melvitro.dto.filelocation.FileLocationDtoHandle;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.dto.forward.ForwardDtoHandle;
import com.melvitro.forward.send.FQSoapSender;
import com.melvitro.forward.send.HttpCStoreOrderSender;
import com.melvitro.forward.send.patch.AddXdsIDToAllPats;
import com.melvitro.forward.send.xds.KosToSS;
import com.melvitro.dto.instance.InstanceDtoHandle;
import com.melvitro.dto.patient.PatientDto;
import com.melvitro.dto.patient.PatientDtoHandle;
import com.melvitro.dto.series.SeriesDto;
import com.melvitro.dto.series.SeriesDtoHandle;
import com.melvitro.dto.study.StudyDto;
import com.melvitro.dto.study.StudyDtoHandle;
import com.melvitro.log.base.Action;
import com.melvitro.util.Util;

import config.AEData;
import config.AeDataMap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPMessage;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.dict.Status;
import org.dcm4che.dict.Tags;
import org.dcm4che.net.AAssociateAC;
import org.dcm4che.net.AAssociateRQ;
import org.dcm4che.net.ActiveAssociation;
import org.dcm4che.net.Association;
import org.dcm4che.net.AssociationFactory;
import org.dcm4che.net.PDU;
import org.dcm4che.net.PresContext;

/**
 * The thread that runs the active orders of one forward group, package by package, through its
 * order group handle, and leaves the forward manager's table of running groups when done. An
 * order is sent by the sender of its forward type (see send); an order that fails, or whose type
 * has no sender, takes the error handling of its group.
 */
public class ForwardGroup extends Thread {

	private final String group;
	private final int retryCnt;
	private final boolean firstSearch;
	private final long start = System.currentTimeMillis();
	private final ArchiveLogMessage log;
	private volatile boolean stopped;
	private ForwardGroupHandle orderGroup;
	private ExecutorService executers;
	private int packageNr, allOrdCnt, lastPackageOrdCnt, lastPackageAllOrdCnt;

	/**
	 * Starts the group's thread.
	 * @param firstSearch whether this is the first search since the forward manager started
	 */
	public ForwardGroup(String group, int retryCnt, boolean firstSearch) {
		super("ForwardGroup-" + group);
		this.group = group;
		this.retryCnt = retryCnt;
		this.firstSearch = firstSearch;
		log = new ArchiveLogMessage(STLType.Daemon.name(), STLDevice.SpiritDcmServices.name(), STLActor.ForwardQueue.name(),
				group, new Action("ForwardGroup"), "group " + group + ", retryCnt " + retryCnt + ", firstSearch " + firstSearch);
		start();
	}

	public void run() {
		try {
			orderGroup = new ForwardGroupHandle(new BaseForwardCfg(group), this, group, log);
			orderGroup.addAll(activeOrders());
			while (!stopped && orderGroup.hasNextOrder()) {
				ArrayList orders = orderGroup.getNextOrders();
				packageNr++;
				lastPackageAllOrdCnt = allOrdCnt;
				lastPackageOrdCnt = orders.size();
				for (int i = 0; i < orders.size() && !stopped; i++) {
					ForwardObj obj = (ForwardObj) orders.get(i);
					obj.setOrderIndex(i);
					obj.setStartTime(System.currentTimeMillis());
					orderGroup.orderStart(obj);
					try {
						send(obj);
					} catch (Exception e) {
						obj.addError(e);
					}
					orderGroup.orderFinished(obj);
					allOrdCnt++;
				}
			}
		} catch (Exception e) {
			log.addError("ForwardGroup " + group + " failed", e);
		} finally {
			try {
				ForwardManag.getInstance().removeFromTableRunningGroups(this);
			} catch (Exception e) {
				log.addError("ForwardGroup " + group + " not removed from the running groups", e);
			}
			log.log();
		}
	}

	/**
	 * SOAP_FORWARD: the order's data file is a SOAP 1.1 or 1.2 envelope, sent to its destination
	 * (prop timeout: "connect,read"). HANDLER:AddXdsIDToAllPats: an XDS ID for each PIX patient
	 * without one, in the domain of the order's service configuration name. IMG_FORWARD and
	 * IMG_FILE_FORWARD to an AE whose host name is an http URL: the order's instances (its data
	 * file) of its series, from the series' local file location, by HttpCStoreOrderSender.
	 * CSTORE_IMG_TO_KOS: the data file, a DICOM file (the key object of stored images), stored to
	 * the destination AE. KOS_TO_SUB_SET: the data file, a key object, submitted to XDS by the
	 * adapter of the order's KosToSubSet configuration (its service configuration name).
	 * XDS_APDAPTER-FW: the XDM folder named by the data file, submitted by its XDS repository
	 * adapter (the service configuration name), then deleted.
	 */
	private void send(ForwardObj obj) throws Exception {
		ForwardDto dto = obj.getDto();
		String type = dto.getForwardType();
		if (type.equals("SOAP_FORWARD")) {
			String protocol = new String(dto.getDataFile(), "UTF-8").contains(SOAPConstants.URI_NS_SOAP_1_2_ENVELOPE)
					? SOAPConstants.SOAP_1_2_PROTOCOL : SOAPConstants.SOAP_1_1_PROTOCOL;
			SOAPMessage rq = MessageFactory.newInstance(protocol).createMessage(null, new ByteArrayInputStream(dto.getDataFile()));
			new FQSoapSender(dto.getDestination(), rq, obj.getLog(), dto.getPropStr("timeout")).rq();
		} else if (type.equals("HANDLER:AddXdsIDToAllPats")) {
			new AddXdsIDToAllPats(obj);
		} else if (type.equals("CSTORE_IMG_TO_KOS")) {
			storeDataFile(obj);
		} else if (type.equals("KOS_TO_SUB_SET")) {
			new KosToSS(dto, new FQTimeLine(dto, obj.getLog()), obj.getLog()).importKeyObject();
		} else if (type.equals("XDS_APDAPTER-FW")) {
			SpiritXdsRepAdapterCfg cfg = XdsRepAdapterDispatchUtil.getXdsRepAdapter(dto.getServiceCfgName());
			if (cfg == null)
				throw new Exception("ForwardGroup: XdsRepAdapter " + dto.getServiceCfgName() + " unknown");
			File xdm = new File(new String(dto.getDataFile(), "UTF-8"));
			XdsRepAdapterHandler handler = new XdsRepAdapterHandler();
			handler.importFromFQ(xdm, obj.getLog(), cfg, obj.getTimeLine(), dto);
			handler.deleteXmdDir(xdm, obj.getLog());
		} else if ((type.equals("IMG_FORWARD") || type.equals("IMG_FILE_FORWARD")) && AeDataMap.getAeData(dto.getDestination()) != null
				&& AeDataMap.getAeData(dto.getDestination()).getHostName().startsWith("http")) {
			ForwardOrderInfo info = new ForwardOrderInfo();
			info.addFileLocations(dto.getStyUid(), dto.getSerUid(), localFileLocations(dto));
			StoreForwardGroupCfg groupCfg = DcmDeviceCfg.getInstance().getStoreForwardGroupCfg(group);
			JallaTroSettings connect = groupCfg != null && groupCfg.getConnectSettings() != null ? groupCfg.getConnectSettings()
					: DcmDeviceCfg.getInstance().getConnectCfg("default");
			HttpCStoreOrderSender sender = new HttpCStoreOrderSender(info, orderGroup, obj.getLog());
			sender.openForwardAssociation(AeDataMap.getAeData(dto.getDestination()), connect, obj, dto.getCalling());
			try {
				sender.sendCStoreOrder(obj);
			} finally {
				sender.closeAssoc();
			}
		} else {
			throw new Exception("no sender for forward type " + type);
		}
		obj.addToInfoBuffer("ForwardGroup " + group + " sent " + type + " to " + dto.getDestination());
	}

	/**
	 * Stores the order's data file to its destination AE on an association of its own, with the
	 * TLS settings of the group's store forward configuration where it has them.
	 */
	private void storeDataFile(ForwardObj obj) throws Exception {
		ForwardDto dto = obj.getDto();
		AEData ae = AeDataMap.getAeData(dto.getDestination());
		if (ae == null)
			throw new Exception("ForwardGroup: destination AE " + dto.getDestination() + " unknown");
		Dataset ds = new Util().byteAToDataset(dto.getDataFile());
		String cuid = ds.getString(Tags.SOPClassUID), iuid = ds.getString(Tags.SOPInstanceUID);
		String tsuid = ds.getFileMetaInfo().getTransferSyntaxUID();
		DcmSrvSocketFac socketFac = new DcmSrvSocketFac();
		StoreForwardGroupCfg groupCfg = DcmDeviceCfg.getInstance().getStoreForwardGroupCfg(group);
		if (groupCfg != null && groupCfg.getSslSettings() != null)
			socketFac.initTLSConf(groupCfg.getSslSettings());
		AssociationFactory af = AssociationFactory.getInstance();
		Association a = af.newRequestor(socketFac.createSocket(ae, obj.getLog()));
		AAssociateRQ rq = af.newAAssociateRQ();
		rq.setCalledAET(ae.getAet());
		rq.setCallingAET(dto.getCalled());
		rq.addPresContext(af.newPresContext(1, cuid, new String[] { tsuid }));
		PDU ac = a.connect(rq);
		if (!(ac instanceof AAssociateAC))
			throw new Exception("ForwardGroup: " + ae + " does not take " + cuid + " in " + tsuid + ": " + ac);
		ActiveAssociation assoc = af.newActiveAssociation(a, null);
		assoc.start();
		try {
			if (((AAssociateAC) ac).getPresContext(1) == null || ((AAssociateAC) ac).getPresContext(1).result() != PresContext.ACCEPTANCE)
				throw new Exception("ForwardGroup: " + ae + " does not take " + cuid + " in " + tsuid + ": " + ac);
			Command cmd = DcmObjectFactory.getInstance().newCommand().initCStoreRQ(1, cuid, iuid, 0);
			int status = assoc.invoke(af.newDimse(1, cmd, ds)).get().getCommand().getStatus();
			if (status != Status.Success && (status & 0xF000) != 0xB000)
				throw new Exception("ForwardGroup: C-STORE of " + iuid + " to " + ae + " failed, status " + Integer.toHexString(status));
		} finally {
			assoc.release(true);
		}
	}

	/** @return the file locations of the order's series on this device's disks (those without URL) */
	private static ArrayList localFileLocations(ForwardDto dto) throws Exception {
		Filter f = new Filter();
		f.createFetchResultAndRelation(new PatientDtoHandle());
		f.createFetchResultAndRelation(new StudyDtoHandle()).createANDFilterGroup(new FilterValue(2, "=", dto.getStyUid()));
		f.createFetchResultAndRelation(new SeriesDtoHandle()).createANDFilterGroup(new FilterValue(4, "=", dto.getSerUid()));
		f.createFetchResultAndRelation(new FileLocationDtoHandle());
		f.createFetchResultAndRelation(new InstanceDtoHandle());
		ArrayList fls = new ArrayList();
		DtoConnect connect = new DtoConnect();
		try {
			connect.create();
			for (Object pat : new DtoSqlFetcher(connect, f).all())
				for (StudyDto sty : ((PatientDto) pat).getStudies())
					for (SeriesDto ser : sty.getSeries())
						for (FileLocationDto fl : ser.getFileLocations())
							if (fl.getUrl() == null)
								fls.add(fl);
		} finally {
			connect.remove();
		}
		return fls;
	}

	private ArrayList activeOrders() throws Exception {
		Filter f = new Filter();
		FilterElement fe = f.createFetchResultAndRelation(new ForwardDtoHandle());
		fe.createOrderBy(0, true);
		fe.createORFilterGroup(new FilterValue(9, "=", group)).setANDValue(new FilterValue(25, "=", Integer.valueOf(1)));
		DtoConnect connect = new DtoConnect();
		try {
			connect.create();
			return new DtoSqlFetcher(connect, f).all();
		} finally {
			connect.remove();
		}
	}

	public ForwardGroupHandle orderGroup() { return orderGroup; }
	public String getGroup() { return group; }
	public ArchiveLogMessage getLog() { return log; }
	public long getStart() { return start; }
	public boolean isStopped() { return stopped; }
	public void setStopped(boolean stopped) { this.stopped = stopped; }
	/** Finished orders are deleted, not kept as FINISHED. */
	public boolean isPersistFinshed() { return false; }
	public ExecutorService getExecuters() { return executers; }
	public int getPackageNr() { return packageNr; }
	public int getAllOrdCnt() { return allOrdCnt; }
	public int getLastPackageOrdCnt() { return lastPackageOrdCnt; }
	public int getLastPackageAllOrdCnt() { return lastPackageAllOrdCnt; }
}
