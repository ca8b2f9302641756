/*
 * Builds and sends one audit message for each kind of XDS event. Each public log method takes an
 * XdsAuditParameter and an outcome string, and returns at once if the parameter is null. It fills
 * an audit builder or an AuditMessage2 with network, device and human participants and hands the
 * result to one of the two makeAudit overloads. Both overloads read the static host and port to
 * pick the target. The requesting user's name comes from the first SAML assertion when one is
 * supplied, otherwise from the parameter's user. Every log method except the deprecated ITI-15 one
 * catches any Exception, prints it and drops the audit, so its caller never sees a failure.
 */
package com.lanbelor.xds.audit;

import com.lanbelor.audit.client.AuditTrail;
import com.lanbelor.audit.client.AuditTrailException;
import com.lanbelor.audit.client.configuration.AuditRepositoryClientConfiguration;
import com.lanbelor.audit.dicomsupp95.DataExportAudit;
import com.lanbelor.audit.dicomsupp95.DataImportAudit;
import com.lanbelor.audit.dicomsupp95.MediaTypes;
import com.lanbelor.audit.dicomsupp95.SecurityAlert;
import com.lanbelor.audit.dicomsupp95.xds.DocumentConsumerMultiPatientQueryAudit;
import com.lanbelor.audit.dicomsupp95.xds.DocumentConsumerQueryAudit;
import com.lanbelor.audit.dicomsupp95.xds.DocumentConsumerRetrieveAudit;
import com.lanbelor.audit.dicomsupp95.xds.DocumentRegistryAudit;
import com.lanbelor.audit.dicomsupp95.xds.DocumentSourceAudit;
import com.lanbelor.audit.dicomsupp95.xds.DocumentSourceAuditXDSMetadataUpdate;
import com.lanbelor.audit.dicomsupp95.xds.InitiatingGateway_CrossGatewayQueryAudit;
import com.lanbelor.audit.dicomsupp95.xds.InitiatingGateway_CrossGatewayRetrieveAudit;
import com.lanbelor.audit.transition.EventOutcomeIndicatorCodes;
import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.melvitro.log.audittrail2.DeleteDocumentSet_Send;
import com.melvitro.log.audittrail2.XUserAssertion;
import com.melvitro.log.base.ActiveParticipant;
import com.melvitro.log.base.AuditMessage2;
import com.melvitro.log.base.CodedEntry;
import com.melvitro.log.base.ParticipantObject;
import com.melvitro.log.tables.AuditSourceType;
import com.melvitro.log.tables.ParticipantObjectIDType;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.UnknownHostException;
import java.util.LinkedList;

import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Subject;
import org.w3c.dom.Element;

/**
 * Every member is static. Each builder-based log method follows the same order: null check,
 * participants, user name from assertion or user, builder, optional XUA purpose of use and role,
 * build, then makeAudit on the built XML element.
 */
public class XdsAudit {
	/**
	 * Host and port are static and shared by every caller in the process. Host null together with
	 * port -1 means the configured audit record repository.
	 */
	private static String host = null;
	private static int port = -1;

	/**
	 * Takes effect from the next send. The Element overload of makeAudit builds a fresh repository
	 * configuration from host and port each time, and the AuditMessage2 overload rereads both on
	 * every call.
	 */
	public static void setHost(String audit_host) {
		host = audit_host;
	}

	public static String getHost() {
		return host;
	}

	/**
	 * A value of -1 counts as unset only while host is also null. Any other combination sends
	 * AuditMessage2 audits to the explicit host and port, as the second makeAudit overload shows.
	 */
	public static void setPort(int audit_port) {
		port = audit_port;
	}

	public static int getPort() {
		return port;
	}

	/**
	 * This method always throws IllegalArgumentException. The throw is outside any try block, so
	 * unlike every other log method here the exception reaches the caller.
	 */
	@Deprecated
	public static void logRegisterDocumentSetA(
			XdsAuditParameter audit_parameter, String eventOutcomeIndicator) {
		throw new IllegalArgumentException("ITI-15 is not supported anymore");
	}


	/**
	 * Delegates with the Provide and Register Document Set-b transaction code. A null parameter
	 * therefore ends in the delegate's silent return, and a failure ends in its catch block.
	 */
	public static void logRegisterDocumentSetB(XdsAuditParameter audit_parameter,
			String eventOutcomeIndicator) {
		logRegisterDocumentSet(audit_parameter, eventOutcomeIndicator, ParticipantObjectIDType.IHE_TRANSACTION_PROVIDE_AND_REGISTER_DOCUMENT_SET_B, false);
	}


