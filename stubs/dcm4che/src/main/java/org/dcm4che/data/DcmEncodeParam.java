/*
 * Stand-in for dcm4che 1.x (not served by any registry): how a transfer syntax encodes a dataset.
 */
package org.dcm4che.data;

import java.nio.ByteOrder;

import org.dcm4che.dict.UIDs;

public class DcmEncodeParam {
    public final ByteOrder byteOrder;
    public final boolean explicitVR;
    /** pixel data in fragments (JPEG, JPEG-LS, JPEG 2000, RLE) */
    public final boolean encapsulated;

    private DcmEncodeParam(ByteOrder byteOrder, boolean explicitVR, boolean encapsulated) {
        this.byteOrder = byteOrder;
        this.explicitVR = explicitVR;
        this.encapsulated = encapsulated;
    }

    public static DcmEncodeParam valueOf(String tsuid) {
        return new DcmEncodeParam(UIDs.ExplicitVRBigEndian.equals(tsuid) ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN,
                !UIDs.ImplicitVRLittleEndian.equals(tsuid),
                tsuid.startsWith("1.2.840.10008.1.2.4.") || tsuid.startsWith("1.2.840.10008.1.2.5"));
    }
}
