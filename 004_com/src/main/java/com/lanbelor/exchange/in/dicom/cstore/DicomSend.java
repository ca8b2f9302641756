/*
 * Reads every file into a dataset before connecting and builds one association request with a
 * presentation context per distinct SOP class and transfer syntax pair. It then opens a plain or
 * TLS socket, negotiates, and sends each dataset with C-STORE on the context of its pair, waiting
 * for each response before the next. Each outcome, along with the association, the release or an
 * error, becomes a line in cstore.log. The log is opened first and closed in finally, together
 * with the socket.
 */
package com.lanbelor.exchange.in.dicom.cstore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.data.FileFormat;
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
 * Sends DICOM files with C-STORE over one association and writes what happened to each into
 * cstore.log in the working directory, which CStore reads back.
 */
public class DicomSend {
    private String host;
    private int port;
    private String called;
    private String calling;
    private boolean secure;

    private AssociationFactory af = AssociationFactory.getInstance();
    private DcmObjectFactory dof = DcmObjectFactory.getInstance();

    public DicomSend(String host, int port, String called, String calling, boolean secure) {
        this.host = host;
        this.port = port;
        this.called = called;
        this.calling = calling;
        this.secure = secure;
    }

    /**
     * Throws when a file cannot be read or the association is refused; a refused instance is
     * logged and the others are still sent.
     */
    public void send(File[] files) throws Exception {
        PrintWriter log = new PrintWriter(new FileWriter("cstore.log"));
        Socket socket = null;
        try {
            List<Dataset> datasets = new ArrayList<Dataset>();
            // one presentation context per SOP class and transfer syntax; uncompressed data may
            // also go in the little endian syntaxes
            Map<String, Integer> pcids = new LinkedHashMap<String, Integer>();
            AAssociateRQ rq = af.newAAssociateRQ();
            rq.setCalledAET(called);
            rq.setCallingAET(calling);
            for (File f : files) {
                Dataset ds = dof.newDataset();
                InputStream in = new FileInputStream(f);
                try {
                    ds.readFile(in, FileFormat.DICOM_FILE, -1);
                } finally {
                    in.close();
                }
                datasets.add(ds);
                // The key joins SOP class and transfer syntax with a bar, so two images of one
                // class in one syntax share a key and one presentation context.
                String key = ds.getString(Tags.SOPClassUID) + "|" + ds.getFileMetaInfo().getTransferSyntaxUID();
                if (!pcids.containsKey(key)) {
                    int pcid = rq.nextPCID();
                    String ts = ds.getFileMetaInfo().getTransferSyntaxUID();
                    // A transfer syntax under the 1.2.840.10008.1.2.4. prefix is offered alone.
                    // Any other syntax is offered with explicit and implicit VR little endian as
                    // well, so the peer may accept one of those instead.
                    rq.addPresContext(af.newPresContext(pcid, ds.getString(Tags.SOPClassUID), ts.startsWith("1.2.840.10008.1.2.4.")
                            ? new String[] {ts} : new String[] {ts, UIDs.ExplicitVRLittleEndian, UIDs.ImplicitVRLittleEndian}));
                    pcids.put(key, pcid);
                }
            }

            // With secure set, the socket comes from the default SSL factory, which uses the JVM's
            // default SSL context for keys and trust.
            socket = secure ? SSLSocketFactory.getDefault().createSocket(host, port) : new Socket(host, port);
            if (secure) {
                SSLParameters params = ((SSLSocket) socket).getSSLParameters();
                // The HTTPS identification algorithm makes the handshake check the name in the
                // peer's certificate against host.
                params.setEndpointIdentificationAlgorithm("HTTPS");
                ((SSLSocket) socket).setSSLParameters(params);
            }
            Association assoc = af.newRequestor(socket);
            // The wait for the association answer is limited to 5000 ms.
            assoc.setAcTimeout(5000);
            PDU ac = assoc.connect(rq);
            // Any answer other than an accept ends the send before a single file goes out.
            if (!(ac instanceof AAssociateAC)) {
                socket.close();
                throw new IOException(called + "@" + host + ":" + port + " refused the association: " + ac);
            }
            log.println("association " + calling + " -> " + called + "@" + host + ":" + port);
            ActiveAssociation active = af.newActiveAssociation(assoc, null);
            active.start();
            for (int i = 0; i < files.length; i++) {
                Dataset ds = datasets.get(i);
                // The same key as when the request was built finds the context id. Datasets share
                // indexes with files because they were added in file order.
                int pcid = pcids.get(ds.getString(Tags.SOPClassUID) + "|" + ds.getFileMetaInfo().getTransferSyntaxUID());
                String iuid = ds.getString(Tags.SOPInstanceUID);
                // A null accepted syntax means the peer turned that context down, so the file is
                // logged and skipped while the rest continue.
                if (assoc.getAcceptedTransferSyntaxUID(pcid) == null) {
                    log.println("not sent " + files[i] + " " + iuid + ": presentation context not accepted");
                    continue;
                }
                Command cmd = dof.newCommand().initCStoreRQ(assoc.nextMsgID(), ds.getString(Tags.SOPClassUID), iuid, 0);
                // get blocks until the response has arrived, so stores run one at a time.
                Dimse rsp = active.invoke(af.newDimse(pcid, cmd, ds)).get();
                int status = rsp.getCommand().getStatus();
                // Only status 0 is logged as stored; any other status is logged as failed, in hex,
                // so 42752 is written as a700.
                log.println((status == 0 ? "stored " : "failed ") + files[i] + " " + iuid + " status "
                        + Integer.toHexString(status));
            }
            active.release(true);
            log.println("released");
        } catch (Exception e) {
            log.println("error " + e);
            // The error is logged and rethrown unchanged.
            throw e;
        } finally {
            log.close();
            // The socket is closed on every path; closing an already closed socket has no effect,
            // and errors on close are dropped.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
