package com.lanbelor.ehr.base.plugin.cda.data;

import com.lanbelor.ehr.shared.transfer.base.EhrResponseBase;

/**
* @Description CdaMergeRsp
*/
public class CdaMergeRsp extends EhrResponseBase {
    /**
     * The constant serialVersionUID.
     */
    private static final long serialVersionUID = -5789370042175872911L;
/**
*cda文档，二进制流
* @name CdaMergeRsp.byteCda
* @type byte[]
*/
    private byte[] byteCda;

/**
* mime类型
* @name CdaMergeRsp.strMimeType
* @type String
*/
    private String strMimeType;

    /**
     * Instantiates a new Cda merge rsp.
     */
    public CdaMergeRsp() {
        // With this constructor getCda() returns null and getMimeType() returns "" until set.
        byteCda = null;
        strMimeType = "";
    }

    /**
     * Instantiates a new Cda merge rsp.
     *
     * @param byteCda     the byte cda
     * @param strMimeType the str mime type
     */
    public CdaMergeRsp(byte[] byteCda, String strMimeType) {
        // The array reference is kept as given, so the caller and this object share the same
        // bytes.
        this.byteCda = byteCda;
        this.strMimeType = strMimeType;
    }

    @Override
    public String toString() {
        StringBuffer sb = toStringBaseResponse(this.getClass());
        // The bytes never reach the log text, only {is set} or {null}. The mime type line closes
        // the output without a newline.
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
