/*
 * Answers DICOM C-FIND queries in two ways: doCFind serves requests arriving on a dcm4che
 * association and returns a multi-response object, while doCFindRetrieveDto serves direct calls
 * and returns the matches as PatientDto objects. Both fill a fresh FindScpMetaData with the
 * request dataset, AE titles, host, IP, SOP class and transfer syntax. That holder is then passed
 * to logDataset for debug dumps and optional audit messages, and to doForward. Each request builds
 * a QRResultHandle from the shared dcmSrvCfg. A retrieve-forward group configured for the
 * called/calling pair sends the query through ForwardMultiCFindRsp; otherwise results come from
 * the local handle. doCFindRetrieveDto can also pass the query to a remote AE that lives on
 * another device.
 */
package com.melvitro.archive.dicom.service.qrscp;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.AuditException;
import com.lanbelor.audit.ParticipantObject;
import com.lanbelor.audit.client.AuditTrail;
import com.lanbelor.audit.client.configuration.AuditRepositoryClientConfiguration;
import com.lanbelor.audit.dicomsupp95.QueryAudit;
import com.lanbelor.audit.transition.EventOutcomeIndicatorCodes;
import com.lanbelor.configuration.dicom.dataobjects.DicomDevice;
import com.lanbelor.configuration.dicom.manager.DicomDeviceManager;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.melvitro.archive.config.creator.DcmSrvCfgLoader;
import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.config.forward.RetrieveForwardGroupCfg;
import com.melvitro.archive.config.srv.DcmSrvCfg;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.util.AssocLog;
import com.melvitro.dto.patient.PatientDto;
import com.melvitro.forward.send.DcmCFind;
import com.melvitro.log.audittrail.AuditTrailException;
import com.melvitro.log.base.Action;
import com.melvitro.reader.dicom.convert.DatasetToDto;
import com.melvitro.util.Util;

import config.AEData;
import config.AeDataMap;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.dict.Status;
import org.dcm4che.dict.Tags;
import org.dcm4che.net.ActiveAssociation;
import org.dcm4che.net.Association;
import org.dcm4che.net.DcmServiceBase;
import org.dcm4che.net.DcmServiceException;
import org.dcm4che.net.Dimse;
import org.dcm4che.net.FutureRSP;

/**
 * QR Service implementation for DICOM Association acting
 * as Implementation of a C-FIND service class.
 */
public class FindScp extends DcmServiceBase {

	/**
	 * The data structure of the DICOM network configurations.
	 */
	private DcmSrvCfg dcmSrvCfg;

	/**
	 * Creates an {@link FindScp} with the given config.
	 * @param dcmSrvCfg the config with which the {@link FindScp} should be created.  
	 */
	public FindScp(final DcmSrvCfg dcmSrvCfg) {
		super();
		this.dcmSrvCfg = dcmSrvCfg;
	}

	/**
	 * @param dcmSrvCfg The dcmSrvCfg to set.
	 */
	public void setDcmSrvCfg(DcmSrvCfg dcmSrvCfg) {
		// Replaces the configuration used by every later request; requests already running keep
		// reading the field as they go.
		this.dcmSrvCfg = dcmSrvCfg;
	}

