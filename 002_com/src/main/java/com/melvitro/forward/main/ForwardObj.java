/*
 * Wraps one forward order (a ForwardDto) with its log message, timeline and transaction timer, and
 * decides what a failed forward does to that order. The constructor builds an ArchiveLogMessage
 * indexed by the order's identifiers. addError classifies the throwable through isBlockingError,
 * which matches the message against the configured non-blocking error texts or falls back to the
 * group's default behavior. It then rewrites the DTO's error status, order status and retry count,
 * and either stops the ForwardGroupHandle for blocking types or sets hasIgnoreError.
 * dbErrorHandling records which DB handling constant applies.
 */
package com.melvitro.forward.main;

import com.lanbelor.adapter.util.FQTimeLine;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLDevice;
import com.lanbelor.translog.log.obj.STLType;
import com.lanbelor.xds.codes.mapping.ArchiveCodeMapper;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.melvitro.archive.config.ArchiveSharedDeviceCfg;
import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.config.forward.NonBlockingForwardError;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.log.base.Action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ForwardObj {
	/**
	 * Values of dbErrorHandling: NORMAL until addError runs, ERROR_UPDATE set by every addError,
	 * and ERROR_DELETE set by the remove-from-DB paths.
	 */
	public final static int DBHandling_NORMAL = 0;
	public final static int DBHandling_ERROR_UPDATE = 1;
	public final static int DBHandling_ERROR_DELETE = 2;

	private int dbErrorHandling = DBHandling_NORMAL;
	private ForwardDto dto = null;
	private StringBuffer sb = new StringBuffer();

	private ArrayList listInstances = null;
	private ForwardGroupHandle orderGroup;
	private ArchiveLogMessage log;
	private FQTimeLine timeLine = null;
	/**
	 * Stays -1 until setOrderIndex is called.
	 */
	private int orderIndex = -1;

	private long startTime = 0;

	private boolean hasIgnoreError = false;

	public boolean isHasIgnoreError() {
		return hasIgnoreError;
	}

	public ArchiveLogMessage getLog() {
		return log;
	}

	/**
	 * When set, addError synchronizes on this object, so concurrent errors on objects sharing it
	 * do not interleave their updates of dto and the group.
	 */
	private Object synchObj = null;

	public Object getSynchObj() {
		return synchObj;
	}

	public void setSynchObj(Object synchObj) {
		this.synchObj = synchObj;
	}

	public ForwardDto getDto() {
		return dto;
	}

	public void setDto(ForwardDto dto) {
		this.dto = dto;
	}

	public ArrayList getListInstances() {
		return listInstances;
	}

	public void setListInstances(ArrayList listInstances) {
		this.listInstances = listInstances;
	}

	private TransactionTimer timer = null;

	public TransactionTimer getTimer() {
		return timer;
	}

	public ForwardObj(ForwardDto dto, ForwardGroupHandle orderGroup) throws Exception {
		this.dto = dto;
		this.orderGroup = orderGroup;

		String type = dto.getForwardType();
		// Removes the prefix so the action name can fall back to the bare type, e.g. "HANDLER:foo"
		// becomes "foo".
		if (type.startsWith("HANDLER:")) {
			type = type.replaceAll("HANDLER:", "");
		}

		String stlAction = dto.getPropStr("stlAction");
		String stlActor = dto.getPropStr("stlActor");
		// Action name is "stlActor.stlAction" when both properties exist and stlAction alone when
		// only it exists; otherwise the stripped type is used, and stlActor on its own is ignored.
		log = new ArchiveLogMessage(STLType.Daemon.name(), STLDevice.SpiritDcmServices.name(),
				STLActor.ForwardQueue.name(), dto.getForwardGroup(),
				new Action((stlAction != null ? (stlActor != null ? stlActor + "." + stlAction : stlAction)
						: type)),
				"LP:" + dto.getPatUid() + ", MC:" + dto.getTransactionID() + ", sndInf(" + dto.getCalled() + ", "
						+ dto.getCalling() + ", " + dto.getDestination() + "), FG: " + dto.getForwardGroup());

		// Each identifier that appears in the summary text is also added as an index ID.
		log.addIndexID(dto.getPatUid());
		log.addIndexID(dto.getTransactionID());
		log.addIndexID(dto.getCalled());
		log.addIndexID(dto.getCalling());
		log.addIndexID(dto.getDestination());
		log.addIndexID(dto.getForwardGroup());

		// create TimeLine Obj
		timeLine = new FQTimeLine(dto, log);

	}

	public void addToInfoBuffer(String s) {
		log.addInfo(s);
	}

	public void addWarnToInfoBuffer(String s) {
		log.addWarn(s);
	}

	public void addError(Throwable e) {
		addError(e, null);
	}

	/**
	 * A non-null isBlockingErrorStr is used as the handling type as given; null means it is
	 * classified through isBlockingError for this order's group.
	 */
	public void addError(Throwable e, String isBlockingErrorStr) {
		if (synchObj != null) {
			synchronized (synchObj) {
				addErrorInt(e, isBlockingErrorStr);
			}
		} else {
			addErrorInt(e, isBlockingErrorStr);
		}

	}

	private void addErrorInt(Throwable e, String isBlockingErrorStr) {
		dbErrorHandling = DBHandling_ERROR_UPDATE;
		hasError = true;

		String err = "err: " + e.getMessage() + "";
		// Default 512, replaced by maxErrorLength from the FQ_DEFAULT_CFG code map; if that lookup
		// throws, the default stays. A 600-character text is cut to its first 512 characters,
		// "err: " prefix included.
		int maxErrorLength = 512;
		// cut the error text at maxErrorLength characters
		try {
			CodeMap cm = ArchiveCodeMapper.getCodeMapper().getCodeMap("FQ_DEFAULT_CFG");
			maxErrorLength = cm.getCIValueInt("maxErrorLength", maxErrorLength);
		} catch (Exception e2) {
			log.error("Error accessing FQ_DEFAULT_CFG CodeMap ", e2);
		}
		if (err.length() > maxErrorLength) {
			err = err.substring(0, maxErrorLength);
		}

		dto.setLastErr(err);
		log.addError("ForwardObj error : " + err, e);

		String isBlockingError = null;
		// without a given error handling, determine it for the forward group
		if (isBlockingErrorStr == null) {
			try {
				// A checked exception here is wrapped in RuntimeException, so it leaves addError
				// after lastErr has been set and the error logged.
				isBlockingError = ForwardObj.isBlockingError(e, log, orderGroup.getGr().getGroup());
			} catch (Exception e1) {
				throw new RuntimeException(e1);
			}
		} else {
			// use the given error handling instead of checking the error for
			// the group again
			isBlockingError = isBlockingErrorStr;
		}

		// Retry captured before any branch changes it; the group-stop step below still compares
		// this original value.
		int retry = dto.getRetry();
		boolean stopGroup = true;
		log.warn("ForwardManag handle ERROR with type '" + isBlockingError + "'");

		if (isBlockingError.equals("ERROR_IGNORE")) {
			// IS IGNORE ERROR
			log.warn("ForwardManag handle ERROR_IGNORE"
					+ " -->> SET TO MAX RETRY - STATUS_FAILED_NO_RETRY [PK:" + dto.getPk() + "]");
			dto.setErrorStatus("IGNORE");
			dto.setOrderStatus("FAILED_NO_RETRY");
			// Retry becomes limit+1 so the max-retry check below marks the order FAILED, e.g. a
			// limit of 5 gives retry 6.
			dto.setRetry(ArchiveSharedDeviceCfg.getInstance().getForwardManagerRetryCnt() + 1);
		} else if (isBlockingError.equals("ERROR_IGNORE_INCREASE_RETRY")) {
			// ERROR_IGNORE_INCREASE_RETRY
			// - leave in DB, increase retry count
			dto.setErrorStatus("IGNORE_INCREASE_RETRY");
			log.warn("ForwardManag handle ERROR_IGNORE_INCREASE_RETRY"
					+ " -->> SET RETRY to retry +1 (" + (retry + 1) + ")" + " - "
					+ "STATUS_FAILED_TEMPORARILY [PK:" + dto.getPk() + "]");
			dto.setOrderStatus("FAILED_TEMPORARILY");
			dto.setRetry(retry + 1);
		} else if (isBlockingError.equals("ERROR_IGNORE_MAX_RETRY_REMOVE_FROM_DB")) {
			// ERROR_IGNORE_MAX_RETRY_REMOVE_FROM_DB
			// - leave in DB, increase retry count
			log.warn("ForwardManag handle ERROR_IGNORE_MAX_RETRY_REMOVE_FROM_DB"
					+ " -->> SET RETRY to retry +1 (" + (retry + 1) + ")" + " - "
					+ "STATUS_FAILED_TEMPORARILY [PK:" + dto.getPk() + "]");
			dto.setErrorStatus("IGNORE_MAX_RETRY_REMOVE");
			dto.setOrderStatus("FAILED_TEMPORARILY");
			dto.setRetry(retry + 1);
		} else if (isBlockingError.equals("ERROR_IGNORE_REMOVE_FROM_DB")) {
			// ERROR_IGNORE_REMOVE_FROM_DB
			// - remove from DB - do not increase retry count
			log.warn("ForwardManag handle ERROR_IGNORE_REMOVE_FROM_DB"
					+ " -->> remove order from DB [PK:" + dto.getPk() + "]");
			dto.setErrorStatus("IGNORE_REMOVE");
			dbErrorHandling = ForwardObj.DBHandling_ERROR_DELETE;
			stopGroup = false;
		} else if (isBlockingError.equals("ERROR_BLOCKING")) {
			// ERROR_BLOCKING
			// - leave in DB - IF MAX RETRY reached - FAILED
			if (retry < ArchiveSharedDeviceCfg.getInstance().getForwardManagerRetryCnt()) {
				log.warn("ForwardManag handle ERROR_BLOCKING -->> INCREASE retry to '" + (retry + 1)
						+ "' max retry not reached - STATUS_FAILED_TEMPORARILY [PK:" + dto.getPk() + "]");
				dto.setErrorStatus("BLOCKING");
				dto.setOrderStatus("FAILED_TEMPORARILY");
				dto.setRetry(retry + 1);
			} else {
				log.warn("ForwardManag handle ERROR_BLOCKING -->> max retry '" + retry + "' reached - STATUS_FAILED ["
						+ "PK:" + dto.getPk() + "]");
				dto.setOrderStatus("FAILED");
			}
		} else if (isBlockingError.equals("ERROR_BLOCKING_MAX_RETRY_REMOVE_FROM_DB")) {
			// ERROR_BLOCKING_MAX_RETRY_REMOVE_FROM_DB
			// - leave in DB
			log.warn("ForwardManag handle ERROR_BLOCKING_MAX_RETRY_REMOVE_FROM_DB"
					+ " -->> SET RETRY to retry +1 (" + (retry + 1) + ")" + " - "
					+ "STATUS_FAILED_TEMPORARILY [PK:" + dto.getPk() + "]");
			dto.setErrorStatus("BLOCKING_MAX_RETRY_REMOVE");
			dto.setOrderStatus("FAILED_TEMPORARILY");
			dto.setRetry(retry + 1);
		} else if (isBlockingError.equals("ERROR_BLOCKING_MAX_RETRY_IGNORE")) {
			// ERROR_BLOCKING_MAX_RETRY_IGNORE
			// - leave in DB
			log.warn("ForwardManag handle ERROR_BLOCKING_MAX_RETRY_IGNORE"
					+ " -->> SET RETRY to retry +1 (" + (retry + 1) + ")" + " - "
					+ "STATUS_FAILED_TEMPORARILY [PK:" + dto.getPk() + "]");
			dto.setErrorStatus("BLOCKING_MAX_RETRY_IGNORE");
			dto.setRetry(retry + 1);

			// Compares the already incremented retry: once it exceeds the limit the order is
			// FAILED and stopGroup is cleared, so the group keeps running.
			if ((dto.getRetry() > ArchiveSharedDeviceCfg.getInstance().getForwardManagerRetryCnt())) {
				dto.setOrderStatus("FAILED");
				stopGroup = false;
			} else {
				dto.setOrderStatus("FAILED_TEMPORARILY");
			}
		}

		// if max retry is exceeded - set order to failed and check if it is
		// to be removed from DB
		if ((dto.getRetry() > ArchiveSharedDeviceCfg.getInstance().getForwardManagerRetryCnt())) {
			// Runs after whichever branch matched; an ERROR_IGNORE order always lands here because
			// its retry was set to limit+1.
			dto.setOrderStatus("FAILED");
			log.warn("ForwardManag handle '" + (isBlockingError) + "' - MAX RETRY reached ('" + dto.getRetry()
					+ "') - last time seeing this order ! [PK:" + (dto.getPk()) + "]");

			// Only the types ending in REMOVE_FROM_DB switch to delete here, and clearing
			// stopGroup keeps a blocking one of them from stopping the group.
			if (isBlockingError.endsWith("REMOVE_FROM_DB")) {
				log.warn("ForwardManag handle '" + isBlockingError + "' - MAX RETRY reached ('" + dto.getRetry()
						+ "') - REMOVE FROM DB - MARKER FOUND ! " + "[PK:" + dto.getPk() + "]");
				dbErrorHandling = ForwardObj.DBHandling_ERROR_DELETE;
				stopGroup = false;
			}
		}

		// an ERROR_BLOCKING* lets the order stop
		if (isBlockingError.startsWith("ERROR_BLOCKING")) {
			// Types starting with ERROR_BLOCKING clear hasIgnoreError; the group stops unless a
			// removal or max-retry-ignore path cleared stopGroup.
			hasIgnoreError = false;

			if (stopGroup) {
				// stop forward group - this is only done if
				// isBlockingError is ERROR_BLOCKING*
				log.warn("ForwardManag handle ERROR - IS BlockingError (ERROR_BLOCKING"
						+ "*) stopOrder.... STOP Group - STATUS_FAILED ...");
				// Sets retry to the original value plus one only below the limit; for branches
				// that already incremented, this writes the same value again.
				if (retry < ArchiveSharedDeviceCfg.getInstance().getForwardManagerRetryCnt()) {
					dto.setRetry(retry + 1);
				}

				// add order to the orders to retry in the Error retry thread
				ForwardManag.getInstance().addErrorGroups(dto, System.currentTimeMillis());
				// The order is registered with ForwardManag's error groups, stamped with the
				// current time, before its group is stopped.
				orderGroup.stopForwardGroup();
			}
		}
		// do NOT stop group
		else {
			// Every type not starting with ERROR_BLOCKING takes this path, including strings that
			// matched no branch above.
			hasIgnoreError = true;
		}

		dto.setRetry(dto.getRetry());
	}

	public static String isBlockingError(Throwable e, ArchiveLogMessage log) throws Exception {
		return isBlockingError(e, log, null);
	}

	/**
	 * Returns the handling type string: the group's default when the message is null or no
	 * configured text occurs in it. Otherwise it returns the type of the first matching entry, and
	 * with several matches which one wins depends on HashMap iteration order.
	 */
	public static String isBlockingError(Throwable e, ArchiveLogMessage log, String group) throws Exception {
		String msg = e.getMessage();
		String defaultBehavior = ForwardManag.getInstance().defaultErrorBehavior(group);
		if (msg == null) {
			log.addError("unable to handle is BlockingError  (Exception.getMessage == null) - return defaultBehavior "
					+ defaultBehavior);
			return defaultBehavior;
		}

		HashMap<String, NonBlockingForwardError> map = DcmDeviceCfg.getInstance().getListNonBlockingForwardErrors();
		log.warn("ForwardObj check if isBlockingError,  found '" + map.size()
				+ "' NonBlockingForwardErrors .... start to check ");
		Iterator it = map.keySet().iterator();
		NonBlockingForwardError nonBlockingError = null;
		while (it.hasNext()) {
			String errorName = it.next().toString();
			// Substring test, e.g. the message "Connection refused by host" matches an entry whose
			// text is "Connection refused".
			if (msg.indexOf(map.get(errorName).getNonBlockingErrorTxt()) != -1) {
				nonBlockingError = map.get(errorName);
				log.warn("ForwardObj check if isBlockingError, found NON BLOCKING ERROR '" + nonBlockingError + "'");
				break;
			}
			log.warn("ForwardObj check if isBlockingError, NO MATCH for NonBlocking ERRROR '" + errorName
					+ "' continue searching ....");
		}

		if (nonBlockingError != null) {
			return nonBlockingError.getErrorHandlingType();
		}

		log.addError("NO ignore ERROR found - return defaultBehavior " + defaultBehavior);
		return defaultBehavior;
	}

	private boolean hasError = false;

	public FQTimeLine getTimeLine() {
		return timeLine;
	}

	public void setTimeLine(FQTimeLine timeLine) {
		this.timeLine = timeLine;
	}

	public int getOrderIndex() {
		return orderIndex;
	}

	public int getDbErrorHandling() {
		return dbErrorHandling;
	}

	public boolean isHasError() {
		return hasError;
	}

	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		// Besides storing the time, this attaches a transaction timer named after group and type;
		// getTimer returns null until this is called.
		this.timer = log.addOrCreateTransactionTimer(
				"[SpiritFQ] handleOrder " + dto.getForwardGroup() + " / " + dto.getForwardType());
		this.startTime = startTime;
	}

}
