/*
 * Stand-in for dcm4che 1.x (not served by any registry): the character set that (0008,0005)
 * names for the text values of a dataset. The default repertoire and unknown terms are read as
 * ISO 8859-1, which keeps every byte.
 */
package org.dcm4che.data;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class SpecificCharacterSet {
    private final Charset charset;

    private SpecificCharacterSet(Charset charset) {
        this.charset = charset;
    }

    public static SpecificCharacterSet valueOf(String term) {
        return new SpecificCharacterSet("ISO_IR 192".equals(term) ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
    }

    public String decode(byte[] b) {
        return new String(b, charset);
    }

    public byte[] encode(String s) {
        return s.getBytes(charset);
    }
}
