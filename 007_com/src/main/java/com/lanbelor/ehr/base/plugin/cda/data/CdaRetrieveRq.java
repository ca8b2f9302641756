/*
 * Carries one URL string for a retrieval, set through the constructor or setURL and read through
 * getURL; toString adds it to the base request text.
 */
package com.lanbelor.ehr.base.plugin.cda.data;

import com.lanbelor.ehr.shared.transfer.base.EhrRequestBase;

/**
 * Request to retrieve a CDA document from a URL (URL encoded).
 */
public class CdaRetrieveRq extends EhrRequestBase {
    private static final long serialVersionUID = 1L;
    /**
     * Held exactly as given; nothing here encodes or checks it.
     */
    private String strURL;

    public CdaRetrieveRq() {
    }

    public CdaRetrieveRq(String strURL) {
        this.strURL = strURL;
    }

    @Override
    public String toString() {
        StringBuffer sb = toStringBaseRequest(this.getClass());
        sb.append("\nURL=" + this.strURL);
        return sb.toString();
    }

    public String getURL() {
        return this.strURL;
    }

    public void setURL(String strURL) {
        this.strURL = strURL;
    }
}
