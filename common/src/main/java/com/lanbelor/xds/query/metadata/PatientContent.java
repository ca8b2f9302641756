package com.lanbelor.xds.query.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * What the registry holds for one patient: folders (with their documents), documents outside
 * folders and submission sets.
 */
public class PatientContent
{
	private String patientID = null;
	private List<FolderItem> folders = new ArrayList<FolderItem>();
	private List<DocumentItem> documents = new ArrayList<DocumentItem>();
	private List<SubmissionSetItem> submissionSets = new ArrayList<SubmissionSetItem>();

	public String getPatientID() { return patientID; }
	public void setPatientID(String patientID) { this.patientID = patientID; }
	public List<FolderItem> getFolders() { return folders; }
	public List<DocumentItem> getDocuments() { return documents; }
	public List<SubmissionSetItem> getSubmissionSets() { return submissionSets; }
}
