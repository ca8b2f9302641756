package com.lanbelor.dicom.service.util;

import com.lanbelor.dicom.service.scu.stgcmt.StgCmtItem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dcm4che.data.DcmElement;
import org.dcm4che.data.Dataset;
import org.dcm4che.dict.Tags;
import org.dcm4che.util.UIDGenerator;

/**
 * Keeps the open storage commitment requests of this process by Transaction UID, until their
 * N-EVENT-REPORT has been handled.
 */
public class DcmUtilities
{
	private static Map<String, MapStgCmtItems> stgcmt_requests = new ConcurrentHashMap<String, MapStgCmtItems>();

	/**
	 * Stores the items under a new Transaction UID and returns it.
	 */
	public static String saveStgCmt(MapStgCmtItems items)
	{
		String transaction_uid = UIDGenerator.getInstance().createUID();
		stgcmt_requests.put(transaction_uid, items);
		return transaction_uid;
	}

	public static MapStgCmtItems getStoredScmData(String transaction_uid)
	{
		return transaction_uid == null ? null : stgcmt_requests.get(transaction_uid);
	}

	public static void removeStgCmtData(String transaction_uid)
	{
		stgcmt_requests.remove(transaction_uid);
	}

	/**
	 * Marks the items of the event report: those in the Referenced SOP Sequence as committed,
	 * those in the Failed SOP Sequence as failed with their reason.
	 */
	public static void updateScmData(Dataset event_report, MapStgCmtItems items)
	{
		DcmElement committed = event_report.get(Tags.RefSOPSeq);
		for (int i = 0; committed != null && i < committed.vm(null); i++)
		{
			StgCmtItem item = items.get(committed.getItem(i).getString(Tags.RefSOPInstanceUID));
			if (item != null)
				item.setCommitted();
		}
		DcmElement failed = event_report.get(Tags.FailedSOPSeq);
		for (int i = 0; failed != null && i < failed.vm(null); i++)
		{
			StgCmtItem item = items.get(failed.getItem(i).getString(Tags.RefSOPInstanceUID));
			if (item != null)
				item.setFailed(failed.getItem(i).getInt(Tags.FailureReason, 0));
		}
	}
}
