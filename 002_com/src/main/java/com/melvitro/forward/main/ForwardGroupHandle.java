/*
 * Keeps the orders of one forward group in memory and moves each through PREPARED, STARTED and
 * then STOPPED, FINISHED, WAIT_FOR_ANSWER or deletion from the DB. Pending orders sit in
 * listOrders, and started orders sit in runningOrders, keyed by order PK. The inherited map holds
 * one null-valued key per image instance or per non-image order PK, so duplicate instances within
 * the group are caught. addAll turns DTOs into pending orders and batches their DB updates and
 * deletes, and getNextOrders picks a package from the pending list. orderStart and one of
 * orderFinished, cstoreOrderFinished or orderStopped then move each order on, and each of these
 * three ends in removeFromRunningGroups, which logs progress and flushes or clears the order's
 * log.
 */
package com.melvitro.forward.main;

import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.config.forward.BaseForwardCfg;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.NanoTimerMap;
import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.dto.base.Utilities;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.dto.forward.ForwardDtoHandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;

public class ForwardGroupHandle extends HashMap {

	/**
	 * Holds the ForwardObj orders not yet started. getNextOrders only reads it, and orderStart,
	 * orderStopped and removeUnusedOrder take entries out.
	 */
	private Vector listOrders = new Vector();
	private BaseForwardCfg forwardGrCfg = null;
	/**
	 * Maps the PK of each started order to an empty string. The finish and stop paths remove the
	 * entry.
	 */
	private Hashtable runningOrders = new Hashtable();
	private ForwardGroup gr = null;

	private String usedGroupName = "";
	private ArchiveLogMessage log;
	private NanoTimerMap nTimerMap = new NanoTimerMap(true);

	public NanoTimerMap getnTimerMap() {
		return nTimerMap;
	}

	/**
	 * neu: bei 'ok' discard discardLogMessage eingebaut !
	 */
	public static boolean discardLogMessage = false;
	
	
	/**
	 * Holds the construction time until the first orderStart overwrites it.
	 */
	public long lastOrderStart = System.currentTimeMillis();

	public ForwardGroupHandle(BaseForwardCfg forwardGrCfg, ForwardGroup gr, String usedGroupName, ArchiveLogMessage log) {
		this.log = log;
		this.forwardGrCfg = forwardGrCfg;
		this.gr = gr;

		this.usedGroupName = usedGroupName;

		// The handle count for each group name is shared by all handles, so it is changed only
		// under the table's lock. For example, a second handle for group "G1" stores 2 and logs
		// runningCnt :2.
		if (ForwardManag.htGroupCnt != null) {
			synchronized (ForwardManag.htGroupCnt) {

				java.lang.Integer i = (java.lang.Integer) ForwardManag.htGroupCnt
						.get(usedGroupName);

				if (i == null) {
					i = new java.lang.Integer(1);

				} else {
					i = new java.lang.Integer(i.intValue() + 1);
				}

				ForwardManag.htGroupCnt.put(usedGroupName, i);

				ForwardManag.getSysLog().info(
						"#SpiritFQManag-GrCntCheck# addNewGroup :"
								+ usedGroupName + ", runningCnt :" + i);
			}
		}

	}

