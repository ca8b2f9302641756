/*
 * Stand-in for dcm4che 1.x (not served by any registry): creates UIDs under the 2.25 root, the
 * decimal form of a random UUID (PS3.5 B.2).
 */
package org.dcm4che.util;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.UUID;

public class UIDGenerator {
    private static final UIDGenerator INSTANCE = new UIDGenerator();

    public static UIDGenerator getInstance() {
        return INSTANCE;
    }

    public String createUID() {
        UUID uuid = UUID.randomUUID();
        byte[] b = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits()).array();
        return "2.25." + new BigInteger(1, b);
    }
}
