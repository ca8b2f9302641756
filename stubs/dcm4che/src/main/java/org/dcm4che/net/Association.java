/*
 * Stand-in for dcm4che 1.x (not served by any registry): one DICOM association over a socket
 * (PS3.8): negotiation, DIMSE messages in P-DATA-TF PDUs split into PDVs no longer than the peer
 * accepts, release and abort.
 */
package org.dcm4che.net;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmEncodeParam;
import org.dcm4che.data.DcmObjectFactory;

public class Association {
    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    private final boolean requestor;
    private AAssociateRQ rq;
    private AAssociateAC ac;
    private int acTimeout;
    private int msgID;
    /** PDVs read but not yet used: pcid, control header, data */
    private final LinkedList<Object[]> pdvs = new LinkedList<Object[]>();
    private final Map<String, Object> properties = new ConcurrentHashMap<String, Object>();

    Association(Socket socket, boolean requestor) throws IOException {
        this.socket = socket;
        this.requestor = requestor;
        this.in = new DataInputStream(socket.getInputStream());
        this.out = new BufferedOutputStream(socket.getOutputStream());
    }

    public void setAcTimeout(int ms) {
        acTimeout = ms;
    }

    /** Sends the request and returns the answer: AAssociateAC, AAssociateRJ or an abort. */
    public PDU connect(AAssociateRQ rq) throws IOException {
        this.rq = rq;
        rq.write(out);
        socket.setSoTimeout(acTimeout);
        PDU pdu = PDU.read(in);
        socket.setSoTimeout(0);
        if (pdu instanceof AAssociateAC) {
            ac = (AAssociateAC) pdu;
        }
        return pdu;
    }

    AAssociateRQ readAssociateRQ() throws IOException {
        PDU pdu = PDU.read(in);
        if (!(pdu instanceof AAssociateRQ)) {
            throw new IOException("expected A-ASSOCIATE-RQ, got PDU type " + pdu.type);
        }
        return rq = (AAssociateRQ) pdu;
    }

    void answer(PDU rsp) throws IOException {
        if (rsp instanceof AAssociateAC) {
            ac = (AAssociateAC) rsp;
        }
        rsp.write(out);
    }

    public AAssociateRQ getAAssociateRQ() {
        return rq;
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public void putProperty(String key, Object value) {
        properties.put(key, value);
    }

    public Socket getSocket() {
        return socket;
    }

    public String getCalledAET() {
        return rq.getCalledAET();
    }

    public String getCallingAET() {
        return rq.getCallingAET();
    }

    public String getAcceptedTransferSyntaxUID(int pcid) {
        PresContext pc = ac == null ? null : ac.getPresContext(pcid);
        return pc != null && pc.result() == PresContext.ACCEPTANCE ? pc.getTransferSyntaxUID() : null;
    }

    /** The accepted context proposed for the abstract syntax with the given transfer syntax. */
    public PresContext getAcceptedPresContext(String asuid, String tsuid) {
        for (PresContext pc : rq.listPresContext()) {
            if (pc.getAbstractSyntaxUID().equals(asuid) && tsuid.equals(getAcceptedTransferSyntaxUID(pc.pcid()))) {
                return ac.getPresContext(pc.pcid());
            }
        }
        return null;
    }

    public synchronized int nextMsgID() {
        return ++msgID;
    }

    /** Sends the command, then the dataset in the context's transfer syntax. */
    public synchronized void write(Dimse dimse) throws IOException {
        int peerMax = requestor ? ac.getMaxPDULength() : rq.getMaxPDULength();
        // This stub caps every PDV at 16384 bytes of PDU whatever the peer accepts, and a peer
        // maximum of 0, which PS3.8 reads as no limit, gets the same cap, so each PDV carries at
        // most 16378 bytes of data.
        int max = (peerMax == 0 ? 16384 : Math.min(peerMax, 16384)) - 6;
        ByteArrayOutputStream cmd = new ByteArrayOutputStream();
        dimse.getCommand().write(cmd);
        writePDVs(dimse.pcid(), cmd.toByteArray(), true, max);
        String tsuid = getAcceptedTransferSyntaxUID(dimse.pcid());
        ByteArrayOutputStream ds = new ByteArrayOutputStream();
        if (dimse.getDataset() != null) {
            dimse.getDataset().writeDataset(ds, DcmEncodeParam.valueOf(tsuid));
        } else if (dimse.getDataSource() != null) {
            dimse.getDataSource().writeTo(ds, tsuid);
        }
        if (ds.size() > 0) {
            writePDVs(dimse.pcid(), ds.toByteArray(), false, max);
        }
        out.flush();
    }

    private void writePDVs(int pcid, byte[] data, boolean command, int max) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        int off = 0;
        do {
            int n = Math.min(max, data.length - off);
            boolean last = off + n == data.length;
            d.writeByte(PDU.P_DATA_TF);
            d.writeByte(0);
            d.writeInt(n + 6);
            d.writeInt(n + 2);
            d.writeByte(pcid);
            d.writeByte((command ? 1 : 0) | (last ? 2 : 0));
            d.write(data, off, n);
            off += n;
        } while (off < data.length);
    }

    /** The next message; null once the association is released. */
    Dimse read() throws IOException {
        ByteArrayOutputStream cmdBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream dsBytes = new ByteArrayOutputStream();
        Command cmd = null;
        while (true) {
            while (pdvs.isEmpty()) {
                PDU pdu = PDU.read(in);
                switch (pdu.type) {
                case PDU.P_DATA_TF:
                    DataInputStream b = new DataInputStream(new ByteArrayInputStream(pdu.body));
                    while (b.available() > 0) {
                        byte[] pdv = new byte[b.readInt() - 2];
                        int pcid = b.readUnsignedByte();
                        int mch = b.readUnsignedByte();
                        b.readFully(pdv);
                        pdvs.add(new Object[] {pcid, mch, pdv});
                    }
                    break;
                case PDU.A_RELEASE_RQ:
                    new PDU(PDU.A_RELEASE_RP, new byte[4]).write(out);
                    return null;
                case PDU.A_RELEASE_RP:
                    return null;
                default:
                    // This stub sends nothing back on a PDU it does not expect and only ends
                    // reading with an IOException, whereas PS3.8 answers such a PDU with an
                    // A-ABORT.
                    throw new IOException("association aborted (PDU type " + pdu.type + ")");
                }
            }
            Object[] pdv = pdvs.removeFirst();
            int pcid = (Integer) pdv[0];
            int mch = (Integer) pdv[1];
            ((mch & 1) != 0 ? cmdBytes : dsBytes).write((byte[]) pdv[2]);
            if ((mch & 2) == 0) {
                continue;
            }
            if ((mch & 1) != 0) {
                cmd = DcmObjectFactory.getInstance().newCommand();
                cmd.read(new ByteArrayInputStream(cmdBytes.toByteArray()));
                if (cmd.hasDataset()) {
                    continue;
                }
                return new Dimse(pcid, cmd, null, null, getAcceptedTransferSyntaxUID(pcid));
            }
            Dataset ds = DcmObjectFactory.getInstance().newDataset();
            ds.readDataset(new ByteArrayInputStream(dsBytes.toByteArray()), getAcceptedTransferSyntaxUID(pcid));
            return new Dimse(pcid, cmd, ds, null, getAcceptedTransferSyntaxUID(pcid));
        }
    }

    void writeReleaseRQ() throws IOException {
        new PDU(PDU.A_RELEASE_RQ, new byte[4]).write(out);
    }

    void close() {
        try {
            socket.close();
        } catch (IOException e) {
        }
    }
}
