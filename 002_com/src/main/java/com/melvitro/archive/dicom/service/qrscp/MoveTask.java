/*
 * Carries out a DICOM C-MOVE by opening a storage association to the move destination and sending
 * each instance found for the request there with C-STORE. The constructor counts the instances,
 * may send an audit message per patient, opens the storage association, trims the transfer syntax
 * order to what was accepted and registers a cancel listener; run() must come after it.
 * retrieveLocal() sends the C-STOREs, storeScpListener counts each response and may send pending
 * C-MOVE responses, and notifyMoveFinished() sends the final response. The counters and failed
 * list are shared by the sending thread and the response listener, guarded by the MoveTask
 * monitor, while the cancel flag is volatile.
 */
package com.melvitro.archive.dicom.service.qrscp;

import com.lanbelor.audit.ActiveParticipant;
import com.melvitro.archive.config.aesettings.MoveSettings;
import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.config.srv.DcmSrvCfg;
import com.melvitro.archive.dicom.service.NoPresContextException;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.util.StyFLocTouchedUpdater;
import com.melvitro.dto.base.FLTsxInstanceList;
import com.melvitro.dto.base.FLTsxInstanceListItem;
import com.melvitro.dto.filelocation.FileLocationDto;
import com.melvitro.dto.instance.InstanceDto;
import com.melvitro.dto.patient.PatientDto;
import com.melvitro.dto.series.SeriesDto;
import com.melvitro.dto.study.StudyDto;
import com.melvitro.log.audittrail.RNode;
import com.melvitro.log.audittrail2.BeginTransferringDICOMInstances;
import com.melvitro.log.base.CodedEntry;
import com.melvitro.log.base.ParticipantObject;
import com.melvitro.log.tables.AuditEventTypeCode;
import com.melvitro.log.tables.AuditSourceType;
import com.melvitro.log.tables.ParticipantObjectIDType;
import com.melvitro.util.Util;

import config.AEData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;
import java.util.logging.Level;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.dict.DictionaryFactory;
import org.dcm4che.dict.Status;
import org.dcm4che.dict.Tags;
import org.dcm4che.dict.UIDDictionary;
import org.dcm4che.dict.UIDs;
import org.dcm4che.net.AAssociateAC;
import org.dcm4che.net.AAssociateRQ;
import org.dcm4che.net.ActiveAssociation;
import org.dcm4che.net.Association;
import org.dcm4che.net.AssociationFactory;
import org.dcm4che.net.DcmServiceException;
import org.dcm4che.net.Dimse;
import org.dcm4che.net.DimseListener;
import org.dcm4che.net.PDU;
import org.dcm4che.net.PresContext;

class MoveTask implements Runnable
{
	private static final String[] NATIVE_LE_TS =
	{ UIDs.ExplicitVRLittleEndian, UIDs.ImplicitVRLittleEndian };

	/**
	 * True only for Explicit and Implicit VR Little Endian; createAAssociateRQ uses it so these
	 * two, already proposed for every SOP class, are not proposed again.
	 */
	static boolean isNativeLittleEndianTS(String uid)
	{
		return UIDs.ExplicitVRLittleEndian.equals(uid) || UIDs.ImplicitVRLittleEndian.equals(uid);
	}

	private static final AssociationFactory af = AssociationFactory.getInstance();

	private static final DcmObjectFactory of = DcmObjectFactory.getInstance();

	private static final UIDDictionary uidDict = DictionaryFactory.getInstance().getDefaultUIDDictionary();

	private final String moveDest;

	private final AEData aeData;

	private final int movePcid;

	private final Command moveRqCmd;

	private final Dataset rqData;

	private final String moveOriginatorAET;

	private ActiveAssociation moveAssoc;

	/**
	 * SOP Instance UIDs that failed, from error responses or from local send errors; its size is
	 * the failed count, and a non-empty list makes the final status 0xB000 and fills the Failed
	 * SOP Instance UID List.
	 */
	private final ArrayList failedIUIDs = new ArrayList();

