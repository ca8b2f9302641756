/*
 * Stand-in for dcm4che 1.x (not served by any registry): A-ASSOCIATE-RJ (PS3.8 9.3.4).
 */
package org.dcm4che.net;

public class AAssociateRJ extends PDU {
    public static final int CALLING_AE_NOT_RECOGNIZED = 3, CALLED_AE_NOT_RECOGNIZED = 7;

    AAssociateRJ(int result, int source, int reason) {
        super(A_ASSOCIATE_RJ, new byte[] {0, (byte) result, (byte) source, (byte) reason});
    }

    public int reason() {
        return body[3];
    }

    public String toString() {
        return "A-ASSOCIATE-RJ result=" + body[1] + " source=" + body[2] + " reason=" + body[3];
    }
}
