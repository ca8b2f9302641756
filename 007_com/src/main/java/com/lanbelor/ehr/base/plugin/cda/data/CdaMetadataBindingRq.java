package com.lanbelor.ehr.base.plugin.cda.data;

import com.lanbelor.ehr.shared.transfer.base.EhrRequestBase;

import java.util.ArrayList;

/**
* CdaMetadataBindingRq
* 创建CDA与 创建文件夹绑定的request
*/
public class CdaMetadataBindingRq extends EhrRequestBase {
    /**
     * The constant serialVersionUID.
     */
    private static final long serialVersionUID = 6059538045336456817L;
/**
*Document List
* @name CdaMetadataBindingRq.objDocumentList
* @type ArrayList<byte[]>
*/
    private ArrayList<byte[]> objDocumentList;

    /**
     * Instantiates a new Cda metadata binding rq.
     */
    public CdaMetadataBindingRq() {
        // Starts with an empty, mutable list rather than null. The other constructors keep
        // whatever list is passed, null included.
        objDocumentList = new ArrayList<byte[]>();
        // The upload file ID is null after every constructor; only setUploadFileID assigns it.
        this.strUploadFileID = null;
    }

    /**
     * Instantiates a new Cda metadata binding rq.
     *
     * @param objDocumentList the obj document list
     */
    public CdaMetadataBindingRq(ArrayList<byte[]> objDocumentList) {
        this.objDocumentList = objDocumentList;
        this.strUploadFileID = null;
    }

    /**
     * Instantiates a new Cda metadata binding rq.
     *
     * @param objDocumentList     the obj document list
     * @param strReferenceIdValue the str reference id value
     * @param strHomeCommunityId  the str home community id
     */
    public CdaMetadataBindingRq(ArrayList<byte[]> objDocumentList,
            String strReferenceIdValue, String strHomeCommunityId) {
        this.objDocumentList = objDocumentList;
        this.strUploadFileID = null;
    }

    @Override
    public String toString() {
        StringBuffer sb = toStringBaseRequest(this.getClass());
        // A null list and an empty list both log as length=0. With three documents and no ID, the
        // output ends "DocumentList length=3\nUpload FileID=null".
        sb.append("DocumentList length="
                + ((objDocumentList != null) ? objDocumentList.size() : "0")
                + "\n");
        sb.append("Upload FileID=" + this.strUploadFileID);
        return sb.toString();
    }

    /**
     * Gets document list.
     *
     * @return the document list
     */
    public ArrayList<byte[]> getDocumentList() {
        // Returns the stored list itself, so adding to it changes this request.
        return objDocumentList;
    }

    /**
     * Sets document list.
     *
     * @param objDocumentList the obj document list
     */
    public void setDocumentList(ArrayList<byte[]> objDocumentList) {
        this.objDocumentList = objDocumentList;
    }

/**
* 文件ID
* @name CdaMetadataBindingRq.strUploadFileID
* @type String

    */
    private String strUploadFileID;

    /**
     * Sets upload file id.
     *
     * @param uploadFileID the upload file id
     */
    public void setUploadFileID(String uploadFileID){
        this.strUploadFileID = uploadFileID;
    }

    /**
     * Gets upload file id.
     *
     * @return the upload file id
     */
    public String getUploadFileID(){
        return this.strUploadFileID;
    }
}
