package com.lanbelor.ehr.base.plugin.cda.data;

import com.lanbelor.ehr.shared.transfer.base.EhrRequestBase;
import com.melvitro.cldtoehr.xds.DocumentClientDto;

/**
* CdaMetadataCreationRq
* 创建CDA元数据的请求参数类
*/
public class CdaMetadataCreationRq extends EhrRequestBase {
    /**
     * The constant serialVersionUID.
     */
    private static final long serialVersionUID = -5604047265078803005L;

/**
*cda文档，二进制流
* @name CdaMetadataCreationRq.byteCda
* @type byte[]
*/
    private byte[] byteCda;

/**
*执业环境编码
* @name CdaMetadataCreationRq.strPracticeSettingCode
* @type String
*/
    private String strPracticeSettingCode;

/**
* 文档结构编码
* @name CdaMetadataCreationRq.strFormatCode
* @type String
*/
    private String strFormatCode;

/**
* 分类编码
* @name CdaMetadataCreationRq.strClassCode
* @type String
*/
    private String strClassCode;

/**
* 内容编码
* @name CdaMetadataCreationRq.strContentTypeCode
* @type String
*/
    private String strContentTypeCode;
/**
*关联文档
* @name CdaMetadataCreationRq.objParentDocument
* @type DocumentClientDto
*/
    private DocumentClientDto objParentDocument;

/**
*关联文档关系类型
* @name CdaMetadataCreationRq.strParentDocumentRelationship
* @type String
*/
    private String strParentDocumentRelationship;

    /**
     * Instantiates a new Cda metadata creation rq.
     */
    public CdaMetadataCreationRq() {
        // The document and parent start null and every code starts "". On a default instance the
        // code getters never return null, while getCda() and getParentDocument() can.
        byteCda = null;
        strPracticeSettingCode = "";
        strFormatCode = "";
        strClassCode = "";
        strContentTypeCode = "";
        objParentDocument = null;
        strParentDocumentRelationship = "";
    }

    /**
     * Instantiates a new Cda metadata creation rq.
     *
     * @param byteCda              the byte cda
     * @param strPracticeSettingCode the str practice setting code
     * @param strFormatCode          the str format code
     * @param strClassCode           the str class code
     * @param strContentTypeCode     the str content type code
     */
    public CdaMetadataCreationRq(byte[] byteCda, String strPracticeSettingCode,
                                 String strFormatCode, String strClassCode, String strContentTypeCode) {
        // The array reference is kept, not copied, so later changes by the caller show up here.
        this.byteCda = byteCda;
        this.strPracticeSettingCode = strPracticeSettingCode;
        this.strFormatCode = strFormatCode;
        this.strClassCode = strClassCode;
        this.strContentTypeCode = strContentTypeCode;
        // With no parent, the relationship becomes "" rather than null. This is the same as the
        // no-argument defaults and as the seven-argument constructor called with (null, "").
        this.objParentDocument = null;
        this.strParentDocumentRelationship = "";
    }

    /**
     * Instantiates a new Cda metadata creation rq.
     *
     * @param byteCda                      the byte cda
     * @param strPracticeSettingCode         the str practice setting code
     * @param strFormatCode                  the str format code
     * @param strClassCode                   the str class code
     * @param strContentTypeCode             the str content type code
     * @param objParentDoc                   the obj parent doc
     * @param strParentDocumentRelationship the str parent document relationship
     */
    public CdaMetadataCreationRq(byte[] byteCda, String strPracticeSettingCode,
                                 String strFormatCode, String strClassCode, String strContentTypeCode,
                                 DocumentClientDto objParentDoc, String strParentDocumentRelationship) {
        // Values are stored as given, null included. A relationship type and a parent document are
        // accepted independently of each other.
        this.byteCda = byteCda;
        this.strPracticeSettingCode = strPracticeSettingCode;
        this.strFormatCode = strFormatCode;
        this.strClassCode = strClassCode;
        this.strContentTypeCode = strContentTypeCode;
        this.objParentDocument = objParentDoc;
        this.strParentDocumentRelationship = strParentDocumentRelationship;
    }

    @Override
    public String toString() {
        StringBuffer sb = toStringBaseRequest(this.getClass());
        // Logs presence only, not the bytes; a zero-length array still reads {is set}.
        sb.append("Cda :" + ((byteCda != null) ? "{is set}" : "{null}")
                + "\n");
        // Concatenation prints "null" for a missing parent and otherwise the parent's own
        // toString.
        sb.append("ParentDoc :" + objParentDocument + "\n");
        sb.append("ClassCode :" + strClassCode + "\n");
        sb.append("ContentTypeCode :" + strContentTypeCode + "\n");
        sb.append("FormatCode :" + strFormatCode + "\n");
        sb.append("ParentDocumentRelationship :"
                + strParentDocumentRelationship + "\n");
        // The closing line omits "\n"; a default instance's text ends "PracticeSettingCode :".
        sb.append("PracticeSettingCode :" + strPracticeSettingCode);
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
        // Passing null makes toString report {null} for the document.
        this.byteCda = byteCda;
    }

    /**
     * Gets practice setting code.
     *
     * @return the practice setting code
     */
    public String getPracticeSettingCode() {
        return strPracticeSettingCode;
    }

    /**
     * Sets practice setting code.
     *
     * @param strPracticeSettingCode the str practice setting code
     */
    public void setPracticeSettingCode(String strPracticeSettingCode) {
        this.strPracticeSettingCode = strPracticeSettingCode;
    }

    /**
     * Gets format code.
     *
     * @return the format code
     */
    public String getFormatCode() {
        return strFormatCode;
    }

    /**
     * Sets format code.
     *
     * @param strFormatCode the str format code
     */
    public void setFormatCode(String strFormatCode) {
        this.strFormatCode = strFormatCode;
    }

    /**
     * Gets class code.
     *
     * @return the class code
     */
    public String getClassCode() {
        return strClassCode;
    }

    /**
     * Sets class code.
     *
     * @param strClassCode the str class code
     */
    public void setClassCode(String strClassCode) {
        this.strClassCode = strClassCode;
    }

    /**
     * Gets content type code.
     *
     * @return the content type code
     */
    public String getContentTypeCode() {
        // Returns "" rather than null unless a constructor or setter passed null.
        return strContentTypeCode;
    }

    /**
     * Sets content type code.
     *
     * @param strContentTypeCode the str content type code
     */
    public void setContentTypeCode(String strContentTypeCode) {
        this.strContentTypeCode = strContentTypeCode;
    }

    /**
     * Gets parent document.
     *
     * @return the parent document
     */
    public DocumentClientDto getParentDocument() {
        return objParentDocument;
    }

    /**
     * Sets parent document.
     *
     * @param objParentDocument the obj parent document
     */
    public void setParentDocument(DocumentClientDto objParentDocument) {
        // Leaves the relationship type as it was; the two are set separately.
        this.objParentDocument = objParentDocument;
    }

    /**
     * Gets parent document relationship.
     *
     * @return the parent document relationship
     */
    public String getParentDocumentRelationship() {
        return strParentDocumentRelationship;
    }

    /**
     * Sets parent document relationship.
     *
     * @param strParentDocumentRelationship the str parent document relationship
     */
    public void setParentDocumentRelationship(String strParentDocumentRelationship) {
        this.strParentDocumentRelationship = strParentDocumentRelationship;
    }

}
