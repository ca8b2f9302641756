package com.lanbelor.hl7v3.mapping;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7v3.mapping.configuration.MapperConfiguration;
import com.lanbelor.hl7v3.util.MarshallerProvider;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.xml.bind.JAXBIntrospector;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Maps an HL7 v2 message to an HL7 v3 interaction: the transmission wrapper from MSH (message ID
 * MSH-10, creation time MSH-7, processing code MSH-11, sender MSH-3/4, receiver MSH-5/6), a control
 * act that carries the v2 trigger event (MSH-9-2, HL7 table 0003) as its reason, and the payload
 * each mapper adds. The v3 message is built as XML and read into its JAXB type.
 */
public abstract class AbstractV2V3Mapper<T extends com.lanbelor.hl7v3.ws.interfaces.Message> {

	public static final String V3_NAMESPACE = "urn:hl7-org:v3";
	/** HL7 v2 table 0003, event type */
	public static final String V2_EVENT_TYPE_SYSTEM = "2.16.840.1.113883.12.3";

	private MapperConfiguration mapperConfiguration;

	public void setMapperConfiguration(MapperConfiguration mapperConfiguration) {
		this.mapperConfiguration = mapperConfiguration;
	}

	public MapperConfiguration getMapperConfiguration() {
		return mapperConfiguration;
	}

	public T map_v2v3(Message in) throws Exception {
		return map_v2v3(in, null);
	}

	/**
	 * @param updatableFields fields (Terser paths) set on the v2 message before it is mapped
	 */
	@SuppressWarnings("unchecked")
	public T map_v2v3(Message in, List<Pair<String, String>> updatableFields) throws Exception {
		Terser t = new Terser(in);
		if (updatableFields != null) {
			for (Pair<String, String> field : updatableFields) {
				t.set(field.getKey(), field.getValue());
			}
		}
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElementNS(V3_NAMESPACE, getInteractionId());
		root.setAttribute("ITSVersion", "XML_1.0");
		doc.appendChild(root);
		id(root, "id", config("sender.root", "1.3.6.1.4.1.21998.2.1.10.1"), t.get("/MSH-10"));
		el(root, "creationTime", "value", ts(t.get("/MSH-7")));
		el(root, "interactionId", "root", "2.16.840.1.113883.1.6", "extension", getInteractionId());
		el(root, "processingCode", "code", t.get("/MSH-11") == null ? "P" : t.get("/MSH-11"));
		el(root, "processingModeCode", "code", "T");
		el(root, "acceptAckCode", "code", "AL");
		device(el(root, "receiver", "typeCode", "RCV"), t, 5, "receiver.root");
		device(el(root, "sender", "typeCode", "SND"), t, 3, "sender.root");
		mapMessage(root, t);
		return (T) JAXBIntrospector.getValue(MarshallerProvider.getContext().createUnmarshaller().unmarshal(doc));
	}

	/**
	 * The interaction, e.g. PRPA_IN201301UV02.
	 */
	protected abstract String getInteractionId();

	/**
	 * Adds what follows the wrapper's sender: the control act (or query continuation) with the
	 * payload.
	 */
	protected abstract void mapMessage(Element message, Terser t) throws HL7Exception;

	/**
	 * @return the control act with its trigger event and the v2 event as reason
	 */
	protected Element controlAct(Element message, String triggerEvent, Terser t) throws HL7Exception {
		Element act = el(message, "controlActProcess", "classCode", "CACT", "moodCode", "EVN");
		el(act, "code", "code", triggerEvent, "codeSystem", "2.16.840.1.113883.1.6");
		el(act, "reasonCode", "code", t.get("/MSH-9-2"), "codeSystem", V2_EVENT_TYPE_SYSTEM);
		return act;
	}

	/**
	 * @return the registration event of a control act, with the patient of a PID segment and its
	 *         identifiers (PID-3), name (PID-5), birth time (PID-7), gender (PID-8) and address
	 *         (PID-11)
	 */
	protected Element registration(Element act, Segment pid) throws HL7Exception {
		Element event = el(el(act, "subject", "typeCode", "SUBJ"), "registrationEvent", "classCode", "REG", "moodCode", "EVN");
		el(event, "statusCode", "code", "active");
		patient(el(event, "subject1", "typeCode", "SBJ"), pid);
		Element entity = el(el(event, "custodian", "typeCode", "CST"), "assignedEntity", "classCode", "ASSIGNED");
		id(entity, "id", config("custodian.root", "1.3.6.1.4.1.21998.2.1.10.1"), null);
		return event;
	}

	/**
	 * The control act of a patient registry record message: the patient of the first PID.
	 */
	protected Element mapRecord(Element message, Terser t, String triggerEvent) throws HL7Exception {
		return registration(controlAct(message, triggerEvent, t), t.getSegment("/.PID"));
	}

