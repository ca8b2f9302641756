package com.lanbelor.hl7v3.ws.common;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlMixed;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * The HL7 v3 character string (ST, datatypes-base), with its text as a value; the schemas' other
 * types are generated, this one is bound to this class (src/main/xjb).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ST")
@XmlSeeAlso({SC.class, ADXP.class, ENXP.class})
public class ST extends ED {

	@XmlMixed
	@XmlAnyElement
	private List<Object> content = new ArrayList<Object>();

	public void setValue(String value) {
		content.clear();
		content.add(value);
	}

	public String getValue() {
		StringBuilder text = new StringBuilder();
		for (Object s : content) {
			text.append(s);
		}
		return text.toString();
	}
}
