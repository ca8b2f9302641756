/*
 * Serves XDS domain entries from LDAP to a Flash client and writes client edits back, moving each
 * domain's ten binary code lists between LDAP and files under the web application's directory.
 * Each public call goes through getXdsDomainManager, which stores the application's real path in
 * home_url; the file helpers read that path, so they only work after such a call. On read,
 * getDomainData writes each non-empty list to download/<category>/<name>/BinaryData and swaps the
 * bytes for that file name. On save, addXDSDomain loads each list from an uploaded file or reuses
 * the stored bytes when the client sends back a BinaryData name.
 */
package com.melvitro.xdsconfig;

import com.carbonfive.flash.ASTranslator;
import com.lanbelor.configuration.xds.dataobjects.XdsDomain;
import com.lanbelor.configuration.xds.manager.XdsDomainManager;
import com.melvitro.exception.FlashException;
import com.melvitro.ldap.LDAPConnectionMap;

import flashgateway.io.ASObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapContext;
import javax.servlet.ServletContext;

public class DomainService {
	
	/**
	 * Set by addXDSDomain and read by getDom while that call prepares the binary lists; the other
	 * methods use a local manager and leave this field unchanged.
	 */
	private XdsDomainManager domain = null;
	/**
	 * Real path of the servlet context root, refreshed on each getXdsDomainManager call; while
	 * null, writeByteData returns null and no file is written.
	 */
	private String home_url = null;

	/**
	 * Refreshes home_url from the ServletContext sent under "servletContext", then builds a
	 * manager over the login organisation connection that LDAPConnectionMap resolves from the same
	 * request object.
	 */
	private XdsDomainManager getXdsDomainManager(ASObject aso) throws Exception {
		home_url = ((ServletContext)aso.get("servletContext")).getRealPath(".");
		return new XdsDomainManager(LDAPConnectionMap.getInstance().getLoginOrganisationConnection(aso));
	}

	/**
	 * Looks up one domain by its full rdn; for example "xdsDomainName=Lab,ou=xds" gives the name
	 * "Lab", which names the download folders.
	 */
	public ASObject getXDSDomain(ASObject aso) throws Exception{
		String rdn = (String)aso.get("rdn");
		String name = getNameFromRDN(rdn);
		LdapContext dctx = null;
		Attributes attrs = null;
		try {
			XdsDomainManager domain = getXdsDomainManager(aso);
			dctx = domain.openConnection();
			attrs = domain.getLdapEntry(dctx, rdn);
		}finally{
			if(dctx != null) {
				dctx.close();
			}
		}
		// An entry with no attributes counts as not found, and the client receives null.
		if (attrs.size() == 0) {
			return null;
		}
		XdsDomain dm = new XdsDomain(rdn, attrs);
		return (ASObject)new ASTranslator().toActionScript(getDomainData(dm, name));
	}
	
	/**
	 * Searches on the xdsDomainName attribute built from the client's name and returns null when
	 * nothing matches.
	 */
	public ASObject getXDSDomainByName(ASObject aso) throws Exception {
		String name = (String)aso.get("name");
		Hashtable<String, Attributes> entries = getXdsDomainManager(aso).getDevice("xdsDomainName=" + name);
		if (entries.size() == 0) {
			return null;
		}
		// Only the first key of the Hashtable's enumeration is used; when several entries match,
		// Hashtable defines no order among them.
		String dn = (String)entries.keys().nextElement();
		Attributes attrs = entries.get(dn);
		XdsDomain dm = new XdsDomain(dn, attrs);
		return (ASObject)new ASTranslator().toActionScript(getDomainData(dm, name));
	}
	
