/*
 * Stand-in for dcm4che 1.x (not served by any registry): A-ASSOCIATE-AC (PS3.8 9.3.3).
 */
package org.dcm4che.net;

public class AAssociateAC extends AAssociateRQAC {
    AAssociateAC() {
        super(A_ASSOCIATE_AC);
    }
}
