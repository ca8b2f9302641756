/*
 * Turns a user id, group or role name into a string-typed XACML subject attribute under the
 * matching standard identifier. Any of the three with a null value throws AttributeValueException.
 */
package com.lanbelor.authorization.xacml.creator;

import com.lanbelor.authorization.exception.AttributeValueException;
import com.sun.xacml.attr.StringAttribute;
import com.sun.xacml.ctx.Attribute;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Subject attributes of an XACML request: the user, his group and his role.
 */
public class SubjectCreator {

	public static final String SUBJECT_ID = "urn:oasis:names:tc:xacml:1.0:subject:subject-id";
	public static final String SUBJECT_GROUP = "urn:oasis:names:tc:xacml:1.0:subject:group";
	/**
	 * The same identifier as PolicyTemplate.ROLE_ATTRIBUTE, so a role in a request meets the
	 * subject matches that setRole fills.
	 */
	public static final String SUBJECT_ROLE = "urn:oasis:names:tc:xacml:2.0:subject:role";

	public Attribute createUserSubject(String user) throws AttributeValueException, URISyntaxException {
		return create(SUBJECT_ID, user);
	}

	public Attribute createUserGroupSubject(String group) throws AttributeValueException, URISyntaxException {
		return create(SUBJECT_GROUP, group);
	}

	public Attribute createUserRoleSubject(String role) throws AttributeValueException, URISyntaxException {
		return create(SUBJECT_ROLE, role);
	}

	private Attribute create(String id, String value) throws AttributeValueException, URISyntaxException {
		// Only null is rejected here. Issuer and issue time stay null in the attribute that is
		// built.
		if (value == null) {
			throw new AttributeValueException("No value for the subject attribute " + id);
		}
		return new Attribute(new URI(id), null, null, new StringAttribute(value));
	}
}
