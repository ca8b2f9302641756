/*
 * Stand-in for dcm4che 1.x (not served by any registry): the attributes of a dataset, command or
 * file meta information, ordered by tag, with their encoding in little endian (PS3.5 7).
 */
package org.dcm4che.data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.TreeMap;

import org.dcm4che.dict.Tags;
import org.dcm4che.dict.VRs;

/**
 * Here DcmObject is an abstract class that keeps the attributes in its own sorted map. In dcm4che
 * 1.x, DcmObject is an interface that Dataset and Command extend.
 */
public abstract class DcmObject {
    private final TreeMap<Integer, DcmElement> elements = new TreeMap<Integer, DcmElement>(Integer::compareUnsigned);

    public DcmElement get(int tag) {
        return elements.get(tag);
    }

    public boolean contains(int tag) {
        return elements.containsKey(tag);
    }

    public int size() {
        return elements.size();
    }

    public Iterator<DcmElement> iterator() {
        return elements.values().iterator();
    }

    public DcmElement remove(int tag) {
        return elements.remove(tag);
    }

    public SpecificCharacterSet getSpecificCharacterSet() {
        DcmElement e = get(Tags.SpecificCharacterSet);
        return SpecificCharacterSet.valueOf(e == null ? null : e.getString(0, null));
    }

    public String getString(int tag) {
        return getString(tag, 0);
    }

    public String getString(int tag, int index) {
        DcmElement e = get(tag);
        return e == null ? null : e.getString(index, getSpecificCharacterSet());
    }

    public String[] getStrings(int tag) {
        DcmElement e = get(tag);
        return e == null ? null : e.getStrings(getSpecificCharacterSet());
    }

    public int getInt(int tag, int defaultValue) {
        DcmElement e = get(tag);
        return e == null || e.vm(null) == 0 ? defaultValue : e.getInt(0);
    }

    public ByteBuffer getByteBuffer(int tag) {
        DcmElement e = get(tag);
        return e == null ? null : e.getByteBuffer();
    }

    DcmElement put(DcmElement e) {
        elements.put(e.tag(), e);
        return e;
    }

    /** Puts the value with the VR the dictionary gives the tag; null puts an empty value. */
    public DcmElement putXX(int tag, String value) {
        return putXX(tag, VRs.valueOf(tag), value);
    }

    public DcmElement putXX(int tag, int vr, String value) {
        return put(new DcmElement(tag, vr, encode(vr, value)));
    }

    public DcmElement putXX(int tag, ByteBuffer value) {
        return put(new DcmElement(tag, VRs.valueOf(tag), toBytes(value)));
    }

    public DcmElement putUS(int tag, int value) {
        return putXX(tag, VRs.US, "" + value);
    }

    public DcmElement putUI(int tag, String value) {
        return putXX(tag, VRs.UI, value);
    }

    public DcmElement putUI(int tag, String[] values) {
        return putXX(tag, VRs.UI, String.join("\\", values));
    }

    public DcmElement putAE(int tag, String value) {
        return putXX(tag, VRs.AE, value);
    }

    public DcmElement putOB(int tag, ByteBuffer value) {
        return put(new DcmElement(tag, VRs.OB, toBytes(value)));
    }

    public DcmElement putOB(int tag, byte[] value) {
        return put(new DcmElement(tag, VRs.OB, value));
    }

    public DcmElement putSQ(int tag) {
        return put(DcmElement.newSQ(tag));
    }

    /** Puts every attribute of the other object into this one; items are shared, not copied. */
    public void putAll(DcmObject other) {
        for (Iterator<DcmElement> it = other.iterator(); it.hasNext();) {
            put(it.next());
        }
    }

    private static byte[] toBytes(ByteBuffer value) {
        ByteBuffer b = value.duplicate();
        byte[] bytes = new byte[b.remaining()];
        b.get(bytes);
        return bytes;
    }

    private byte[] encode(int vr, String value) {
        if (value == null || value.length() == 0) {
            return new byte[0];
        }
        String[] v = value.split("\\\\");
        ByteBuffer bb;
        switch (vr) {
        case VRs.US: case VRs.SS:
            bb = ByteBuffer.allocate(2 * v.length).order(ByteOrder.LITTLE_ENDIAN);
            for (String s : v) bb.putShort((short) Integer.parseInt(s.trim()));
            return bb.array();
        case VRs.UL: case VRs.SL:
            bb = ByteBuffer.allocate(4 * v.length).order(ByteOrder.LITTLE_ENDIAN);
            for (String s : v) bb.putInt((int) Long.parseLong(s.trim()));
            return bb.array();
        case VRs.AT:
            bb = ByteBuffer.allocate(4 * v.length).order(ByteOrder.LITTLE_ENDIAN);
            for (String s : v) {
                int tag = (int) Long.parseLong(s.trim(), 16);
                bb.putShort((short) (tag >>> 16)).putShort((short) tag);
            }
            return bb.array();
        case VRs.FL:
            bb = ByteBuffer.allocate(4 * v.length).order(ByteOrder.LITTLE_ENDIAN);
            for (String s : v) bb.putFloat(Float.parseFloat(s.trim()));
            return bb.array();
        case VRs.FD:
            bb = ByteBuffer.allocate(8 * v.length).order(ByteOrder.LITTLE_ENDIAN);
            for (String s : v) bb.putDouble(Double.parseDouble(s.trim()));
            return bb.array();
        default:
            return getSpecificCharacterSet().encode(value);
        }
    }

