/*
 * Stand-in for a DICOM archive that provides storage commitment (PS3.4 J), which no package on
 * this machine offers: a C-STORE provider that keeps the instances it receives as files, and a
 * storage commitment provider that answers each N-ACTION request, then reports on a new
 * association to the requester which of the instances it holds (committed) and which it does not
 * (failed, no such object instance). Requesters are reached at the addresses it is given per AE
 * title.
 */
package stubs.stgcmtpeer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmElement;
import org.dcm4che.data.DcmEncodeParam;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.dict.Status;
import org.dcm4che.dict.Tags;
import org.dcm4che.dict.UIDs;
import org.dcm4che.net.AAssociateAC;
import org.dcm4che.net.AAssociateRQ;
import org.dcm4che.net.AcceptorPolicy;
import org.dcm4che.net.ActiveAssociation;
import org.dcm4che.net.Association;
import org.dcm4che.net.AssociationFactory;
import org.dcm4che.net.DcmServiceBase;
import org.dcm4che.net.DcmServiceException;
import org.dcm4che.net.Dimse;
import org.dcm4che.server.DcmHandler;
import org.dcm4che.server.Server;
import org.dcm4che.server.ServerFactory;

public class StorageCommitmentPeer extends DcmServiceBase {
    private static final String[] TS = {UIDs.ExplicitVRLittleEndian, UIDs.ImplicitVRLittleEndian};
    private static final int NO_SUCH_OBJECT_INSTANCE = 0x0112;

    private final AssociationFactory af = AssociationFactory.getInstance();
    private final String aet;
    private final File dir;
    /** requester AE title -> host:port */
    private final Map<String, String> requesters;
    /** SOP instance UID -> file of each instance received */
    private final Map<String, File> stored = new ConcurrentHashMap<String, File>();
    private Server server;

    public StorageCommitmentPeer(String aet, File dir, Map<String, String> requesters) {
        this.aet = aet;
        this.dir = dir;
        this.requesters = requesters;
    }

    /** Listens on the port, 0 for a free one; returns the port. */
    public int start(int port) throws IOException {
        AcceptorPolicy policy = af.newAcceptorPolicy();
        policy.addCalledAET(aet);
        for (String cuid : new String[] {UIDs.Verification, UIDs.StorageCommitmentPushModel,
                UIDs.SecondaryCaptureImageStorage}) {
            policy.putPresContext(cuid, TS);
        }
        DcmHandler handler = ServerFactory.getInstance().newDcmHandler(policy, af.newDcmServiceRegistry());
        handler.getDcmServiceRegistry().bind(UIDs.Verification, this);
        handler.getDcmServiceRegistry().bind(UIDs.StorageCommitmentPushModel, this);
        handler.getDcmServiceRegistry().bind(UIDs.SecondaryCaptureImageStorage, this);
        server = ServerFactory.getInstance().newServer(handler);
        server.setPort(port);
        server.start();
        return server.getPort();
    }

    public void stop() {
        server.stop();
    }

    protected void doCStore(ActiveAssociation assoc, Dimse rq, Command rspCmd) throws IOException {
        Dataset ds = rq.getDataset();
        String tsuid = assoc.getAssociation().getAcceptedTransferSyntaxUID(rq.pcid());
        ds.setFileMetaInfo(DcmObjectFactory.getInstance().newFileMetaInfo(ds, tsuid));
        File f = new File(dir, ds.getString(Tags.SOPInstanceUID) + ".dcm");
        OutputStream out = new FileOutputStream(f);
        try {
            ds.writeFile(out, DcmEncodeParam.valueOf(tsuid));
        } finally {
            out.close();
        }
        stored.put(ds.getString(Tags.SOPInstanceUID), f);
    }

    protected Dataset doNAction(ActiveAssociation assoc, Dimse rq, Command rspCmd) throws DcmServiceException {
        final Dataset action = rq.getDataset();
        final String requester = assoc.getAssociation().getCallingAET();
        if (action == null || action.getString(Tags.TransactionUID) == null || !requesters.containsKey(requester)) {
            throw new DcmServiceException(Status.ProcessingFailure, "no transaction UID, or requester " + requester + " unknown");
        }
        Thread report = new Thread(() -> {
            try {
                report(requester, action);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "stgcmt-report");
        report.start();
        return null;
    }

    private void report(String requester, Dataset action) throws Exception {
        DcmObjectFactory dof = DcmObjectFactory.getInstance();
        Dataset ds = dof.newDataset();
        ds.putUI(Tags.TransactionUID, action.getString(Tags.TransactionUID));
        DcmElement refs = action.get(Tags.RefSOPSeq);
        boolean failures = false;
        for (int i = 0; refs != null && i < refs.vm(null); i++) {
            Dataset ref = refs.getItem(i);
            // An instance counts as held only if this process received it by C-STORE since it
            // started, because the map is filled nowhere else; files left in the directory from an
            // earlier run are not looked at, and the referenced SOP class is not compared with the
            // stored one.
            boolean held = stored.containsKey(ref.getString(Tags.RefSOPInstanceUID));
            int seq = held ? Tags.RefSOPSeq : Tags.FailedSOPSeq;
            if (ds.get(seq) == null) {
                ds.putSQ(seq);
            }
            Dataset item = ds.get(seq).addItem(dof.newDataset());
            item.putUI(Tags.RefSOPClassUID, ref.getString(Tags.RefSOPClassUID));
            item.putUI(Tags.RefSOPInstanceUID, ref.getString(Tags.RefSOPInstanceUID));
            if (!held) {
                // This is the only failure reason the stub ever reports, whatever the cause, so a
                // requester is never told of any other kind of failure.
                item.putUS(Tags.FailureReason, NO_SUCH_OBJECT_INSTANCE);
                failures = true;
            }
        }
        String[] address = requesters.get(requester).split(":");
        // The report always goes over a new association that the stub opens to the address listed
        // for the requester; storage commitment also lets a provider send it on the association
        // that carried the N-ACTION, which this stub never does.
        Association a = af.newRequestor(new Socket(address[0], Integer.parseInt(address[1])));
        a.setAcTimeout(5000);
        AAssociateRQ rq = af.newAAssociateRQ();
        rq.setCalledAET(requester);
        rq.setCallingAET(aet);
        rq.addPresContext(af.newPresContext(1, UIDs.StorageCommitmentPushModel, TS));
        if (!(a.connect(rq) instanceof AAssociateAC)) {
            a.getSocket().close();
            throw new IOException(requester + " refused the storage commitment report");
        }
        ActiveAssociation active = af.newActiveAssociation(a, null);
        active.start();
        Command cmd = dof.newCommand().initNEventReportRQ(a.nextMsgID(), UIDs.StorageCommitmentPushModel,
                UIDs.StorageCommitmentPushModelSOPInstance, failures ? 2 : 1);
        active.invoke(af.newDimse(1, cmd, ds)).get();
        active.release(true);
    }

    /** AET PORT DIR [REQUESTER_AET=HOST:PORT ...] */
    public static void main(String[] args) throws Exception {
        Map<String, String> requesters = new ConcurrentHashMap<String, String>();
        for (int i = 3; i < args.length; i++) {
            requesters.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
        }
        int port = new StorageCommitmentPeer(args[0], new File(args[2]), requesters).start(Integer.parseInt(args[1]));
        System.out.println(args[0] + " listens on port " + port);
        Thread.currentThread().join();
    }
}