	private int warnings = 0;

	private int completed = 0;

	/**
	 * Starts at the instance count and drops by one per C-STORE response or per instance that
	 * could not be sent; read by makeMoveRsp for the remaining count.
	 */
	private int remaining = 0;

	/**
	 * Set on the thread that receives a C-CANCEL and read by the send loops, hence volatile.
	 */
	private volatile boolean canceled = false;

	private ActiveAssociation storeAssoc;

	private MoveResultHandle moveHandle;

	private ArchiveLogMessage log = null;

	private DcmSrvCfg dcmSrvCfg;

	private MoveSettings moveSettings;

	/**
	 * Working copy of the configured order, so openAssociation can remove entries without changing
	 * the shared settings list.
	 */
	private ArrayList tsxOrder = null;

	public MoveTask(DcmSrvCfg dcmSrvCfg, ActiveAssociation moveAssoc, int movePcid, Command moveRqCmd,
			MoveResultHandle moveHandle, AEData aeData, Dataset rqData) throws DcmServiceException, Exception
	{
		this.log = moveHandle.getLog();
		this.dcmSrvCfg = dcmSrvCfg;
		// Settings are those of the local AE that the move requester called.
		moveSettings = dcmSrvCfg.getDcmSrvNetworkAeCfgFor(moveAssoc.getAssociation().getCalledAET()).getMoveSettings();

		this.moveAssoc = moveAssoc;
		this.movePcid = movePcid;
		this.moveRqCmd = moveRqCmd;
		this.rqData = rqData;
		this.aeData = aeData;
		this.moveDest = aeData.getAet();
		this.moveHandle = moveHandle;
		this.tsxOrder = (ArrayList) moveSettings.getTsxOrder().clone();

		this.moveOriginatorAET = moveAssoc.getAssociation().getCallingAET();
		// remaining is seeded here; with zero instances no association is opened and the request
		// fails with ProcessingFailure.
		if ((remaining = moveHandle.getInstanceSize()) > 0)
		{
			if (DcmDeviceCfg.getInstance().isSendAuditTrails())
				logAuditBeginStoringInstances();
			if (moveHandle.getInstanceSize() > 0)
			{
				// A connect or negotiation failure throws 0xA702 out of the constructor, so no
				// task exists for it.
				openAssociation();
				try
				{
					log.addFinest("new StyFLocTouchedUpdater .... ");
					// Touched update for the studies; an error here is only logged and does not
					// stop the move.
					new StyFLocTouchedUpdater(moveHandle.getListStudyDtos(), new ArrayList(1), true);
				}
				catch (Exception e)
				{
					log.addError("StyFLocTouchedUpdater error :", e);
				}

			}
			else
			{
				log.addInfo("MoveResultHandle ListInstances == 0 !! no move ");
			}
			// Keyed by the C-MOVE message ID, so a C-CANCEL for this request sets canceled and
			// stops the send loops before the next instance.
			moveAssoc.addCancelListener(moveRqCmd.getMessageID(), cancelListener);
		}
		else
			throw new DcmServiceException(Status.ProcessingFailure, "No instances found in DB");
	}