	/**
	 * Builds the response object that the dcm4che service base pulls results from; any failure
	 * after logging is set up is turned into a ProcessingFailure status.
	 */
	protected MultiDimseRsp doCFind(
		ActiveAssociation assoc,
		Dimse rq,
		Command rspCmd)
		throws IOException, DcmServiceException {

		// Dumps the raw request to standard output first; an IOException here escapes before any
		// logging is set up.
		rq.getDataset().dumpDataset(System.out, null);

		ArchiveLogMessage log=null;

		FindScpMetaData config = new FindScpMetaData();
		config.setRqData(rq.getDataset());
		Dataset rqData = config.getRqData();

		// The AssocLog is cached as an association property, so every C-FIND on the same
		// association shares one log, created on the first request.
		AssocLog assocLog = (AssocLog)assoc.getAssociation().getProperty("AssocLog");
		if(assocLog==null) {
			assocLog = new AssocLog(assoc.getAssociation());
			assoc.getAssociation().putProperty("AssocLog", assocLog);
		}
		
		String qrLevel = rqData.getString(Tags.QueryRetrieveLevel);

		log = assocLog.getLoggerFor(Action.CFIND,"qrLevel = "+qrLevel, 
				STLActor.FindSCP, new STLActorInstance(assoc.getAssociation().getCallingAET()+"->"
						+assoc.getAssociation().getCalledAET()), assoc.getAssociation().getSocket().getInetAddress());

		// The STL logger may be absent; when present, the query level is indexed and a part is
		// started, which the finally block below stops under the same null check.
		if( log.stl() != null) {

			log.stl().addIndexIDs(qrLevel);
			
			log.stl().startPart(this.getClass(),"hanleRequest");
			
		}
		
		try {

			config.setLog(log);

			Association a = assoc.getAssociation();
			config.setCalled(a.getCalledAET());
			config.setCalling(a.getCallingAET());
			String called = config.getCalled();
			String calling = config.getCalling();
			config.setAffectedSOPClassUID(rq.getCommand().getAffectedSOPClassUID());
			config.setTransferSyntaxUID(rq.getTransferSyntaxUID());

			//get hostname and IP
			try{
				// The IP is resolved from the host name, not read from the socket directly.
				config.setHostName(assoc.getAssociation().getSocket().getInetAddress().getHostName());
				config.setIp(InetAddress.getByName(config.getHostName()).getHostAddress());
			}catch(Exception e){
				log.addError("Error get hostname and InetAddress from calling >"+calling);
				// If the lookup fails, the calling AE title stands in for both host name and IP,
				// so later logging and audit still get a value.
				config.setHostName(calling);
				config.setIp(calling);
			}

			// Holds the start time for the elapsed time logged after the response is set up.
			long stop = System.currentTimeMillis();

			MultiDimseRsp multiDimseRsp=null;
			try {
				logDataset(config);

				QRResultHandle qrhandle = new QRResultHandle(config.getRqData(), called, calling, dcmSrvCfg, log);
				// Validates the query level before any forwarding or execution; a failure lands in
				// the catch below as ProcessingFailure.
				qrhandle.checkQrLevel();

				//check for forwarding:
				RetrieveForwardGroupCfg fgr = dcmSrvCfg.getDcmSrvNetworkAeCfgFor(called).
						getUsedRetrieveForwardGroups(calling);


				// A configured forward group splits the find to other AEs; without one, execute()
				// fills the handle's result queue before the response is returned.
				if(fgr!=null) {
					multiDimseRsp = doForward(fgr, qrhandle, config);
				}else {
					log.addFine("RetrieveForwardGroupCfg == null .. no find split !!");
					multiDimseRsp = new MultiCFindRsp(qrhandle);
					//just execute to fill ds in resultQueue
					qrhandle.execute();
				}

				log.addInfo("init find and MultiDimseRsp in >"+(System.currentTimeMillis()-stop));

				return multiDimseRsp;
			} catch (Exception e) {
				log.addError("FindScp doCFind error :", e);
				throw new DcmServiceException(Status.ProcessingFailure, e);
			}
		} finally {
			if(log.stl()!=null) {
				log.stl().stopActPart();
			}
		}
	}


	/**
	 * Returns a List of PatientDto s that match the query parameters set in rqData  
	 * @param rqData request data
	 * @param called
	 * @param calling
	 * @param hostName
	 * @param ip
	 * @param affectedSOPClassUID
	 * @param transferSyntaxUID
	 * @return List of PatientDto s
	 * @throws AuditTrailException 
	 */	

