/*
 * Collects the values for one audit message: the requesting device, the human requestor, the
 * affected user, role and organization, and a before/after change record. Callers fill it with the
 * setters and hand it to Audit, which reads it back. getChanges is the one getter that also
 * writes, stamping the stored record with the audited object's id and name.
 */
package com.lanbelor.audit;

import com.melvitro.log.base.ParticipantObject;
import com.melvitro.log.tables.AuditSourceType;

import flashgateway.io.ASObject;

import java.net.InetAddress;

public class AuditParameter {

	private String device = null;
	private String human_requestor = null;
	private String human_requestor_id = null;
	private String user_name = null;
	private String user_id = null;
	private String organization_name = null;
	private String organization_id = null;
	private String role = null;
	private String role_id = null;
	private ParticipantObject changes = null;
	
	/**
	 * The device text is built from the request's "remoteAddress" entry. A reverse lookup supplies
	 * the host name, and if the lookup throws, the address text stands in for it. The result joins
	 * the source type's display name, " on ", the host, "/" and the address. If reading the
	 * display name fails, a fixed prefix is used instead.
	 */
	public String setDevice(ASObject aso) {
		String hostname = null;
		String ip = (String)aso.get("remoteAddress");
		try {
			hostname = InetAddress.getByName(ip).getHostName();
		} catch (Exception e) { 
			hostname = ip;
		}

		try {
			device = AuditSourceType.SPIRIT_TRANSACTION_BROKER.getdisplayName().getValue() + " on " + hostname + "/" + ip;
		} catch (Exception e) { 
			device = "Spirit Transaction Broker on " + hostname + "/" + ip;
		}
		
		return device;
	}
	
	public String getDevice() {
		return device;
	}

	public void setHumanRequestor(String human_requestor) {
		this.human_requestor = human_requestor;
	}
	
	public String getHumanRequestor() {
		return this.human_requestor;
	}
	
	public void setHumanRequestorID(String human_requestor_id) {
		this.human_requestor_id = human_requestor_id;
	}
	
	public String getHumanRequestorID() {
		return this.human_requestor_id;
	}
	
	public void setUserName(String user_name) {
		this.user_name = user_name;
	}
	
	public String getUserName() {
		return user_name;
	}
	
	public void setUserID(String user_id) {
		this.user_id = user_id;
	}
	
	public String getUserID() {
		return user_id;
	}
	
	public void setOrganizationName(String organization) {
		this.organization_name = organization;
	}
	
	public String getOrganizationName() {
		return organization_name;
	}

	public void setOrganizationID(String organization_id) {
		this.organization_id = organization_id;
	}
	
	public String getOrganizationID() {
		return organization_id;
	}
	
	public void setRole(String role) {
		this.role = role;
	}
	
	public String getRole() {
		return role;
	}

	public void setRoleID(String role_id) {
		this.role_id = role_id;
	}
	
	public String getRoleID() {
		return role_id;
	}
	
	/**
	 * This always starts a new record and discards any earlier one, so it must be called before
	 * setChangesAfter or the after detail is lost.
	 */
	public void setChangesBefore(String detail_type, byte[] detail_value) {
		changes = 
			new ParticipantObject(null, null, null, detail_type, detail_value);
	}
	
	public void setChangesAfter(String detail_type, byte[] detail_value) {
		// With no earlier record, this builds one that holds only the second detail pair.
		// Otherwise the second pair is added to the existing record.
		if (changes == null)
			changes = new ParticipantObject(null, null, null, null, null, detail_type, detail_value);
		else {
			changes.setDetailType2(detail_type);
			changes.setDetailValue2(detail_value);
		}
	}
	
	/**
	 * A setChanges call must come first, because the record is used without a null check. The id
	 * and name overwrite any values from an earlier call.
	 */
	public ParticipantObject getChanges(String id, String name) {
		this.changes.setId(id);
		this.changes.setName(name);
		return this.changes;
	}
	
}
