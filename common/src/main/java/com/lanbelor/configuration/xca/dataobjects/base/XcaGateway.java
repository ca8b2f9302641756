/*
 * Base for both gateway kinds, holding the attributes they share: the home community ID, the
 * preferred responding gateways and registries, and the plain and secure query and retrieve URLs.
 * Single-valued properties are read through getValue and written by putting the string into the
 * LDAP attribute set. The two preference lists are String arrays, read through getValues and
 * written through set. Each property also has a clear that removes it by attribute name.
 */
package com.lanbelor.configuration.xca.dataobjects.base;

import com.lanbelor.configuration.xds.dataobjects.base.XdsClientDevice;

import javax.naming.directory.Attributes;

/**
 * An XCA gateway: its home community, the gateways and registries it prefers and its query and
 * retrieve URLs.
 */
public abstract class XcaGateway extends XdsClientDevice {
	private static final long serialVersionUID = 2870014460233514986L;

	/**
	 * Used by the subclass name constructors, each of which passes its own TYPE constant as type.
	 */
	protected XcaGateway(String name, String type) {
		super(name, type);
	}

	/**
	 * Used by the subclass constructors that rebuild a gateway from a stored entry; no type is
	 * passed on this path.
	 */
	protected XcaGateway(String dn, Attributes attributes) {
		super(dn, attributes);
	}

	public String getXcaHomeCommunityId() {
		return getValue("xcaHomeCommunityId");
	}

	public void setXcaHomeCommunityId(String value) {
		getLdapAttributes().put("xcaHomeCommunityId", value);
	}

	public void clearXcaHomeCommunityId() {
		clear("xcaHomeCommunityId");
	}

	/**
	 * Multi-valued, unlike the URL and community attributes, so all its values come back together
	 * as one array.
	 */
	public String[] getXcaPreferredRespondingGateway() {
		return getValues("xcaPreferredRespondingGateway");
	}

	public void setXcaPreferredRespondingGateway(String[] values) {
		set("xcaPreferredRespondingGateway", values);
	}

	public void clearXcaPreferredRespondingGateway() {
		clear("xcaPreferredRespondingGateway");
	}

	public String[] getXcaPreferredXdsRegistry() {
		return getValues("xcaPreferredXdsRegistry");
	}

	public void setXcaPreferredXdsRegistry(String[] values) {
		set("xcaPreferredXdsRegistry", values);
	}

	public void clearXcaPreferredXdsRegistry() {
		clear("xcaPreferredXdsRegistry");
	}

	public String getXcaGatewayQueryURL() {
		return getValue("xcaGatewayQueryURL");
	}

	public void setXcaGatewayQueryURL(String value) {
		getLdapAttributes().put("xcaGatewayQueryURL", value);
	}

	public void clearXcaGatewayQueryURL() {
		clear("xcaGatewayQueryURL");
	}

	public String getXcaGatewayQuerySecureURL() {
		return getValue("xcaGatewayQuerySecureURL");
	}

	public void setXcaGatewayQuerySecureURL(String value) {
		getLdapAttributes().put("xcaGatewayQuerySecureURL", value);
	}

	public void clearXcaGatewayQuerySecureURL() {
		clear("xcaGatewayQuerySecureURL");
	}

	public String getXcaGatewayRetrieveURL() {
		return getValue("xcaGatewayRetrieveURL");
	}

	public void setXcaGatewayRetrieveURL(String value) {
		getLdapAttributes().put("xcaGatewayRetrieveURL", value);
	}

	public void clearXcaGatewayRetrieveURL() {
		clear("xcaGatewayRetrieveURL");
	}

	public String getXcaGatewayRetrieveSecureURL() {
		return getValue("xcaGatewayRetrieveSecureURL");
	}

	public void setXcaGatewayRetrieveSecureURL(String value) {
		getLdapAttributes().put("xcaGatewayRetrieveSecureURL", value);
	}

	public void clearXcaGatewayRetrieveSecureURL() {
		clear("xcaGatewayRetrieveSecureURL");
	}
}