	public List<PatientDto> doCFindRetrieveDto(Dataset rqData, String called, String calling, String hostName, 
			String ip, String affectedSOPClassUID, String transferSyntaxUID) throws AuditTrailException {
		// No association exists here, so the log is keyed by AE titles and "host/ip", and it is
		// written out in the finally block.
		AssocLog assocLog = new AssocLog(called, calling, hostName+"/"+ip);
		try {
			try {
				System.out.println("FIND REQUEST:");
				rqData.dumpDataset(System.out, null);
			} catch (IOException e) {
				e.printStackTrace();
			}

			FindScpMetaData config = new FindScpMetaData();
			String qrLevel = rqData.getString(Tags.QueryRetrieveLevel);

			// A null address is passed because there is no socket to read it from.
			ArchiveLogMessage log = assocLog.getLoggerFor(Action.CFIND,"qrLevel = "+qrLevel, 
					STLActor.FindSCP, new STLActorInstance(calling+"->"+called), null);
			// Only the index is added here; no part is started, so none needs stopping.
			if( log.stl() != null) {
				log.stl().addIndexIDs(qrLevel);
			}
			config.setLog(log);
			config.setRqData(rqData);
			config.setCalled(called);
			config.setCalling(calling);
			config.setHostName(hostName);
			config.setIp(ip);
			config.setAffectedSOPClassUID(affectedSOPClassUID);
			config.setTransferSyntaxUID(transferSyntaxUID);


			List<PatientDto> result = new ArrayList<PatientDto>();
			logDataset(config);
			try {
				QRResultHandle qrhandle = new QRResultHandle(config.getRqData(), called, calling, dcmSrvCfg, config.getLog());
				RetrieveForwardGroupCfg fgr = null;
				// A NullPointerException while reading the AE configuration is logged and leaves
				// fgr null, so the non-forward path is used.
				try {
					//check for forwarding:
					fgr = dcmSrvCfg.getDcmSrvNetworkAeCfgFor(called).
							getUsedRetrieveForwardGroups(calling);
				} catch (NullPointerException e) {log.addError(
						"Inconsistent configuration detected: couldn't get DcmSrvNetworkAeCfg for specified called AE:"+called
						+"\nWill not use RetrieveForwardGroup option");}

				if(fgr!=null) {
					ForwardMultiCFindRsp multiDimseRsp = doForward(fgr, qrhandle, config);
					Dataset ds =null;
					DatasetToDto ds2Dto = new DatasetToDto();
					// next(null, null, null) is called until it returns null, converting each
					// forwarded match to a PatientDto.
					while((ds =multiDimseRsp.next(null, null, null))!=null){
						result.add(ds2Dto.__convert(ds));
					}
				}else {
					DicomDeviceManager man = new DicomDeviceManager();
					DicomDevice d = man.getDeviceForAE(called, true);
					// The local query runs only when the called AE belongs to this process's
					// device; otherwise the query is sent to that AE over a new association.
					if(d.getDicomDeviceName().equals(DcmSrvCfgLoader.getDeviceName())) {
							qrhandle.execute();
							PatientDto patDto = null;
							while ((patDto = qrhandle.nextDto()) != null) {
								result.add(patDto);
							}
					} else {
						//if called AE is not on this device, forward to remote AE
						AEData aedata = AeDataMap.getAeData(called);
							DcmCFind dcmCFind = new DcmCFind(dcmSrvCfg.getDcmSrvSocketFac(), config.getAffectedSOPClassUID(), config.getTransferSyntaxUID(), null, config.getLog());
							// Opens the outgoing association with the original calling AE title.
							dcmCFind.openAssociation(aedata, dcmSrvCfg.getConnectSettings(), calling);
							FutureRSP f;
							try {
								f = dcmCFind.doCFindAsync(rqData);
								// get() blocks until the remote find completes; the finally closes
								// the association even if the query fails.
								f.get();
							} finally {
								dcmCFind.closeAssoc();
							}
							
							//Return a list of PatientDto s from query result
							List l = f.listPending();
							DatasetToDto ds2Dto = new DatasetToDto();
							for (Object o : l) {
								Dataset resultDs = ((Dimse)o).getDataset();
								result.add(ds2Dto.__convert( resultDs ));
							}
					}
				}
			}catch (Exception e) {
				log.addError("error in FindScp", e);
				e.printStackTrace();
				// Every failure, including network errors to the remote AE, reaches the caller as
				// an IllegalStateException after being logged.
				throw new IllegalStateException("error in FindScp", e);
			}
			return result;
		}finally {
			assocLog.log();
		}

	}


	/**
	 * Changes the shared log's action to FIND_FORWARD and appends the group name to its subject,
	 * so later entries for this request are tagged as forwarded.
	 */
	private ForwardMultiCFindRsp doForward(RetrieveForwardGroupCfg fgr, QRResultHandle qrhandle, 
			FindScpMetaData config) {

		ArchiveLogMessage log = config.getLog();
		log.setAction(Action.FIND_FORWARD);
		log.setSubject(log.getSubject()+" Forw: "+fgr.getGroupName());

		return new ForwardMultiCFindRsp( qrhandle, fgr, config.getRqData(), 
				config.getCalled(), config.getAffectedSOPClassUID(), 
				config.getTransferSyntaxUID(), false);		
	}


