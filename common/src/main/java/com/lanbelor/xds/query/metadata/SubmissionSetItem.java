package com.lanbelor.xds.query.metadata;

import com.lanbelor.xds.metadata.SubmissionSetMetadata;

/**
 * A submission set found in a registry answer.
 */
public class SubmissionSetItem extends SubmissionSetMetadata
{
	private String status = null;

	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }
}
