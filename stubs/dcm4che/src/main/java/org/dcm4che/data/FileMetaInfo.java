/*
 * Stand-in for dcm4che 1.x (not served by any registry): the file meta information (group 0002)
 * of a DICOM file (PS3.10 7.1), always written in explicit VR little endian.
 */
package org.dcm4che.data;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.dcm4che.dict.Tags;

public class FileMetaInfo extends DcmObject {
    static final String IMPLEMENTATION_CLASS_UID = "2.25.270270270270270270270270270270270270";

    FileMetaInfo() {
    }

    FileMetaInfo(String cuid, String iuid, String tsuid) {
        putOB(0x00020001, new byte[] {0, 1});
        putUI(0x00020002, cuid);
        putUI(0x00020003, iuid);
        putUI(Tags.TransferSyntaxUID, tsuid);
        putUI(0x00020012, IMPLEMENTATION_CLASS_UID);
        putXX(0x00020013, "DCM4CHE_STANDIN");
    }

    public String getTransferSyntaxUID() {
        return getString(Tags.TransferSyntaxUID);
    }

    public String getMediaStorageSOPClassUID() {
        return getString(0x00020002);
    }

    public String getMediaStorageSOPInstanceUID() {
        return getString(0x00020003);
    }

    /** Preamble, prefix and the meta group. */
    void write(OutputStream out) throws IOException {
        out.write(new byte[128]);
        out.write("DICM".getBytes(StandardCharsets.US_ASCII));
        writeGroup(out, 0x0002, true);
    }
}
