package com.lanbelor.ehr.base.plugin.cda.data;

import com.lanbelor.ehr.shared.transfer.base.EhrResponseBase;

/**
* CdaLevel1CreationRsp
*/
public class CdaLevel1CreationRsp extends EhrResponseBase {
    /**
     * The constant serialVersionUID.
     */
    private static final long serialVersionUID = 3500190795355623433L;

/**
*cda文档，二进制流
* @name CdaLevel1CreationRsp.byteCda
* @type byte[]
*/
    private byte[] byteCda;

/**
* mime类型
* @name CdaLevel1CreationRsp.strMimeType
* @type String
*/
    private String strMimeType;

    /**
     * Instantiates a new Cda level 1 creation rsp.
     */
    public CdaLevel1CreationRsp() {
        // Defaults to no document and an empty mime type, so getCda() can return null.
        byteCda = null;
        strMimeType = "";
    }

    /**
     * Instantiates a new Cda level 1 creation rsp.
     *
     * @param byteCda     the byte cda
     * @param strMimeType the str mime type
     */
    public CdaLevel1CreationRsp(byte[] byteCda, String strMimeType) {
        // Both values are kept as passed, null included. The array is shared with the caller, not
        // copied.
        this.byteCda = byteCda;
        this.strMimeType = strMimeType;
    }

    @Override
    public String toString() {
        StringBuffer sb = toStringBaseResponse(this.getClass());
        // Logs only whether the document is present; a zero-length array still reads {is set}.
        sb.append("Cda :" + ((byteCda != null) ? "{is set}" : "{null}")
                + "\n");
        sb.append("MimeType :" + strMimeType);
        return sb.toString();
    }

    /**
     * Gets cda.
     *
     * @return the cda
     */
    public byte[] getCda() {
        return byteCda;
    }

    /**
     * Sets cda.
     *
     * @param byteCda the byte cda
     */
    public void setCda(byte[] byteCda) {
        this.byteCda = byteCda;
    }

    /**
     * Gets mime type.
     *
     * @return the mime type
     */
    public String getMimeType() {
        return strMimeType;
    }

    /**
     * Sets mime type.
     *
     * @param strMimeType the str mime type
     */
    public void setMimeType(String strMimeType) {
        this.strMimeType = strMimeType;
    }
}