    /** Writes the attributes; group lengths are left out. */
    void writeElements(OutputStream out, boolean explicitVR) throws IOException {
        for (DcmElement e : elements.values()) {
            if ((e.tag() & 0xFFFF) != 0) {
                writeElement(out, e, explicitVR);
            }
        }
    }

    /** Writes the attributes of one group behind its group length (gggg,0000). */
    void writeGroup(OutputStream out, int group, boolean explicitVR) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (DcmElement e : elements.values()) {
            if (e.tag() >>> 16 == group && (e.tag() & 0xFFFF) != 0) {
                writeElement(body, e, explicitVR);
            }
        }
        writeHeader(out, group << 16, VRs.UL, 4, explicitVR);
        writeInt(out, body.size());
        body.writeTo(out);
    }

    private static void writeElement(OutputStream out, DcmElement e, boolean explicitVR) throws IOException {
        if (e.hasItems()) {
            writeHeader(out, e.tag(), VRs.SQ, -1, explicitVR);
            for (int i = 0; i < e.vm(null); i++) {
                writeHeader(out, Tags.Item, VRs.NONE, -1, explicitVR);
                e.getItem(i).writeElements(out, explicitVR);
                writeHeader(out, Tags.ItemDelimitationItem, VRs.NONE, 0, explicitVR);
            }
            writeHeader(out, Tags.SeqDelimitationItem, VRs.NONE, 0, explicitVR);
        } else if (e.hasDataFragments()) {
            writeHeader(out, e.tag(), e.vr(), -1, explicitVR);
            for (byte[] f : e.getDataFragments()) {
                writeHeader(out, Tags.Item, VRs.NONE, f.length + (f.length & 1), explicitVR);
                out.write(f);
                if ((f.length & 1) != 0) out.write(0);
            }
            writeHeader(out, Tags.SeqDelimitationItem, VRs.NONE, 0, explicitVR);
        } else {
            byte[] v = e.getByteBuffer().array();
            int pad = v.length & 1;
            writeHeader(out, e.tag(), e.vr(), v.length + pad, explicitVR);
            out.write(v);
            if (pad != 0) {
                out.write(VRs.isStringValue(e.vr()) && e.vr() != VRs.UI ? ' ' : 0);
            }
        }
    }

    static void writeHeader(OutputStream out, int tag, int vr, int length, boolean explicitVR) throws IOException {
        writeShort(out, tag >>> 16);
        writeShort(out, tag);
        if (explicitVR && vr != VRs.NONE) {
            out.write(vr >> 8);
            out.write(vr);
            if (VRs.isLengthField16Bit(vr)) {
                writeShort(out, length);
                return;
            }
            writeShort(out, 0);
        }
        writeInt(out, length);
    }

    private static void writeShort(OutputStream out, int v) throws IOException {
        out.write(v);
        out.write(v >> 8);
    }

    private static void writeInt(OutputStream out, int v) throws IOException {
        writeShort(out, v);
        writeShort(out, v >> 16);
    }

    /** One line per attribute, items indented with '>'. */
    void dump(StringBuilder sb, String prefix) {
        for (DcmElement e : elements.values()) {
            sb.append(prefix).append(e).append(" #").append(e.length()).append(" [");
            if (e.hasItems() || e.hasDataFragments()) {
                sb.append(e.hasItems() ? e.vm(null) + " items" : e.getDataFragments().size() + " fragments").append("]\n");
                for (int i = 0; e.hasItems() && i < e.vm(null); i++) {
                    e.getItem(i).dump(sb, prefix + ">");
                }
                continue;
            }
            String v;
            if (e.vr() == VRs.OB || e.vr() == VRs.OW || e.vr() == VRs.UN || e.vr() == VRs.OF) {
                StringBuilder hex = new StringBuilder();
                byte[] b = e.getByteBuffer().array();
                for (int i = 0; i < Math.min(b.length, 16); i++) hex.append(String.format("%02X", b[i]));
                v = hex.toString();
            } else {
                v = String.join("\\", e.getStrings(getSpecificCharacterSet()));
            }
            sb.append(v.length() > 64 ? v.substring(0, 64) + "..." : v).append("]\n");
        }
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        dump(sb, "");
        return sb.toString();
    }
}
