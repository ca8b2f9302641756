/*
 * Collects one audit event in memory and writes it as XML. The constructor fixes the event ID,
 * action code, outcome and first event type. A Builder adds participants, purposes of use, audit
 * source values and participant objects through the protected add and set methods, and getXML
 * renders them into an AuditMessage element of a fresh document from AuditLib. Lists keep
 * insertion order, so the XML lists participants and objects in the order they were added. The
 * event time is taken once, to the millisecond, when the message is created. Null inputs are
 * mostly skipped, while UserID, AuditSourceID and ParticipantObjectID are written as empty strings
 * when null.
 */
package com.lanbelor.audit;

import com.lanbelor.audit.dicomsupp95.MediaTypes;
import com.lanbelor.audit.transition.CodedValueType;

import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An audit message as DICOM PS3.15 Annex A.5 describes it (derived from RFC 3881): the event, its
 * active participants, the audit source and the participant objects. Each kind of message sets
 * its event codes; getXML() writes the message as an AuditMessage element of a new document.
 */
public class AuditMessage {

	/**
	 * Role codes from dcm(): source and destination for a transfer, and the two media roles that
	 * mediaRole chooses from.
	 */
	public static final CodedValueType SOURCE = dcm("110153", "Source Role ID");
	public static final CodedValueType DESTINATION = dcm("110152", "Destination Role ID");
	public static final CodedValueType SOURCE_MEDIA = dcm("110155", "Source Media");
	public static final CodedValueType DESTINATION_MEDIA = dcm("110154", "Destination Media");

	/** Participant object type codes and roles (RFC 3881) */
	public static final String PERSON = "1";
	/**
	 * Participant object type codes. The role codes below are another attribute, so "1" means a
	 * person as type and a patient as role.
	 */
	public static final String SYSTEM_OBJECT = "2";
	public static final String ORGANIZATION = "3";
	public static final String ROLE_PATIENT = "1";
	public static final String ROLE_REPORT = "3";
	public static final String ROLE_SECURITY_USER_ENTITY = "11";
	public static final String ROLE_SECURITY_RESOURCE = "13";
	public static final String ROLE_JOB = "20";
	public static final String ROLE_QUERY = "24";

	/**
	 * ID type codes written as ParticipantObjectIDTypeCode for the matching kind of object.
	 */
	public static final CodedValueType PATIENT_NUMBER = rfc3881("2", "Patient Number");
	public static final CodedValueType REPORT_NUMBER = rfc3881("9", "Report Number");
	public static final CodedValueType URI = rfc3881("12", "URI");
	public static final CodedValueType SUBMISSION_SET = new CodedValueType(
			"urn:uuid:a54d6aa5-d40d-43f9-88c5-b4633d873bdd", null, "IHE XDS Metadata", "submission set classificationNode");
	public static final CodedValueType STUDY_INSTANCE_UID = dcm("110180", "Study Instance UID");
	public static final CodedValueType SOP_CLASS_UID = dcm("110181", "SOP Class UID");

	/**
	 * An active participant with its roles and, for media, the media type.
	 */
	public static final class Participant {
		private final ActiveParticipant participant;
		private final boolean requestor;
		/**
		 * addRole skips null, so every entry here is a role to be written.
		 */
		private final List<CodedValueType> roles = new ArrayList<CodedValueType>();
		/**
		 * Set only for participants added through addMedia; getXML writes a MediaIdentifier for it
		 * when it is non-null.
		 */
		private CodedValueType media;

		Participant(ActiveParticipant participant, boolean requestor) {
			this.participant = participant;
			this.requestor = requestor;
		}

		/**
		 * Returns this, so a role can be added in the same expression that creates the
		 * participant.
		 */
		public Participant addRole(CodedValueType role) {
			if (role != null) {
				roles.add(role);
			}
			return this;
		}
	}

	/**
	 * One participant object together with how getXML classifies it: its type code, role and ID
	 * type.
	 */
	private record ObjectEntry(ParticipantObject object, String typeCode, String role, CodedValueType idType) {
	}

