/*
 * Stand-in for dcm4che 1.x (not served by any registry): DIMSE status codes (PS3.7 annex C).
 */
package org.dcm4che.dict;

public class Status {
    public static final int Success = 0x0000;
    public static final int Pending = 0xFF00;
    public static final int NoSuchSOPClass = 0x0118;
    public static final int UnrecognizedOperation = 0x0211;
    public static final int ProcessingFailure = 0x0110;
    public static final int Cancel = 0xFE00;
}