	/**
	 * Sends one BeginTransferringDICOMInstances event for each patient in the result list, with
	 * the called AE as source, the move destination as target and the patient as participant
	 * object. The patient name is family, middle and given joined by commas, for example Doe, A
	 * and Jane give "Doe,A,Jane".
	 */
	private void logAuditBeginStoringInstances() throws Exception
	{
		String called = moveAssoc.getAssociation().getCalledAET();
		new RNode(DcmDeviceCfg.getHostname(), DcmDeviceCfg.getIp(), called);
		ArrayList list = moveHandle.getResultList();

		for (int i = 0; i < list.size(); i++)
		{
			PatientDto pat = (PatientDto) list.get(i);
			ArrayList studys = pat.getStudies();
			ArrayList listI = new ArrayList();
			ArrayList listC = new ArrayList();
			String[] sty = new String[studys.size()];
			for (int j = 0; j < studys.size(); j++)
			{
				StudyDto styDto = (StudyDto) studys.get(j);
				sty[j] = styDto.getStudyUID();
				ArrayList listSer = styDto.getSeries();
				for (int k = 0; k < listSer.size(); k++)
				{
					SeriesDto serDto = (SeriesDto) listSer.get(k);
					ArrayList listInst = serDto.getInstances();
					for (int index = 0; index < listInst.size(); index++)
					{
						listI.add(((InstanceDto) listInst.get(index)).getSopInstanceUID());
						listC.add(((InstanceDto) listInst.get(index)).getSopClassUID());
					}
				}
			}
			LinkedList<ActiveParticipant> otherKnownAP = new LinkedList<ActiveParticipant>();
			String property = System.getProperty("user.name");
			String property1 = System.getProperty("os.name");
			DcmDeviceCfg.getInstance();
			otherKnownAP.add(new com.melvitro.log.base.ActiveParticipant(property, null, property1,
					DcmDeviceCfg.getHostname(), "2").toNewActiveParticipant());
			LinkedList<String> patients = new LinkedList<String>();
			patients.add(pat.getPatID());
			CodedEntry entry = AuditEventTypeCode.PATIENT_MANAGEMENT;
			String deviceName = DcmDeviceCfg.getInstance().getDeviceName();
			CodedEntry entry1 = AuditSourceType.IHE_IMAGE_MANAGER;
			com.melvitro.log.base.ActiveParticipant participant = new com.melvitro.log.base.ActiveParticipant("SourceAETitle",
					called);
			com.melvitro.log.base.ActiveParticipant participant1 = new com.melvitro.log.base.ActiveParticipant(
					"DestinationAETitle", moveDest);
			String property2 = System.getProperty("user.name");
			String property3 = System.getProperty("os.name");
			DcmDeviceCfg.getInstance();
			new BeginTransferringDICOMInstances(
					"0",
					entry,
					deviceName,
					"Example Medical Systems",
					entry1,
					participant,
					participant1,
					new com.melvitro.log.base.ActiveParticipant(property2, null, property3, DcmDeviceCfg.getHostname(),
							"2"),
					new com.melvitro.log.base.ParticipantObject(pat.getPatID(), pat.getFamilyName() + ","
							+ pat.getMiddleName() + "," + pat.getGivenName(), null, "Patient Data", null),
					ParticipantObjectIDType.IHE_TRANSACTION_RETRIEVES_IMAGES, null).send(DcmDeviceCfg.getInstance()
					.getDeviceName());
		}
	}

