package com.lanbelor.xds.audit;

import com.melvitro.log.base.ActiveParticipant;
import com.melvitro.log.base.ParticipantObject;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.w3c.dom.Element;

/**
 * What an XDS transaction audit tells: the device, the user and the patient, and, as the
 * transaction goes on, its destination, the security assertions, the objects it carries and how
 * long it took.
 */
public class XdsAuditParameter {

	private final String deviceName;
	private final ActiveParticipant user;
	private final String patientID;
	private String organizationName;
	private String organizationID;
	private String userType;
	private String destination;
	private String transactionID;
	private ParticipantObject participantObject;
	private List<ParticipantObject> participantObjectXdsDocuments;
	private Element[] assertion;
	private long duration;
	private ActiveParticipant sourceParticipant;
	private String[] purposeOfUse;

	public XdsAuditParameter(String deviceName, String userName, String userID, String patientID) {
		this.deviceName = deviceName;
		this.user = new ActiveParticipant(userID, userName);
		this.patientID = patientID;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public ActiveParticipant getUser() {
		return user;
	}

	public String getUserType() {
		return userType;
	}

	public String getPatientID() {
		return patientID;
	}

	public void setOrganization(String organizationName) {
		this.organizationName = organizationName;
	}

	public void setOrganizationID(String organizationID) {
		this.organizationID = organizationID;
	}

	/**
	 * The organization of the user, or null when none is set.
	 */
	public ActiveParticipant getOrganization() {
		if (organizationName == null && organizationID == null) {
			return null;
		}
		return new ActiveParticipant(organizationID, organizationName);
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getTransactionID() {
		return transactionID;
	}

	public void setTransactionID(String transactionID) {
		this.transactionID = transactionID;
	}

	public ParticipantObject getParticipantObject() {
		return participantObject;
	}

	public void setParticipantObject(ParticipantObject participantObject) {
		this.participantObject = participantObject;
	}

	public List<ParticipantObject> getParticipantObjectXdsDocuments() {
		return participantObjectXdsDocuments;
	}

	public void setParticipantObjectXdsDocuments(List<ParticipantObject> documents) {
		this.participantObjectXdsDocuments = documents;
	}

	public Element[] getAssertion() {
		return assertion;
	}

	public void setAssertion(Element[] assertion) {
		this.assertion = assertion;
	}

	/**
	 * The duration in milliseconds, as decimal text.
	 */
	public byte[] getDuration() {
		return String.valueOf(duration).getBytes(StandardCharsets.US_ASCII);
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	/**
	 * The participant that sent a received request.
	 */
	public ActiveParticipant getSourceParticipant() {
		return sourceParticipant;
	}

	public void setSourceParticipant(ActiveParticipant sourceParticipant) {
		this.sourceParticipant = sourceParticipant;
	}

	/**
	 * The XUA purpose of use: code, coding system and display name.
	 */
	public String[] getPurposeOfUse() {
		return purposeOfUse;
	}

	public void setPurposeOfUse(String code, String codeSystem, String displayName) {
		this.purposeOfUse = new String[] { code, codeSystem, displayName };
	}
}
