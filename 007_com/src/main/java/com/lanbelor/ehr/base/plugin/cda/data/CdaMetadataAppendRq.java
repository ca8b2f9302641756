package com.lanbelor.ehr.base.plugin.cda.data;

import com.lanbelor.ehr.shared.transfer.base.EhrRequestBase;
import com.melvitro.cldtoehr.xds.DocumentClientDto;
import com.melvitro.cldtoehr.xds.SourceSubmissionClientDto;

/**
* CdaMetadataAppendRq
* 附加CDA元数据的请求参数类
*/
public class CdaMetadataAppendRq extends EhrRequestBase {
    /**
     * The constant serialVersionUID.
     */
    private static final long serialVersionUID = -5604047265078803005L;
/**
* SourceSubmissionMetaDataDto
* @name CdaMetadataAppendRq.objSrcSubmission
* @type SourceSubmissionClientDto
*/
    private SourceSubmissionClientDto objSrcSubmission;

/**
*cda文档，二进制流
* @name CdaMetadataAppendRq.byteCda
* @type byte[]
*/
    private byte[] byteCda;

/**
*执业环境编码
* @name CdaMetadataAppendRq.strPracticeSettingCode
* @type String
*/
    private String strPracticeSettingCode;

/**
* 文档结构编码
* @name CdaMetadataAppendRq.strFormatCode
* @type String
*/
    private String strFormatCode;

/**
* 分类编码
* @name CdaMetadataAppendRq.strClassCode
* @type String
*/
    private String strClassCode;
/**
*关联文档
* @name CdaMetadataAppendRq.objParentDocument
* @type DocumentClientDto
*/
    private DocumentClientDto objParentDocument;

/**
*关联文档关系类型
* @name CdaMetadataAppendRq.strParentDocumentRelationship
* @type String
*/
    private String strParentDocumentRelationship;

    /**
     * Instantiates a new Cda metadata append rq.
     */
    public CdaMetadataAppendRq() {
        // Reference fields start null and code fields start "". On a default instance the code
        // getters never return null, while getSrcSubmission(), getCda() and getParentDocument()
        // do.
        objSrcSubmission = null;
        byteCda = null;
        strPracticeSettingCode = "";
        strFormatCode = "";
        strClassCode = "";
        objParentDocument = null;
        strParentDocumentRelationship = "";
    }

    /**
     * Instantiates a new Cda metadata append rq.
     *
     * @param objSrcSubmission     the obj src submission
     * @param byteCda              the byte cda
     * @param strPracticeSettingCode the str practice setting code
     * @param strFormatCode          the str format code
     * @param strClassCode           the str class code
     */
    public CdaMetadataAppendRq(SourceSubmissionClientDto objSrcSubmission,
            byte[] byteCda, String strPracticeSettingCode, String strFormatCode,
            String strClassCode) {
        this.objSrcSubmission = objSrcSubmission;
        // The array is not copied, so edits the caller makes to it afterwards change this request.
        this.byteCda = byteCda;
        this.strPracticeSettingCode = strPracticeSettingCode;
        this.strFormatCode = strFormatCode;
        this.strClassCode = strClassCode;
        // Without a parent document the relationship is "" rather than null. This matches the
        // no-argument defaults, so this constructor equals the seven-argument one called with
        // (null, "").
        this.objParentDocument = null;
        this.strParentDocumentRelationship = "";
    }

    /**
     * Instantiates a new Cda metadata append rq.
     *
     * @param objSrcSubmission             the obj src submission
     * @param byteCda                      the byte cda
     * @param strPracticeSettingCode         the str practice setting code
     * @param strFormatCode                  the str format code
     * @param strClassCode                   the str class code
     * @param objParentDoc                   the obj parent doc
     * @param strParentDocumentRelationship the str parent document relationship
     */
    public CdaMetadataAppendRq(SourceSubmissionClientDto objSrcSubmission,
            byte[] byteCda, String strPracticeSettingCode, String strFormatCode,
            String strClassCode, DocumentClientDto objParentDoc,
            String strParentDocumentRelationship) {
        // All seven values are stored as given, null included. A relationship type and a parent
        // document are accepted independently of each other.
        this.objSrcSubmission = objSrcSubmission;
        this.byteCda = byteCda;
        this.strPracticeSettingCode = strPracticeSettingCode;
        this.strFormatCode = strFormatCode;
        this.strClassCode = strClassCode;
        this.objParentDocument = objParentDoc;
        this.strParentDocumentRelationship = strParentDocumentRelationship;
    }

    @Override
    public String toString() {
        StringBuffer sb = toStringBaseRequest(this.getClass());
        // Only whether the document bytes exist is logged, so even a large document adds one short
        // line.
        sb.append("Cda :" + ((byteCda != null) ? "{is set}" : "{null}")
                + "\n");
        // Objects are joined by string concatenation, so an unset parent document or submission
        // prints as "null"; otherwise their own toString output is used.
        sb.append("ParentDoc :" + objParentDocument + "\n");
        sb.append("ClassCode :" + strClassCode + "\n");
        sb.append("FormatCode :" + strFormatCode + "\n");
        sb.append("ParentDocumentRelationship :"
                + strParentDocumentRelationship + "\n");
        sb.append("PracticeSettingCode :" + strPracticeSettingCode + "\n");
        // This last line has no trailing newline, unlike the lines above; keep that when adding
        // fields.
        sb.append("SrcSubmission :" + objSrcSubmission);
        return sb.toString();
    }

    /**
     * Gets src submission.
     *
     * @return the src submission
     */
    public SourceSubmissionClientDto getSrcSubmission() {
        return objSrcSubmission;
    }

    /**
     * Sets src submission.
     *
     * @param objSrcSubmission the obj src submission
     */
    public void setSrcSubmission(SourceSubmissionClientDto objSrcSubmission) {
        this.objSrcSubmission = objSrcSubmission;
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
        // Replaces the reference only; passing null makes toString report {null}.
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
        // Does not touch the relationship type; the two are set separately.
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