	/**
	 * Runs the ten per-category steps, each of which replaces a non-empty binary list on dm with
	 * the name of the file it was written to, or clears it; dm is changed in place and returned
	 * for translation.
	 */
	private Object getDomainData(XdsDomain dm, String name) throws NamingException, IOException {
		manageXDSClassCodes(dm, name);
		manageXDSConfidentialityCodes(dm, name);
		manageXDSContentTypeCodes(dm, name);
		manageXDSEventCodes(dm, name);
		manageXDSExternalIdentifiers(dm, name);
		manageXDSFormatCodes(dm, name);
		manageXDSHealthcareFacilityTypeCodes(dm, name);
		manageXDSMimeTypes(dm, name);
		manageXDSPracticeSettingCodes(dm, name);
		manageXDSTypeCodes(dm, name);
		return dm;
	}

	/**
	 * Lists every domain with all ten code lists cleared first, so the translated summaries carry
	 * no binary data and nothing is written to disk.
	 */
	public ASObject[] getXDSDomainList(ASObject as) throws Exception {
		XdsDomain[] list = getXdsDomainManager(as).getDomainList();
		ASObject[] aso = new ASObject[list.length];
		for (int i = 0; i < list.length; i++) {
			list[i].clearXdsClassCodes();
			list[i].clearXdsConfidentialityCodes();
			list[i].clearXdsContentTypeCodes();
			list[i].clearXdsEventCodes();
			list[i].clearXdsExternalIdentifiers();
			list[i].clearXdsFormatCodes();
			list[i].clearXdsHealthcareFacilityTypeCodes();
			list[i].clearXdsMimeTypes();
			list[i].clearXdsPracticeSettingCodes();
			list[i].clearXdsTypeCodes();
			aso[i] = (ASObject)new ASTranslator().toActionScript(list[i]);
		}
		return aso;
	}
	
