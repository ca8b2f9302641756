/*
 * Stand-in for dcm4che 1.x (not served by any registry): reads a DICOM file or a bare dataset in
 * implicit or explicit VR little endian (PS3.5 7, PS3.10 7), with sequences and encapsulated
 * pixel data of defined or undefined length, and hands the attributes to a DcmHandler.
 */
package org.dcm4che.data;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.dcm4che.dict.Tags;
import org.dcm4che.dict.UIDs;
import org.dcm4che.dict.VRs;

public class DcmParser {
    private static final int UNDEFINED = -1;

    private final PushbackInputStream in;
    private DcmHandler handler;
    private int readTag;
    private int readVR;
    private int readLength;

    DcmParser(InputStream in) {
        this.in = new PushbackInputStream(in, 132);
    }

    public void setDcmHandler(DcmHandler handler) {
        this.handler = handler;
    }

    /** Tag, VR and length of the attribute the parse stopped at; its value is next in the stream. */
    public int getReadTag() {
        return readTag;
    }

    public int getReadVR() {
        return readVR;
    }

    public int getReadLength() {
        return readLength;
    }

    public InputStream getInputStream() {
        return in;
    }

    /**
     * Reads the file meta information, if any, then the dataset in the transfer syntax it names
     * (implicit VR little endian without it), up to the first attribute whose tag is not below
     * stopTag (read as unsigned, so -1 reads all). Returns the transfer syntax read.
     */
    public String parseDcmFile(FileFormat format, int stopTag) throws IOException {
        byte[] head = new byte[132];
        int n = in.readNBytes(head, 0, head.length);
        FileMetaInfo fmi = null;
        if (n == 132 && new String(head, 128, 4, StandardCharsets.US_ASCII).equals("DICM")) {
            fmi = new FileMetaInfo();
        } else {
            in.unread(head, 0, n);
            if (n >= 2 && head[0] == 2 && head[1] == 0) {
                fmi = new FileMetaInfo();
            }
        }
        String tsuid = UIDs.ImplicitVRLittleEndian;
        if (fmi != null) {
            while (true) {
                byte[] tag = in.readNBytes(4);
                in.unread(tag);
                if (tag.length < 4 || tag[0] != 2 || tag[1] != 0) {
                    break;
                }
                fmi.put(readElement(in, readTag(in), true));
            }
            tsuid = fmi.getTransferSyntaxUID();
            handler.setFileMetaInfo(fmi);
        }
        parseDataset(tsuid, stopTag);
        return tsuid;
    }

    /** Reads a bare dataset in the given transfer syntax, up to stopTag. */
    public void parseDataset(String tsuid, int stopTag) throws IOException {
        if (UIDs.ExplicitVRBigEndian.equals(tsuid) || "1.2.840.10008.1.2.1.99".equals(tsuid)) {
            throw new IOException("transfer syntax not supported: " + tsuid);
        }
        parseDataset(in, !UIDs.ImplicitVRLittleEndian.equals(tsuid), stopTag, handler);
    }

    /** Reads attributes to the end of the stream, an item delimiter, or the stop tag. */
    private void parseDataset(PushbackInputStream in, boolean explicitVR, int stopTag, DcmHandler h) throws IOException {
        while (true) {
            if (atEnd(in)) {
                return;
            }
            int tag = readTag(in);
            if (tag == Tags.ItemDelimitationItem) {
                readInt(in);
                return;
            }
            if (Integer.compareUnsigned(tag, stopTag) >= 0) {
                readHeader(in, tag, explicitVR);
                return;
            }
            h.putElement(readElement(in, tag, explicitVR));
        }
    }

    private void readHeader(InputStream in, int tag, boolean explicitVR) throws IOException {
        readTag = tag;
        if (tag >>> 16 == 0xFFFE) {
            readVR = VRs.NONE;
            readLength = readInt(in);
        } else if (explicitVR) {
            readVR = (in.read() << 8) | in.read();
            if (VRs.isLengthField16Bit(readVR)) {
                readLength = readShort(in);
            } else {
                readShort(in);
                readLength = readInt(in);
            }
        } else {
            readVR = VRs.valueOf(tag);
            readLength = readInt(in);
        }
    }

    private DcmElement readElement(PushbackInputStream in, int tag, boolean explicitVR) throws IOException {
        readHeader(in, tag, explicitVR);
        int vr = readVR;
        int length = readLength;
        if (vr == VRs.SQ || (length == UNDEFINED && tag != Tags.PixelData)) {
            // an undefined-length UN holds a sequence in implicit VR (PS3.5 6.2.2)
            boolean itemsExplicit = explicitVR && vr == VRs.SQ;
            DcmElement sq = DcmElement.newSQ(tag);
            if (length == UNDEFINED) {
                readItems(in, itemsExplicit, sq);
            } else {
                readItems(new PushbackInputStream(new ByteArrayInputStream(readBytes(in, length)), 4), itemsExplicit, sq);
            }
            return sq;
        }
        if (length == UNDEFINED) {
            List<byte[]> fragments = new ArrayList<byte[]>();
            while (readTag(in) == Tags.Item) {
                fragments.add(readBytes(in, readInt(in)));
            }
            readInt(in);
            return new DcmElement(tag, vr, null, null, fragments);
        }
        return new DcmElement(tag, vr, readBytes(in, length));
    }

    private void readItems(PushbackInputStream in, boolean explicitVR, DcmElement sq) throws IOException {
        while (true) {
            if (atEnd(in)) {
                return;
            }
            int tag = readTag(in);
            int length = readInt(in);
            if (tag == Tags.SeqDelimitationItem) {
                return;
            }
            Dataset item = new Dataset();
            if (length == UNDEFINED) {
                parseDataset(in, explicitVR, -1, item.getDcmHandler());
            } else {
                parseDataset(new PushbackInputStream(new ByteArrayInputStream(readBytes(in, length)), 4), explicitVR, -1,
                        item.getDcmHandler());
            }
            sq.addItem(item);
        }
    }

    private static boolean atEnd(PushbackInputStream in) throws IOException {
        int b = in.read();
        if (b == -1) {
            return true;
        }
        in.unread(b);
        return false;
    }

    private static byte[] readBytes(InputStream in, int length) throws IOException {
        byte[] b = in.readNBytes(length);
        if (b.length < length) {
            throw new EOFException();
        }
        return b;
    }

    private static int readShort(InputStream in) throws IOException {
        byte[] b = readBytes(in, 2);
        return (b[0] & 0xFF) | (b[1] & 0xFF) << 8;
    }

    private static int readInt(InputStream in) throws IOException {
        return readShort(in) | readShort(in) << 16;
    }

    /** group, then element */
    private static int readTag(InputStream in) throws IOException {
        return readShort(in) << 16 | readShort(in);
    }
}
