/*
 * Serializable bean describing one XDS folder: its id, name, description, the coded values it
 * carries, and a flag saying whether the folder is to be created. Every field is read and written
 * through plain accessors with no checks or copying. toString prints all five fields.
 */
package com.melvitro.cldtoehr.xds;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An XDS folder to create or use.
 */
public class FolderClientDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private String uUID;
	private String name;
	private String description;
	/**
	 * Starts as an empty list, so callers can add codes through getCodeList() without calling the
	 * setter first. setCodeList may replace it with any list, including null.
	 */
	private ArrayList<IHEClassificationClientDto> codeList = new ArrayList<IHEClassificationClientDto>();
	/**
	 * Defaults to false until setCreateFolder(true) is called.
	 */
	private boolean createFolder;

	public String getUUID() { return uUID; }
	public void setUUID(String uUID) { this.uUID = uUID; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public ArrayList<IHEClassificationClientDto> getCodeList() { return codeList; }
	public void setCodeList(ArrayList<IHEClassificationClientDto> codeList) { this.codeList = codeList; }
	public boolean isCreateFolder() { return createFolder; }
	public void setCreateFolder(boolean createFolder) { this.createFolder = createFolder; }

	public String toString() {
		return "FolderClientDto [" + "uUID=" + uUID + ", " + "name=" + name + ", " + "description=" + description + ", " + "codeList=" + codeList + ", " + "createFolder=" + createFolder + "]";
	}
}
