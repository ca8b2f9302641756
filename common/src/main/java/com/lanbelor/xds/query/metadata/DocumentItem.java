package com.lanbelor.xds.query.metadata;

import com.lanbelor.xds.metadata.DocumentMetadata;

/**
 * A document entry found in a registry answer, with the submission set it came in.
 */
public class DocumentItem extends DocumentMetadata
{
	private SubmissionSetItem submissionSet = null;

	public DocumentItem()
	{
	}

	/**
	 * @param uuid the entry's entryUUID
	 */
	public DocumentItem(String uuid)
	{
		setUUID(uuid);
	}

	public SubmissionSetItem getSubmissionSet() { return submissionSet; }
	public void setSubmissionSet(SubmissionSetItem submissionSet) { this.submissionSet = submissionSet; }
}
