/*
 * Serializable bean for one intended recipient, holding its three parts as plain strings. Nothing
 * parses or checks the formats named in the type comment, and toString prints all three values.
 */
package com.melvitro.cldtoehr.xds;

import java.io.Serializable;

/**
 * An XDS intended recipient: person (XCN), organisation (XON) and telecommunication address (XTN).
 */
public class IntendedRecipientClientDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private String person;
	private String organisation;
	private String iNet;

	public String getPerson() { return person; }
	public void setPerson(String person) { this.person = person; }
	public String getOrganisation() { return organisation; }
	public void setOrganisation(String organisation) { this.organisation = organisation; }
	public String getINet() { return iNet; }
	public void setINet(String iNet) { this.iNet = iNet; }

	public String toString() {
		return "IntendedRecipientClientDto [" + "person=" + person + ", " + "organisation=" + organisation + ", " + "iNet=" + iNet + "]";
	}
}
