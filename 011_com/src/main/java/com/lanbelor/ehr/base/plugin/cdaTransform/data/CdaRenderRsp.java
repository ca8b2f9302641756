/*
 * Result of a render call: the rendered output as a stream, plus the MIME type that says which
 * format the stream holds, such as text/html, application/pdf or text/xml.
 */
package com.lanbelor.ehr.base.plugin.cdaTransform.data;

import com.lanbelor.ehr.shared.transfer.base.EhrResponseBase;

import java.io.InputStream;

/**
 * The rendered document and its MIME type.
 */
public class CdaRenderRsp extends EhrResponseBase {
    private static final long serialVersionUID = 1L;
    /**
     * Transient, so the stream is not serialized with the response: a deserialized copy has a null
     * stream while its MIME type survives.
     */
    private transient InputStream transformedCdaStream;
    private String mimeType;

    public CdaRenderRsp() {
    }

    @Override
    public String toString() {
        StringBuffer sb = toStringBaseResponse(this.getClass());
        sb.append("\nTransformedCdaStream=" + (this.transformedCdaStream != null ? "{is set}" : "{null}"));
        sb.append("\nMimeType=" + this.mimeType);
        return sb.toString();
    }

    public InputStream getTransformedCdaStream() {
        return this.transformedCdaStream;
    }

    public void setTransformedCdaStream(InputStream transformedCdaStream) {
        this.transformedCdaStream = transformedCdaStream;
    }

    public String getMimeType() {
        return this.mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
}
