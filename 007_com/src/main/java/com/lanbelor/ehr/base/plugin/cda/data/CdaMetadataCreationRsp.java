package com.lanbelor.ehr.base.plugin.cda.data;

import com.lanbelor.ehr.shared.transfer.base.EhrResponseBase;
import com.melvitro.cldtoehr.xds.SourceSubmissionClientDto;

/**
* CdaMetadataCreationRsp
* 创建CDA请求对应的返回参数类
*/
public class CdaMetadataCreationRsp extends EhrResponseBase {
    /**
     * The constant serialVersionUID.
     */
    private static final long serialVersionUID = 5563756962534046665L;

/**
* SourceSubmissionMetaDataDto
* @name CdaMetadataCreationRsp.objSrcSubmission
* @type SourceSubmissionClientDto
*/
    private SourceSubmissionClientDto objSrcSubmission;

    /**
     * Instantiates a new Cda metadata creation rsp.
     */
    public CdaMetadataCreationRsp() {
        // Starts without a submission, so getSrcSubmission() returns null until one is given.
        objSrcSubmission = null;
    }

    /**
     * Instantiates a new Cda metadata creation rsp.
     *
     * @param objSrcSubmission the obj src submission
     */
    public CdaMetadataCreationRsp(SourceSubmissionClientDto objSrcSubmission) {
        this.objSrcSubmission = objSrcSubmission;
    }

    @Override
    public String toString() {
        StringBuffer sb = toStringBaseResponse(this.getClass());
        // A missing submission prints as "null" through string concatenation. As the last line it
        // carries no trailing newline.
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
