/*
 * Stand-in for dcm4che 1.x (not served by any registry): a protocol data unit of the DICOM upper
 * layer (PS3.8 9.3): type, reserved byte, 32-bit big endian length, body.
 */
package org.dcm4che.net;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PDU {
    static final int A_ASSOCIATE_RQ = 1, A_ASSOCIATE_AC = 2, A_ASSOCIATE_RJ = 3, P_DATA_TF = 4, A_RELEASE_RQ = 5,
            A_RELEASE_RP = 6, A_ABORT = 7;

    final int type;
    byte[] body;

    PDU(int type, byte[] body) {
        this.type = type;
        this.body = body;
    }

    byte[] body() throws IOException {
        return body;
    }

    void write(OutputStream out) throws IOException {
        byte[] b = body();
        DataOutputStream dos = new DataOutputStream(out);
        dos.writeByte(type);
        dos.writeByte(0);
        dos.writeInt(b.length);
        dos.write(b);
        dos.flush();
    }

    static PDU read(DataInputStream in) throws IOException {
        int type = in.readUnsignedByte();
        in.readUnsignedByte();
        byte[] body = new byte[in.readInt()];
        in.readFully(body);
        switch (type) {
        case A_ASSOCIATE_RQ:
            return new AAssociateRQ().parse(body);
        case A_ASSOCIATE_AC:
            return new AAssociateAC().parse(body);
        case A_ASSOCIATE_RJ:
            return new AAssociateRJ(body[1], body[2], body[3]);
        default:
            return new PDU(type, body);
        }
    }

    static ByteArrayOutputStream buffer() {
        return new ByteArrayOutputStream();
    }
}
