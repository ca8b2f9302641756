package com.lanbelor.authorization.xacml.creator;

import com.sun.xacml.attr.DateTimeAttribute;
import com.sun.xacml.ctx.Attribute;

import java.io.Serializable;
import java.net.URI;

/**
 * Environment attributes of an XACML request.
 */
public class EnvironmentCreator implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String CURRENT_DATE_TIME = "urn:oasis:names:tc:xacml:1.0:environment:current-dateTime";

	/**
	 * @return the current date and time
	 */
	public Attribute createDateTimeEnvironment() {
		return new Attribute(URI.create(CURRENT_DATE_TIME), null, null, new DateTimeAttribute());
	}
}