	/**
	 * Creates a domain when dn is null or "undefined", otherwise updates the domain found by the
	 * name part of dn, then saves it and returns the stored result in the same shape as
	 * getXDSDomain.
	 */
	public ASObject addXDSDomain(ASObject aso) throws Exception{
		String dn = (String)aso.get("dn");
		String domain_name = (String)aso.get("xds_domain_name");
		// Kept in the field because getDom, reached through the ...ByteData helpers below, reads
		// the manager from there.
		domain = getXdsDomainManager(aso);
		XdsDomain dm = null;
		if(dn == null || dn.equalsIgnoreCase("undefined")){
			dm = new XdsDomain(domain_name);
		} else {
			dm = domain.getDomainForName(getNameFromRDN(dn));
			dm.setXdsDomainName(domain_name);
			// A client timestamp is copied only when one is sent; it goes into addDomain together
			// with the checkconcurrency flag.
			if ((String)aso.get("modifytimestamp") != null) {
				dm.setModifyTimestamp((String)aso.get("modifytimestamp"));
			}
		}
		// Each optional value follows one rule: a non-empty string sets the attribute and a
		// missing or empty one clears it, so leaving a field out removes it from the domain.
		if(aso.get("xds_domain_namespace") != null && ((String)aso.get("xds_domain_namespace")).length() != 0){
			dm.setXdsDomainNamespace((String)aso.get("xds_domain_namespace"));
		} else {
			dm.clearXdsDomainNamespace();
		}
		if(aso.get("xds_domain_id") != null && ((String)aso.get("xds_domain_id")).length() != 0){
			dm.setXdsDomainUniversalID((String)aso.get("xds_domain_id"));
		} else {
			dm.clearXdsDomainUniversalID();
		}
		if(aso.get("xds_domain_id_type") != null && ((String)aso.get("xds_domain_id_type")).length() != 0){
			dm.setXdsDomainUniversalIDType((String)aso.get("xds_domain_id_type"));
		} else {
			dm.clearXdsDomainUniversalIDType();
		}
		// For code lists the string names a file in the upload folder, or starts with BinaryData
		// to keep the bytes already stored under dn.
		if(aso.get("xds_class_codes") != null && ((String)aso.get("xds_class_codes")).length() != 0){
			dm.setXdsClassCodes(getXDSClassCodesByteData(dn, (String)aso.get("xds_class_codes")));
		} else {
			dm.clearXdsClassCodes();
		}
		if(aso.get("xds_confidentiality_codes") != null && ((String)aso.get("xds_confidentiality_codes")).length() != 0){
			dm.setXdsConfidentialityCodes(getXDSConfidentialityCodesByteData(dn, (String)aso.get("xds_confidentiality_codes")));
		} else {
			dm.clearXdsConfidentialityCodes();
		}
		if(aso.get("xds_content_codes") != null && ((String)aso.get("xds_content_codes")).length() != 0){
			dm.setXdsContentTypeCodes(getXDSContentTypeCodesByteData(dn, (String)aso.get("xds_content_codes")));
		} else {
			dm.clearXdsContentTypeCodes();
		}
		if(aso.get("xds_event_codes") != null && ((String)aso.get("xds_event_codes")).length() != 0){
			dm.setXdsEventCodes(getXDSEventCodesByteData(dn, (String)aso.get("xds_event_codes")));
		} else {
			dm.clearXdsEventCodes();
		}
		if(aso.get("xds_external_identifiers") != null && ((String)aso.get("xds_external_identifiers")).length() != 0){
			dm.setXdsExternalIdentifiers(getXDSExternalIdentifiersByteData(dn, (String)aso.get("xds_external_identifiers")));
		} else {
			dm.clearXdsExternalIdentifiers();
		}
		if(aso.get("xds_format_codes") != null && ((String)aso.get("xds_format_codes")).length() != 0){
			dm.setXdsFormatCodes(getXDSFormatCodesByteData(dn, (String)aso.get("xds_format_codes")));
		} else {
			dm.clearXdsFormatCodes();
		}
		if(aso.get("xds_healthcare_codes") != null && ((String)aso.get("xds_healthcare_codes")).length() != 0){
			dm.setXdsHealthcareFacilityTypeCodes(getXDSHealthcareFacilityTypeCodesByteData(dn, (String)aso.get("xds_healthcare_codes")));
		} else {
			dm.clearXdsHealthcareFacilityTypeCodes();
		}
		if(aso.get("xds_mime_types") != null && ((String)aso.get("xds_mime_types")).length() != 0){
			dm.setXdsMimeTypes(getXDSMimeTypesByteData(dn, (String)aso.get("xds_mime_types")));
		} else {
			dm.clearXdsMimeTypes();
		}
		if(aso.get("xds_practice_codes") != null && ((String)aso.get("xds_practice_codes")).length() != 0){
			dm.setXdsPracticeSettingCodes(getXDSPracticeSettingCodesByteData(dn, (String)aso.get("xds_practice_codes")));
		} else {
			dm.clearXdsPracticeSettingCodes();
		}
		if(aso.get("xds_type_codes") != null && ((String)aso.get("xds_type_codes")).length() != 0){
			dm.setXdsTypeCodes(getXDSTypeCodesByteData(dn, (String)aso.get("xds_type_codes")));
		} else {
			dm.clearXdsTypeCodes();
		}
		// The duplicate-name check applies only to new domains and runs after all fields are
		// prepared, so uploaded files are already read when a duplicate is rejected.
		if((dn == null || dn.equalsIgnoreCase("undefined")) && domain.isDomainExisting(domain_name)){
			throw new FlashException("XDS Domain already exists");	
		} else {
			// The saved domain goes through getDomainData, so its binary lists are written under
			// domain_name before translation.
			XdsDomain d = domain.addDomain(dm, (Boolean)aso.get("checkconcurrency"));
			return (ASObject)new ASTranslator().toActionScript(getDomainData(d, domain_name));
		}
	}
	
	/**
	 * Deletes the entry named by the client's dn and returns the manager's result unchanged.
	 */
	public boolean removeXDSDomain(ASObject aso) throws Exception{
		String dn = (String)aso.get("dn");
		return getXdsDomainManager(aso).removeDomain(dn);
	}
	
