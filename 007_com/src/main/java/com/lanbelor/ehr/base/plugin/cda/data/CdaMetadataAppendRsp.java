package com.lanbelor.ehr.base.plugin.cda.data;

import com.lanbelor.ehr.shared.transfer.base.EhrResponseBase;
import com.melvitro.cldtoehr.xds.SourceSubmissionClientDto;

/**
* CdaMetadataAppendRsp
* 附加文档的标准数据请求返回类
*/
public class CdaMetadataAppendRsp extends EhrResponseBase {
    /**
     * The constant serialVersionUID.
     */
    private static final long serialVersionUID = 5563756962534046665L;

/**
* SourceSubmissionMetaDataDto
* @name CdaMetadataAppendRsp.objSrcSubmission
* @type SourceSubmissionClientDto
*/
    private SourceSubmissionClientDto objSrcSubmission;

    /**
     * Instantiates a new Cda metadata append rsp.
     */
    public CdaMetadataAppendRsp() {
        // A default response carries no submission, so getSrcSubmission() returns null until one
        // is set.
        objSrcSubmission = null;
    }

    /**
     * Instantiates a new Cda metadata append rsp.
     *
     * @param objSrcSubmission the obj src submission
     */
    public CdaMetadataAppendRsp(SourceSubmissionClientDto objSrcSubmission) {
        this.objSrcSubmission = objSrcSubmission;
    }

    @Override
    public String toString() {
        StringBuffer sb = toStringBaseResponse(this.getClass());
        // Concatenation prints "null" when no submission is set and otherwise uses the
        // submission's own toString. This is the last line and has no trailing newline.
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

}
