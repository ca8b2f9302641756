/*
 * Wraps a parsed XACML policy DOM with the role and module instance it belongs to, and keeps the
 * DOM in step with them: the role's text in the subject matches on the role attribute, and the
 * root's PolicyId as "instance:role". The DN and the entry's modifyTimestamp, modifiersName and
 * entryCSN are plain state kept beside the document, which PolicyManager fills from the role
 * entry. getDocument and getNode hand out the held document itself, so edits made through them
 * change this template.
 */
package com.lanbelor.authorization;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The XACML policy of one role of a module (instance): a template from the class path or the
 * policy a role entry holds. Setting the role puts its name into the policy's subject matches on
 * the role attribute; the policy's id is "instance:role".
 */
public class PolicyTemplate implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String ROLE_ATTRIBUTE = "urn:oasis:names:tc:xacml:2.0:subject:role";

	private String role;
	private String instanceName;
	private String dn;
	private String modifyTimestamp;
	private String modifiersName;
	private String entryCSN;
	private Document policy;

	public PolicyTemplate(String role, String instanceName, String dn, String modifyTimestamp, Document policy) {
		// The policy must be assigned first, because setInstanceName and setRole write into it.
		// With a null role the id reads e.g. "pwp:null" until setRole is called.
		this.policy = policy;
		this.dn = dn;
		this.modifyTimestamp = modifyTimestamp;
		setInstanceName(instanceName);
		if (role != null) {
			setRole(role);
		}
	}

	public void setRole(String role) {
		this.role = role;
		// Matches by local name in any namespace, so the document needs to be namespace-aware for
		// these elements to be found.
		NodeList designators = policy.getElementsByTagNameNS("*", "SubjectAttributeDesignator");
		for (int i = 0; i < designators.getLength(); i++) {
			Element designator = (Element) designators.item(i);
			if (!ROLE_ATTRIBUTE.equals(designator.getAttribute("AttributeId"))) {
				continue;
			}
			// Walks the other children of the designator's parent match element and overwrites
			// each AttributeValue there with the role.
			for (Node n = designator.getParentNode().getFirstChild(); n != null; n = n.getNextSibling()) {
				if ("AttributeValue".equals(n.getLocalName())) {
					n.setTextContent(role);
				}
			}
		}
		// Both role and instance feed the PolicyId, so each setter refreshes it; e.g. instance
		// "pwp" with role "nurse" gives "pwp:nurse".
		setPolicyId();
	}

	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
		setPolicyId();
	}

	private void setPolicyId() {
		policy.getDocumentElement().setAttribute("PolicyId", instanceName + ":" + role);
	}

	public String getRole() {
		return role;
	}

	public String getInstanceName() {
		return instanceName;
	}

	public Node getNode() {
		return policy.getDocumentElement();
	}

	public Document getDocument() {
		return policy;
	}

	public String getDN() {
		return dn;
	}

	public void setDN(String dn) {
		this.dn = dn;
	}

	public String getModifyTimestamp() {
		return modifyTimestamp;
	}

	public void setModifyTimestamp(String modifyTimestamp) {
		this.modifyTimestamp = modifyTimestamp;
	}

	public String getModifiersName() {
		return modifiersName;
	}

	public void setModifiersName(String modifiersName) {
		this.modifiersName = modifiersName;
	}

	public String getEntryCSN() {
		return entryCSN;
	}

	public void setEntryCSN(String entryCSN) {
		this.entryCSN = entryCSN;
	}
}