	/**
	 * Logs the request dataset and, if enabled, sends a query audit message.
	 * @param config
	 * @throws AuditTrailException 
	 */
	private void logDataset(FindScpMetaData config) throws AuditTrailException {

		ArchiveLogMessage log = config.getLog();

		Dataset rqData = config.getRqData();

		log.addInfo("FindScp doCFind ...");
		StringBuffer sbDs = null;
		// The formatted dump is buffered only when fine logging or STL debug logging is enabled.
		if( log.shouldLogFine() ||
				(log.stl() !=null && log.stl().shouldLog().debug()) ) {
			log.bufferDebug(Util.getDsDump(rqData, log).toString(), "FindRequest");
		}
		// Audit messages are built only when the device configuration turns them on.
		if(DcmDeviceCfg.getInstance().isSendAuditTrails()){
			//create active participants:
			LinkedList<ActiveParticipant> otherKnownAP = new LinkedList<ActiveParticipant>();
			com.melvitro.log.base.ActiveParticipant notSpecAp =null;
			
			//add user participant
			notSpecAp = new com.melvitro.log.base.ActiveParticipant(
					System.getProperty("user.name"),
					null, System.getProperty("os.name"),
					config.getHostName(),"2");
			otherKnownAP.add(notSpecAp.toNewActiveParticipant());
			
			// The audit payload is the dump of the request dataset at Level.ALL, independent of
			// the debug check above.
			byte[] dataset = sbDs!=null?sbDs.toString().getBytes():
				Util.getDsDump(rqData, log, Level.ALL).toString().getBytes();
			ParticipantObject query = new ParticipantObject(config.getAffectedSOPClassUID(),
					null,
			      new String(dataset), "TransferSyntax", config.getTransferSyntaxUID().getBytes());
						
			try{
				// The outcome is always recorded as nominal success, with the called AE as
				// destination and the calling AE as source.
				QueryAudit ass= new QueryAudit.Builder(
						EventOutcomeIndicatorCodes.NOMINAL_SUCCESS,
								// Destination Participant object
								new com.melvitro.log.base.ActiveParticipant("DestinationAETitle", 
										config.getCalled()/*destAET*/).toNewActiveParticipant(), 
										// Source Participant object
										new com.melvitro.log.base.ActiveParticipant("SourceAETitle", 
												config.getCalling()/*sourceAET*/).toNewActiveParticipant()).
												setAuditSourceID("Example Vendor")
												.setAuditSourceType("2")
												.setSourceIdCode("Image Manager")
												.setSOPQueried(query)
												.setOtherKnownParticipants(otherKnownAP)
												.build();

				// Send failures are only printed, so a missing audit repository never fails the
				// query.
				try {
					AuditTrail.getInstance().send(ass.getXML().getOwnerDocument(), 
							AuditRepositoryClientConfiguration.getInstance());
				} catch (IOException e) {
					e.printStackTrace();
				} catch (com.lanbelor.audit.client.AuditTrailException e) {
					e.printStackTrace();
				}
			}catch (AuditException e) {
				e.printStackTrace();
			}
			System.out.println("audit for find finished ...");
		}			
	}

	void logDicomQuery(Association assoc, Command cmd, Dataset keys) {
	}

	/**
	 * Per-request holder created fresh in each find method, so requests share no state through it;
	 * every field is null until its setter is called.
	 */
	class FindScpMetaData {

		private ArchiveLogMessage log=null;

		private String called;

		private String calling;

		private String hostName;

		private String ip;

		private String affectedSOPClassUID;

		private String transferSyntaxUID;

		private Dataset rqData;

		/**
		 * @return Returns the affectedSOPClassUID.
		 */
		public String getAffectedSOPClassUID() {
			return affectedSOPClassUID;
		}
		/**
		 * @param affectedSOPClassUID The affectedSOPClassUID to set.
		 */
		public void setAffectedSOPClassUID(String affectedSOPClassUID) {
			this.affectedSOPClassUID = affectedSOPClassUID;
		}
		/**
		 * @return Returns the called.
		 */
		public String getCalled() {
			return called;
		}
		/**
		 * @param called The called to set.
		 */
		public void setCalled(String called) {
			this.called = called;
		}
		/**
		 * @return Returns the calling.
		 */
		public String getCalling() {
			return calling;
		}
		/**
		 * @param calling The calling to set.
		 */
		public void setCalling(String calling) {
			this.calling = calling;
		}
		/**
		 * @return Returns the hostName.
		 */
		public String getHostName() {
			return hostName;
		}
		/**
		 * @param hostName The hostName to set.
		 */
		public void setHostName(String hostName) {
			this.hostName = hostName;
		}
		/**
		 * @return Returns the ip.
		 */
		public String getIp() {
			return ip;
		}
		/**
		 * @param ip The ip to set.
		 */
		public void setIp(String ip) {
			this.ip = ip;
		}
		/**
		 * @return Returns the log.
		 */
		public ArchiveLogMessage getLog() {
			return log;
		}
		/**
		 * @param log The log to set.
		 */
		public void setLog(ArchiveLogMessage log) {
			this.log = log;
		}
		/**
		 * @return Returns the rqData.
		 */
		public Dataset getRqData() {
			return rqData;
		}
		/**
		 * @param rqData The rqData to set.
		 */
		public void setRqData(Dataset rqData) {
			this.rqData = rqData;
		}
		/**
		 * @return Returns the transferSyntaxUID.
		 */
		public String getTransferSyntaxUID() {
			return transferSyntaxUID;
		}
		/**
		 * @param transferSyntaxUID The transferSyntaxUID to set.
		 */
		public void setTransferSyntaxUID(String transferSyntaxUID) {
			this.transferSyntaxUID = transferSyntaxUID;
		}

	}

}
