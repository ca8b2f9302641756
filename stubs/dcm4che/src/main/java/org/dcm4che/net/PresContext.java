/*
 * Stand-in for dcm4che 1.x (not served by any registry): a presentation context item of an
 * association request (0x20: abstract syntax and proposed transfer syntaxes) or accept (0x21:
 * result and the transfer syntax chosen), PS3.8 9.3.2.2 and 9.3.3.2.
 */
package org.dcm4che.net;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PresContext {
    /**
     * This stub names only three of the PS3.8 result codes; user rejection (1) and no reason given
     * (2) have no constant here.
     */
    public static final int ACCEPTANCE = 0, ABSTRACT_SYNTAX_NOT_SUPPORTED = 3, TRANSFER_SYNTAXES_NOT_SUPPORTED = 4;

    private final int type;
    private final int pcid;
    private final int result;
    private final String asuid;
    private final List<String> tsuids;

    PresContext(int type, int pcid, int result, String asuid, String[] tsuids) {
        this.type = type;
        this.pcid = pcid;
        this.result = result;
        this.asuid = asuid;
        this.tsuids = new ArrayList<String>(Arrays.asList(tsuids));
    }

    public int pcid() {
        return pcid;
    }

    public int result() {
        return result;
    }

    public String getAbstractSyntaxUID() {
        return asuid;
    }

    public List<String> getTransferSyntaxUIDs() {
        return tsuids;
    }

    public String getTransferSyntaxUID() {
        return tsuids.isEmpty() ? null : tsuids.get(0);
    }

    void write(DataOutputStream out) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.write(new byte[] {(byte) pcid, 0, (byte) result, 0});
        if (asuid != null) {
            writeItem(d, 0x30, asuid);
        }
        for (String ts : tsuids) {
            writeItem(d, 0x40, ts);
        }
        writeItem(out, type, b.toByteArray());
    }

    static PresContext read(int type, byte[] item) throws IOException {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(item));
        int pcid = in.readUnsignedByte();
        in.readUnsignedByte();
        int result = in.readUnsignedByte();
        in.readUnsignedByte();
        String asuid = null;
        List<String> ts = new ArrayList<String>();
        while (in.available() > 0) {
            int subType = in.readUnsignedByte();
            in.readUnsignedByte();
            byte[] uid = new byte[in.readUnsignedShort()];
            in.readFully(uid);
            String s = new String(uid, StandardCharsets.US_ASCII).trim().replace("\0", "");
            if (subType == 0x30) {
                asuid = s;
            } else {
                ts.add(s);
            }
        }
        return new PresContext(type, pcid, result, asuid, ts.toArray(new String[0]));
    }

    static void writeItem(DataOutputStream out, int type, String uid) throws IOException {
        writeItem(out, type, uid.getBytes(StandardCharsets.US_ASCII));
    }

    static void writeItem(DataOutputStream out, int type, byte[] value) throws IOException {
        out.writeByte(type);
        out.writeByte(0);
        out.writeShort(value.length);
        out.write(value);
    }

    public String toString() {
        return "pc-" + pcid + " " + (asuid != null ? asuid : "result=" + result) + " " + tsuids;
    }
}
