package com.melvitro.forward.send.xds;

import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.GlobalCodeMapper;

/**
 * The XDS codes of the key objects received on a called AE: code map XdsCodes_AET of
 * GlobalCodeMapper.properties, else XdsCodes; items ClassCode, ConfidentialityCode,
 * HealthcareFacilityCode, PracticeSettingCode, TypeCode and ContentTypeCode, each
 * NAME=code, NAME@Display=display name, NAME@Classification=coding scheme.
 */
public class XdsCodeMappingReader {

	/** One code: value, display name and coding scheme. */
	public static class XdsCode {
		private final String code, display, codingScheme;

		XdsCode(CodeItem item) {
			code = item.getValue();
			display = item.getDisplay();
			codingScheme = item.getClassification();
		}

		public String getCode() { return code; }
		public String getDisplay() { return display; }
		public String getCodingScheme() { return codingScheme; }
	}

	private final CodeMap map;

	public XdsCodeMappingReader(String calledAET) throws Exception {
		CodeMap m = GlobalCodeMapper.getCodeMapper().getCodeMap("XdsCodes_" + calledAET);
		map = m != null ? m : GlobalCodeMapper.getCodeMapper().getCodeMap("XdsCodes");
		if (map == null)
			throw new Exception("no code map XdsCodes_" + calledAET + " or XdsCodes");
	}

	private XdsCode get(String name) throws Exception {
		CodeItem item = map.getCodeItem(name);
		if (item == null)
			throw new Exception("code map " + map.getName() + " has no " + name);
		return new XdsCode(item);
	}

	public XdsCode getClassCode() throws Exception { return get("ClassCode"); }
	public XdsCode getConfidentialityCode() throws Exception { return get("ConfidentialityCode"); }
	public XdsCode getHealthcareFacilityCode() throws Exception { return get("HealthcareFacilityCode"); }
	public XdsCode getPracticeSettingCode() throws Exception { return get("PracticeSettingCode"); }
	public XdsCode getTypeCode() throws Exception { return get("TypeCode"); }
	public XdsCode getContentTypeCode() throws Exception { return get("ContentTypeCode"); }
}