	/**
	 * Connects through the configured socket factory with the configured accept timeout, then
	 * removes from tsxOrder every transfer syntax not accepted in any presentation context. Any
	 * exception during connect or this check becomes 0xA702, and only after that is the
	 * association wrapped and started for asynchronous invokes.
	 */
	private void openAssociation() throws DcmServiceException
	{
		if (ArchiveLogMessage.useSTL())
			log.stl().startPart(getClass(), "openAssociation");
		try
		{
			PDU ac = null;
			Association a = null;
			try
			{
				a = af.newRequestor(dcmSrvCfg.getDcmSrvSocketFac().createSocket(aeData, log));
				a.setAcTimeout(dcmSrvCfg.getConnectSettings().getAcTimout());
				ac = a.connect(createAAssociateRQ());
				AAssociateRQ rq = a.getAAssociateRQ();
				// check accepted tsx's :
				HashMap mapRedTsxOrder = new HashMap();
				// A syntax is kept if at least one requested context offering it was accepted,
				// whatever the SOP class.
				for (Iterator it = rq.listPresContext().iterator(); it.hasNext();)
				{
					PresContext rqpc = (PresContext) it.next();
					PresContext acpc = ((AAssociateAC) ac).getPresContext(rqpc.pcid());
					// result 0 = acceptance
					if (acpc != null && acpc.result() == PresContext.ACCEPTANCE)
					{
						log.addFine("openAssociation TSX " + acpc.getTransferSyntaxUID()
								+ " can be used in this assoc for some SOPClass ... add to reduced TsxList ... ");
						mapRedTsxOrder.put(acpc.getTransferSyntaxUID(), null);
					}
				}
				ArrayList origTsxOrder = moveSettings.getTsxOrder();
				for (int i = 0; i < origTsxOrder.size(); i++)
				{
					String tsx = (String) origTsxOrder.get(i);
					// Example: configured order JPEG Lossless, Explicit LE, Implicit LE with only
					// the two LE contexts accepted removes JPEG Lossless from tsxOrder; the loop
					// walks the settings list, so the removal does not shift its index.
					if (!mapRedTsxOrder.containsKey(moveSettings.getTsxOrder().get(i)))
					{
						tsxOrder.remove(tsx);
						log.addInfo("openAssociation remove " + tsx
								+ " from TsxOrderList ...  not accepted on this ASSOC for any SOPClass!!");
					}
					else
					{
						log.addInfo("openAssociation use " + tsx
								+ " from TsxOrderList ...  accepted on this ASSOC for some SOPClass!!");
					}
				}

			}
			catch (Exception e)
			{
				String prompt = "Failed to connect " + moveDest;
				// 0xA702: unable to perform sub-operations
				throw new DcmServiceException(42754, prompt, e);
			}

			// A reply other than an accept is turned into the same 0xA702 failure.
			if (!(ac instanceof AAssociateAC))
			{
				String prompt = "Association not accepted by " + moveDest + ":\n" + ac;
				throw new DcmServiceException(42754, prompt);
			}
			storeAssoc = af.newActiveAssociation(a, null);
			storeAssoc.start();
		}
		finally
		{
			if (ArchiveLogMessage.useSTL()) log.stl().stopActPart();
		}
	}

