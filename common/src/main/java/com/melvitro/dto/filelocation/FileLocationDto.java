/*
 * Holds one file location row: the persisted keys and path parts, plus transient data that lives
 * only in memory. Externalizable serialization writes and reads the eight persistent fields in one
 * fixed order. Transient fields are not written, so after deserialization the date and AE title
 * fields are null and the transfer-syntax info is empty. toFile joins mount point, path and
 * instance UID, and getTsx flattens the transfer-syntax info to text.
 */
package com.melvitro.dto.filelocation;

import com.melvitro.dto.base.DtoBase;

import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Where the files of a series are stored: mount point and path, file name, type and URL, and the
 * FLCache holder that keeps them until they are flushed.
 */
public class FileLocationDto extends DtoBase implements Externalizable {

	private static final long serialVersionUID = 1L;

	/**
	 * These eight fields are the whole serialized state; writeExternal and readExternal must list
	 * them in the same order.
	 */
	private Long pk;
	private Long seriesPk;
	private String dtype;
	private String mnt;
	private String path;
	private String flName;
	private String url;
	private String fileLocationTmpHolderID;
	/**
	 * Not written by writeExternal, so deserialization leaves these null.
	 */
	private transient String retrieveAETitle;
	private transient java.util.Date creationDateTime, savedDateTime, touchedDateTime;
	/** Filled from the instances read with the location; not kept in the FLCache. */
	private transient FileLocationTsxInfo fileLocationTsxInfo = new FileLocationTsxInfo();

	/**
	 * Externalizable needs this public no-arg constructor; deserialization calls it, so
	 * fileLocationTsxInfo starts as a new empty instance.
	 */
	public FileLocationDto() {
	}

	/**
	 * Each field goes out through writeObject, so null values survive the round trip.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(pk);
		out.writeObject(seriesPk);
		out.writeObject(dtype);
		out.writeObject(mnt);
		out.writeObject(path);
		out.writeObject(flName);
		out.writeObject(url);
		out.writeObject(fileLocationTmpHolderID);
	}

	/**
	 * Reads in the exact order of writeExternal; a stream written in a different order fails with
	 * ClassCastException or swaps fields.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		pk = (Long) in.readObject();
		seriesPk = (Long) in.readObject();
		dtype = (String) in.readObject();
		mnt = (String) in.readObject();
		path = (String) in.readObject();
		flName = (String) in.readObject();
		url = (String) in.readObject();
		fileLocationTmpHolderID = (String) in.readObject();
	}

	public Long getPk() {
		return pk;
	}

	public void setPk(Long pk) {
		this.pk = pk;
	}

	public Long getSeriesPk() {
		return seriesPk;
	}

	public void setSeriesPk(Long seriesPk) {
		this.seriesPk = seriesPk;
	}

	public String getDtype() {
		return dtype;
	}

	public void setDtype(String dtype) {
		this.dtype = dtype;
	}

	public String getMnt() {
		return mnt;
	}

	public void setMnt(String mnt) {
		this.mnt = mnt;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getFlName() {
		return flName;
	}

	public void setFlName(String flName) {
		this.flName = flName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getFileLocationTmpHolderID() {
		return fileLocationTmpHolderID;
	}

	public void setFileLocationTmpHolderID(String fileLocationTmpHolderID) {
		this.fileLocationTmpHolderID = fileLocationTmpHolderID;
	}

	/**
	 * @return the file of the instance in this location (mount point, path, SOP instance UID)
	 */
	public File toFile(String sopInstanceUID) {
		// Example: mnt "/data", path "a/b", UID "1.2.3" gives /data/a/b/1.2.3; a null mnt leaves
		// only the path as the parent.
		return new File(new File(mnt, path), sopInstanceUID);
	}

	public FileLocationTsxInfo getFileLocationTsxInfo() {
		return fileLocationTsxInfo;
	}

	public void addTsx(String cuid, String tsx) {
		fileLocationTsxInfo.addTsx(cuid, tsx);
	}

	/** @return the SOP classes and transfer syntaxes of the location as "cuid||tsx", comma separated */
	public String getTsx() {
		// Example: a class c1 with syntaxes t1 and t2 gives "c1||t1,c1||t2". A comma goes only
		// before entries after the first, and empty info gives "".
		StringBuilder sb = new StringBuilder();
		for (java.util.Map.Entry<String, java.util.Vector<String>> e : fileLocationTsxInfo.getMapClassUids().entrySet())
			for (String tsx : e.getValue())
				sb.append(sb.length() == 0 ? "" : ",").append(e.getKey()).append("||").append(tsx);
		return sb.toString();
	}

	public String getRetrieveAETitle() { return retrieveAETitle; }
	public void setRetrieveAETitle(String retrieveAETitle) { this.retrieveAETitle = retrieveAETitle; }
	public java.util.Date getCreationDateTime() { return creationDateTime; }
	public void setCreationDateTime(java.util.Date creationDateTime) { this.creationDateTime = creationDateTime; }
	public java.util.Date getSavedDateTime() { return savedDateTime; }
	public void setSavedDateTime(java.util.Date savedDateTime) { this.savedDateTime = savedDateTime; }
	public java.util.Date getTouchedDateTime() { return touchedDateTime; }
	public void setTouchedDateTime(java.util.Date touchedDateTime) { this.touchedDateTime = touchedDateTime; }

	public String toString() {
		// Shows only the persistent fields; DtoBase.toStringDto uses this text when withFields is
		// set.
		return "FileLocationDto[pk=" + pk + ", seriesPk=" + seriesPk + ", dtype=" + dtype + ", mnt=" + mnt + ", path="
		        + path + ", flName=" + flName + ", url=" + url + ", tmpHolder=" + fileLocationTmpHolderID + "]";
	}
}
