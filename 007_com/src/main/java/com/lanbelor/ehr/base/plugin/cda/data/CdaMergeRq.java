/*
 * Carries a list of CDA documents as raw bytes, a merge configuration string and a language code
 * for a merge. Fields are set and read through accessors, and toString adds them to the base
 * request text.
 */
package com.lanbelor.ehr.base.plugin.cda.data;

import com.lanbelor.ehr.shared.transfer.base.EhrRequestBase;

import java.util.ArrayList;

/**
 * Request to merge CDA documents by a merge configuration.
 */
public class CdaMergeRq extends EhrRequestBase {
    private static final long serialVersionUID = 1L;
    private ArrayList<byte[]> documentList;
    private String mergeConfig;
    private String languageCode;

    public CdaMergeRq() {
    }

    @Override
    public String toString() {
        StringBuffer sb = toStringBaseRequest(this.getClass());
        // ArrayList.toString prints each byte[] by its type and identity hash, not its contents,
        // so this shows how many documents there are but none of their data.
        sb.append("\nDocumentList=" + this.documentList);
        sb.append("\nMergeConfig=" + this.mergeConfig);
        sb.append("\nLanguageCode=" + this.languageCode);
        return sb.toString();
    }

    public ArrayList<byte[]> getDocumentList() {
        return this.documentList;
    }

    public void setDocumentList(ArrayList<byte[]> documentList) {
        this.documentList = documentList;
    }

    public String getMergeConfig() {
        return this.mergeConfig;
    }

    public void setMergeConfig(String mergeConfig) {
        this.mergeConfig = mergeConfig;
    }

    public String getLanguageCode() {
        return this.languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }
}