	private final CodedValueType eventId;
	private final String eventActionCode;
	private final int eventOutcome;
	/**
	 * Fixed at construction and truncated to milliseconds to match the .SSS of the output pattern,
	 * so the XML shows the creation time, not the time getXML runs.
	 */
	private final OffsetDateTime eventDateTime = OffsetDateTime.now().truncatedTo(ChronoUnit.MILLIS);
	/**
	 * The first entry is the constructor's event type if that was non-null, and getEventType
	 * returns it.
	 */
	private final List<CodedValueType> eventTypes = new ArrayList<CodedValueType>();
	private final List<CodedValueType> purposesOfUse = new ArrayList<CodedValueType>();
	private final List<Participant> participants = new ArrayList<Participant>();
	private final List<ObjectEntry> objects = new ArrayList<ObjectEntry>();
	private String auditSourceId;
	private String auditEnterpriseSiteId;
	private CodedValueType auditSourceType;
	/** the role of a media participant: destination media unless the message says otherwise */
	protected CodedValueType mediaRole = DESTINATION_MEDIA;

	/**
	 * eventType may be null, and then the message starts with no event type.
	 */
	protected AuditMessage(CodedValueType eventId, String eventActionCode, int eventOutcome, CodedValueType eventType) {
		this.eventId = eventId;
		this.eventActionCode = eventActionCode;
		this.eventOutcome = eventOutcome;
		addEventType(eventType);
	}

	protected static CodedValueType dcm(String code, String displayName) {
		return new CodedValueType(code, null, "DCM", displayName);
	}

	protected static CodedValueType rfc3881(String code, String displayName) {
		return new CodedValueType(code, null, "RFC-3881", displayName);
	}

	protected static CodedValueType transaction(String code, String displayName) {
		return new CodedValueType(code, null, "IHE Transactions", displayName);
	}

	public CodedValueType getEventType() {
		// Null when no event type was added. setQuery uses this as the query's ID type, so in that
		// case the query object gets no ID type code.
		return eventTypes.isEmpty() ? null : eventTypes.get(0);
	}

	protected void addEventType(CodedValueType eventType) {
		if (eventType != null) {
			eventTypes.add(eventType);
		}
	}

	/**
	 * Unlike the other add methods this stores a null as well; code() then writes no element for
	 * it.
	 */
	protected void addPurposeOfUse(CodedValueType purposeOfUse) {
		purposesOfUse.add(purposeOfUse);
	}

	/**
	 * Adds a participant, if one is given, and returns it (null otherwise).
	 */
	protected Participant addParticipant(ActiveParticipant participant, boolean requestor, CodedValueType role) {
		// Returning null lets setHumanRequestor record that no requestor was given, and build()
		// checks that before adding the XUA role.
		if (participant == null) {
			return null;
		}
		// A null role is dropped by addRole, so a requestor from setHumanRequestor starts with no
		// roles.
		Participant p = new Participant(participant, requestor).addRole(role);
		participants.add(p);
		return p;
	}

	protected void addMedia(MediaTypes media) {
		// The media type's display name becomes the user ID, and the role is mediaRole as it
		// stands at this call, so a subclass must change mediaRole before media is added. The
		// participant is never null here because a new ActiveParticipant is always passed.
		addParticipant(new ActiveParticipant(media.getCode().getDisplayName(), null), false, mediaRole).media = media.getCode();
	}

	protected void addObject(ParticipantObject object, String typeCode, String role, CodedValueType idType) {
		// A null object is skipped, so setSubmissionSet(null) or setQuery(null) adds nothing.
		if (object != null) {
			objects.add(new ObjectEntry(object, typeCode, role, idType));
		}
	}

	protected void setAuditSourceId(String auditSourceId) {
		this.auditSourceId = auditSourceId;
	}

	protected void setAuditEnterpriseSiteId(String auditEnterpriseSiteId) {
		this.auditEnterpriseSiteId = auditEnterpriseSiteId;
	}

	protected void setAuditSourceType(CodedValueType auditSourceType) {
		this.auditSourceType = auditSourceType;
	}

	protected String getAuditSourceId() {
		return auditSourceId;
	}