	/**
	 * Builds a document source audit. The destination comes from the parameter's endpoint, the
	 * source is this device with the calling thread id, and the submission set is identified only
	 * by the parameter's participant object id.
	 */
	private static void logRegisterDocumentSet(
			XdsAuditParameter audit_parameter, String eventOutcomeIndicator,
			CodedEntry code, boolean xdsA) {
		if (audit_parameter == null) {
			return;
		}
		try {
			// The list always has exactly one entry, which is whatever getPatientID returns, null
			// included.
			LinkedList<String> patientList = new LinkedList<String>();
			patientList.add(audit_parameter.getPatientID());
			
			ParticipantObject submissionSet = new ParticipantObject(
					audit_parameter.getParticipantObject().getId(),
					null, null, null, null);
			
			
			// Only the first element of the array is used. A null or empty array falls back to the
			// parameter user's name, and then no XUA role can be added further down.
			Element[] assertionAsElement = audit_parameter.getAssertion();
			
			String user = null;
			Assertion assertion = null;
			
			if (assertionAsElement != null && assertionAsElement.length!=0) {
				// If the first element does not unmarshal to an Assertion, the cast throws, the
				// catch at the end prints it, and no audit is sent.
				assertion = (Assertion)SAML2Utils.fromElement(assertionAsElement[0]);
				user = getUserNameForAudit(assertion);
			} else { 
				// With no assertion the parameter must carry a user. A null user throws here, and
				// the audit is dropped by the catch.
				user = audit_parameter.getUser().getName();
			}

			// The outcome string is parsed with Integer.valueOf, so "0" becomes 0, while text such
			// as "ok" throws NumberFormatException and nothing is sent. The source participant
			// pairs the local IP address with the code "2", the same code createNetworkParticipant
			// gives an IP host.
			DocumentSourceAudit.Builder auditDicom = new DocumentSourceAudit.Builder(
							Integer.valueOf(eventOutcomeIndicator),
							createNetworkParticipant(audit_parameter.getDestination())
									.toNewActiveParticipant(), 
							new ActiveParticipant(audit_parameter.getDeviceName(),
									null, getThreadID(), getIPAddress(), "2").toNewActiveParticipant())
					.setAuditSourceID("DOC_SOURCE")
					.setHumanRequestor(new ActiveParticipant(audit_parameter.getUser().getId(),
							user).toNewActiveParticipant())
					.setAuditSourceType("1")
					.setSourceIdCode("1")
					.setPatients(patientList)
					.setSubmissionSet(submissionSet.toNewParticipantObject());

			// The purpose of use is added only when the array has exactly three entries, passed in
			// order. Arrays of any other length are skipped without notice.
			if (audit_parameter.getPurposeOfUse() != null && audit_parameter.getPurposeOfUse().length == 3) { 
				String[] p = audit_parameter.getPurposeOfUse();
				auditDicom.setXuaPurposeOfUse(p[0], p[1], p[2]);
			}
   
			// The role is taken only from a parsed assertion. If getRoleAsElement finds no role
			// element, the audit is built without one.
			if (assertion != null) {
				Element role = SAML2Utils.getRoleAsElement(assertion);
				if (role != null) {
					auditDicom.setXuaRole(role.getAttribute("code"), role.getAttribute("codeSystem"), role.getAttribute("displayName"));
				}
			}
			
			DocumentSourceAudit auditBuilt = auditDicom.build();
			// makeAudit sends the owner document of this element rather than the element alone.
			Element el = auditBuilt.getXML();
			makeAudit(el, audit_parameter.getDeviceName());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Mirrors logRegisterDocumentSet but uses the metadata-update builder. It needs the same
	 * inputs: a non-null participant object for the submission set id, a destination endpoint, and
	 * either an assertion or a user.
	 */
	public static void logUpdateDocumentSet(
			XdsAuditParameter auditParameter, String eventOutcomeIndicator) {
		if (auditParameter == null) {
			return;
		}
		try {
			// Only the id of the parameter's participant object is carried over. A null
			// participant object throws here before anything is built.
			ParticipantObject submissionSet = new ParticipantObject(
					auditParameter.getParticipantObject().getId(),
					null, null, null, null);
			
			LinkedList<String> patients = new LinkedList<String>();
			patients.add(auditParameter.getPatientID());
			
			Element[] assertionAsElement = auditParameter.getAssertion();
			
			String user = null;
			Assertion assertion = null;
			
			if (assertionAsElement != null && assertionAsElement.length!=0) {
				assertion = (Assertion)SAML2Utils.fromElement(assertionAsElement[0]);
				user = getUserNameForAudit(assertion);
			} else { 
				user = auditParameter.getUser().getName();
			}
			
			// The outcome string is parsed the same way as in the register path. A non-numeric
			// value ends in the catch block, and no audit is sent.
			DocumentSourceAuditXDSMetadataUpdate.Builder auditDicom = new DocumentSourceAuditXDSMetadataUpdate.Builder(
					Integer.valueOf(eventOutcomeIndicator),
					createNetworkParticipant(
							auditParameter.getDestination()).toNewActiveParticipant(),
							new ActiveParticipant(auditParameter.getDeviceName(),
									null, getThreadID(), getIPAddress(), "2").toNewActiveParticipant())
					.setHumanRequestor(new ActiveParticipant(auditParameter.getUser().getId(),
							user).toNewActiveParticipant()) // Use user identifier
					.setAuditSourceType("1")
					.setSourceIdCode("1")
					.setAuditSourceID("DOC_SOURCE")
					.setPatients(patients)
					.setSubmissionSet(submissionSet.toNewParticipantObject());

			if (auditParameter.getPurposeOfUse() != null && auditParameter.getPurposeOfUse().length == 3) {
				String[] p = auditParameter.getPurposeOfUse();
				auditDicom.setXuaPurposeOfUse(p[0], p[1], p[2]);
			}

			if (assertion != null) {
				Element role = SAML2Utils.getRoleAsElement(assertion);
				if (role != null) {
					auditDicom.setXuaRole(
							role.getAttribute("code"),
							role.getAttribute("codeSystem"),
							role.getAttribute("displayName"));
				}
			}
			
			DocumentSourceAuditXDSMetadataUpdate auditBuilt = auditDicom .build();
			Element el = auditBuilt.getXML();
			makeAudit(el, auditParameter.getDeviceName());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike the builder-based methods, the outcome string is handed to DeleteDocumentSet_Send
	 * unparsed, and no assertion is read. The user object goes in whole, and so does the list of
	 * XDS documents taken from the parameter.
	 */
	public static void logDeleteDocumentSet(
			XdsAuditParameter auditParameter, String eventOutcomeIndicator) {
		if (auditParameter == null) {
			return;
		}
		
		try {
			// Delete and XUA audits take the AuditMessage2 path. Patient id, transaction id and
			// duration come straight from the parameter.
			AuditMessage2 audit = new DeleteDocumentSet_Send(eventOutcomeIndicator,auditParameter.getDeviceName(), "Example Vendor Ltd",
			AuditSourceType.IHE_DOCUMENT_SOURCE, new ActiveParticipant("http://www.w3.org/2005/08/addressing/anonymous",null, getThreadID(), getIPAddress(), "2"),
			createNetworkParticipant(auditParameter.getDestination()), auditParameter.getUser(), new ParticipantObject(auditParameter.getPatientID(), null, null, null, null), auditParameter.getParticipantObjectXdsDocuments(), null,			
			new ParticipantObject(auditParameter.getTransactionID(), "Transaction ID",null,"DURATION",auditParameter.getDuration()));
			
			// Goes through the AuditMessage2 overload. Its choice between the default target and
			// the explicit host and port differs from the Element overload.
			makeAudit(audit, auditParameter.getDeviceName());

		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	
	public static String getUserNameForAudit(Assertion assertion) throws GeneralSAMLException {
		Subject subject = assertion.getSubject();
		String spProvidedID = SAML2Utils.getSPProvidedIDValue(subject);
		String xspaSubject = SAML2Utils.getXSPASubject(assertion);
		// The assertion must have a subject with a NameID and an issuer. A missing one throws
		// NullPointerException, and each calling log method catches it.
		String userName = subject.getNameID().getValue();
		String sts = assertion.getIssuer().getValue();
		if (spProvidedID == null || spProvidedID.isEmpty()) {
			spProvidedID = "NOSPProvidedID";
		}
		// String concatenation turns a null xspaSubject into the text "null" at the end of the
		// result.
		return spProvidedID + "<" + userName + "@" + sts + ">" + xspaSubject;
	}

	/**
	 * Audits a stored query sent by a document consumer. The query participant object is built
	 * here with fixed type names, and the builder is chosen from the query id.
	 */
	public static void logStoredQuery(XdsAuditParameter auditParameter,	String eventOutcomeIndicator) {
		if (auditParameter == null) {
			return;
		}

		try {
			// The first detail value comes from getDetailValue and is labelled "QueryEncoding".
			// The second comes from getDetailValue2 and is labelled with the homeCommunityId URN.
			ParticipantObject query = new ParticipantObject(
					auditParameter.getParticipantObject().getId(),
					"Stored Query ID",
					"Query", "QueryEncoding",
					auditParameter.getParticipantObject().getDetailValue(),
					"urn:ihe:iti:xca:2010:homeCommunityId",
					auditParameter.getParticipantObject().getDetailValue2());

			Element[] assertionAsElement = auditParameter.getAssertion();
			
			String user = null;
			Assertion assertion = null;
			
			if (assertionAsElement != null && assertionAsElement.length!=0) {
				assertion = (Assertion)SAML2Utils.fromElement(assertionAsElement[0]);
				user = getUserNameForAudit(assertion);
			} else { 
				user = auditParameter.getUser().getName();
			}

			// Exactly these two query ids take the multi-patient builder, which gets no patient
			// list. Every other id goes to the single-patient builder. A null id throws here, and
			// the audit is dropped.
			if (	   auditParameter.getParticipantObject().getId().equals("urn:uuid:3d1bdb10-39a2-11de-89c2-2f44d94eaa9f")
					|| auditParameter.getParticipantObject().getId().equals("urn:uuid:50d3f5ac-39a2-11de-a1ca-b366239e58df")) {

				// This branch calls getUser().getId() directly, so it needs a non-null user even
				// when an assertion supplied the name.
				DocumentConsumerMultiPatientQueryAudit.Builder audit = 
						new DocumentConsumerMultiPatientQueryAudit.Builder(
								Integer.valueOf(eventOutcomeIndicator),
								createNetworkParticipant(auditParameter.getDestination()).toNewActiveParticipant(),
								new ActiveParticipant(auditParameter.getDeviceName(),
										null,
										getThreadID(),
										getIPAddress(),
										"2").toNewActiveParticipant())
						.setAuditSourceID("DOC_CONSUMER")
						.setHumanRequestor(new ActiveParticipant(auditParameter.getUser().getId(), user).toNewActiveParticipant())
						.setAuditSourceType("1")
						.setSourceIdCode("1")
						.setQuery(query.toNewParticipantObject());

				if (auditParameter.getPurposeOfUse() != null && auditParameter.getPurposeOfUse().length == 3) {
					String[] p = auditParameter.getPurposeOfUse();
					audit.setXuaPurposeOfUse(p[0], p[1], p[2]);
				}
				
				if (assertion != null) {
					Element role = SAML2Utils.getRoleAsElement(assertion);
					if (role != null) {
						audit.setXuaRole(role.getAttribute("code"), role.getAttribute("codeSystem"), role.getAttribute("displayName"));
					}
				}

				DocumentConsumerMultiPatientQueryAudit auditBuilt = audit.build();
				Element el = auditBuilt.getXML();
				makeAudit(el, auditParameter.getDeviceName());

			} else {

				LinkedList<String> patientList = new LinkedList<String>();
				patientList.add(auditParameter.getPatientID());
				
				// An empty requestor id is only reached when an assertion was present and the user
				// is null. Without an assertion, the name lookup above has already thrown for a
				// null user.
				String userId = "";
				
				ActiveParticipant ap = auditParameter.getUser();
				if (ap != null) {
					userId = ap.getId();
				}
				DocumentConsumerQueryAudit.Builder audit = new DocumentConsumerQueryAudit.Builder(
						Integer.valueOf(eventOutcomeIndicator),
						createNetworkParticipant(auditParameter.getDestination()).toNewActiveParticipant(),
						new ActiveParticipant(auditParameter.getDeviceName(),
								null,
								getThreadID(),
								getIPAddress(),
								"2").toNewActiveParticipant())
						.setAuditSourceID("DOC_CONSUMER")
						.setHumanRequestor(new ActiveParticipant(userId
							, user).toNewActiveParticipant())
						.setAuditSourceType("1")
						.setPatients(patientList)
						.setSourceIdCode("1")
						.setQuery(query.toNewParticipantObject());

				if (auditParameter.getPurposeOfUse() != null && auditParameter.getPurposeOfUse().length == 3) {
					String[] p = auditParameter.getPurposeOfUse();
					audit.setXuaPurposeOfUse(p[0], p[1], p[2]);
				}
				
				if (assertion != null) {
					Element role = SAML2Utils.getRoleAsElement(assertion);
					if (role != null) {
						audit.setXuaRole(role.getAttribute("code"), role.getAttribute("codeSystem"), role.getAttribute("displayName"));
					}
				}
				
				DocumentConsumerQueryAudit auditBuilt = audit.build();
				Element el = auditBuilt.getXML();

				makeAudit(el, auditParameter.getDeviceName());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends the whole document that owns the element, not only the element, to the repository
	 * given by AuditRepositoryClientConfiguration, or to the host and port set on this class. A
	 * send failure becomes IllegalStateException, which every log method catches and prints, so a
	 * failed audit never reaches the caller.
	 */
	private static void makeAudit(Element el, String deviceName) {
		AuditTrail at = AuditTrail.getInstance();
		try {
			System.out.println("ALEX AND SAM SENDING THE AUDIT");
			// A new configuration is built from the current static host and port on every send.
			// Pass null with -1 to get the configured repository.
			at.send(el.getOwnerDocument(), new AuditRepositoryClientConfiguration(host, port));
		} catch (IOException | AuditTrailException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Audits a stored query received by a registry. Both participants come from the parameter.
	 * Unlike the sending methods, no human requestor, assertion or XUA role is added here, and a
	 * purpose of use with three entries is still honoured.
	 */
	public static void logStoredQueryReceive(XdsAuditParameter audit_parameter,	String eventOutcomeIndicator) {
		if (audit_parameter == null) {
			return;
		}
		
		try {
			ActiveParticipant destinationParticipant = createNetworkParticipant(audit_parameter.getDestination());
			// The receiving side marks its own endpoint, the destination, with the thread id. The
			// sending methods mark the source instead.
			destinationParticipant.setAlternativeId(getThreadID());
			// The source participant is used exactly as supplied. If it is null, the call to
			// toNewActiveParticipant below throws, and the audit is dropped.
			ActiveParticipant sourceParticipant = audit_parameter.getSourceParticipant();
			
			DocumentRegistryAudit.Builder audit = new DocumentRegistryAudit.Builder(
					Integer.valueOf(eventOutcomeIndicator),
					destinationParticipant.toNewActiveParticipant(),
					sourceParticipant.toNewActiveParticipant())
					.setAuditSourceID("DOC_REGISTRY")
					.setAuditSourceType("1")
					.setSourceIdCode("1")
					.setQuery(audit_parameter.getParticipantObject().toNewParticipantObject());
					

			// Patients are set only when an id exists. The sending methods always add the id to
			// the list, even a null one.
			if (audit_parameter.getPatientID() != null) {
				LinkedList<String> patientList = new LinkedList<String>();
				patientList.add(audit_parameter.getPatientID());
				audit.setPatients(patientList);
			}
			
			if (audit_parameter.getPurposeOfUse() != null && audit_parameter.getPurposeOfUse().length == 3) {
				String[] p = audit_parameter.getPurposeOfUse();
				audit.setXuaPurposeOfUse(p[0], p[1], p[2]);
			}

			
			DocumentRegistryAudit auditBuilt = audit.build();
			Element el = auditBuilt.getXML();
			makeAudit(el, audit_parameter.getDeviceName());
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Audits a cross-gateway query sent by an initiating gateway. Unlike logStoredQuery, the query
	 * participant object is converted as supplied rather than rebuilt.
	 */
	public static void logCrossGatewayQuery(XdsAuditParameter audit_parameter, String eventOutcomeIndicator) {
		if (audit_parameter == null) {
			return;
		}
		
		try {
			com.lanbelor.audit.ParticipantObject query = audit_parameter.getParticipantObject().toNewParticipantObject();
			
			LinkedList<String> patientList = new LinkedList<String>();
			patientList.add(audit_parameter.getPatientID());
			
			Element[] assertionAsElement = audit_parameter.getAssertion();
			
			String user = null;
			Assertion assertion = null;
			
			if (assertionAsElement != null && assertionAsElement.length!=0) {
				assertion = (Assertion)SAML2Utils.fromElement(assertionAsElement[0]);
				user = getUserNameForAudit(assertion);
			} else { 
				user = audit_parameter.getUser().getName();
			}
			
		
			
			ActiveParticipant source = audit_parameter.getSourceParticipant();	
			// setAlternativeId is applied to the very object that getSourceParticipant returns. A
			// null source participant throws here.
			source.setAlternativeId(getThreadID());
			ActiveParticipant destination= createNetworkParticipant(audit_parameter.getDestination());
			ActiveParticipant humanRequestor = new ActiveParticipant(audit_parameter.getUser().getId(),user);
			InitiatingGateway_CrossGatewayQueryAudit.Builder audit = new InitiatingGateway_CrossGatewayQueryAudit.Builder(Integer.valueOf(eventOutcomeIndicator),destination.toNewActiveParticipant(), source.toNewActiveParticipant())
					.setAuditSourceID("DOC_CONSUMER")
					.setHumanRequestor(humanRequestor.toNewActiveParticipant())
					.setAuditSourceType("1")
					.setSourceIdCode("1")
					.setQuery(query)
					.setPatients(patientList);
			
			if (audit_parameter.getPurposeOfUse() != null && audit_parameter.getPurposeOfUse().length == 3) {
				String[] p = audit_parameter.getPurposeOfUse();
				audit.setXuaPurposeOfUse(p[0], p[1], p[2]);
			}
			
			if (assertion != null) {
				Element role = SAML2Utils.getRoleAsElement(assertion);
				if (role != null) {
					audit.setXuaRole(role.getAttribute("code"), role.getAttribute("codeSystem"), role.getAttribute("displayName"));
				}
			}

			InitiatingGateway_CrossGatewayQueryAudit auditBuilt = audit.build();
			Element el = auditBuilt.getXML();
			makeAudit(el, audit_parameter.getDeviceName());
			
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the same cross-gateway query builder as the sending method. The differences are the
	 * audit source id DOC_REGISTRY, and the thread id placed on the destination instead of the
	 * source.
	 */
	public static void logCrossGatewayQueryReceive(XdsAuditParameter audit_parameter, String eventOutcomeIndicator) {
		if (audit_parameter == null) {
			return;
		}
		
		try {
			com.lanbelor.audit.ParticipantObject query = audit_parameter.getParticipantObject().toNewParticipantObject();
			
			LinkedList<String> patientList = new LinkedList<String>();
			patientList.add(audit_parameter.getPatientID());
			
			Element[] assertionAsElement = audit_parameter.getAssertion();
			
			String user = null;
			Assertion assertion = null;
			
			if (assertionAsElement != null && assertionAsElement.length!=0) {
				assertion = (Assertion)SAML2Utils.fromElement(assertionAsElement[0]);
				user = getUserNameForAudit(assertion);
			} else { 
				user = audit_parameter.getUser().getName();
			}
			
		
			
			ActiveParticipant source = audit_parameter.getSourceParticipant();
			ActiveParticipant destination = createNetworkParticipant(audit_parameter.getDestination());
			destination.setAlternativeId(getThreadID());
			ActiveParticipant humanRequestor = new ActiveParticipant(audit_parameter.getUser().getId(), user);
			
			InitiatingGateway_CrossGatewayQueryAudit.Builder audit = new InitiatingGateway_CrossGatewayQueryAudit.Builder(
					Integer.valueOf(eventOutcomeIndicator), 
					destination.toNewActiveParticipant(),
					source.toNewActiveParticipant())
					.setAuditSourceID("DOC_REGISTRY")
					.setHumanRequestor(humanRequestor.toNewActiveParticipant())
					.setAuditSourceType("1")
					.setSourceIdCode("1")
					.setQuery(query)
					.setPatients(patientList);
			
			if (audit_parameter.getPurposeOfUse() != null && audit_parameter.getPurposeOfUse().length == 3) {
				String[] p = audit_parameter.getPurposeOfUse();
				audit.setXuaPurposeOfUse(p[0], p[1], p[2]);
			}
			
			if (assertion != null) {
				Element role = SAML2Utils.getRoleAsElement(assertion);
				if (role != null) {
					audit.setXuaRole(role.getAttribute("code"), role.getAttribute("codeSystem"), role.getAttribute("displayName"));
				}
			}

			InitiatingGateway_CrossGatewayQueryAudit auditBuilt = audit.build();
			Element el = auditBuilt.getXML();
			makeAudit(el, audit_parameter.getDeviceName());
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Audits a retrieve sent by a document consumer. The document list holds exactly the one
	 * converted participant object. The source is the anonymous addressing URI with the thread id
	 * and the local IP.
	 */
	public static void logRetrieveDocument(
			XdsAuditParameter audit_parameter, String eventOutcomeIndicator) {
		if (audit_parameter == null) {
			return;
		}
		
		try {
			LinkedList<com.lanbelor.audit.ParticipantObject> documents = new  LinkedList<com.lanbelor.audit.ParticipantObject>();
			documents.add(audit_parameter.getParticipantObject().toNewParticipantObject());
			ActiveParticipant source = new ActiveParticipant("http://www.w3.org/2005/08/addressing/anonymous", null, getThreadID(), getIPAddress(), "2");			
			ActiveParticipant destination = createNetworkParticipant(audit_parameter.getDestination());
			
			LinkedList<String> patientList = new LinkedList<String>();
			patientList.add(audit_parameter.getPatientID());
			
			Element[] assertionAsElement = audit_parameter.getAssertion();
			
			String user = null;
			Assertion assertion = null;
			
			if (assertionAsElement != null && assertionAsElement.length!=0) {
				assertion = (Assertion)SAML2Utils.fromElement(assertionAsElement[0]);
				user = getUserNameForAudit(assertion);
			} else { 
				user = audit_parameter.getUser().getName();
			}
			
			ActiveParticipant humanRequestor = new ActiveParticipant(audit_parameter.getUser().getId(), user);
			
			DocumentConsumerRetrieveAudit.Builder audit = new DocumentConsumerRetrieveAudit.Builder(
					Integer.valueOf(eventOutcomeIndicator), 
					destination.toNewActiveParticipant(), 
					source.toNewActiveParticipant())
					.setAuditSourceID("DOC_CONSUMER")
					.setAuditSourceType("1")
					.setHumanRequestor(humanRequestor.toNewActiveParticipant())
					
					.setSourceIdCode("1")
					.setDocuments(documents)
					.setPatients(patientList);
			
			if (audit_parameter.getPurposeOfUse() != null && audit_parameter.getPurposeOfUse().length == 3) {
				String[] p = audit_parameter.getPurposeOfUse();
				audit.setXuaPurposeOfUse(p[0], p[1], p[2]);
			}
			
			if (assertion != null) {
				Element role = SAML2Utils.getRoleAsElement(assertion);
				if (role != null) {
					audit.setXuaRole(role.getAttribute("code"), role.getAttribute("codeSystem"), role.getAttribute("displayName"));
				}
			}
			

			DocumentConsumerRetrieveAudit auditBuilt = audit.build();
			Element el = auditBuilt.getXML();
			makeAudit(el, audit_parameter.getDeviceName());
			
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The receiving counterpart of logRetrieveDocument. The anonymous source carries no thread id
	 * and the destination gets it, while the audit source id stays DOC_CONSUMER as on the sending
	 * side.
	 */
	public static void logRetrieveDocumentReceive(
			XdsAuditParameter audit_parameter, String eventOutcomeIndicator) {
		if (audit_parameter == null) {
			return;
		}

		try {
			LinkedList<com.lanbelor.audit.ParticipantObject> documents = new  LinkedList<com.lanbelor.audit.ParticipantObject>();
			documents.add(audit_parameter.getParticipantObject().toNewParticipantObject());
			ActiveParticipant source = new ActiveParticipant("http://www.w3.org/2005/08/addressing/anonymous", null, null, getIPAddress(), "2");
			ActiveParticipant destination = createNetworkParticipant(audit_parameter.getDestination());
			destination.setAlternativeId(getThreadID());
			
			LinkedList<String> patientList = new LinkedList<String>();
			patientList.add(audit_parameter.getPatientID());
			
			Element[] assertionAsElement = audit_parameter.getAssertion();
			
			String user = null;
			Assertion assertion = null;
			
			if (assertionAsElement != null && assertionAsElement.length!=0) {
				assertion = (Assertion)SAML2Utils.fromElement(assertionAsElement[0]);
				user = getUserNameForAudit(assertion);
			} else { 
				user = audit_parameter.getUser().getName();
			}
			
			ActiveParticipant humanRequestor = new ActiveParticipant(audit_parameter.getUser().getId(), user);
			
			DocumentConsumerRetrieveAudit.Builder audit = new DocumentConsumerRetrieveAudit.Builder(
					Integer.valueOf(eventOutcomeIndicator), 
					destination.toNewActiveParticipant(), 
					source.toNewActiveParticipant())
					.setAuditSourceID("DOC_CONSUMER")
					.setAuditSourceType("1")
					.setHumanRequestor(humanRequestor.toNewActiveParticipant())
					
					.setSourceIdCode("1")
					.setDocuments(documents)
					.setPatients(patientList);
			
			if (audit_parameter.getPurposeOfUse() != null && audit_parameter.getPurposeOfUse().length == 3) {
				String[] p = audit_parameter.getPurposeOfUse();
				audit.setXuaPurposeOfUse(p[0], p[1], p[2]);
			}
			
			if (assertion != null) {
				Element role = SAML2Utils.getRoleAsElement(assertion);
				if (role != null) {
					audit.setXuaRole(role.getAttribute("code"), role.getAttribute("codeSystem"), role.getAttribute("displayName"));
				}
			}
			

			DocumentConsumerRetrieveAudit auditBuilt = audit.build();
			Element el = auditBuilt.getXML();
			makeAudit(el, audit_parameter.getDeviceName());

		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Audits a cross-gateway retrieve sent by an initiating gateway. It has one document and one
	 * patient, both taken from the parameter, and a requesting user is required.
	 */
	public static void logCrossGatewayRetrieveSend(
			XdsAuditParameter audit_parameter, String eventOutcomeIndicator) {
		if (audit_parameter == null) {
			return;
		}

		try {
			// On the sending side the anonymous source carries the thread id, and the
			// destination does not.
			ActiveParticipant source = new ActiveParticipant("http://www.w3.org/2005/08/addressing/anonymous", null, getThreadID(), getIPAddress(), "2");
			ActiveParticipant destination = createNetworkParticipant(audit_parameter.getDestination());
			
			LinkedList<String> patientList = new LinkedList<String>();
			patientList.add(audit_parameter.getPatientID());
			
			Element[] assertionAsElement = audit_parameter.getAssertion();
			
			String user = null;
			Assertion assertion = null;
			
			if (assertionAsElement != null && assertionAsElement.length!=0) {
				assertion = (Assertion)SAML2Utils.fromElement(assertionAsElement[0]);

				user = getUserNameForAudit(assertion);
			} else { 
				user = audit_parameter.getUser().getName();
			}
			
			ActiveParticipant humanRequestor = new ActiveParticipant(audit_parameter.getUser().getId(), user);
			
			LinkedList<com.lanbelor.audit.ParticipantObject> documents = new  LinkedList<com.lanbelor.audit.ParticipantObject>();
			documents.add(audit_parameter.getParticipantObject().toNewParticipantObject());
			InitiatingGateway_CrossGatewayRetrieveAudit.Builder audit = new InitiatingGateway_CrossGatewayRetrieveAudit.Builder(
						Integer.valueOf(eventOutcomeIndicator), 
						destination.toNewActiveParticipant()
						, source.toNewActiveParticipant())
					.setAuditSourceID("DOC_CONSUMER")
					.setHumanRequestor(humanRequestor.toNewActiveParticipant())
					.setAuditSourceType("1")
					.setSourceIdCode("1")
					.setDocuments(documents)
					.setPatients(patientList);
			
			if (audit_parameter.getPurposeOfUse() != null && audit_parameter.getPurposeOfUse().length == 3) {
				String[] p = audit_parameter.getPurposeOfUse();
				audit.setXuaPurposeOfUse(p[0], p[1], p[2]);
			}
			
			if (assertion != null) {
				Element role = SAML2Utils.getRoleAsElement(assertion);
				if (role != null) {
					audit.setXuaRole(role.getAttribute("code"), role.getAttribute("codeSystem"), role.getAttribute("displayName"));
				}
			}
			

			InitiatingGateway_CrossGatewayRetrieveAudit auditBuilt = audit.build();
			Element el = auditBuilt.getXML();
			makeAudit(el, audit_parameter.getDeviceName());

			
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The receiving counterpart of logCrossGatewayRetrieveSend, with audit source id
	 * DOC_REPOSITORY. The thread id moves from the anonymous source to the destination.
	 */
	public static void logCrossGatewayRetrieveReceive(
			XdsAuditParameter audit_parameter, String eventOutcomeIndicator) {
		if (audit_parameter == null) {
			return;
		}

		try {
			ActiveParticipant source = new ActiveParticipant("http://www.w3.org/2005/08/addressing/anonymous", null, null, getIPAddress(), "2");
			ActiveParticipant destination = createNetworkParticipant(audit_parameter.getDestination());
			destination.setAlternativeId(getThreadID());
			
			LinkedList<String> patientList = new LinkedList<String>();
			patientList.add(audit_parameter.getPatientID());
			
			Element[] assertionAsElement = audit_parameter.getAssertion();
			
			String user = null;
			Assertion assertion = null;
			
			if (assertionAsElement != null && assertionAsElement.length!=0) {
				assertion = (Assertion)SAML2Utils.fromElement(assertionAsElement[0]);

				user = getUserNameForAudit(assertion);
			} else { 
				user = audit_parameter.getUser().getName();
			}
			
			ActiveParticipant humanRequestor = new ActiveParticipant(audit_parameter.getUser().getId(), user);
			
			LinkedList<com.lanbelor.audit.ParticipantObject> documents = new  LinkedList<com.lanbelor.audit.ParticipantObject>();
			documents.add(audit_parameter.getParticipantObject().toNewParticipantObject());
			InitiatingGateway_CrossGatewayRetrieveAudit.Builder audit = new InitiatingGateway_CrossGatewayRetrieveAudit.Builder(
						Integer.valueOf(eventOutcomeIndicator), 
						destination.toNewActiveParticipant()
						, source.toNewActiveParticipant())
					.setAuditSourceID("DOC_REPOSITORY")
					.setHumanRequestor(humanRequestor.toNewActiveParticipant())
					.setAuditSourceType("1")
					.setSourceIdCode("1")
					.setDocuments(documents)
					.setPatients(patientList);
			
			if (audit_parameter.getPurposeOfUse() != null && audit_parameter.getPurposeOfUse().length == 3) {
				String[] p = audit_parameter.getPurposeOfUse();
				audit.setXuaPurposeOfUse(p[0], p[1], p[2]);
			}
			
			if (assertion != null) {
				Element role = SAML2Utils.getRoleAsElement(assertion);
				if (role != null) {
					audit.setXuaRole(role.getAttribute("code"), role.getAttribute("codeSystem"), role.getAttribute("displayName"));
				}
			}
			

			InitiatingGateway_CrossGatewayRetrieveAudit auditBuilt = audit.build();
			Element el = auditBuilt.getXML();
			makeAudit(el, audit_parameter.getDeviceName());


		} catch (final Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Audits a data export. The builder gets null for the destination participant, and the media
	 * type is fixed to USB. The source id is built by getParticipantID from the export label and
	 * the local host name.
	 */
	public static void logDocumentExport(XdsAuditParameter audit_parameter, String eventOutcomeIndicator) {
		if (audit_parameter == null) {
			return;
		}

		try {
			LinkedList<String> patients = new LinkedList<String>();
			patients.add(audit_parameter.getPatientID());
			LinkedList<String> studies = new LinkedList<String>();
			// The participant object id is recorded as the single study instance UID.
			studies.add(audit_parameter.getParticipantObject().getId());
			
			DataExportAudit audit = new DataExportAudit.Builder(
					Integer.valueOf(eventOutcomeIndicator), 
					null,
					new ActiveParticipant(getParticipantID("Example XDS Export"), null, null, getIPAddress(), "2").toNewActiveParticipant())
					.setAuditSourceID("DOC_EXPORT")
					.setHumanRequestor(audit_parameter.getUser().toNewActiveParticipant())
					.setAuditSourceType("1")
					.setDestinationMedia(MediaTypes.USB)
					.setStudyInstanceUID(studies)
					.setPatients(patients)
					.setSourceIdCode("1").build();
			
			makeAudit(audit.getXML(), audit_parameter.getDeviceName());
			
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Audits a data import. The destination endpoint string becomes a one-entry list, the media
	 * type is fixed to COMPACT_FLASH, and no human requestor is set.
	 */
	public static void logDocumentImport(XdsAuditParameter audit_parameter, String eventOutcomeIndicator) {
		if (audit_parameter == null) {
			return;
		}

		try {
			LinkedList<String> multipleDestinations = new LinkedList<String>();
			multipleDestinations.add(audit_parameter.getDestination());
			
			LinkedList<String> patients = new LinkedList<String>();
			patients.add(audit_parameter.getPatientID());
			
			DataImportAudit audit = new DataImportAudit.Builder(
					Integer.valueOf(eventOutcomeIndicator),
					multipleDestinations, 
					new ActiveParticipant(getParticipantID("Example XDS Import"), null, null, getIPAddress(), "2").toNewActiveParticipant())
					.setAuditSourceID("DOC_IMPORT")
					.setAuditSourceType("1")
					.setDestinationMedia(MediaTypes.COMPACT_FLASH)
					.setPatients(patients)
					.setSourceIdCode("1")
					.build();
			makeAudit(audit.getXML(), audit_parameter.getDeviceName());
			
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Audits an X-User Assertion through the AuditMessage2 path. The user, the organization and
	 * the destination participant come from the parameter, and the transaction id and duration are
	 * added as a participant object.
	 */
	public static void logXuaAssertion(XdsAuditParameter audit_parameter, String eventOutcomeIndicator) {
		if (audit_parameter == null) {
			return;
		}

		try {
			AuditMessage2 audit = new XUserAssertion(
					eventOutcomeIndicator, audit_parameter.getDeviceName(), "Example Vendor Ltd",
					AuditSourceType.IHE_X_SERVICE_USER, audit_parameter.getUser(),		
					audit_parameter.getOrganization(), createNetworkParticipant(audit_parameter.getDestination()),
					ParticipantObjectIDType.IHE_TRANSACTION_PROVIDE_X_USER_ASSERTION,
					new ParticipantObject(audit_parameter.getTransactionID(), "Transaction ID", null, "DURATION", audit_parameter.getDuration()));

			makeAudit(audit, audit_parameter.getDeviceName());
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Records a node authentication alert with the fixed outcome MINOR_FAILURE. This method takes
	 * no outcome argument. The parameter is used only for the null check and the device name.
	 */
	public static void logSSLFailure(XdsAuditParameter audit_parameter) {
		if (audit_parameter == null) {
			return;
		}

		try {
			// getHostName is not guarded here. An UnknownHostException falls through to the catch
			// below, and no alert is sent, unlike in getParticipantID, which falls back.
			SecurityAlert sa = new SecurityAlert.Builder(EventOutcomeIndicatorCodes.MINOR_FAILURE, SecurityAlert.NODE_AUTHENTICATION, new ActiveParticipant(getIPAddress(), getHostName(), null).toNewActiveParticipant())
					.setAlertSubject(new ParticipantObject(null, null, null, null, "Node Authentication failure, ITI-19".getBytes()).toNewParticipantObject())
					.setAuditSourceID("SN")
					.build();

			makeAudit(sa.getXML(), audit_parameter.getDeviceName());
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends the local host name. For example, "Example XDS Export" on host node1 gives "Example
	 * XDS Export@node1". If the lookup fails, the identifier is returned alone after the stack
	 * trace is printed.
	 */
	private static String getParticipantID(String identifier) {
		try {
			return identifier + "@" + getHostName();
		} catch (final UnknownHostException e) {
			e.printStackTrace();
			return identifier;
		}
	}

	private static String getHostName() throws UnknownHostException {
		// getLocalHost is the static method inherited from InetAddress, so the local address found
		// may be IPv4 or IPv6.
		return Inet6Address.getLocalHost().getHostName();
	}

	/**
	 * Returns null when the local host cannot be resolved. The participants built from it then
	 * carry a null address instead of failing.
	 */
	private static String getIPAddress() {
		try {
			return Inet6Address.getLocalHost().getHostAddress();
		} catch (final UnknownHostException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The current thread's id as a decimal string. An id of 42, for example, gives "42".
	 */
	public static String getThreadID() {
		final long id = Thread.currentThread().getId();
		return id + "";
	}

	public static ActiveParticipant createNetworkParticipant(String endpoint) {
		// replace removes every occurrence of the scheme text, not only a leading one.
		String host = endpoint.replace("http://", "");
		host = host.replace("https://", "");
		// With a colon present, everything from the first colon on is cut, which also drops any
		// path after a port. Without a colon, the path is cut at the first slash, and a bare host
		// stays unchanged.
		if (host.indexOf(":") == -1) {
			// No port explicitly:
			if (host.indexOf("/") != -1) {
				host = host.substring(0, host.indexOf("/"));
			}
		} else {
			host = host.substring(0, host.indexOf(":"));
		}

		// Hosts written as dotted IPv4 addresses are treated as IP addresses:
		boolean is_ip = false;
		if(host.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
			is_ip = true;
		}
		// The participant id is the full endpoint as given. No alternative id is set here;
		// callers that need the calling thread's id set it on the result.
		final ActiveParticipant end = new ActiveParticipant(endpoint, null);
		end.setNetworkAccessPointId(host);
		end.setNetworkAccessPointType(is_ip ? "2" : "1");
		return end;
	}
	/**
	 * Messages of the AuditMessage2 type take this path. Host and port are copied to locals once,
	 * so the test and the send see the same pair. The default target is used only when host is
	 * still null and port is still -1. Setting just one of them keeps the configured value of the
	 * other.
	 */
	private static void makeAudit(AuditMessage2 m, String deviceName) throws com.melvitro.log.audittrail.AuditTrailException {
		final String hostname = host;
		final int hostport = port;
		if (hostname == null && hostport == -1) {
			// Send failures propagate as the checked AuditTrailException to the calling log
			// method, which prints them. Unlike the Element overload, nothing is wrapped.
			m.send(deviceName);
		} else {
			// Any pair other than null with -1 lands here, including a set host with port -1. The
			// fixed text "Example-Audit" is passed next to the device name.
			m.send(deviceName, "Example-Audit", hostname, hostport);
		}
	}

}
