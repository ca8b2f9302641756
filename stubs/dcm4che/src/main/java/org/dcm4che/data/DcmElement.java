/*
 * Stand-in for dcm4che 1.x (not served by any registry): one attribute. A plain value is kept as
 * its little endian bytes, a sequence (SQ) as its items, encapsulated pixel data as its fragments.
 */
package org.dcm4che.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.dcm4che.dict.VRs;

/**
 * Here DcmElement is a concrete class holding the value, items or fragments itself. In dcm4che
 * 1.x, DcmElement is an interface with separate implementations.
 */
public class DcmElement {
    private final int tag;
    private final int vr;
    private final byte[] value;
    private final List<Dataset> items;
    private final List<byte[]> fragments;

    DcmElement(int tag, int vr, byte[] value) {
        this(tag, vr, value, null, null);
    }

    DcmElement(int tag, int vr, byte[] value, List<Dataset> items, List<byte[]> fragments) {
        this.tag = tag;
        this.vr = vr;
        this.value = value;
        this.items = items;
        this.fragments = fragments;
    }

    static DcmElement newSQ(int tag) {
        return new DcmElement(tag, VRs.SQ, null, new ArrayList<Dataset>(), null);
    }

    public int tag() {
        return tag;
    }

    public int vr() {
        return vr;
    }

    public boolean hasItems() {
        return items != null;
    }

    public boolean hasDataFragments() {
        return fragments != null;
    }

    /** Fragments of encapsulated pixel data; the first is the basic offset table. */
    public List<byte[]> getDataFragments() {
        return fragments;
    }

    /** Number of values: items of a sequence, backslash-separated texts, or binary numbers. */
    public int vm(SpecificCharacterSet cs) {
        if (items != null) {
            return items.size();
        }
        if (fragments != null || value.length == 0) {
            return fragments != null ? 1 : 0;
        }
        switch (vr) {
        case VRs.US: case VRs.SS:
            return value.length / 2;
        case VRs.UL: case VRs.SL: case VRs.FL: case VRs.AT:
            return value.length / 4;
        case VRs.FD:
            return value.length / 8;
        case VRs.OB: case VRs.OW: case VRs.OF: case VRs.UN:
            return 1;
        default:
            return getStrings(cs).length;
        }
    }

    public Dataset getItem() {
        return getItem(0);
    }

    public Dataset getItem(int index) {
        return items == null || index >= items.size() ? null : items.get(index);
    }

    public Dataset addItem(Dataset item) {
        items.add(item);
        return item;
    }

    public int length() {
        return value == null ? -1 : value.length;
    }

    public ByteBuffer getByteBuffer() {
        return value == null ? null : ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** The values as text: numbers of binary VRs in decimal, texts without their padding. */
    public String[] getStrings(SpecificCharacterSet cs) {
        if (value == null || value.length == 0) {
            return new String[0];
        }
        ByteBuffer bb = getByteBuffer();
        int n = vr == VRs.US || vr == VRs.SS ? 2 : vr == VRs.FD ? 8 : 4;
        String[] s;
        switch (vr) {
        case VRs.US: case VRs.SS: case VRs.UL: case VRs.SL: case VRs.FL: case VRs.FD: case VRs.AT:
            s = new String[value.length / n];
            for (int i = 0; i < s.length; i++) {
                switch (vr) {
                case VRs.US: s[i] = "" + (bb.getShort(i * n) & 0xFFFF); break;
                case VRs.SS: s[i] = "" + bb.getShort(i * n); break;
                case VRs.UL: s[i] = "" + (bb.getInt(i * n) & 0xFFFFFFFFL); break;
                case VRs.SL: s[i] = "" + bb.getInt(i * n); break;
                case VRs.FL: s[i] = "" + bb.getFloat(i * n); break;
                case VRs.FD: s[i] = "" + bb.getDouble(i * n); break;
                default: s[i] = String.format("%08X", bb.getInt(i * n) << 16 | bb.getInt(i * n) >>> 16);
                }
            }
            return s;
        default:
            String text = (cs == null ? SpecificCharacterSet.valueOf(null) : cs).decode(value);
            s = vr == VRs.LT || vr == VRs.ST || vr == VRs.UT ? new String[] {text} : text.split("\\\\", -1);
            for (int i = 0; i < s.length; i++) {
                s[i] = s[i].replaceAll("[\\s\\x00]+$", "");
                if (vr != VRs.LT && vr != VRs.ST && vr != VRs.UT) {
                    s[i] = s[i].trim();
                }
            }
            return s;
        }
    }

    public String getString(int index, SpecificCharacterSet cs) {
        String[] s = getStrings(cs);
        return index < s.length ? s[index] : null;
    }

    public int getInt(int index) {
        String s = getString(index, null);
        return s == null || s.length() == 0 ? 0 : (int) Long.parseLong(s);
    }

    public String toString() {
        return String.format("(%04X,%04X) %s", tag >>> 16, tag & 0xFFFF, VRs.toString(vr));
    }
}
