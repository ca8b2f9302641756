/*
 * Holds the settings of one XDS repository adapter, read once from a ConfigEntry, together with
 * the SpiritAdapter and the dispatcher that the caller supplies. The condition strings, flags,
 * dynamic filter entries and child names come straight from the entry, and the dummy XUA token
 * configuration is built from its dummyTokenUsrOrgRole string. The static createDynFilter turns
 * the configured filter entries into the field=value pairs that a document and its submission set
 * actually carry.
 */
package com.lanbelor.adapter.config;

import com.lanbelor.adapter.xua.MXUADummyTokenCfg;
import com.lanbelor.configuration.dataobjects.ConfigEntry;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.metadata.SubmissionSetItem;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.ArrayList;

/**
 * An XDS repository adapter: which submissions it takes (calling address, servlet path, host,
 * patient domain, dynamic filter on the first document), the adapter whose XDS source connection
 * it submits to, directly or through the forward queue, and its child adapters.
 */
public class SpiritXdsRepAdapterCfg {

	private final String name, institution, ifRemoteAddr, ifServletPath, ifHost, ifPatDomain;
	private final boolean validateXUAToken, direct, addOrderToFlusher, checkXdsIDIfFound, changePID, createUUID;
	private final String[] dynFilter, childNames;
	private final SpiritAdapter apdapter;
	private final SpiritAdaNotifyDispatcher apdapterDispatch;
	private final MXUADummyTokenCfg dummyTokenCfg;
	/**
	 * Starts empty and is never filled here; getListChildAdaters returns this same list, so
	 * whatever callers add to it becomes part of this configuration.
	 */
	private final ArrayList listChildAdaters = new ArrayList();

	public SpiritXdsRepAdapterCfg(ConfigEntry entry, SpiritAdapter apdapter, SpiritAdaNotifyDispatcher apdapterDispatch) {
		name = entry.getStringValue("XdsRepAdapterName");
		institution = entry.getStringValue("Institution");
		ifRemoteAddr = entry.getStringValue("ifRemoteAddr");
		ifServletPath = entry.getStringValue("ifServletPath");
		ifHost = entry.getStringValue("ifHost");
		ifPatDomain = entry.getStringValue("ifPatDomain");
		validateXUAToken = entry.getBooleanValue("ValidateXUAToken");
		direct = entry.getBooleanValue("isDirect");
		addOrderToFlusher = entry.getBooleanValue("addOrderToFlusher");
		checkXdsIDIfFound = entry.getBooleanValue("CheckXdsIDIfFound");
		changePID = entry.getBooleanValue("ChangePID");
		createUUID = entry.getBooleanValue("CreateUUID");
		dynFilter = entry.getMultiValue("DynFilter");
		childNames = entry.getMultiValue("XdsRepAdapterChilds");
		// The token configuration is derived from the raw string once, here, so a changed entry
		// needs a new SpiritXdsRepAdapterCfg.
		dummyTokenCfg = MXUADummyTokenCfg.createDummyTokenFromString(entry.getStringValue("dummyTokenUsrOrgRole"));
		this.apdapter = apdapter;
		this.apdapterDispatch = apdapterDispatch;
	}

	public String getName() { return name; }
	public String getInstitution() { return institution; }
	public String getIfRemoteAddr() { return ifRemoteAddr; }
	public String getIfServletPath() { return ifServletPath; }
	public String getIfHost() { return ifHost; }
	public String getIfPatDomain() { return ifPatDomain; }
	public boolean isValidateXUAToken() { return validateXUAToken; }
	public boolean isDirect() { return direct; }
	public boolean isAddOrderToFlusher() { return addOrderToFlusher; }
	public boolean isCheckXdsIDIfFound() { return checkXdsIDIfFound; }
	public boolean isChangePID() { return changePID; }
	public boolean isCreateUUID() { return createUUID; }
	public String[] getDynFilter() { return dynFilter; }
	public String[] getChildNames() { return childNames; }
	public ArrayList getListChildAdaters() { return listChildAdaters; }
	public SpiritAdapter getApdapter() { return apdapter; }
	public SpiritAdaNotifyDispatcher getApdapterDispatch() { return apdapterDispatch; }
	public MXUADummyTokenCfg getDummyTokenCfg() { return dummyTokenCfg; }

	/**
	 * @return "field=value" of the fields the dynamic filter names ("field=value" entries with
	 *         field typeCode, classCode, formatCode or mimeType of the document, sourceID of the
	 *         submission set), as the document and submission set carry them
	 */
	public static ArrayList createDynFilter(Object dynFilter, DocumentItem doc, SubmissionSetItem ss, ArchiveLogMessage log) {
		ArrayList list = new ArrayList();
		// dynFilter must be a String[] or null; any other type throws ClassCastException, and null
		// yields an empty list.
		String[] filter = (String[]) dynFilter;
		for (int i = 0; filter != null && i < filter.length; i++) {
			// field keeps the name up to and including '='; the configured value after it is
			// dropped and replaced by the actual one. Without an '=', indexOf gives -1, so field
			// is empty and the entry becomes "null".
			String field = filter[i].substring(0, filter[i].indexOf('=') + 1);
			Object value = null;
			// sourceID reads the submission set without a null check, so ss must be non-null when
			// such an entry exists; the document fields are read only when doc is non-null.
			if (field.equals("sourceID="))
				value = ss.getSourceID();
			else if (doc != null && field.equals("typeCode="))
				value = doc.getTypeCode() == null ? null : doc.getTypeCode().getNodeRepresentation();
			else if (doc != null && field.equals("classCode="))
				value = doc.getClassCode() == null ? null : doc.getClassCode().getNodeRepresentation();
			else if (doc != null && field.equals("formatCode="))
				value = doc.getFormatCode() == null ? null : doc.getFormatCode().getNodeRepresentation();
			else if (doc != null && field.equals("mimeType="))
				value = doc.getMimeType() == null ? null : doc.getMimeType().getMimeType();
			// An unmatched name, a null doc or a missing code leaves value null, so the pair ends
			// in "null". For the entry typeCode=X and a document whose type code has node
			// representation A1, the pair is typeCode=A1; with no type code it is typeCode=null.
			list.add(field + value);
		}
		log.addFine("SpiritXdsRepAdapterCfg.createDynFilter " + list);
		return list;
	}

	public String toString() { return "SpiritXdsRepAdapterCfg " + name + " direct:" + direct + " adapter:" + apdapter; }
}