	/**
	 * is not synchronized Method !!!
	 */
	private void add(ForwardDto dto, ArrayList listDelete, ArrayList listUpdate) throws Exception {

		// PREPARED is set only in memory here. It reaches the DB only if this DTO lands in
		// listUpdate and addAll then writes that list.
		ForwardObj forObj = new ForwardObj(dto,this);

		dto.setOrderStatus("PREPARED");

		if (dto.getForwardType().equals("IMG_FORWARD") || dto.getForwardType().equals("IMG_FILE_FORWARD")) {

			
			// Also stores the parsed instances on forObj.
			ArrayList list = createInstanceList(forObj);

			// Instance keys combine destination, study UID, series UID and instance, so the same
			// instance sent to another destination is not a duplicate.
			String key = dto.getDestination() + dto.getStyUid() + dto.getSerUid();
			
			// check, if instance is in another ForwardGorup order.
			//
			String s = "";
			boolean changed = false;
			for (int i = 0; i < list.size(); i++) {

				// With instances [a,b,c] where b is already keyed from an earlier order, s becomes
				// "a,c," and changed is true, and only a and c are claimed for this order.
				if (!this.containsKey(key + list.get(i))) {
					
					s = s + list.get(i) + ",";

					// Instanz is nicht in anderen Orders enthalten
					this.put(key + list.get(i), null);

				} else {
					changed = true;

				}

			}

			//
			// es sind doppelte orders ! die mussen gel√∂scht werden !
			//

			if (s.length() > 0) {

				// The order's data file is cut down to the unclaimed instances. In the example,
				// "a,c,".split(",") drops the trailing empty string, so instCnt becomes 2.
				if (changed) {
					log.addWarn("ForwardOrderGroup change data file instance duplication !!");
					log.addWarn(dto.toString());

					log.addWarn("old DataFile :" + new String(forObj.getDto().getDataFile()));
					log.addWarn("changed DataFile :" + s);

					forObj.getDto().setDataFile(s.getBytes());
					forObj.getDto().setInstCnt(s.split(",").length);
				}

				listOrders.add(forObj);
				// When this setting is on, every accepted image order is written back with
				// PREPARED. Otherwise only orders whose data file was rewritten are written back.
				if (DcmDeviceCfg.getInstance().isForwardManagUpdatePreparedStatus()) {

					log.addFine("isForwardManagUpdatePreparedStatus == true !!!");
					listUpdate.add(forObj.getDto());

				} else {

					if (changed) {
						listUpdate.add(forObj.getDto());
					}

				}

			} else {
				// An empty s means every instance was already claimed or the data file had none.
				// The order is not queued and is deleted in addAll.
				log.addWarn("ForwardOrderGroup empty dataFile found ?? instance duplication ??");
				log.addWarn(dto.toString());
				listDelete.add(dto);
			}

			// Parses the current data file again, so the instance list matches any rewrite above.
			createInstanceList(forObj);

		} else {

		
			listOrders.add(forObj);
			// Non-image orders are keyed by PK and are not checked for duplicates.
			this.put(dto.getPk(), null);

			// update order Status PREPARED ???
			if (DcmDeviceCfg.getInstance().isForwardManagUpdatePreparedStatus()) {

				log.addFine("isForwardManagUpdatePreparedStatus == true !!!");

				listUpdate.add(dto);
			}

		}

	}

	public boolean isStopped() {

		return gr.isStopped();
	}

	public void stopForwardGroup() {

		gr.setStopped(true);

	}

	/**
	 * Returns true only if the order was still pending. It does not touch the DB or runningOrders.
	 */
	public boolean removeUnusedOrder(ForwardObj obj) {

		log.addFine("#SpiritFQ-FwOrderGroup -> removeUnusedOrder:" + obj.getDto().getPk());
		return this.listOrders.remove(obj);
	}

	/**
	 * da der Order gestoppt wurde -> okay !
	 */
	public boolean orderStopped(ForwardObj obj) throws Exception {

		// The timer is stopped in the finally block even when the DB update throws.
		TransactionTimer timer = obj.getLog().addOrCreateTransactionTimer("[SpiritFQ] orderStopped");

		try {

			log.addFine("#SpiritFQ-FwOrderGroup -> stop ORDER, GR:" + usedGroupName + " .. isUpdStoppedStatus >"
					+ DcmDeviceCfg.getInstance().isForwardManagUpdateStartedStatus());

			obj.getDto().setOrderStatus("STOPPED");

			// b tells the caller whether the order was still pending when it was stopped.
			boolean b = this.listOrders.remove(obj);

			if (DcmDeviceCfg.getInstance().isUpdateStoppedStatus()) {
				obj.getLog().addFine("updateDB..");
				this.updateDB(obj);
			}

			// -> removeFromRuunningGroup
			this.runningOrders.remove(obj.getDto().getPk());

			log.addFine("#SpiritFQ-FwOrderGroup ->removeFromRunningGroups.. runningOrders.size :" + this.runningOrders.size());

			// With reSearch false, this logs the progress line and writes or clears the order log.
			this.removeFromRunningGroups(false, obj);

			return b;

		} finally {

			timer.stopTimer();

		}

	}

