/*
 * Holds the PIX settings of one HL7 device as the attributes of a single directory entry: single
 * values as plain strings, flags as TRUE or FALSE, and lists as multi-valued attributes. The two
 * matching lists and the identity sources are stored as id=value strings; the private helpers turn
 * PixMatching objects into that form on write and parse them back on read. Single-value setters
 * clear the attribute on null instead of storing null. HL7DeviceManager adds this entry as
 * cn=PixExtension below the device entry, after the device itself, and reads it back from the
 * level just below the device.
 */
package com.lanbelor.configuration.hl7.dataobjects;

import com.lanbelor.ldap.objectclass.core.LdapObject;

import java.util.ArrayList;
import java.util.List;

import javax.naming.directory.Attributes;

/**
 * The PIX settings of an HL7 device (object class pixExtension): matching thresholds and weights,
 * identity sources, update and link rules. Its entry cn=PixExtension lies below its device.
 */
public class PixExtension extends LdapObject {
	private static final long serialVersionUID = 2870154439285412136L;

	/**
	 * Fixed naming value, so a device can have only one PIX entry; HL7DeviceManager builds the
	 * entry's DN from it.
	 */
	public static final String CN = "PixExtension";

	/**
	 * A null threshold leaves that attribute cleared, because both setters go through setOrClear.
	 */
	public PixExtension(String upperTreshold, String lowerTreshold) {
		super("pixExtension", "cn", CN);
		setPixUpperTreshold(upperTreshold);
		setPixLowerTreshold(lowerTreshold);
	}

	public PixExtension(String dn, Attributes attributes) {
		super(dn, attributes);
	}

	public String getPixUpperTreshold() {
		return getValue("pixUpperTreshold");
	}

	public void setPixUpperTreshold(String value) {
		setOrClear("pixUpperTreshold", value);
	}

	public String getPixLowerTreshold() {
		return getValue("pixLowerTreshold");
	}

	public void setPixLowerTreshold(String value) {
		setOrClear("pixLowerTreshold", value);
	}

	public String[] getPixMergeableDomains() {
		return getValues("pixMergeableDomains");
	}

	public void setPixMergeableDomains(String[] values) {
		set("pixMergeableDomains", values);
	}

	public void clearPixMergeableDomains() {
		clear("pixMergeableDomains");
	}

	public String[] getPixUpdateableDomains() {
		return getValues("pixUpdateableDomains");
	}

	public void setPixUpdateableDomains(String[] values) {
		set("pixUpdateableDomains", values);
	}

	public void clearPixUpdateableDomains() {
		clear("pixUpdateableDomains");
	}

	public String getPixDefaultSearchDomain() {
		return getValue("pixDefaultSearchDomain");
	}

	public void setPixDefaultSearchDomain(String value) {
		setOrClear("pixDefaultSearchDomain", value);
	}

	public void clearPixDefaultSearchDomain() {
		clear("pixDefaultSearchDomain");
	}

	public String getPixLinkDomain() {
		return getValue("pixLinkDomain");
	}

	public void setPixLinkDomain(String value) {
		setOrClear("pixLinkDomain", value);
	}

	public void clearPixLinkDomain() {
		clear("pixLinkDomain");
	}

	public String[] getPixParticipantIDDomainType() {
		return getValues("pixParticipantIDDomainType");
	}

	public void setPixParticipantIDDomainType(String[] values) {
		set("pixParticipantIDDomainType", values);
	}

	public void clearPixParticipantIDDomainType() {
		clear("pixParticipantIDDomainType");
	}

	public String[] getPixUpdateConsumer() {
		return getValues("pixUpdateConsumer");
	}

	public void setPixUpdateConsumer(String[] values) {
		set("pixUpdateConsumer", values);
	}

	public void clearPixUpdateConsumer() {
		clear("pixUpdateConsumer");
	}

	public String[] getPixUpdateMode() {
		return getValues("pixUpdateMode");
	}

	public void setPixUpdateMode(String[] values) {
		set("pixUpdateMode", values);
	}

