/*
 * Stand-in for dcm4che 1.x (not served by any registry): A-ASSOCIATE-RQ (PS3.8 9.3.2).
 */
package org.dcm4che.net;

public class AAssociateRQ extends AAssociateRQAC {
    AAssociateRQ() {
        super(A_ASSOCIATE_RQ);
    }

    /** The next free odd presentation context ID (PS3.8 9.3.2.2). */
    public int nextPCID() {
        int pcid = 1;
        while (getPresContext(pcid) != null) {
            pcid += 2;
        }
        return pcid;
    }
}