	public void orderStart(ForwardObj obj) throws Exception {

		// The same timestamp goes to the handle and to the order, and removeFromRunningGroups
		// later uses it to report the order's duration.
		lastOrderStart = System.currentTimeMillis();
		obj.setStartTime(lastOrderStart);

		TransactionTimer timer = obj.getLog().addOrCreateTransactionTimer("[SpiritFQ] orderStart");

		// remove order from 'noProcessedList'
		//
		this.listOrders.remove(obj);

		// add order to 'runningList'
		//
		runningOrders.put(obj.getDto().getPk(), "");

		obj.getDto().setOrderStatus("STARTED");

		if (DcmDeviceCfg.getInstance().isForwardManagUpdateStartedStatus()) {
			obj.getLog().addFine("ForwardManagUpdateStartedStatus == true");
			this.updateDB(obj);
		}
		

		timer.stopTimer();

	}

	public long lastOrderStart() {
		return this.lastOrderStart;
	}

	public void updateDB(ForwardObj obj) throws Exception {

		// The public variant always refreshes the touched time before saving.
		this.updateDB(obj, true);

	}

	private void updateDB(ForwardObj obj, boolean updateTouched) throws Exception {

		if (updateTouched) {
			obj.getDto().setTouchedDateTime(Utilities.CreateActDateTime());
		}

		// The stl IDs are set before saveProps, so they are part of the saved properties.
		obj.getDto().setProp("stlID", (String) obj.getLog().stl().getID().value());

		if (obj.getLog().stl().contextID() != null) {
			obj.getDto().setProp("stlCtxID", obj.getLog().stl().contextID());
		}
		obj.getDto().saveProps();

		DtoConnect connect = new DtoConnect();

		try {
			
			// The timeline info is written before the DB row update.
			obj.getTimeLine().writeTimeLineInfo();
			
			if (log.shouldLog(Level.FINEST)) {
				obj.getLog().addFinest(obj.getDto().toString());
			}

			Vector v = new Vector();
			ForwardDtoHandle handle = new ForwardDtoHandle();
			handle.setOutPutListener(obj.getLog());

			v.add(handle);
			connect.create();
			// Only this one order is updated, by PK, with a handle that logs to the order's own
			// log.
			connect.updateWithPk(obj.getDto(), v);


		} finally {

			// An error in remove is only logged, so it neither hides an error from the update nor
			// replaces a successful result.
			try {
				connect.remove();
			} catch (Exception e) {
				obj.getLog().addError("DtoConnect remove  error : ", e);
			}

		}

	}

	public void orderFinished(ForwardObj obj) throws Exception {

		orderFinished(obj, true);

	}

	public void orderFinished(ForwardObj obj, boolean logOnExit) throws Exception {

		TransactionTimer timer = obj.getLog().addOrCreateTransactionTimer(
				"[SpiritFQ] orderFinished");

		try {

			// The order leaves runningOrders before any DB work, so it is gone from the running
			// table even if the update below throws.
			this.runningOrders.remove(obj.getDto().getPk());

			// 1 = DB error handling: update order
			if (obj.getDbErrorHandling() == 1) {

				// dbErrorHandling 1 keeps the row and updates it, and 2 deletes the row. Both take
				// priority over the order status and forward type.
				obj.getLog().addInfo("orderFinished - DBHandling_ERROR_UPDATE - start to update FWQ-Order in DB");

				this.updateDB(obj);

			// 2 = DB error handling: remove order
			} else if (obj.getDbErrorHandling() == 2) {

				obj.getLog().addInfo("orderFinished - DBHandling_ERROR_UPDATE - start to delete FWQ-Order in DB");

				this.removeFromDB(obj.getDto(), obj.getLog());

			} else if (obj.getDto().getOrderStatus().equals("STOPPED")) {

				obj.getLog().addInfo("order stopped updateDB !!! ");
				this.updateDB(obj);

			} else {

				// Commit orders are kept and set to WAIT_FOR_ANSWER. M_CMT_FORW_ANSW orders leave
				// their row untouched.
				if (obj.getDto().getForwardType().equals("CMT_FORWARD") || obj.getDto().getForwardType().equals("MULTI_CMT_FORW")) {

					obj.getLog().addFine("is STGCMT_FORWARD or MULTI_STGCMT_FORWARD !!! updateStgCmtFinish ... ");

					this.updateStgCmtFinish(obj);

				} else if (obj.getDto().getForwardType().equals("M_CMT_FORW_ANSW")) {
					// do nothing
				} else {

					// The group setting decides whether a finished order stays in the DB as
					// FINISHED or is deleted.
					if (gr.isPersistFinshed()) {
						obj.getLog().addInfo("finished ORDER - PersistFinshed is TRUE - udpateOrder to FINISHED :"
							+ obj.getDto().getForwardGroup() + " / " + obj.getDto().getForwardType() + " / "	+ obj.getDto().getPk());

						obj.getDto().setOrderStatus("FINISHED");

						this.updateDB(obj);

					} else {

						obj.getLog().addInfo("finished ORDER - removeFromDB:" + obj.getDto().getForwardGroup() + " / " + obj.getDto().getForwardType() + " / "
								+ obj.getDto().getPk());

						this.removeFromDB(obj.getDto(), obj.getLog());

					}

				}
			}	

		} finally {

			timer.stopTimer();

			// Runs even when the DB work fails, so the order timer is always stopped. The log is
			// flushed only when logOnExit is true.
			removeFromRunningGroups(false, obj, logOnExit);

		}

	}
	
