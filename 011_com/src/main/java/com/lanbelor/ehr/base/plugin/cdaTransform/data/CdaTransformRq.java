/*
 * Carries a CDA document as bytes plus the options of one transform call. Four independent flags
 * choose the outputs, and locale, style theme and base style URLs are optional. Unlike
 * CdaRenderRq, the document is a byte array rather than a transient stream, so it is serialized
 * with the request.
 */
package com.lanbelor.ehr.base.plugin.cdaTransform.data;

import com.lanbelor.ehr.shared.transfer.base.EhrRequestBase;

/**
 * Request to transform a CDA document into each of the formats flagged; language, style theme and base style URLs override those of the session and configuration.
 */
public class CdaTransformRq extends EhrRequestBase {
    private static final long serialVersionUID = 1L;
    /**
     * Stored as given, not copied; toString prints only whether it is set, never the bytes.
     */
    private byte[] cda;
    /**
     * Class code of the document, matched against the class codes of the configured stylesheet
     * entries.
     */
    private String classCode;
    /**
     * A language tag; in the transform test, "en" yields untranslated labels even though the
     * session's user answers German.
     */
    private String locale;
    private String styleTheme;
    private String baseStyleUrl;
    private String pdfBaseStyleUrl;
    /**
     * Each of the four flags defaults to false and is independent of the others; the transform
     * test sets all four in one request.
     */
    private boolean renderHtml;
    private boolean renderPdf;
    private boolean renderCdaLevel1;
    private boolean renderPdfNoe;

    public CdaTransformRq() {
    }

    @Override
    public String toString() {
        StringBuffer sb = toStringBaseRequest(this.getClass());
        sb.append("\nCda=" + (this.cda != null ? "{is set}" : "{null}"));
        sb.append("\nClassCode=" + this.classCode);
        sb.append("\nLocale=" + this.locale);
        sb.append("\nStyleTheme=" + this.styleTheme);
        sb.append("\nBaseStyleUrl=" + this.baseStyleUrl);
        sb.append("\nPdfBaseStyleUrl=" + this.pdfBaseStyleUrl);
        sb.append("\nRenderHtml=" + this.renderHtml);
        sb.append("\nRenderPdf=" + this.renderPdf);
        sb.append("\nRenderCdaLevel1=" + this.renderCdaLevel1);
        sb.append("\nRenderPdfNoe=" + this.renderPdfNoe);
        return sb.toString();
    }

    public byte[] getCda() {
        return this.cda;
    }

    public void setCda(byte[] cda) {
        this.cda = cda;
    }

    public String getClassCode() {
        return this.classCode;
    }

    public void setClassCode(String classCode) {
        this.classCode = classCode;
    }

    public String getLocale() {
        return this.locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getStyleTheme() {
        return this.styleTheme;
    }

    public void setStyleTheme(String styleTheme) {
        this.styleTheme = styleTheme;
    }

    public String getBaseStyleUrl() {
        return this.baseStyleUrl;
    }

    public void setBaseStyleUrl(String baseStyleUrl) {
        this.baseStyleUrl = baseStyleUrl;
    }

    public String getPdfBaseStyleUrl() {
        return this.pdfBaseStyleUrl;
    }

    public void setPdfBaseStyleUrl(String pdfBaseStyleUrl) {
        this.pdfBaseStyleUrl = pdfBaseStyleUrl;
    }

    public boolean isRenderHtml() {
        return this.renderHtml;
    }

    public void setRenderHtml(boolean renderHtml) {
        this.renderHtml = renderHtml;
    }

    public boolean isRenderPdf() {
        return this.renderPdf;
    }

    public void setRenderPdf(boolean renderPdf) {
        this.renderPdf = renderPdf;
    }

    public boolean isRenderCdaLevel1() {
        return this.renderCdaLevel1;
    }

    public void setRenderCdaLevel1(boolean renderCdaLevel1) {
        this.renderCdaLevel1 = renderCdaLevel1;
    }

    public boolean isRenderPdfNoe() {
        return this.renderPdfNoe;
    }

    public void setRenderPdfNoe(boolean renderPdfNoe) {
        this.renderPdfNoe = renderPdfNoe;
    }
}
