/*
 * Wraps an action name as a string-typed XACML action-id attribute, with no issuer and no issue
 * time, for the action part of a request.
 */
package com.lanbelor.authorization.xacml.creator;

import com.sun.xacml.attr.StringAttribute;
import com.sun.xacml.ctx.Attribute;

import java.io.Serializable;
import java.net.URI;

/**
 * Action attributes of an XACML request.
 */
public class ActionCreator implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String ACTION_ID = "urn:oasis:names:tc:xacml:1.0:action:action-id";

	public Attribute createAction(String action) {
		return new Attribute(URI.create(ACTION_ID), null, null, new StringAttribute(action));
	}
}
