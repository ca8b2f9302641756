/*
 * Drives one storage commitment request over one association. open connects and negotiates
 * presentation context 1 for the push model; sendStgCmt builds the N-ACTION from the items stored
 * under a Transaction UID and waits for its response; closeAssoc releases the association. Calls
 * must come in that order, and sendStgCmt before a successful open fails on the null association.
 */
package com.lanbelor.dicom.service.scu.stgcmt;

import com.lanbelor.dicom.service.cfg.AEDataBase;
import com.lanbelor.dicom.service.cfg.JallaTroSettings;
import com.lanbelor.dicom.service.util.DcmSrvSocketFac;
import com.lanbelor.dicom.service.util.DcmUtilities;
import com.lanbelor.dicom.service.util.MapStgCmtItems;

import java.io.IOException;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.dict.Tags;
import org.dcm4che.dict.UIDs;
import org.dcm4che.net.AAssociateAC;
import org.dcm4che.net.AAssociateRQ;
import org.dcm4che.net.ActiveAssociation;
import org.dcm4che.net.Association;
import org.dcm4che.net.AssociationFactory;
import org.dcm4che.net.Dimse;
import org.dcm4che.net.PDU;

/**
 * Storage commitment user (PS3.4 J): asks a provider with N-ACTION to commit the instances of a
 * stored request. The provider answers later with an N-EVENT-REPORT.
 */
public class StgCmtScu
{
	private AssociationFactory af = AssociationFactory.getInstance();
	private DcmObjectFactory dof = DcmObjectFactory.getInstance();
	private ActiveAssociation assoc = null;

	public void open(AEDataBase ae, String calling_aet, JallaTroSettings settings, DcmSrvSocketFac socket_factory) throws IOException
	{
		Association a = af.newRequestor(socket_factory.createSocket(ae));
		a.setAcTimeout(settings.getAcTimeout());
		AAssociateRQ rq = af.newAAssociateRQ();
		rq.setCalledAET(ae.getAet());
		rq.setCallingAET(calling_aet);
		rq.setMaxPDULength(settings.getMaxPDULength());
		rq.addPresContext(af.newPresContext(1, UIDs.StorageCommitmentPushModel,
				new String[] {UIDs.ExplicitVRLittleEndian, UIDs.ImplicitVRLittleEndian}));
		PDU ac;
		try
		{
			ac = a.connect(rq);
		}
		catch (IOException e)
		{
			// The socket is closed on a failed connect, and a failure to close is ignored so that
			// the connect exception is the one thrown.
			try
			{
				a.getSocket().close();
			}
			catch (IOException ignored)
			{
			}
			throw e;
		}
		// A PDU other than an accept, or an accept that refuses context 1, counts as a rejection.
		if (!(ac instanceof AAssociateAC) || a.getAcceptedTransferSyntaxUID(1) == null)
		{
			a.getSocket().close();
			throw new IOException("storage commitment not accepted by " + ae.getAet() + ": " + ac);
		}
		assoc = af.newActiveAssociation(a, null);
		assoc.start();
	}

	/**
	 * Sends the request stored under the Transaction UID and waits for its N-ACTION response.
	 */
	public void sendStgCmt(String transaction_uid) throws IOException, InterruptedException
	{
		MapStgCmtItems items = DcmUtilities.getStoredScmData(transaction_uid);
		Dataset ds = dof.newDataset();
		ds.putUI(Tags.TransactionUID, transaction_uid);
		ds.putSQ(Tags.RefSOPSeq);
		// Each stored item becomes one Referenced SOP Sequence item, so an empty store gives an
		// empty sequence.
		for (StgCmtItem item : items.values())
		{
			Dataset ref = ds.get(Tags.RefSOPSeq).addItem(dof.newDataset());
			ref.putUI(Tags.RefSOPClassUID, item.getSopClassUID());
			ref.putUI(Tags.RefSOPInstanceUID, item.getSopInstanceUID());
		}
		// Action type 1 requests storage commitment and is addressed to the well-known push model
		// SOP instance.
		Command cmd = dof.newCommand().initNActionRQ(assoc.getAssociation().nextMsgID(), UIDs.StorageCommitmentPushModel,
				UIDs.StorageCommitmentPushModelSOPInstance, 1);
		Dimse rsp = assoc.invoke(af.newDimse(1, cmd, ds)).get();
		// Only status 0 counts as success, so warning statuses also throw.
		if (rsp.getCommand().getStatus() != 0)
		{
			throw new IOException("storage commitment request failed: " + rsp.getCommand());
		}
	}

	public void closeAssoc() throws IOException, InterruptedException
	{
		if (assoc != null)
		{
			assoc.release(true);
			// Clearing the field makes a second close do nothing, and sending again needs a new
			// open.
			assoc = null;
		}
	}
}