	private void updateStgCmtFinish(ForwardObj obj) throws Exception {

		obj.getLog().addFine("updateStgCmtFinish to " + " STATUS_WAITING_FOR_ANSWER ...");

		// The DB row keeps the order as waiting, so it is not removed at this point.
		obj.getDto().setOrderStatus("WAIT_FOR_ANSWER");

		this.updateDB(obj);

	}

	public void cstoreOrderFinished(ForwardObj obj) throws Exception {

		try {

			obj.getLog().addInfo("cstoreOrderFinished >" + obj.getListInstances());
			obj.getLog().addFine("cstoreOrderFinished size >" + obj.getListInstances().size());

			obj.getLog().addFine("cstoreOrderFinished updateCStoreOrderList ..");

			// The order's DB row is updated first and the order is removed from runningOrders
			// afterwards. If the update throws, the order stays in runningOrders, but the finally
			// block still logs it.
			updateCStoreOrderList(obj);

			this.runningOrders.remove(obj.getDto().getPk());

			obj.getLog().addFine("removeFromRunningGroups..");

		} finally {

			removeFromRunningGroups(false, obj);

		}

	}

	private void removeFromRunningGroups(boolean reSearch, ForwardObj obj) {

		this.removeFromRunningGroups(reSearch, obj, true);

	}

	private void removeFromRunningGroups(boolean reSearch, ForwardObj obj, boolean logOnExit) {

		try {

			obj.addToInfoBuffer("\n");
			// Shows progress within the package and overall. For example, orderIndex 2,
			// lastPackageOrdCnt 5, lastPackageAllOrdCnt 10 and allOrdCnt 20 give "done :3 / 5,
			// allDone :13 / 20".
			obj.addToInfoBuffer("#SpiritFQ-ForwardGroupHandle# ForwardOrder finished -> "

					+ "FG: " + obj.getDto().getForwardGroup() + ", FG.hash:" + gr.hashCode() + ", FT: " + obj.getDto().getForwardType() + ", PK :"

					+ obj.getDto().getPk() + ", packageNr :" + gr.getPackageNr() + ", done :" + (obj.getOrderIndex() + 1) + " / " + gr.getLastPackageOrdCnt()

					+ ", allDone :" + (gr.getLastPackageAllOrdCnt() + ((obj.getOrderIndex() + 1))) + " / " + gr.getAllOrdCnt() + ", isStopped :"

					+ gr.isStopped()

					+ ", in " + (System.currentTimeMillis() - obj.getStartTime()) + ".ms");

		} finally {

			obj.getTimer().stopTimer();

			// When the static discardLogMessage is true, the order log is cleared instead of
			// written.
			if (logOnExit) {
				if (discardLogMessage == false) {
					obj.getLog().log();
				} else {
					obj.getLog().clearLog();
				}
			}

		}

	}