	/**
	 * Writes class codes to download/classCodes/<name>/BinaryData and puts that file name on dm in
	 * place of the bytes; empty data is only cleared.
	 */
	private XdsDomain manageXDSClassCodes(XdsDomain dm, String name) {
		byte[] binary = dm.getXdsClassCodesBinary();
		if(binary.length == 0){
			dm.clearXdsClassCodes();
			return dm;
		}
		String fname = writeByteData("classCodes", name, binary);
		// Clearing before setting means the bytes are dropped even when the write fails and no
		// file name comes back.
		dm.clearXdsClassCodes();
		if(fname != null && fname.length() != 0){
			dm.setXdsClassCodes(fname);
	    }
		return dm;
	}

	/**
	 * Same steps as manageXDSClassCodes, under download/confidentialityCodes.
	 */
	private XdsDomain manageXDSConfidentialityCodes(XdsDomain dm, String name) {
		byte[] binary = dm.getXdsConfidentialityCodesBinary();
		if(binary.length == 0){
			dm.clearXdsConfidentialityCodes();
			return dm;
		}
		String fname = writeByteData("confidentialityCodes", name, binary);
		dm.clearXdsConfidentialityCodes();
		if(fname != null && fname.length() != 0){
			dm.setXdsConfidentialityCodes(fname);
	    }
		return dm;
	}

	/**
	 * Same steps as manageXDSClassCodes, under download/contentTypeCodes.
	 */
	private XdsDomain manageXDSContentTypeCodes(XdsDomain dm, String name) {
		byte[] binary = dm.getXdsContentTypeCodesBinary();
		if(binary.length == 0){
			dm.clearXdsContentTypeCodes();
			return dm;
		}
		String fname = writeByteData("contentTypeCodes", name, binary);
		dm.clearXdsContentTypeCodes();
		if(fname != null && fname.length() != 0){
			dm.setXdsContentTypeCodes(fname);
	    }
		return dm;
	}

	/**
	 * Same steps as manageXDSClassCodes, under download/eventCodes.
	 */
	private XdsDomain manageXDSEventCodes(XdsDomain dm, String name) {
		byte[] binary = dm.getXdsEventCodesBinary();
		if(binary.length == 0){
			dm.clearXdsEventCodes();
			return dm;
		}
		String fname = writeByteData("eventCodes", name, binary);
		dm.clearXdsEventCodes();
		if(fname != null && fname.length() != 0){
			dm.setXdsEventCodes(fname);
	    }
		return dm;
	}

	/**
	 * Same steps as manageXDSClassCodes, under download/externalIdentifiers.
	 */
	private XdsDomain manageXDSExternalIdentifiers(XdsDomain dm, String name) {
		byte[] binary = dm.getXdsExternalIdentifiersBinary();
		if(binary.length == 0){
			dm.clearXdsExternalIdentifiers();
			return dm;
		}
		String fname = writeByteData("externalIdentifiers", name, binary);
		dm.clearXdsExternalIdentifiers();
		if(fname != null && fname.length() != 0){
			dm.setXdsExternalIdentifiers(fname);
	    }
		return dm;
	}

	/**
	 * Same steps as manageXDSClassCodes, under download/formatCodes.
	 */
	private XdsDomain manageXDSFormatCodes(XdsDomain dm, String name) {
		byte[] binary = dm.getXdsFormatCodesBinary();
		if(binary.length == 0){
			dm.clearXdsFormatCodes();
			return dm;
		}
		String fname = writeByteData("formatCodes", name, binary);
		dm.clearXdsFormatCodes();
		if(fname != null && fname.length() != 0){
			dm.setXdsFormatCodes(fname);
	    }
		return dm;
	}

	/**
	 * Same steps as manageXDSClassCodes, under download/healthcareFacilityTypeCodes.
	 */
	private XdsDomain manageXDSHealthcareFacilityTypeCodes(XdsDomain dm, String name) {
		byte[] binary = dm.getXdsHealthcareFacilityTypeCodesBinary();
		if(binary.length == 0){
			dm.clearXdsHealthcareFacilityTypeCodes();
			return dm;
		}
		String fname = writeByteData("healthcareFacilityTypeCodes", name, binary);
		dm.clearXdsHealthcareFacilityTypeCodes();
		if(fname != null && fname.length() != 0){
			dm.setXdsHealthcareFacilityTypeCodes(fname);
	    }
		return dm;
	}

