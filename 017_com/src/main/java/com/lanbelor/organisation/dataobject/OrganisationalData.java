package com.lanbelor.organisation.dataobject;

import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;

/**
 * The product's additions to an organization or organizational unit entry: the auxiliary object
 * class tianiOrganisationalData (whether it takes part, its ID issuer, mail and URL), its OID as
 * the description "OID=...", and its address and contact attributes. A value cleared stays
 * without values, so writing the entry removes it.
 */
public interface OrganisationalData {

	String OBJECT_CLASS = "tianiOrganisationalData";

	Attributes getLdapAttributes();

	/**
	 * Sets the values of the attribute; none clears it.
	 */
	default void putValues(String id, String... values) {
		BasicAttribute a = new BasicAttribute(id);
		for (String v : values)
			a.add(v);
		getLdapAttributes().put(a);
	}

	/**
	 * Gives the entry the object class of the additions, so that they can be written.
	 */
	default void addObjectClass() {
		Attribute objectClass = getLdapAttributes().get("objectClass");
		if (objectClass != null && !objectClass.contains(OBJECT_CLASS))
			objectClass.add(OBJECT_CLASS);
	}

	/**
	 * @return the OID, null if there is none
	 */
	default String getOID() {
		for (String description : descriptions()) {
			if (description.startsWith("OID="))
				return description.substring(4);
		}
		return null;
	}

	/**
	 * Replaces the "OID=..." description; null removes it.
	 */
	default void setOID(String oid) {
		List<String> values = new ArrayList<String>();
		for (String description : descriptions()) {
			if (!description.startsWith("OID="))
				values.add(description);
		}
		if (oid != null)
			values.add("OID=" + oid);
		putValues("description", values.toArray(new String[0]));
	}

	default List<String> descriptions() {
		List<String> values = new ArrayList<String>();
		Attribute descriptions = getLdapAttributes().get("description");
		try {
			NamingEnumeration<?> all = descriptions == null ? null : descriptions.getAll();
			while (all != null && all.hasMore())
				values.add(String.valueOf(all.next()));
		} catch (NamingException e) {
			// read as no descriptions
		}
		return values;
	}

	/** Whether the organisation takes part (is shown to the other participants). */
	default void setDisplayable(boolean displayable) {
		putValues("tianiDisplayable", displayable ? "TRUE" : "FALSE");
	}

	/** null removes the issuer. */
	default void setIDIssuer(String issuer) {
		putValues("tianiIDIssuer", issuer == null ? new String[0] : new String[] {issuer});
	}

	default void setEMail(String mail) {
		putValues("mail", mail == null ? new String[0] : new String[] {mail});
	}

	default void setURL(String url) {
		putValues("labeledURI", url == null ? new String[0] : new String[] {url});
	}

	default void setBusinessCategory(String[] values) {
		putValues("businessCategory", values);
	}

	default void clearBusinessCategory() {
		putValues("businessCategory");
	}

	default void setTelephoneNumber(String[] values) {
		putValues("telephoneNumber", values);
	}

	default void clearTelephoneNumber() {
		putValues("telephoneNumber");
	}

	default void setFacsimileTelephoneNumber(String[] values) {
		putValues("facsimileTelephoneNumber", values);
	}

	default void clearFacsimileTelephoneNumber() {
		putValues("facsimileTelephoneNumber");
	}

	default void setStreet(String[] values) {
		putValues("street", values);
	}

	default void clearStreet() {
		putValues("street");
	}

	default void setPostalCode(String[] values) {
		putValues("postalCode", values);
	}

	default void clearPostalCode() {
		putValues("postalCode");
	}

	default void setL(String[] values) {
		putValues("l", values);
	}

	default void clearL() {
		putValues("l");
	}

	default void setSt(String[] values) {
		putValues("st", values);
	}

	default void clearSt() {
		putValues("st");
	}

	default void setPhysicalDeliveryOfficeName(String[] values) {
		putValues("physicalDeliveryOfficeName", values);
	}

	default void clearPhysicalDeliveryOfficeName() {
		putValues("physicalDeliveryOfficeName");
	}

	default void setPostalAddress(String[] values) {
		putValues("postalAddress", values);
	}

	default void clearPostalAddress() {
		putValues("postalAddress");
	}

	default void setPostOfficeBox(String[] values) {
		putValues("postOfficeBox", values);
	}

	default void clearPostOfficeBox() {
		putValues("postOfficeBox");
	}

	default void setDestinationIndicator(String[] values) {
		putValues("destinationIndicator", values);
	}

	default void clearDestinationIndicator() {
		putValues("destinationIndicator");
	}
}
