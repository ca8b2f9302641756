/*
 * Holds a document consumer's two preference lists: preferred registries and preferred initiating
 * gateways. Each is a multi-valued attribute, read as a String array through getValues and written
 * whole through set.
 */
package com.lanbelor.configuration.xds.dataobjects;

import com.lanbelor.configuration.xds.dataobjects.base.XdsClientDevice;

import java.io.IOException;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/**
 * An XDS document consumer device: the registries and initiating gateways it prefers to query.
 */
public class XdsConsumer extends XdsClientDevice {
	private static final long serialVersionUID = -1164700713318904021L;

	/**
	 * Device type for consumers created by name; the DN constructor does not pass it.
	 */
	public static final String TYPE = "Document Consumer";

	public XdsConsumer(String name) {
		super(name, TYPE);
	}

	public XdsConsumer(String dn, Attributes attributes) throws NamingException, IOException {
		super(dn, attributes);
	}

	public String[] getXdsPreferredRegistry() {
		return getValues("xdsPreferredRegistry");
	}

	public void setXdsPreferredRegistry(String[] values) {
		set("xdsPreferredRegistry", values);
	}

	public void clearXdsPreferredRegistry() {
		clear("xdsPreferredRegistry");
	}

	public String[] getXdsPreferredInitiatingGateway() {
		return getValues("xdsPreferredInitiatingGateway");
	}

	public void setXdsPreferredInitiatingGateway(String[] values) {
		set("xdsPreferredInitiatingGateway", values);
	}

	public void clearXdsPreferredInitiatingGateway() {
		clear("xdsPreferredInitiatingGateway");
	}
}
