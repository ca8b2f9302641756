/*
 * Stand-in for dcm4che 1.x (not served by any registry): a DICOM dataset with its file meta
 * information, read from and written to DICOM files and streams, dumped as text, and turned into
 * an image when its pixel data is uncompressed.
 */
package org.dcm4che.data;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.dcm4che.dict.Tags;

public class Dataset extends DcmObject {
    private FileMetaInfo fmi;

    Dataset() {
    }

    public FileMetaInfo getFileMetaInfo() {
        return fmi;
    }

    public Dataset setFileMetaInfo(FileMetaInfo fmi) {
        this.fmi = fmi;
        return this;
    }

    public DcmHandler getDcmHandler() {
        return new DcmHandler() {
            public void setFileMetaInfo(FileMetaInfo fmi) {
                Dataset.this.fmi = fmi;
            }

            public void putElement(DcmElement element) {
                put(element);
            }
        };
    }

    /** Reads a bare dataset encoded in the given transfer syntax. */
    public void readDataset(InputStream in, String tsuid) throws IOException {
        DcmParser parser = new DcmParser(in);
        parser.setDcmHandler(getDcmHandler());
        parser.parseDataset(tsuid, -1);
    }

    /** The date (DA) and time (TM) of the two attributes as one instant, null without a date. */
    public Date getDateTime(int dateTag, int timeTag) {
        String date = getString(dateTag);
        if (date == null) {
            return null;
        }
        String time = getString(timeTag) == null ? "" : getString(timeTag).replace(":", "");
        time = (time + "000000").substring(0, 6) + "." + (time.length() > 7 ? (time.substring(7) + "000").substring(0, 3) : "000");
        try {
            return new SimpleDateFormat("yyyyMMddHHmmss.SSS").parse(date.replace(".", "") + time);
        } catch (ParseException e) {
            return null;
        }
    }

    /** Reads a DICOM file (or a bare implicit VR dataset) up to stopTag; see DcmParser. */
    public void readFile(InputStream in, FileFormat format, int stopTag) throws IOException {
        DcmParser parser = new DcmParser(in);
        parser.setDcmHandler(getDcmHandler());
        parser.parseDcmFile(format, stopTag);
    }

    /** Writes the file meta information, when the dataset has one, then the dataset. */
    public void writeFile(OutputStream out, DcmEncodeParam param) throws IOException {
        if (fmi != null) {
            fmi.write(out);
        }
        writeDataset(out, param);
    }

    public void writeDataset(OutputStream out, DcmEncodeParam param) throws IOException {
        if (param.byteOrder != ByteOrder.LITTLE_ENDIAN) {
            throw new IOException("big endian encoding not supported");
        }
        writeElements(out, param.explicitVR);
        out.flush();
    }

    public void dumpDataset(OutputStream out, Map<?, ?> param) throws IOException {
        StringBuilder sb = new StringBuilder();
        dump(sb, "");
        out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /**
     * The given frame (counted from 1) of uncompressed pixel data: MONOCHROME1/2 with 8 or 16
     * bits allocated, or 8-bit RGB in either planar configuration.
     */
    public BufferedImage toBufferedImage(int frame) {
        DcmElement px = get(Tags.PixelData);
        if (px == null || px.hasDataFragments()) {
            throw new IllegalStateException("no uncompressed pixel data");
        }
        int rows = getInt(Tags.Rows, 0);
        int cols = getInt(Tags.Columns, 0);
        int samples = getInt(Tags.SamplesPerPixel, 1);
        int bits = getInt(Tags.BitsAllocated, 8);
        int stored = getInt(Tags.BitsStored, bits);
        boolean planar = getInt(Tags.PlanarConfiguration, 0) == 1;
        boolean signed = getInt(Tags.PixelRepresentation, 0) == 1;
        boolean inverse = "MONOCHROME1".equals(getString(Tags.PhotometricInterpretation));
        int pixels = rows * cols;
        ByteBuffer bb = px.getByteBuffer();
        int offset = Math.max(frame - 1, 0) * pixels * samples * (bits / 8);
        BufferedImage bi;
        if (samples == 3) {
            bi = new BufferedImage(cols, rows, BufferedImage.TYPE_INT_RGB);
            for (int i = 0; i < pixels; i++) {
                int rgb = 0;
                for (int c = 0; c < 3; c++) {
                    rgb = rgb << 8 | (bb.get(offset + (planar ? c * pixels + i : 3 * i + c)) & 0xFF);
                }
                bi.setRGB(i % cols, i / cols, rgb);
            }
        } else if (bits == 8) {
            bi = new BufferedImage(cols, rows, BufferedImage.TYPE_BYTE_GRAY);
            for (int i = 0; i < pixels; i++) {
                int v = bb.get(offset + i) & 0xFF;
                bi.getRaster().setSample(i % cols, i / cols, 0, inverse ? 255 - v : v);
            }
        } else {
            bi = new BufferedImage(cols, rows, BufferedImage.TYPE_USHORT_GRAY);
            int mask = (1 << stored) - 1;
            for (int i = 0; i < pixels; i++) {
                int v = bb.getShort(offset + 2 * i) & mask;
                if (signed) {
                    v = (v ^ (1 << (stored - 1))) & mask; // shift the signed range to 0..mask
                }
                v = v << (16 - stored);
                bi.getRaster().setSample(i % cols, i / cols, 0, inverse ? 0xFFFF - v : v);
            }
        }
        return bi;
    }
}