	/**
	 * Builds the association request to the destination, calling from the local AE title, with
	 * contexts drawn from the SOP classes and transfer syntaxes recorded for every file location
	 * of the move. A SOP class is entered only when one of its syntax vectors is non-empty, and
	 * each class always gets both LE syntaxes.
	 */
	private AAssociateRQ createAAssociateRQ() throws DcmServiceException
	{
		AAssociateRQ rq = af.newAAssociateRQ();
		rq.setCalledAET(moveDest);
		rq.setCallingAET(moveAssoc.getAssociation().getCalledAET());

		HashMap cuidMap = new HashMap();
		ArrayList listFileLocations = moveHandle.getListFileLocations();
		log.addInfo("createAAssociateRQ useOnlyOnePcForOneSopClass :" + moveSettings.isUseOnlyOnePcForOneSopClass());
		for (int i = 0, n = listFileLocations.size(); i < n; ++i)
		{
			FileLocationDto fileLocDto = (FileLocationDto) listFileLocations.get(i);
			if (log.shouldLog(Level.FINEST)) log.addFinest(fileLocDto.toString());
			HashMap mapCuids = fileLocDto.getFileLocationTsxInfo().getMapClassUids();
			if (log.shouldLog(Level.FINEST))
			{
				log.addFinest("mapCuids...");
				log.addFinest(mapCuids.toString());
			}
			for (Iterator it = mapCuids.keySet().iterator(); it.hasNext();)
			{
				String cuid = it.next().toString();
				Vector vecTsx = (Vector) mapCuids.get(cuid);
				for (int tsIdx = 0; tsIdx < vecTsx.size(); tsIdx++)
				{
					String tsUid = vecTsx.elementAt(tsIdx).toString();
					HashSet tsuids = (HashSet) cuidMap.get(cuid);
					// First sighting of a class records both LE syntaxes; in multi-context mode
					// each also gets its own single-syntax context.
					if (tsuids == null)
					{
						tsuids = new HashSet();
						cuidMap.put(cuid, tsuids);
						tsuids.add(UIDs.ImplicitVRLittleEndian);
						tsuids.add(UIDs.ExplicitVRLittleEndian);

						if (!moveSettings.isUseOnlyOnePcForOneSopClass())
						{
							log.addFine("C-Move.createAAssocRQ.add cuid >" + cuid
									+ " ImplicitVRLittleEndian & ExplicitVRLittleEndian");
							rq.addPresContext(af.newPresContext(rq.nextPCID(), cuid,
									new String[] { UIDs.ImplicitVRLittleEndian }));
							rq.addPresContext(af.newPresContext(rq.nextPCID(), cuid,
									new String[] { UIDs.ExplicitVRLittleEndian }));
						}
					}
					// Set.add returning false drops syntaxes already recorded for the class, so
					// two locations holding CT in JPEG Lossless yield three CT contexts in
					// multi-context mode: Implicit LE, Explicit LE and JPEG Lossless.
					if (!isNativeLittleEndianTS(tsUid) && tsuids.add(tsUid))
					{
						if (!moveSettings.isUseOnlyOnePcForOneSopClass())
						{
							log.addFine("C-Move.createAAssocRQ.add cuid >" + cuid + " tsUid >" + tsUid);
							rq.addPresContext(af.newPresContext(rq.nextPCID(), cuid, new String[] { tsUid }));
						}
					}
				}
			}
		}

		// Single-context mode: one context per class listing every recorded syntax, so the CT
		// example above becomes one context with three syntaxes and the acceptor picks one.
		if (moveSettings.isUseOnlyOnePcForOneSopClass())
		{
			for (Iterator it = cuidMap.keySet().iterator(); it.hasNext();)
			{
				String sopClass = it.next() + "";
				HashSet set = (HashSet) cuidMap.get(sopClass);
				log.addFine("C-Move.createAAssocRQ.add cuid :" + sopClass + " with TsxUids :" + set);
				rq.addPresContext(af.newPresContext(rq.nextPCID(), sopClass,
						(String[]) set.toArray(new String[set.size()])));
			}
		}
		return rq;
	}

	/**
	 * The final response is always sent, also after a cancel or when nothing was sent, and the log
	 * is flushed even if sending throws.
	 */
	@Override
	public void run()
	{
		log.startPart(getClass(), "handleMoveResponse");
		try
		{
			if (moveHandle.getInstanceSize() > 0)
			{
				retrieveLocal();
			}
			notifyMoveFinished();
		}
		finally
		{
			log.stopActPart();
			log.log();
		}
	}

	private DimseListener cancelListener = new DimseListener()
	{

		public void dimseReceived(Association assoc, Dimse dimse)
		{
			canceled = true;
			log.addInfo("move Association is canceled Association : " + assoc + " dimse : " + dimse);
		}

	};

	/**
	 * Called once per C-STORE response. Success counts as completed, 0xB000, 0xB006 and 0xB007 as
	 * warnings and any other status as failed. A pending response goes out only while instances
	 * remain, so with three instances the first two responses report 2 and 1 remaining and the
	 * last one sends nothing; notifyMoveFinished sends the final one.
	 */
	private DimseListener storeScpListener = new DimseListener()
	{

		public void dimseReceived(Association assoc, Dimse dimse)
		{
			log.addFinest(dimse.getCommand().toString());
			synchronized (MoveTask.this)
			{
				switch (dimse.getCommand().getStatus())
				{
				// success
				case Status.Success:
					++completed;
					break;
				// warning states 0xB000, 0xB006, 0xB007
				case 45056:
				case 45062:
				case 45063:
					++warnings;
					break;
				default:
					failedIUIDs.add(dimse.getCommand().getAffectedSOPInstanceUID());
					break;
				}
				if (--remaining > 0)
				{
					notifyMovePending();
				}
			}
		}

	};

