/*
 * Stand-in for dcm4che 1.x (not served by any registry): the common body of A-ASSOCIATE-RQ and
 * A-ASSOCIATE-AC (PS3.8 9.3.2, 9.3.3): AE titles, application context, presentation contexts and
 * the maximum PDU length in the user information.
 */
package org.dcm4che.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dcm4che.dict.UIDs;

public abstract class AAssociateRQAC extends PDU {
    static final String IMPLEMENTATION_CLASS_UID = "2.25.270270270270270270270270270270270270";

    private String calledAET = "ANY-SCP";
    private String callingAET = "ANY-SCU";
    private int maxPDULength = 16384;
    private final Map<Integer, PresContext> presContexts = new LinkedHashMap<Integer, PresContext>();

    AAssociateRQAC(int type) {
        super(type, null);
    }

    public String getCalledAET() {
        return calledAET;
    }

    public void setCalledAET(String aet) {
        calledAET = aet;
    }

    public String getCallingAET() {
        return callingAET;
    }

    public void setCallingAET(String aet) {
        callingAET = aet;
    }

    public int getMaxPDULength() {
        return maxPDULength;
    }

    public void setMaxPDULength(int maxPDULength) {
        this.maxPDULength = maxPDULength;
    }

    public void addPresContext(PresContext pc) {
        presContexts.put(pc.pcid(), pc);
    }

    public PresContext getPresContext(int pcid) {
        return presContexts.get(pcid);
    }

    public Collection<PresContext> listPresContext() {
        return new ArrayList<PresContext>(presContexts.values());
    }

    byte[] body() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeShort(1);
        out.writeShort(0);
        out.write(aet(calledAET));
        out.write(aet(callingAET));
        out.write(new byte[32]);
        PresContext.writeItem(out, 0x10, UIDs.DICOMApplicationContextName);
        for (PresContext pc : presContexts.values()) {
            pc.write(out);
        }
        // The user information carries only the maximum PDU length and the implementation class
        // UID, while the dcm4che 1.x class also carries an implementation version name,
        // asynchronous operations window, role selections and extended negotiation.
        ByteArrayOutputStream user = new ByteArrayOutputStream();
        DataOutputStream u = new DataOutputStream(user);
        PresContext.writeItem(u, 0x51, new byte[] {(byte) (maxPDULength >> 24), (byte) (maxPDULength >> 16),
                (byte) (maxPDULength >> 8), (byte) maxPDULength});
        PresContext.writeItem(u, 0x52, IMPLEMENTATION_CLASS_UID);
        PresContext.writeItem(out, 0x50, user.toByteArray());
        return b.toByteArray();
    }

    AAssociateRQAC parse(byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        in.skipNBytes(4);
        calledAET = readAET(in);
        callingAET = readAET(in);
        in.skipNBytes(32);
        while (in.available() > 0) {
            int itemType = in.readUnsignedByte();
            in.readUnsignedByte();
            byte[] item = new byte[in.readUnsignedShort()];
            in.readFully(item);
            if (itemType == 0x20 || itemType == 0x21) {
                addPresContext(PresContext.read(itemType, item));
            } else if (itemType == 0x50) {
                DataInputStream u = new DataInputStream(new ByteArrayInputStream(item));
                while (u.available() > 0) {
                    int subType = u.readUnsignedByte();
                    u.readUnsignedByte();
                    int len = u.readUnsignedShort();
                    // Only the maximum PDU length is kept from the peer's user information; every
                    // other sub-item, the implementation class UID included, is skipped.
                    if (subType == 0x51) {
                        maxPDULength = u.readInt();
                    } else {
                        u.skipNBytes(len);
                    }
                }
            }
        }
        return this;
    }

    private static byte[] aet(String aet) {
        byte[] b = String.format("%-16s", aet).getBytes(StandardCharsets.US_ASCII);
        return java.util.Arrays.copyOf(b, 16);
    }

    private static String readAET(DataInputStream in) throws IOException {
        byte[] b = new byte[16];
        in.readFully(b);
        return new String(b, StandardCharsets.US_ASCII).trim();
    }

    public String toString() {
        return getClass().getSimpleName() + " " + callingAET + "->" + calledAET + " " + presContexts.values();
    }
}