	/**
	 * Same steps as manageXDSClassCodes, under download/mimeTypes.
	 */
	private XdsDomain manageXDSMimeTypes(XdsDomain dm, String name) {
		byte[] binary = dm.getXdsMimeTypesBinary();
		if(binary.length == 0){
			dm.clearXdsMimeTypes();
			return dm;
		}
		String fname = writeByteData("mimeTypes", name, binary);
		dm.clearXdsMimeTypes();
		if(fname != null && fname.length() != 0){
			dm.setXdsMimeTypes(fname);
	    }
		return dm;
	}

	/**
	 * Same steps as manageXDSClassCodes, under download/practiceSettingCodes.
	 */
	private XdsDomain manageXDSPracticeSettingCodes(XdsDomain dm, String name) {
		byte[] binary = dm.getXdsPracticeSettingCodesBinary();
		if(binary.length == 0){
			dm.clearXdsPracticeSettingCodes();
			return dm;
		}
		String fname = writeByteData("practiceSettingCodes", name, binary);
		dm.clearXdsPracticeSettingCodes();
		if(fname != null && fname.length() != 0){
			dm.setXdsPracticeSettingCodes(fname);
	    }
		return dm;
	}

	/**
	 * Same steps as manageXDSClassCodes, under download/typeCodes.
	 */
	private XdsDomain manageXDSTypeCodes(XdsDomain dm, String name) {
		byte[] binary = dm.getXdsTypeCodesBinary();
		if(binary.length == 0){
			dm.clearXdsTypeCodes();
			return dm;
		}
		String fname = writeByteData("typeCodes", name, binary);
		dm.clearXdsTypeCodes();
		if(fname != null && fname.length() != 0){
			dm.setXdsTypeCodes(fname);
	    }
		return dm;
	}

