package com.lanbelor.hl7v3.ws.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * An HL7 v3 interaction whose schema the served HL7 v3 schemas don't hold (the record nullified
 * message and the patient encounter messages): its attributes and elements are kept as they are.
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class AnyContentMessage implements com.lanbelor.hl7v3.ws.interfaces.Message {

	@XmlAnyElement
	private List<Element> content = new ArrayList<Element>();

	@XmlAnyAttribute
	private Map<QName, String> attributes = new HashMap<QName, String>();

	public List<Element> getContent() {
		return content;
	}

	public Map<QName, String> getAttributes() {
		return attributes;
	}
}
