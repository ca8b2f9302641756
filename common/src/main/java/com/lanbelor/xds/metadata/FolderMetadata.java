/*
 * Mutable bean for one folder's metadata: IDs, patient, name, description and codes, plus a flag
 * that by default asks for a new folder. createUniqueID returns a new OID without storing it, so
 * the caller must pass it to setUniqueID.
 */
package com.lanbelor.xds.metadata;

import com.lanbelor.configuration.xds.metadata.IHEClassification;
import com.lanbelor.xds.util.OIDFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Metadata of an XDS folder. With createFolder false, the folder (named by its UUID) already
 * exists in the registry and the submission only adds documents to it.
 */
public class FolderMetadata
{
	private String uuid = null;
	private String uniqueID = null;
	private String patientID = null;
	private String name = null;
	private String description = null;
	/**
	 * Starts empty; setCodeList replaces the reference rather than copying the given list.
	 */
	private List<IHEClassification> codeList = new ArrayList<IHEClassification>();
	/**
	 * True by default, so a folder is created unless the caller switches this off.
	 */
	private boolean createFolder = true;

	public String createUniqueID()
	{
		return OIDFactory.getInstance().newOID();
	}

	public String getUUID() { return uuid; }
	public void setUUID(String uuid) { this.uuid = uuid; }
	public String getUniqueID() { return uniqueID; }
	public void setUniqueID(String uniqueID) { this.uniqueID = uniqueID; }
	public String getPatientID() { return patientID; }
	public void setPatientID(String patientID) { this.patientID = patientID; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public List<IHEClassification> getCodeList() { return codeList; }
	public void setCodeList(List<IHEClassification> codeList) { this.codeList = codeList; }
	public boolean isCreateFolder() { return createFolder; }
	public void setCreateFolder(boolean createFolder) { this.createFolder = createFolder; }
}
