/*
 * Stand-in for dcm4che 1.x (not served by any registry): writes the dataset of a message itself,
 * in the transfer syntax given, for instance straight from a file.
 */
package org.dcm4che.net;

import java.io.IOException;
import java.io.OutputStream;

public interface DataSource {
    void writeTo(OutputStream out, String tsuid) throws IOException;
}
