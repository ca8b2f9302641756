/*
 * Output of one transform call: the HTML, PDF and CDA level 1 results as byte arrays, each paired
 * with its MIME type. In the transform test these types are text/html, application/pdf and
 * text/xml in that order.
 */
package com.lanbelor.ehr.base.plugin.cdaTransform.data;

import com.lanbelor.ehr.shared.transfer.base.EhrResponseBase;

/**
 * The formats of a transformed CDA document and their MIME types.
 */
public class CdaTransformRsp extends EhrResponseBase {
    private static final long serialVersionUID = 1L;
    /**
     * Byte arrays are stored as given, not copied; toString prints only whether each is set, never
     * its content.
     */
    private byte[] html;
    private String htmlMimeType;
    private byte[] pdf;
    private String pdfMimeType;
    /**
     * In the transform test, this level 1 CDA carries in its text element, Base64-encoded, the
     * same PDF bytes returned in the pdf field.
     */
    private byte[] cdaLevel1;
    /**
     * The transform test expects text/xml here.
     */
    private String cdaLevel1MimeType;

    public CdaTransformRsp() {
    }

    @Override
    public String toString() {
        StringBuffer sb = toStringBaseResponse(this.getClass());
        sb.append("\nHtml=" + (this.html != null ? "{is set}" : "{null}"));
        sb.append("\nHtmlMimeType=" + this.htmlMimeType);
        sb.append("\nPdf=" + (this.pdf != null ? "{is set}" : "{null}"));
        sb.append("\nPdfMimeType=" + this.pdfMimeType);
        sb.append("\nCdaLevel1=" + (this.cdaLevel1 != null ? "{is set}" : "{null}"));
        sb.append("\nCdaLevel1MimeType=" + this.cdaLevel1MimeType);
        return sb.toString();
    }

    public byte[] getHtml() {
        return this.html;
    }

    public void setHtml(byte[] html) {
        this.html = html;
    }

    public String getHtmlMimeType() {
        return this.htmlMimeType;
    }

    public void setHtmlMimeType(String htmlMimeType) {
        this.htmlMimeType = htmlMimeType;
    }

    public byte[] getPdf() {
        return this.pdf;
    }

    public void setPdf(byte[] pdf) {
        this.pdf = pdf;
    }

    public String getPdfMimeType() {
        return this.pdfMimeType;
    }

    public void setPdfMimeType(String pdfMimeType) {
        this.pdfMimeType = pdfMimeType;
    }

    public byte[] getCdaLevel1() {
        return this.cdaLevel1;
    }

    public void setCdaLevel1(byte[] cdaLevel1) {
        this.cdaLevel1 = cdaLevel1;
    }

    public String getCdaLevel1MimeType() {
        return this.cdaLevel1MimeType;
    }

    public void setCdaLevel1MimeType(String cdaLevel1MimeType) {
        this.cdaLevel1MimeType = cdaLevel1MimeType;
    }
}
