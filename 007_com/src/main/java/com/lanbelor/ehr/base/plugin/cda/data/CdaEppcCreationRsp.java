/*
 * Returns a created EPPC document: its CDA bytes with MIME type and format code, as the other
 * creation responses carry, plus the class code and type code that the class comment names as XDS
 * codes. Values come from the five-argument constructor or from setters. toString lists them after
 * the base response text, with the bytes shown only as set or null.
 */
package com.lanbelor.ehr.base.plugin.cda.data;

import com.lanbelor.ehr.shared.transfer.base.EhrResponseBase;

/**
 * The created EPPC document and its XDS codes.
 */
public class CdaEppcCreationRsp extends EhrResponseBase {
    private static final long serialVersionUID = 1L;
    private byte[] cda;
    private String mimeType;
    private String formatCode;
    private String classCode;
    private String typeCode;

    public CdaEppcCreationRsp() {
    }

    /**
     * Arguments are stored as given, in the order cda, mimeType, formatCode, classCode, typeCode;
     * the four strings can be swapped without a compile error.
     */
    public CdaEppcCreationRsp(byte[] cda, String mimeType, String formatCode, String classCode, String typeCode) {
        this.cda = cda;
        this.mimeType = mimeType;
        this.formatCode = formatCode;
        this.classCode = classCode;
        this.typeCode = typeCode;
    }

    @Override
    public String toString() {
        StringBuffer sb = toStringBaseResponse(this.getClass());
        sb.append("\nCda=" + (this.cda != null ? "{is set}" : "{null}"));
        sb.append("\nMimeType=" + this.mimeType);
        sb.append("\nFormatCode=" + this.formatCode);
        sb.append("\nClassCode=" + this.classCode);
        sb.append("\nTypeCode=" + this.typeCode);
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

    public String getClassCode() {
        return this.classCode;
    }

    public void setClassCode(String classCode) {
        this.classCode = classCode;
    }

    public String getTypeCode() {
        return this.typeCode;
    }

    public void setTypeCode(String typeCode) {
        this.typeCode = typeCode;
    }
}
