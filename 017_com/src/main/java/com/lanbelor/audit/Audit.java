/*
 * Sends audit-trail messages when users, roles and organizations are created, updated or deleted.
 * Each public method only picks an event action code and passes the AuditParameter to one of three
 * private builders: "C" for create, "U" for update, "D" for delete. A builder reads the device,
 * the human requestor, the target and the organization from the parameter. It gets the change
 * record tagged with the target's id and name, wraps it all in the matching Maintain message and
 * sends it under "TransactionBroker". A null parameter sends nothing, and a failure while building
 * or sending is printed, not thrown.
 */
package com.lanbelor.audit;

import com.melvitro.log.audittrail2.MaintainOrganization;
import com.melvitro.log.audittrail2.MaintainRole;
import com.melvitro.log.audittrail2.MaintainUser;
import com.melvitro.log.base.ActiveParticipant;
import com.melvitro.log.base.AuditMessage2;
import com.melvitro.log.base.ParticipantObject;
import com.melvitro.log.tables.AuditSourceType;
import com.melvitro.log.tables.ParticipantObjectIDType;

public class Audit {

	/**
	 * The three user methods differ only in the action code they pass, so callers must fill the
	 * parameter's user fields and change record before calling any of them.
	 */
	public static void createUser(AuditParameter audit_parameter) {
	   	userAudit(audit_parameter, "C");
	}
	
	public static void saveUser(AuditParameter audit_parameter) {
	   	userAudit(audit_parameter, "U");
	}
	
	public static void deleteUser(AuditParameter audit_parameter) {
	   	userAudit(audit_parameter, "D");
	}
	
    private static void userAudit(AuditParameter audit_parameter, String eventActionCode) {
    	if (audit_parameter == null)
    		return;
    	try {
    		// The user is the target and the organization is a second participant object.
    		// getChanges stamps the shared change record with the user's id and name, so
    		// setChangesBefore or setChangesAfter must have run first.
    		AuditMessage2 audit = new MaintainUser("0", eventActionCode, audit_parameter.getDevice(), "Tiani-Spirit Gmbh", AuditSourceType.SPIRIT_TRANSACTION_BROKER, null, null, new ActiveParticipant(audit_parameter.getHumanRequestorID(), audit_parameter.getHumanRequestor()), new ParticipantObject(audit_parameter.getUserID(), audit_parameter.getUserName(), null, null, null), new ParticipantObject(audit_parameter.getOrganizationID(), audit_parameter.getOrganizationName(), null, null, null), ParticipantObjectIDType.USER_IDENTIFIER, audit_parameter.getChanges(audit_parameter.getUserID(), audit_parameter.getUserName()));
        	audit.send("TransactionBroker");
    	} catch (Exception e) {
            // Swallowing the exception keeps a failed audit from aborting the user operation that
            // asked for it.
            e.printStackTrace();
        }
    }
    
	public static void createRole(AuditParameter audit_parameter) {
	   	roleAudit(audit_parameter, "C");
	}
	
	public static void saveRole(AuditParameter audit_parameter) {
	   	roleAudit(audit_parameter, "U");
	}
	
	public static void deleteRole(AuditParameter audit_parameter) {
	   	roleAudit(audit_parameter, "D");
	}
	
    private static void roleAudit(AuditParameter audit_parameter, String eventActionCode) {
    	if (audit_parameter == null)
    		return;
    	try {
			// This has the same layout as the user audit, with the role as the target and the role
			// identifier type.
			AuditMessage2 audit = new MaintainRole("0", eventActionCode, audit_parameter.getDevice(), "Tiani-Spirit Gmbh", AuditSourceType.SPIRIT_TRANSACTION_BROKER, null, null, new ActiveParticipant(audit_parameter.getHumanRequestorID(), audit_parameter.getHumanRequestor()), new ParticipantObject(audit_parameter.getRoleID(), audit_parameter.getRole(), null, null, null), new ParticipantObject(audit_parameter.getOrganizationID(), audit_parameter.getOrganizationName(), null, null, null), ParticipantObjectIDType.ROLE_IDENTIFIER, audit_parameter.getChanges(audit_parameter.getRoleID(), audit_parameter.getRole()));
			audit.send("TransactionBroker");
    	} catch (Exception e) {
            e.printStackTrace();
        }
    }
    
	public static void createOrganization(AuditParameter audit_parameter) {
	   	organizationAudit(audit_parameter, "C");
	}
	
	public static void saveOrganization(AuditParameter audit_parameter) {
	   	organizationAudit(audit_parameter, "U");
	}
	
	public static void deleteOrganization(AuditParameter audit_parameter) {
	   	organizationAudit(audit_parameter, "D");
	}
	
    private static void organizationAudit(AuditParameter audit_parameter, String eventActionCode) {
       	if (audit_parameter == null)
    		return;
    	try {
    		// Unlike the user and role audits, this message carries the organization as its only
    		// participant object, so the organization is both the target and the source of the
    		// change record's id and name.
    		AuditMessage2 audit = new MaintainOrganization("0", eventActionCode, audit_parameter.getDevice(), "Tiani-Spirit Gmbh", AuditSourceType.SPIRIT_TRANSACTION_BROKER, null, null, new ActiveParticipant(audit_parameter.getHumanRequestorID(), audit_parameter.getHumanRequestor()), new ParticipantObject(audit_parameter.getOrganizationID(), audit_parameter.getOrganizationName(), null, null, null), ParticipantObjectIDType.ORGANIZATION_IDENTIFIER, audit_parameter.getChanges(audit_parameter.getOrganizationID(), audit_parameter.getOrganizationName()));
    		audit.send("TransactionBroker");
    	} catch (Exception e) {
            e.printStackTrace();
        }
    }
}
