/*
 * Returns a created BPPC document to the caller: the CDA bytes with their MIME type and format
 * code. These are set either all at once by the three-argument constructor or one by one through
 * the setters after the no-argument one. toString appends them to the base response's text and
 * hides the bytes.
 */
package com.lanbelor.ehr.base.plugin.cda.data;

import com.lanbelor.ehr.shared.transfer.base.EhrResponseBase;

/**
 * The created BPPC document.
 */
public class CdaBppcCreationRsp extends EhrResponseBase {
    private static final long serialVersionUID = 1L;
    private byte[] cda;
    private String mimeType;
    private String formatCode;

    public CdaBppcCreationRsp() {
    }

    /**
     * Stores the array without copying, so the caller and this response share it.
     */
    public CdaBppcCreationRsp(byte[] cda, String mimeType, String formatCode) {
        this.cda = cda;
        this.mimeType = mimeType;
        this.formatCode = formatCode;
    }

    @Override
    public String toString() {
        StringBuffer sb = toStringBaseResponse(this.getClass());
        sb.append("\nCda=" + (this.cda != null ? "{is set}" : "{null}"));
        sb.append("\nMimeType=" + this.mimeType);
        sb.append("\nFormatCode=" + this.formatCode);
        return sb.toString();
    }

    public byte[] getCda() {
        return this.cda;
    }

    public void setCda(byte[] cda) {
        this.cda = cda;
    }

    public String getMimeType() {
        return this.mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getFormatCode() {
        return this.formatCode;
    }

    public void setFormatCode(String formatCode) {
        this.formatCode = formatCode;
    }
}