	/**
	 * Sends every instance series by series, stopping between instances on cancel. Per series, a
	 * map from SOP Instance UID to candidate locations is built from the pruned tsxOrder and the
	 * decompress settings. invoke does not wait for the response; storeScpListener handles it.
	 */
	private void retrieveLocal()
	{
		InstanceDto instDto;
		long stopAll = System.currentTimeMillis();
		try
		{
			if (ArchiveLogMessage.useSTL())
				log.startPart(getClass(), "CStore");
			ArrayList listSer = moveHandle.getListSereies();
			for (int i = 0; i < listSer.size() && !canceled; i++)
			{
				long stop;
				SeriesDto serDto = (SeriesDto) listSer.get(i);
				log.addInfo("start to move series " + serDto.getSeriesUID() + " inst Cnt = "
						+ serDto.getInstances().size());
				HashMap mapFLTsxInstance = serDto.getFLTsxInstanceMap(tsxOrder,
						moveSettings.getPreferedDecompressTsx(), moveSettings.isAllowLossyDecompress());

				ArrayList listInst = serDto.getInstances();
				for (int j = 0; j < listInst.size() && !canceled; j++)
				{
					stop = System.currentTimeMillis();
					instDto = (InstanceDto) listInst.get(j);
					try
					{
						FLTsxInstanceList fLTsxInstanceList = (FLTsxInstanceList) mapFLTsxInstance.get(instDto
								.getSopInstanceUID());
						// An instance missing from the map is treated like any send error below.
						if (fLTsxInstanceList == null)
						{
							throw new Exception("FLTsxInstanceList for instacne >" + instDto.getSopInstanceUID()
									+ "< is null !!");
						}
						storeAssoc.invoke(makeCStoreRQ(instDto, fLTsxInstanceList), storeScpListener);
					}
					catch (Exception e)
					{
						log.addError("Failed to move " + instDto.getSopInstanceUID(), e);
						// No C-STORE response comes for this instance, so it leaves the remaining
						// count here; the completed count holds the other instances' successes.
						synchronized (this)
						{
							--remaining;
							// The contains check keeps a UID from being listed twice.
							if (!failedIUIDs.contains(instDto.getSopInstanceUID()))
								failedIUIDs.add(instDto.getSopInstanceUID());
						}
					}
					log.addFine("move instance in " + (System.currentTimeMillis() - stop));
				}
			}
		}
		catch (Exception e)
		{
			log.addError("Move Error " + e.getMessage(), e);
		}
		finally
		{
			try
			{
				ArrayList listUsedFL = (ArrayList) moveHandle.getListFileLocations();

				// only file locations marked as used get a touched update
				for (int i = 0; i < listUsedFL.size(); i++)
				{
					FileLocationDto fl = (FileLocationDto) listUsedFL.get(i);
					if (fl.getFileLocationTmpHolderID() == null)
					{
						log.addInfo("remove FL " + fl.getFlName() + " not used by move .... no TouchedUpdate ...");
						listUsedFL.remove(i);
						// Stepping back after the removal checks the element that shifted into
						// slot i; with A unused and B used, removing A at 0 makes i 0 again for B.
						i--;
					}
				}

				new StyFLocTouchedUpdater(new ArrayList(1), listUsedFL, true);

				log.addInfo("move " + moveHandle.getInstanceSize() + " instances in "
						+ (System.currentTimeMillis() - stopAll));
				log.addFine("MoveTask storeAssoc.release...... ");

				// Released in finally so the destination association is closed even after a send
				// loop error.
				storeAssoc.release(true);
				Thread.sleep(10);

			}
			catch (Exception e)
			{
				log.addError("Move Error closing storeAssoc", e);
			}
			if (ArchiveLogMessage.useSTL())
				log.stopActPart();
		}
	}