	/**
	 * Writes data to home_url/download/dir/name/BinaryData, creating folders as needed, and
	 * returns the fixed name "BinaryData" on success. It returns null when home_url is unset, when
	 * name resolves outside the category folder, or when writing fails; a failure is only printed.
	 */
	private String writeByteData(String dir, String name, byte[] data){
		if(home_url == null){
			return null;
		}
		try{
			File base = new File(home_url + File.separator + "download" + File.separator + dir);
			File f = new File(home_url + File.separator + "download" + File.separator + dir + File.separator + name);
			// Example: with dir "classCodes" and name "../x", f resolves to download/x, outside
			// download/classCodes, so nothing is written.
			if(!isWithin(base, f)){
				return null;
			}
			// mkdirs makes f itself a directory, because the file is written one level below it.
			if(!f.exists()){
				f.mkdirs();
			}
			// A file already at this path is overwritten, since FileOutputStream truncates by
			// default.
			FileOutputStream out = new FileOutputStream(home_url + File.separator + "download" + File.separator + dir + File.separator + name + File.separator + "BinaryData");
			try {
				out.write(data);
			} finally {
				out.close();
			}
			return "BinaryData";
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links; appending the separator
	 * keeps a sibling such as download/classCodes2 from matching the base download/classCodes.
	 */
	private static boolean isWithin(File base, File f) throws IOException {
		String basePath = base.getCanonicalPath();
		String path = f.getCanonicalPath();
		return path.equals(basePath) || path.startsWith(basePath + File.separator);
	}

	/**
	 * Returns everything after the first comma, so "xdsDomainName=Lab,ou=xds,o=org" gives
	 * "ou=xds,o=org"; with no comma, index is -1 and the whole string comes back.
	 */
	public String getParentFromRDN(String rdn){
	    int index = rdn.indexOf(",");
	    return rdn.substring(index+1, rdn.length());
	}
	
	/**
	 * Returns the text before the first comma; with no comma, substring(0, -1) throws
	 * StringIndexOutOfBoundsException.
	 */
	public String getNodeFromRDN(String rdn){
	    int index = rdn.indexOf(",");
	    return rdn.substring(0, index);
	}
	
	/**
	 * Takes the value after the first "=" in the first component, so "xdsDomainName=Lab,ou=xds"
	 * gives "Lab".
	 */
	public String getNameFromRDN(String rdn){
		String dn = getNodeFromRDN(rdn);
	    int index = dn.indexOf("=");
	    return dn.substring(index+1, dn.length());
	}
	
	/**
	 * Fetches the bytes already stored for dn, or null for a new or unknown domain, and lets
	 * getByteData choose between them and the uploaded file.
	 */
	private byte[] getXDSClassCodesByteData(String dn, String the_file) throws NamingException, IOException {
		XdsDomain dm = null;
		byte[] existing_data = null;
		if(dn != null && !dn.equalsIgnoreCase("undefined")){
			dm = getDom(dn);
		}
		if(dm != null){
			existing_data = dm.getXdsClassCodesBinary();
		}
		return getByteData(the_file, existing_data);
	}
	
	/**
	 * Same lookup as getXDSClassCodesByteData, for confidentiality codes.
	 */
	private byte[] getXDSConfidentialityCodesByteData(String dn, String the_file) throws NamingException, IOException {
		XdsDomain dm = null;
		byte[] existing_data = null;
		if(dn != null && !dn.equalsIgnoreCase("undefined")){
			dm = getDom(dn);
		}
		if(dm != null){
			existing_data = dm.getXdsConfidentialityCodesBinary();
		}
		return getByteData(the_file, existing_data);
	}
	
	/**
	 * Same lookup as getXDSClassCodesByteData, for content type codes.
	 */
	private byte[] getXDSContentTypeCodesByteData(String dn, String the_file) throws NamingException, IOException {
		XdsDomain dm = null;
		byte[] existing_data = null;
		if(dn != null && !dn.equalsIgnoreCase("undefined")){
			dm = getDom(dn);
		}
		if(dm != null){
			existing_data = dm.getXdsContentTypeCodesBinary();
		}
		return getByteData(the_file, existing_data);
	}
	
	/**
	 * Same lookup as getXDSClassCodesByteData, for event codes.
	 */
	private byte[] getXDSEventCodesByteData(String dn, String the_file) throws NamingException, IOException {
		XdsDomain dm = null;
		byte[] existing_data = null;
		if(dn != null && !dn.equalsIgnoreCase("undefined")){
			dm = getDom(dn);
		}
		if(dm != null){
			existing_data = dm.getXdsEventCodesBinary();
		}
		return getByteData(the_file, existing_data);
	}
	
	/**
	 * Same lookup as getXDSClassCodesByteData, for external identifiers.
	 */
	private byte[] getXDSExternalIdentifiersByteData(String dn, String the_file) throws NamingException, IOException {
		XdsDomain dm = null;
		byte[] existing_data = null;
		if(dn != null && !dn.equalsIgnoreCase("undefined")){
			dm = getDom(dn);
		}
		if(dm != null){
			existing_data = dm.getXdsExternalIdentifiersBinary();
		}
		return getByteData(the_file, existing_data);
	}
	
	/**
	 * Same lookup as getXDSClassCodesByteData, for format codes.
	 */
	private byte[] getXDSFormatCodesByteData(String dn, String the_file) throws NamingException, IOException {
		XdsDomain dm = null;
		byte[] existing_data = null;
		if(dn != null && !dn.equalsIgnoreCase("undefined")){
			dm = getDom(dn);
		}
		if(dm != null){
			existing_data = dm.getXdsFormatCodesBinary();
		}
		return getByteData(the_file, existing_data);
	}
	
	/**
	 * Same lookup as getXDSClassCodesByteData, for healthcare facility type codes.
	 */
	private byte[] getXDSHealthcareFacilityTypeCodesByteData(String dn, String the_file) throws NamingException, IOException {
		XdsDomain dm = null;
		byte[] existing_data = null;
		if(dn != null && !dn.equalsIgnoreCase("undefined")){
			dm = getDom(dn);
		}
		if(dm != null){
			existing_data = dm.getXdsHealthcareFacilityTypeCodesBinary();
		}
		return getByteData(the_file, existing_data);
	}
	
	/**
	 * Same lookup as getXDSClassCodesByteData, for MIME types.
	 */
	private byte[] getXDSMimeTypesByteData(String dn, String the_file) throws NamingException, IOException {
		XdsDomain dm = null;
		byte[] existing_data = null;
		if(dn != null && !dn.equalsIgnoreCase("undefined")){
			dm = getDom(dn);
		}
		if(dm != null){
			existing_data = dm.getXdsMimeTypesBinary();
		}
		return getByteData(the_file, existing_data);
	}
	
	/**
	 * Same lookup as getXDSClassCodesByteData, for practice setting codes.
	 */
	private byte[] getXDSPracticeSettingCodesByteData(String dn, String the_file) throws NamingException, IOException {
		XdsDomain dm = null;
		byte[] existing_data = null;
		if(dn != null && !dn.equalsIgnoreCase("undefined")){
			dm = getDom(dn);
		}
		if(dm != null){
			existing_data = dm.getXdsPracticeSettingCodesBinary();
		}
		return getByteData(the_file, existing_data);
	}
	
	/**
	 * Same lookup as getXDSClassCodesByteData, for type codes.
	 */
	private byte[] getXDSTypeCodesByteData(String dn, String the_file) throws NamingException, IOException {
		XdsDomain dm = null;
		byte[] existing_data = null;
		if(dn != null && !dn.equalsIgnoreCase("undefined")){
			dm = getDom(dn);
		}
		if(dm != null){
			existing_data = dm.getXdsTypeCodesBinary();
		}
		return getByteData(the_file, existing_data);
	}
	
	/**
	 * Relies on the domain field set by addXDSDomain; searches on the first component of dn and
	 * builds a domain from the first entry found, or returns null when none matches.
	 */
	private XdsDomain getDom(String dn) throws NamingException, IOException {
		Hashtable<String, Attributes> entries = domain.getDevice(getNodeFromRDN(dn));
		if (entries.size() == 0) {
			return null;
		}
		String rdn = (String)entries.keys().nextElement();
		Attributes attrs = entries.get(rdn);
		return new XdsDomain(rdn, attrs);
	}
	
	/**
	 * Returns an empty array for an empty name, existing_data (null when no stored domain was
	 * found) for a BinaryData name, and otherwise the content of upload/<the_file>.
	 */
	private byte[] getByteData(String the_file, byte[] existing_data) {
		byte[] data_in = null;
		byte[] binary_data = null;
		if(the_file == null || the_file.length() == 0){
			return new byte[0];
		} else {
			// Names starting with "BinaryData" refer to the data already stored for the domain
			if(!the_file.startsWith("BinaryData")){
				try {
					File base = new File(home_url + File.separator + "upload");
					File f = new File(home_url + File.separator + "upload" + File.separator + the_file);
					// A name that resolves outside the upload folder is reported as a missing
					// file, which the catch below turns into a RuntimeException.
					if(!isWithin(base, f)){
						throw new FileNotFoundException(the_file);
					}
					// The buffer is sized from File.length cast to int; a missing file has length
					// 0, and opening it then throws FileNotFoundException.
					int file_length = (int)f.length();
					data_in = new byte[file_length];
					FileInputStream fin = new FileInputStream(f);
					try {
						fin.read(data_in);
					} finally {
						fin.close();
					}
				} catch (FileNotFoundException e) {
					// Checked I/O failures are rethrown unchecked, so they end addXDSDomain before
					// the domain is saved.
					throw new RuntimeException(e);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
				binary_data = data_in;
			} else {
				binary_data = existing_data;
			}
		}
		return binary_data;
	}

}
