/*
 * Runs a DICOM C-FIND as requestor. openAssociation takes a socket from the socket factory,
 * proposes one presentation context (ID 1) for the SOP class with the one transfer syntax, and
 * starts the accepted association. doCFindAsync sends queries on it, and closeAssoc releases it,
 * so calls go open, query, close.
 */
package com.melvitro.forward.send;

import com.melvitro.archive.config.network.JallaTroSettings;
import com.melvitro.archive.dicom.dcmsrv.DcmSrvSocketFac;
import com.melvitro.archive.log.ArchiveLogMessage;

import config.AEData;

import java.io.IOException;

import org.dcm4che.data.Command;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.data.Dataset;
import org.dcm4che.net.AAssociateAC;
import org.dcm4che.net.AAssociateRQ;
import org.dcm4che.net.ActiveAssociation;
import org.dcm4che.net.Association;
import org.dcm4che.net.AssociationFactory;
import org.dcm4che.net.FutureRSP;
import org.dcm4che.net.PDU;

/**
 * A C-FIND to a remote AE: opens an association proposing the SOP class in the transfer syntax,
 * sends the query and gives the future of its responses.
 */
public class DcmCFind {

	private final AssociationFactory af = AssociationFactory.getInstance();
	private final DcmSrvSocketFac sockFac;
	private final String sopClassUID, transferSyntaxUID;
	private final ArchiveLogMessage log;
	/**
	 * Null until openAssociation succeeds and again after closeAssoc; doCFindAsync dereferences it
	 * without a check.
	 */
	private ActiveAssociation assoc;

	public DcmCFind(DcmSrvSocketFac sockFac, String sopClassUID, String transferSyntaxUID, Object listener, ArchiveLogMessage log) {
		this.sockFac = sockFac;
		this.sopClassUID = sopClassUID;
		this.transferSyntaxUID = transferSyntaxUID;
		this.log = log;
	}

	public void openAssociation(AEData aeData, JallaTroSettings connectSettings, String callingAet) throws Exception {
		Association a = af.newRequestor(sockFac.createSocket(aeData, log));
		a.setAcTimeout(connectSettings.getAcTimout());
		AAssociateRQ rq = af.newAAssociateRQ();
		rq.setCalledAET(aeData.getAet());
		rq.setCallingAET(callingAet);
		rq.addPresContext(af.newPresContext(1, sopClassUID, new String[] { transferSyntaxUID }));
		PDU ac;
		try {
			ac = a.connect(rq);
		} catch (Exception e) {
			// A failed connect closes the socket before rethrowing; an error while closing is
			// ignored, so the caller sees the connect error.
			try {
				a.getSocket().close();
			} catch (IOException ignore) {
			}
			throw e;
		}
		// Any reply other than an acceptance, such as a reject, closes the socket and fails with
		// that PDU in the message.
		if (!(ac instanceof AAssociateAC)) {
			a.getSocket().close();
			throw new IOException("C-FIND association refused by " + aeData + ": " + ac);
		}
		assoc = af.newActiveAssociation(a, null);
		assoc.start();
		log.addFine("C-FIND association open to " + aeData);
	}

	public FutureRSP doCFindAsync(Dataset keys) throws IOException {
		// The message ID comes from the association's counter, and the DIMSE goes on context 1,
		// the only one proposed; invoke returns the future without waiting for responses.
		Command cmd = DcmObjectFactory.getInstance().newCommand().initCFindRQ(assoc.getAssociation().nextMsgID(), sopClassUID, 0);
		return assoc.invoke(af.newDimse(1, cmd, keys));
	}

	public void closeAssoc() throws Exception {
		if (assoc != null)
			assoc.release(true);
		assoc = null;
	}
}
