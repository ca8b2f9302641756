/*
 * Stand-in for dcm4che 1.x (not served by any registry): creates parsers.
 */
package org.dcm4che.data;

import java.io.IOException;
import java.io.InputStream;

import javax.imageio.stream.ImageInputStream;

public class DcmParserFactory {
    private static final DcmParserFactory INSTANCE = new DcmParserFactory();

    public static DcmParserFactory getInstance() {
        return INSTANCE;
    }

    public DcmParser newDcmParser(InputStream in) {
        return new DcmParser(in);
    }

    public DcmParser newDcmParser(final ImageInputStream iis) {
        return new DcmParser(new InputStream() {
            public int read() throws IOException {
                return iis.read();
            }

            public int read(byte[] b, int off, int len) throws IOException {
                return iis.read(b, off, len);
            }
        });
    }
}