	public int addAll(ArrayList list) throws Exception {


		// A stopped group accepts no new orders, and the whole batch is refused.
		if (isStopped())
			throw new Exception("forwardGR is Stopped :" + this.gr.getGroup());

		log.addFine("ForwardGroupHandle addAll Orders .... size () >" + list.size());

		ArrayList listDelete = new ArrayList();
		ArrayList listUpdate = new ArrayList();

		for (int i = 0; i < list.size(); i++) {
			ForwardDto dto = (ForwardDto) list.get(i);
			if (log.shouldLog(Level.FINEST)) {
				log.addFinest("ForwardGroupHandle.add order :" + dto.getPk());
			}

			// Fills listDelete and listUpdate, which are then written with one connection.
			this.add(dto, listDelete, listUpdate);

		}

		DtoConnect connect = new DtoConnect();

		try {

			Vector v = new Vector();
			ForwardDtoHandle handle = new ForwardDtoHandle();
			handle.setOutPutListener(log);
			v.add(handle);

			connect.create();

			// Updates run before deletes, and empty lists skip their DB call.
			if (listUpdate.size() > 0) {


				connect.updateWithPks(listUpdate, v);
			}

			if (listDelete.size() > 0) {
				log.addInfo("ForwardGroupHandle delete Orders with same instUID ......");
				connect.deleteWithPks(listDelete, v);

			}

			// Returns how many of the given orders were deleted as duplicates or empty.
			return listDelete.size();

		} finally {

			log.addInfo("ForwardGroupHandle add new package, ordSize :" + this.listOrders.size());

			try {
				connect.remove();
			} catch (Exception e) {
				log.addError("DtoConnect remove  error : ", e);
			}

		}

	}

	public boolean hasNextOrder() {

		// True while any order is pending, whether or not it is already in a package returned
		// earlier.
		if (listOrders != null && listOrders.size() > 0)
			return true;

		return false;
	}

	public ArrayList getNextOrders() throws Exception {

		ArrayList list = new ArrayList();

		String lastDest = "";

		// More than one thread for the group turns on the rule that a package holds no two orders
		// sharing a patient, study or series UID.
		int threadCnt = ForwardManag.getInstance().groupThreadCount(gr.getGroup());

		HashMap<String, String> mapConurrent = null;

		if (threadCnt > 1) {

			mapConurrent = new HashMap<>();

		}

		String lastType = "";
		// Scans the pending orders in order and leaves them in listOrders; orderStart removes them
		// later. Skipped orders stay pending for a later call.
		for (int i = 0; i < listOrders.size(); i++) {
			ForwardObj obj = (ForwardObj) listOrders.get(i);

			// multi threaded group: no two orders of the same patient, study or series in one package
			if (threadCnt > 1) {

				// person
				if (obj.getDto().getPatUid() != null && mapConurrent.containsKey(obj.getDto().getPatUid())) {
					log.info("get Next orders - Do not use this order - order with patientID:" + obj.getDto().getPatUid() + " already added");
					continue;
				}

				// study
				if (obj.getDto().getStyUid() != null && mapConurrent.containsKey(obj.getDto().getStyUid())) {
					log.info("get Next orders - Do not use this order - order with studyUID:" + obj.getDto().getStyUid() + " already added");
					continue;
				}

				// series
				if (obj.getDto().getSerUid() != null && mapConurrent.containsKey(obj.getDto().getSerUid())) {
					log.info("get Next orders - Do not use this order - order with seriesUid:" + obj.getDto().getSerUid() + " already added");
					continue;
				}

				// The UIDs of an accepted order are recorded, so later orders that share one of
				// them are skipped.
				if (obj.getDto().getPatUid() != null)
					mapConurrent.put(obj.getDto().getPatUid(), null);

				if (obj.getDto().getStyUid() != null)
					mapConurrent.put(obj.getDto().getStyUid(), null);

				if (obj.getDto().getSerUid() != null)
					mapConurrent.put(obj.getDto().getSerUid(), null);

				// STGCMT nicht direkt nach einem IMG_FORWARD in der liste ...
				//
				if (obj.getDto().getForwardType().equals("CMT_SCP") && list.size() != 0 && (lastType.equals("IMG_FORWARD") || lastType.equals("IMG_FILE_FORWARD"))) {

					// In multi-threaded groups, a CMT_SCP order right after an image forward ends
					// the package, and the CMT_SCP order is left for the next call.
					log.info("get Next orders DONE (STGCMT_SCP found after IMG_FORWARD) - return orders :" + list.size());

					return list;

				}

			}

			// MPPS immergleich returnen !!
			if (obj.getDto().getForwardType().equals("MPPS_FORWARD")) {

				// An MPPS order always forms a package by itself. If the package already has
				// orders, it stops before the MPPS order; otherwise it returns just that order.
				if (list.size() != 0) {

					log.info("get Next orders DONE (MPPS_FORWARD found and order size != 0) - return orders :" + list.size());

					return list;

				} else {

					// add mpps order and dont start next
					//
					list.add(obj);
					log.info("get Next orders DONE (MPPS_FORWARD found and order size != 0) - return orders :" + list.size());

					return list;

				}
			}

			// nur alle IMG Forward f√ºr ein dest.
			//
			if (obj.getDto().getForwardType().equals("IMG_FORWARD") || obj.getDto().getForwardType().equals("IMG_FILE_FORWARD")) {

				// A package holds image forwards for one destination only. For example, image
				// orders to A, A, B return the first two. Non-image orders between them do not
				// reset lastDest.
				if (lastDest.length() > 0 && !lastDest.equals(obj.getDto().getDestination())) {
					log.info("get Next orders DONE (IMG_FORWARD destination switch) - return orders :" + list.size());

					return list;
				}

				lastDest = obj.getDto().getDestination();

			}

			// Only accepted orders set lastType, so skipped orders do not count for the CMT_SCP
			// rule.
			lastType = obj.getDto().getForwardType();

			list.add(obj);

			log.info("get Next orders add :" + lastType);

		}

		log.info("get Next orders DONE (normal end loop) - return orders :" + list.size());

		// Can be empty, for example when listOrders is empty.
		return list;

	}