	/**
	 * The message as an AuditMessage element, the root of a new document.
	 */
	public Element getXML() {
		// Each call builds a new document, so repeated calls return separate elements with the
		// same content.
		Document d = AuditLib.newDocument();
		Element root = d.createElement("AuditMessage");
		d.appendChild(root);

		Element event = child(root, "EventIdentification");
		attribute(event, "EventActionCode", eventActionCode);
		// XXX writes the offset as, for example, +01:00, and as Z for a zero offset.
		attribute(event, "EventDateTime", eventDateTime.format(DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSXXX")));
		attribute(event, "EventOutcomeIndicator", String.valueOf(eventOutcome));
		// Child order follows these calls: EventID, then every event type, then every purpose of
		// use.
		code(event, "EventID", eventId);
		for (CodedValueType type : eventTypes) {
			code(event, "EventTypeCode", type);
		}
		for (CodedValueType purpose : purposesOfUse) {
			code(event, "PurposeOfUse", purpose);
		}

		for (Participant p : participants) {
			Element ap = child(root, "ActiveParticipant");
			// Child elements come first, roles then media. UserID is always written, empty if
			// null, while the other attributes are left out when null.
			for (CodedValueType role : p.roles) {
				code(ap, "RoleIDCode", role);
			}
			if (p.media != null) {
				code(child(ap, "MediaIdentifier"), "MediaType", p.media);
			}
			attribute(ap, "UserID", nonNull(p.participant.getUserId()));
			attribute(ap, "AlternativeUserID", p.participant.getAlternativeUserId());
			attribute(ap, "UserName", p.participant.getUserName());
			attribute(ap, "UserIsRequestor", String.valueOf(p.requestor));
			attribute(ap, "NetworkAccessPointID", p.participant.getNetworkAccessPointId());
			attribute(ap, "NetworkAccessPointTypeCode", p.participant.getNetworkAccessPointTypeCode());
		}

		Element source = child(root, "AuditSourceIdentification");
		attribute(source, "AuditEnterpriseSiteID", auditEnterpriseSiteId);
		attribute(source, "AuditSourceID", nonNull(auditSourceId));
		// Left out when no source type was set.
		code(source, "AuditSourceTypeCode", auditSourceType);

		for (ObjectEntry o : objects) {
			Element po = child(root, "ParticipantObjectIdentification");
			code(po, "ParticipantObjectIDTypeCode", o.idType());
			ParticipantObject object = o.object();
			// A query is written as Base64 of its UTF-8 bytes and takes precedence; the name is
			// written only when there is no query.
			if (object.getQuery() != null) {
				child(po, "ParticipantObjectQuery").setTextContent(
						Base64.getEncoder().encodeToString(object.getQuery().getBytes(StandardCharsets.UTF_8)));
			} else if (object.getName() != null) {
				child(po, "ParticipantObjectName").setTextContent(object.getName());
			}
			// Up to two details, each written only when its value is non-null.
			detail(po, object.getDetailType(), object.getDetailValue());
			detail(po, object.getDetailType2(), object.getDetailValue2());
			attribute(po, "ParticipantObjectID", nonNull(object.getId()));
			attribute(po, "ParticipantObjectTypeCode", o.typeCode());
			attribute(po, "ParticipantObjectTypeCodeRole", o.role());
		}
		// Returns the root element; the document is reachable through its getOwnerDocument.
		return root;
	}

	private static Element child(Element parent, String name) {
		Element e = parent.getOwnerDocument().createElement(name);
		parent.appendChild(e);
		return e;
	}

	/**
	 * A null value leaves the attribute out entirely.
	 */
	private static void attribute(Element e, String name, String value) {
		if (value != null) {
			e.setAttribute(name, value);
		}
	}

	/**
	 * Used for attributes that are always written: null becomes the empty string.
	 */
	private static String nonNull(String value) {
		return value == null ? "" : value;
	}

	/**
	 * A null code writes no element. Otherwise all three attributes are always present, each empty
	 * when its part is null.
	 */
	private static void code(Element parent, String name, CodedValueType value) {
		if (value != null) {
			Element e = child(parent, name);
			e.setAttribute("csd-code", nonNull(value.getCode()));
			e.setAttribute("codeSystemName", nonNull(value.getCodeSystemName()));
			e.setAttribute("originalText", nonNull(value.getDisplayName()));
		}
	}

	/**
	 * The value is Base64-encoded; a missing type is written as an empty string.
	 */
	private static void detail(Element parent, String type, byte[] value) {
		if (value != null) {
			Element e = child(parent, "ParticipantObjectDetail");
			e.setAttribute("type", nonNull(type));
			e.setAttribute("value", Base64.getEncoder().encodeToString(value));
		}
	}

	/**
	 * The parts that the builders of all kinds of messages share. A builder fills its message and
	 * build() returns it.
	 */
	@SuppressWarnings("unchecked")
	public static class Builder<B extends Builder<B, M>, M extends AuditMessage> {

		/**
		 * The message being built: every setter writes into it at once, except the XUA role, which
		 * waits for build().
		 */
		protected final M message;
		/**
		 * A later setHumanRequestor call replaces this reference, but the earlier participant
		 * stays in the message.
		 */
		private Participant humanRequestor;
		/**
		 * Held until build(), because the human requestor may be set after the role.
		 */
		private CodedValueType xuaRole;

		protected Builder(M message) {
			this.message = message;
		}

		/**
		 * A transfer from the source (the requestor) to the destination.
		 */
		protected Builder(M message, ActiveParticipant destination, ActiveParticipant source) {
			this(message);
			// The source is added first, as requestor, so it is written before the destination; a
			// null on either side adds nothing.
			message.addParticipant(source, true, SOURCE);
			message.addParticipant(destination, false, DESTINATION);
		}

		public B setAuditSourceID(String auditSourceId) {
			message.setAuditSourceId(auditSourceId);
			return (B) this;
		}

		/**
		 * The kind of audit source, one of the codes "1" to "9" of DICOM PS3.15 A.5.
		 */
		public B setAuditSourceType(String code) {
			// Only the code and the code system name DCM are given; the display name stays null
			// and is written empty.
			message.setAuditSourceType(new CodedValueType(code, null, "DCM", null));
			return (B) this;
		}

		/**
		 * The site of the audit source within the enterprise.
		 */
		public B setSourceIdCode(String sourceIdCode) {
			message.setAuditEnterpriseSiteId(sourceIdCode);
			return (B) this;
		}

		public B setHumanRequestor(ActiveParticipant requestor) {
			humanRequestor = message.addParticipant(requestor, true, null);
			return (B) this;
		}

		/**
		 * The role of the human requestor, as the XUA assertion gives it.
		 */
		public B setXuaRole(String code, String codeSystem, String displayName) {
			xuaRole = new CodedValueType(code, codeSystem, null, displayName);
			return (B) this;
		}

		public B setXuaPurposeOfUse(String code, String codeSystem, String displayName) {
			message.addPurposeOfUse(new CodedValueType(code, codeSystem, null, displayName));
			return (B) this;
		}

		public B setPatients(List<String> patientIds) {
			// Each ID becomes its own patient object of type person; a null list throws
			// NullPointerException.
			for (String id : patientIds) {
				message.addObject(new ParticipantObject(id, null, null, null, null), PERSON, ROLE_PATIENT, PATIENT_NUMBER);
			}
			return (B) this;
		}

		public B setSubmissionSet(ParticipantObject submissionSet) {
			message.addObject(submissionSet, SYSTEM_OBJECT, ROLE_JOB, SUBMISSION_SET);
			return (B) this;
		}

		/**
		 * The query, identified by the transaction of the message.
		 */
		public B setQuery(ParticipantObject query) {
			// The ID type is the message's first event type, which the constructor has set before
			// any builder can call this.
			message.addObject(query, SYSTEM_OBJECT, ROLE_QUERY, message.getEventType());
			return (B) this;
		}

		public B setDocuments(List<ParticipantObject> documents) {
			for (ParticipantObject document : documents) {
				message.addObject(document, SYSTEM_OBJECT, ROLE_REPORT, REPORT_NUMBER);
			}
			return (B) this;
		}

		public B setDestinationMedia(MediaTypes media) {
			message.addMedia(media);
			return (B) this;
		}

		public B setStudyInstanceUID(List<String> studyInstanceUids) {
			for (String uid : studyInstanceUids) {
				message.addObject(new ParticipantObject(uid, null, null, null, null), SYSTEM_OBJECT, ROLE_REPORT, STUDY_INSTANCE_UID);
			}
			return (B) this;
		}

		public M build() {
			// The role is added only when both a human requestor and a role were set. Clearing it
			// keeps a second build() from adding it twice. Each call returns the same message
			// instance.
			if (humanRequestor != null && xuaRole != null) {
				humanRequestor.addRole(xuaRole);
				xuaRole = null;
			}
			return message;
		}
	}
}
