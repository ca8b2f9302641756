/*
 * Stand-in for dcm4che 1.x (not served by any registry): the kind of stream a parser reads.
 */
package org.dcm4che.data;

public final class FileFormat {
    /** A DICOM file (PS3.10): preamble, "DICM" and file meta information, then the dataset. */
    public static final FileFormat DICOM_FILE = new FileFormat();

    private FileFormat() {
    }
}
