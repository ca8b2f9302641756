package com.lanbelor.authorization.xacml.creator;

import com.sun.xacml.attr.AnyURIAttribute;
import com.sun.xacml.ctx.Attribute;

import java.io.Serializable;
import java.net.URI;

/**
 * Resource attributes of an XACML request.
 */
public class ResourceCreator implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String RESOURCE_ID = "urn:oasis:names:tc:xacml:1.0:resource:resource-id";

	/**
	 * @return the resource, null if the name is no URI
	 */
	public Attribute createAnyURIResource(String resource) {
		try {
			return new Attribute(new URI(RESOURCE_ID), null, null, new AnyURIAttribute(new URI(resource)));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
