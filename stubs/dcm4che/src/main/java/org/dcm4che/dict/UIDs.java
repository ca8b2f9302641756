/*
 * Stand-in for dcm4che 1.x (not served by any registry): the UIDs its callers name.
 */
package org.dcm4che.dict;

/**
 * Only nine UIDs, unlike dcm4che 1.x, whose UIDs class names every standard UID.
 */
public class UIDs {
    public static final String Verification = "1.2.840.10008.1.1";
    public static final String ImplicitVRLittleEndian = "1.2.840.10008.1.2";
    public static final String ExplicitVRLittleEndian = "1.2.840.10008.1.2.1";
    public static final String ExplicitVRBigEndian = "1.2.840.10008.1.2.2";
    public static final String JPEGBaseline = "1.2.840.10008.1.2.4.50";
    public static final String StorageCommitmentPushModel = "1.2.840.10008.1.20.1";
    public static final String StorageCommitmentPushModelSOPInstance = "1.2.840.10008.1.20.1.1";
    public static final String SecondaryCaptureImageStorage = "1.2.840.10008.5.1.4.1.1.7";
    public static final String DICOMApplicationContextName = "1.2.840.10008.3.1.1.1";
}
