package com.lanbelor.xds.query.metadata;

import com.lanbelor.xds.metadata.FolderMetadata;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder found in a registry answer, with its documents and the submission set that
 * created it.
 */
public class FolderItem extends FolderMetadata
{
	private List<DocumentItem> documents = new ArrayList<DocumentItem>();
	private SubmissionSetItem submissionSet = null;
	private String status = null;

	public FolderItem()
	{
	}

	/**
	 * @param uuid the folder's entryUUID
	 */
	public FolderItem(String uuid)
	{
		setUUID(uuid);
	}

	public List<DocumentItem> getDocuments() { return documents; }
	public void addDocument(DocumentItem document) { this.documents.add(document); }
	public SubmissionSetItem getSubmissionSet() { return submissionSet; }
	public void setSubmissionSet(SubmissionSetItem submissionSet) { this.submissionSet = submissionSet; }
	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }
}