	public void clearPixUpdateMode() {
		clear("pixUpdateMode");
	}

	/**
	 * Only a value equal to TRUE, ignoring case, counts; a missing attribute or any other text
	 * reads as false.
	 */
	public boolean isPixUpdateOnInsert() {
		return "TRUE".equalsIgnoreCase(getValue("pixUpdateOnInsert"));
	}

	public void setPixUpdateOnInsert(boolean value) {
		getLdapAttributes().put("pixUpdateOnInsert", value ? "TRUE" : "FALSE");
	}

	public boolean isPixCheckOnUpdate() {
		return "TRUE".equalsIgnoreCase(getValue("pixCheckOnUpdate"));
	}

	public void setPixCheckOnUpdate(boolean value) {
		getLdapAttributes().put("pixCheckOnUpdate", value ? "TRUE" : "FALSE");
	}

	public String[] getPixPDQAlgorithmsSupported() {
		return getValues("pixPDQAlgorithmsSupported");
	}

	public void setPixPDQAlgorithmsSupported(String[] values) {
		set("pixPDQAlgorithmsSupported", values);
	}

	public void clearPixPDQAlgorithmsSupported() {
		clear("pixPDQAlgorithmsSupported");
	}

	public PixMatching[] getPixMatchingListIDs() {
		return matchings("pixMatchingListID");
	}

	public void setPixMatchingListIDs(PixMatching[] values) {
		setMatchings("pixMatchingListID", values);
	}

	public void addPixMatchingListID(PixMatching value) {
		addMatching("pixMatchingListID", value);
	}

	public void clearPixMatchingListID() {
		clear("pixMatchingListID");
	}

	public PixMatching[] getPixMatchingListAttributes() {
		return matchings("pixMatchingListAttributes");
	}

	public void setPixMatchingListAttributes(PixMatching[] values) {
		setMatchings("pixMatchingListAttributes", values);
	}

	public void addPixMatchingListAttribute(PixMatching value) {
		addMatching("pixMatchingListAttributes", value);
	}

	public void clearPixMatchingListAttributes() {
		clear("pixMatchingListAttributes");
	}

	/**
	 * @return the identifier domains the device takes identities from; each value is a domain in
	 *         CX form, ^^^name&amp;root&amp;type^idType
	 */
	public PixMatching[] getPixIdentitySources() {
		return matchings("pixIdentitySources");
	}

	public void setPixIdentitySources(PixMatching[] values) {
		setMatchings("pixIdentitySources", values);
	}

	public void addPixIdentitySources(PixMatching value) {
		addMatching("pixIdentitySources", value);
	}

	public void clearPixIdentitySources() {
		clear("pixIdentitySources");
	}

	/**
	 * Null clears the attribute, so setting a value to null removes it from the entry rather than
	 * storing an empty one.
	 */
	private void setOrClear(String id, String value) {
		if (value == null)
			clear(id);
		else
			getLdapAttributes().put(id, value);
	}

	/**
	 * Parses each stored value with PixMatching.parse, which splits at the first '=': "ssn=0.8"
	 * gives id ssn and value 0.8, "a=b=c" gives id a and value b=c, and a value with no '=' gives
	 * a null value.
	 */
	private PixMatching[] matchings(String id) {
		List<PixMatching> list = new ArrayList<PixMatching>();
		for (String stored : getValues(id))
			list.add(PixMatching.parse(stored));
		return list.toArray(new PixMatching[0]);
	}

	private void setMatchings(String id, PixMatching[] values) {
		// Clearing first makes the new array replace the whole list instead of adding to it; an
		// empty array leaves the list with no entries.
		clear(id);
		for (PixMatching m : values)
			addMatching(id, m);
	}

	private void addMatching(String id, PixMatching value) {
		// When the attribute is absent, clear is called first so there is an attribute to add the
		// value to.
		if (getLdapAttributes().get(id) == null)
			clear(id);
		// toStored writes a null value as empty, so ("x", null) is stored as "x=" and reads back
		// as ("x", "") rather than null.
		getLdapAttributes().get(id).add(value.toStored());
	}
}