	/**
	 * Picks the file for one instance: candidate locations are tried in list order, and the first
	 * whose SOP class and transfer syntax have an accepted context and whose file exists wins.
	 * Locations with an http URL are skipped but the first of them is kept as a fallback, used
	 * only when no local file exists; with neither, NoPresContextException is thrown and the
	 * caller counts the instance as failed.
	 */
	private Dimse makeCStoreRQ(InstanceDto instDto, FLTsxInstanceList fLTsxInstanceList) throws NoPresContextException,
			Exception
	{
		Association assoc = storeAssoc.getAssociation();
		moveHandle.setDest(moveDest);
		File file = null;
		File httpFile = null;
		PresContext httpPresCtx = null;
		PresContext presCtx = null;

		ArrayList listLocations = fLTsxInstanceList.getLocationList();
		log.addFine("makeCStoreRQ - FLTsxClassList size :" + listLocations.size());
		for (int i = 0; i < listLocations.size(); i++)
		{
			FLTsxInstanceListItem locationItem = (FLTsxInstanceListItem) fLTsxInstanceList.getLocation(i);
			log.addFine("makeCStoreRQ try FL :" + locationItem.getDto().getFlName() + ", tsx :" + locationItem.getTsx()
					+ ", sopClass :" + instDto.getSopClassUID());
			if (log.shouldLogFinest())
				log.addFinest("makeCStoreRQ try FL :" + locationItem.getDto());
			PresContext pCtx = assoc.getAcceptedPresContext(instDto.getSopClassUID(), locationItem.getTsx());
			if (pCtx != null)
			{
				// The mark is set as soon as a context is accepted, before the file or URL is
				// checked, so a location whose file is missing still gets the touched update.
				locationItem.getDto().setFileLocationTmpHolderID("used");
				File f = locationItem.getDto().toFile(instDto.getSopInstanceUID());
				log.addInfo("makeCStoreRQ <PresContext I S accepted> FL :" + locationItem.getDto().getFlName()
						+ ", tsx :" + locationItem.getTsx() + ", sopClass :" + instDto.getSopClassUID() + ", filePath :"
						+ f.getPath());
				if (locationItem.getDto().getUrl() != null && locationItem.getDto().getUrl().startsWith("http"))
				{
					log.addInfo("makeCStoreRQ <PresContext I S accepted> is http reference '" + f.getPath()
							+ "' try next location ..");
					if (httpFile == null)
					{
						httpFile = f;
						httpPresCtx = pCtx;
					}
					continue;
				}
				if (f.exists())
				{
					file = f;
					presCtx = pCtx;
					break;
				}
				else
				{
					log.addWarn("makeCStoreRQ <PresContext I S accepted> file not exists on location :"
							+ f.getAbsolutePath() + " try next location .....");
				}
			}
			else
			{
				log.addFine("makeCStoreRQ <PresContext N O T accepted> FL :" + locationItem.getDto().getFlName()
						+ ", tsx :" + locationItem.getTsx() + ", sopClass :" + instDto.getSopClassUID());
			}
		}
		if (file == null && httpFile != null)
		{
			file = httpFile;
			presCtx = httpPresCtx;
			log.addWarn("makeCStoreRQ - NO available fileLink found but httpBackup file exists - use it :"
					+ file.getAbsolutePath());
		}
		if (file == null)
		{
			throw new NoPresContextException("No Presentation Context for class " + instDto.getSopClassUID()
					+ " accepted by " + moveDest + "\n" + "tried Tsx's >" + "\n" + listLocations);
		}

		Command storeRqCmd = of.newCommand();
		// The priority comes from the C-MOVE request, 0 if absent, and the originator fields let
		// the destination tie the store to that move.
		storeRqCmd.initCStoreRQ(assoc.nextMsgID(), instDto.getSopClassUID(), instDto.getSopInstanceUID(),
				moveRqCmd.getInt(Tags.Priority, 0));
		storeRqCmd.putUS(Tags.MoveOriginatorMessageID, moveRqCmd.getMessageID());
		storeRqCmd.putAE(Tags.MoveOriginatorAET, moveOriginatorAET);
		return af.newDimse(presCtx.pcid(), storeRqCmd, new FileDataSource(dcmSrvCfg, instDto, moveHandle, moveAssoc
				.getAssociation().getCalledAET(), file));
	}

