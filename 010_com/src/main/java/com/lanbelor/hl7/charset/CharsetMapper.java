package com.lanbelor.hl7.charset;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Java character set names and their HL7 names (HL7 table 0211, as in MSH-18).
 */
public class CharsetMapper {

	private static final Map<String, String> JAVA2HL7 = new LinkedHashMap<String, String>();

	static {
		JAVA2HL7.put("US-ASCII", "ASCII");
		JAVA2HL7.put("ISO-8859-1", "8859/1");
		JAVA2HL7.put("ISO-8859-2", "8859/2");
		JAVA2HL7.put("ISO-8859-3", "8859/3");
		JAVA2HL7.put("ISO-8859-4", "8859/4");
		JAVA2HL7.put("ISO-8859-5", "8859/5");
		JAVA2HL7.put("ISO-8859-6", "8859/6");
		JAVA2HL7.put("ISO-8859-7", "8859/7");
		JAVA2HL7.put("ISO-8859-8", "8859/8");
		JAVA2HL7.put("ISO-8859-9", "8859/9");
		JAVA2HL7.put("ISO-8859-15", "8859/15");
		JAVA2HL7.put("UTF-8", "UNICODE UTF-8");
		JAVA2HL7.put("UTF-16", "UNICODE UTF-16");
		JAVA2HL7.put("Shift_JIS", "ISO IR87");
		JAVA2HL7.put("EUC-KR", "KS X 1001");
		JAVA2HL7.put("GB2312", "GB 18030-2000");
	}

	/**
	 * @return the HL7 name of the Java character set, the name itself when it has none
	 */
	public static String java2hl7(String javaCharset) {
		if (javaCharset == null) {
			return null;
		}
		for (Map.Entry<String, String> e : JAVA2HL7.entrySet()) {
			if (e.getKey().equalsIgnoreCase(javaCharset)) {
				return e.getValue();
			}
		}
		return javaCharset;
	}

	/**
	 * @return the Java name of the HL7 character set, null when it has none
	 */
	public static String hl72java(String hl7Charset) {
		for (Map.Entry<String, String> e : JAVA2HL7.entrySet()) {
			if (e.getValue().equalsIgnoreCase(hl7Charset)) {
				return e.getKey();
			}
		}
		return null;
	}

	/**
	 * @return the HL7 character sets supported
	 */
	public static String[] gethl7charsets() {
		return JAVA2HL7.values().toArray(new String[0]);
	}
}
