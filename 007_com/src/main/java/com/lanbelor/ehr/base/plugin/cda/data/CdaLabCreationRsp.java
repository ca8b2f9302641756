package com.lanbelor.ehr.base.plugin.cda.data;

import com.lanbelor.ehr.shared.transfer.base.EhrResponseBase;

/**
* CdaLabCreationRsp
* 创建CDA请求对应的返回参数类
*/
public class CdaLabCreationRsp extends EhrResponseBase {
    /**
     * The constant serialVersionUID.
     */
    private static final long serialVersionUID = 6709951822255061360L;
/**
*cda文档，二进制流
* @name CdaLabCreationRsp.byteCda
* @type byte[]
*/
    private byte[] byteCda;

/**
* mime类型
* @name CdaLabCreationRsp.strMimeType
* @type String
*/
    private String strMimeType;

    /**
     * The String formatCode 存储文档结构编号
     */
    private String strFormatCode;

    /**
     * Instantiates a new Cda lab creation rsp.
     */
    public CdaLabCreationRsp() {
        // Defaults are no document (null) and empty strings, so getCda() can return null while the
        // string getters return "" until something is set.
        byteCda = null;
        strMimeType = "";
        strFormatCode = "";
    }

    /**
     * Instantiates a new Cda lab creation rsp.
     *
     * @param byteCda       the byte cda
     * @param strMimeType   the str mime type
     * @param strFormatCode the str format code
     */
    public CdaLabCreationRsp(byte[] byteCda, String strMimeType, String strFormatCode) {
        // The caller's array reference is kept, not copied, so later changes to that array show
        // through getCda().
        this.byteCda = byteCda;
        this.strMimeType = strMimeType;
        this.strFormatCode = strFormatCode;
    }

    @Override
    public String toString() {
        StringBuffer sb = toStringBaseResponse(this.getClass());
        // Only presence is logged, never the bytes; a zero-length array still shows {is set}.
        sb.append("Cda :" + ((byteCda != null) ? "{is set}" : "{null}")
                + "\n");
        sb.append("MimeType :" + strMimeType + "\n");
        // The last line has no trailing newline. A default instance's text ends "Cda
        // :{null}\nMimeType :\nFormatCode :".
        sb.append("FormatCode :" + strFormatCode);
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

    /**
     * Gets format code.
     *
     * @return the format code
     */
    public String getFormatCode() {
        return this.strFormatCode;
    }

    /**
     * Sets format code.
     *
     * @param strFormatCode the str format code
     */
    public void setFormatCode(String strFormatCode) {
        this.strFormatCode = strFormatCode;
    }

}
