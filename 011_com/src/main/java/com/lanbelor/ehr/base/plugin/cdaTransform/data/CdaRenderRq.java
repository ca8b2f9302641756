package com.lanbelor.ehr.base.plugin.cdaTransform.data;

import com.lanbelor.ehr.shared.transfer.base.EhrRequestBase;

import java.io.InputStream;

/**
 * Request to render a CDA document for the portal as the plugin's render type says; the class code chooses the stylesheet.
 */
public class CdaRenderRq extends EhrRequestBase {
    private static final long serialVersionUID = 1L;
    private transient InputStream cda;
    private String classCode;

    public CdaRenderRq() {
    }

    @Override
    public String toString() {
        StringBuffer sb = toStringBaseRequest(this.getClass());
        sb.append("\nCda=" + (this.cda != null ? "{is set}" : "{null}"));
        sb.append("\nClassCode=" + this.classCode);
        return sb.toString();
    }

    public InputStream getCda() {
        return this.cda;
    }

    public void setCda(InputStream cda) {
        this.cda = cda;
    }

    public String getClassCode() {
        return this.classCode;
    }

    public void setClassCode(String classCode) {
        this.classCode = classCode;
    }
}
