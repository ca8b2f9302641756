package com.lanbelor.ehr.base.plugin.cda.data;

import com.lanbelor.ehr.shared.transfer.base.EhrResponseBase;
import com.melvitro.cldtoehr.xds.SourceSubmissionClientDto;

/**
* CdaMetadataBindingRsp
* 创建CDA与 创建文件夹绑定请求对应的返回参数类
*/
public class CdaMetadataBindingRsp extends EhrResponseBase {
    /**
     * The constant serialVersionUID.
     */
    private static final long serialVersionUID = -5280158343817049919L;

/**
* SourceSubmissionMetaDataDto
* @name CdaMetadataBindingRsp.objSrcSubmission
* @type SourceSubmissionClientDto
*/
    private SourceSubmissionClientDto objSrcSubmission;

    /**
     * Instantiates a new Cda metadata binding rsp.
     */
    public CdaMetadataBindingRsp() {
        // No submission by default; getSrcSubmission() is null until a constructor argument or the
        // setter supplies one.
        objSrcSubmission = null;
    }

    /**
     * Instantiates a new Cda metadata binding rsp.
     *
     * @param objSrcSubmission the obj src submission
     */
    public CdaMetadataBindingRsp(SourceSubmissionClientDto objSrcSubmission) {
        this.objSrcSubmission = objSrcSubmission;
    }

    @Override
    public String toString() {
        StringBuffer sb = toStringBaseResponse(this.getClass());
        // String concatenation prints "null" for a missing submission; otherwise its own toString
        // text follows the base response lines. No trailing newline.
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
