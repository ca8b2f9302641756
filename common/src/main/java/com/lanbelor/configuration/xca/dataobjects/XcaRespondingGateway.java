/*
 * Adds no attributes of its own: a responding gateway differs from the base gateway only by the
 * TYPE it is created with. The responding gateway manager passes that TYPE to getDevices to list
 * these devices.
 */
package com.lanbelor.configuration.xca.dataobjects;

import com.lanbelor.configuration.xca.dataobjects.base.XcaGateway;

import java.io.IOException;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/**
 * An XCA responding gateway.
 */
public class XcaRespondingGateway extends XcaGateway {
	private static final long serialVersionUID = 5563109784207125526L;

	public static final String TYPE = "Responding Gateway";

	public XcaRespondingGateway(String name) {
		super(name, TYPE);
	}

	public XcaRespondingGateway(String dn, Attributes attributes) throws NamingException, IOException {
		super(dn, attributes);
	}
}