	private void updateCStoreOrderList(ForwardObj obj) throws Exception {

		obj.getLog().addFine("updateCStoreOrderList ...");

		// When no instances are left and no new error occurred, the order is done and deleted.
		// Otherwise the remaining instances are saved for a retry.
		if (obj.getListInstances().size() == 0 && !obj.isHasError()) {

			obj.getLog().addFine("ListInstances.size == 0 and 0 new Errors found ... removeFromDB ...");

			removeFromDB(obj.getDto(), obj.getLog());

		} else {

			// Rebuilds the data file from the remaining instances. For example, [x,y] gives "x,y,"
			// with instCnt 2.
			String s = "";

			for (int i = 0; i < obj.getListInstances().size(); i++) {
				s = s + obj.getListInstances().get(i) + ",";
			}

			obj.getDto().setInstCnt(obj.getListInstances().size());
			obj.getDto().setDataFile(s.getBytes());

			updateDB(obj);

		}

		return;

	}

	private void removeFromDB(ForwardDto dto, ArchiveLogMessage log) throws Exception {

		// Deletes the row by the DTO's PK on its own connection and logs to the given log, not to
		// the handle's log.
		DtoConnect connect = new DtoConnect();

		try {

			log.addFine("start to remove forwardOderFromDB :" + dto.getPk());

			if (log.shouldLog(Level.FINEST)) {
				log.addFinest(dto.toString());
			}

			Vector v = new Vector();
			ForwardDtoHandle handle = new ForwardDtoHandle();
			handle.setOutPutListener(log);
			v.add(handle);

			connect.create();
			connect.deleteWithPk(dto, v);

			log.addFine("removed forwardOderFromDB :" + dto.getPk());

		} finally {

			try {

				connect.remove();

			} catch (Exception e) {

				log.addError("DtoConnect remove error :", e);

			}

		}

	}



	/**
	 * Instance liste bauen...
	 */
	private ArrayList createInstanceList(ForwardObj obj) {

		ArrayList list = new ArrayList();

		String s = new String(obj.getDto().getDataFile());

		// For example, a data file "a,b,,c" gives [a,b,c]. Blank entries are dropped, but the
		// other entries keep their surrounding spaces.
		String[] ss = s.split(",");

		for (int i = 0; i < ss.length; i++) {
			if (ss[i].trim().length() > 0)
				list.add(ss[i]);
		}

		// Replaces the order's instance list, so each call resets it to the current data file.
		obj.setListInstances(list);

		return list;

	}

	public BaseForwardCfg getForwardGrCfg() {

		return forwardGrCfg;
	}

	public ArchiveLogMessage getLog() {
		return log;
	}

	public ForwardGroup getGr() {
		return gr;
	}

}