	/**
	 * Adds to a registration event the registration it replaces: the patient with the identifiers
	 * of a field (e.g. MRG-1, or PID-3 of a second PID).
	 */
	protected void replacementOf(Element registrationEvent, Segment seg, int field) throws HL7Exception {
		Element prior = el(el(registrationEvent, "replacementOf", "typeCode", "RPLC"), "priorRegistration", "classCode", "REG", "moodCode", "EVN");
		el(prior, "statusCode", "code", "obsolete");
		ids(el(el(prior, "subject1", "typeCode", "SBJ"), "priorRegisteredRole", "classCode", "PAT"), seg, field);
	}

	/**
	 * @return the patient of a PID segment below the parent
	 */
	protected Element patient(Element parent, Segment pid) throws HL7Exception {
		Element patient = el(parent, "patient", "classCode", "PAT");
		ids(patient, pid, 3);
		el(patient, "statusCode", "code", "active");
		Element person = el(patient, "patientPerson", "classCode", "PSN", "determinerCode", "INSTANCE");
		for (int i = 0; i < pid.getField(5).length; i++) {
			Element name = el(person, "name");
			text(el(name, "given"), Terser.get(pid, 5, i, 2, 1));
			text(el(name, "family"), Terser.get(pid, 5, i, 1, 1));
		}
		if (Terser.get(pid, 8, 0, 1, 1) != null) {
			el(person, "administrativeGenderCode", "code", Terser.get(pid, 8, 0, 1, 1), "codeSystem", "2.16.840.1.113883.5.1");
		}
		if (Terser.get(pid, 7, 0, 1, 1) != null) {
			el(person, "birthTime", "value", Terser.get(pid, 7, 0, 1, 1));
		}
		for (int i = 0; i < pid.getField(11).length; i++) {
			Element addr = el(person, "addr");
			text(el(addr, "streetAddressLine"), Terser.get(pid, 11, i, 1, 1));
			text(el(addr, "city"), Terser.get(pid, 11, i, 3, 1));
			text(el(addr, "state"), Terser.get(pid, 11, i, 4, 1));
			text(el(addr, "postalCode"), Terser.get(pid, 11, i, 5, 1));
			text(el(addr, "country"), Terser.get(pid, 11, i, 6, 1));
		}
		return patient;
	}

	/**
	 * Adds an id element for each identifier (CX) of a field: root the domain's universal ID
	 * (CX-4-2), extension the ID (CX-1), assigningAuthorityName the domain's name (CX-4-1).
	 */
	protected void ids(Element parent, Segment seg, int field) throws HL7Exception {
		for (int i = 0; i < seg.getField(field).length; i++) {
			Element id = id(parent, "id", Terser.get(seg, field, i, 4, 2), Terser.get(seg, field, i, 1, 1));
			if (Terser.get(seg, field, i, 4, 1) != null) {
				id.setAttribute("assigningAuthorityName", Terser.get(seg, field, i, 4, 1));
			}
		}
	}

	protected Element id(Element parent, String name, String root, String extension) {
		return el(parent, name, "root", root, "extension", extension);
	}


	/**
	 * @return a new element below the parent, with attributes given as name, value pairs (null
	 *         values are left out)
	 */
	protected static Element el(Element parent, String name, String... attributes) {
		Element e = parent.getOwnerDocument().createElementNS(V3_NAMESPACE, name);
		for (int i = 0; i + 1 < attributes.length; i += 2) {
			if (attributes[i + 1] != null) {
				e.setAttribute(attributes[i], attributes[i + 1]);
			}
		}
		parent.appendChild(e);
		return e;
	}

	protected static void text(Element e, String text) {
		if (text == null) {
			e.getParentNode().removeChild(e);
		} else {
			e.setTextContent(text);
		}
	}

	protected String config(String name, String defaultValue) {
		return mapperConfiguration == null ? defaultValue : mapperConfiguration.get(name, defaultValue);
	}

	/**
	 * The v2 application (MSH-3/5) and facility (MSH-4/6) as the device of a sender or receiver:
	 * id root the universal ID of the application (or the configured root), extension its name.
	 */
	private void device(Element parent, Terser t, int field, String rootSetting) throws HL7Exception {
		Element device = el(parent, "device", "classCode", "DEV", "determinerCode", "INSTANCE");
		String root = t.get("/MSH-" + field + "-2");
		id(device, "id", root == null ? config(rootSetting, "1.3.6.1.4.1.21998.2.1.10.1") : root, t.get("/MSH-" + field + "-1"));
		String facility = t.get("/MSH-" + (field + 1) + "-1");
		if (facility != null) {
			Element org = el(el(device, "asAgent", "classCode", "AGNT"), "representedOrganization", "classCode", "ORG", "determinerCode", "INSTANCE");
			String facilityRoot = t.get("/MSH-" + (field + 1) + "-2");
			id(org, "id", facilityRoot == null ? config(rootSetting, "1.3.6.1.4.1.21998.2.1.10.1") : facilityRoot, facility);
		}
	}

	private static String ts(String v2) {
		return v2 == null ? new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) : v2;
	}
}