	/**
	 * Pending responses are optional and depend on the move settings.
	 */
	private void notifyMovePending()
	{
		if (moveSettings.isSendPendingMoveRSP())
		{
			// 0xFF00: pending
			notifyMoveSCU(Status.Pending, null);
		}
	}

	/**
	 * Cancel takes precedence over failures, which take precedence over success; warnings alone
	 * leave the status at Success. Example: five instances with one failure and no cancel give
	 * 0xB000 with a one-UID failed list.
	 */
	private void notifyMoveFinished()
	{
		if (ArchiveLogMessage.useSTL())
			log.stl().startPart(getClass(), "notifyMoveFinished");
		// 0xFE00 cancel, 0xB000 one or more failures, 0 success
		int status = canceled ? Status.Cancel
				: !failedIUIDs.isEmpty() ? 45056 : Status.Success;
		Dataset ds = null;
		if (!failedIUIDs.isEmpty())
		{
			ds = of.newDataset();
			ds.putUI(Tags.FailedSOPInstanceUIDList, (String[]) failedIUIDs.toArray(new String[failedIUIDs.size()]));
			log.addInfo("notifyMoveFinished .. addTo FailedSOPInstanceUIDList  >" + failedIUIDs);
		}
		else
		{
			log.addInfo("failedIUIDs list isEmpty !!! ");
		}
		notifyMoveSCU(status, ds);
		if (ArchiveLogMessage.useSTL())
			log.stl().stopActPart();
	}

	/**
	 * After a failed write moveAssoc is set to null, so every later pending or final response is
	 * skipped. The dataset is dumped only at fine or debug level, and errors while logging do not
	 * stop the send.
	 */
	private void notifyMoveSCU(int status, Dataset ds)
	{
		if (moveAssoc != null)
		{
			Command cmd = makeMoveRsp(status);
			try
			{
				if (cmd != null)
				{
					log.addFine("Command = " + cmd.toString());
				}
				if (ds != null)
				{
					if (log.shouldLog(Level.FINE) || log.stl() != null
							&& log.stl().shouldLog().debug())
						log.bufferDebug(Util.getDsDump(ds, log).toString(), "NotifyMoveSCU");
				}
			}
			catch (Exception e)
			{
				log.addError("Error log MoveRsp  ", e);
			}
			try
			{
				moveAssoc.getAssociation().write(af.newDimse(movePcid, cmd, ds));
			}
			catch (Exception e)
			{
				log.addError("Failed to send move RSP : ", e);
				moveAssoc = null;
			}
		}
	}

	/**
	 * Remaining is sent only while above zero and removed otherwise, so the final response after
	 * all stores carries only completed, warning and failed counts, the last being the size of
	 * failedIUIDs.
	 */
	private Command makeMoveRsp(int status)
	{
		Command rspCmd = of.newCommand();
		rspCmd.initCMoveRSP(moveRqCmd.getMessageID(), moveRqCmd.getAffectedSOPClassUID(), status);
		if (remaining > 0)
		{
			rspCmd.putUS(Tags.NumberOfRemainingSuboperations, remaining);
		}
		else
		{
			rspCmd.remove(Tags.NumberOfRemainingSuboperations);
		}
		rspCmd.putUS(Tags.NumberOfCompletedSuboperations, completed);
		rspCmd.putUS(Tags.NumberOfWarningSuboperations, warnings);
		rspCmd.putUS(Tags.NumberOfFailedSuboperations, failedIUIDs.size());
		return rspCmd;
	}

}
