package com.lanbelor.xds.metadata;

/**
 * An intendedRecipient of a submission set: organization (XON), person (XCN) and telecom
 * (XTN); written as "organization|person^^^^^^^^^^^^telecom".
 */
public class IntendedRecipient
{
	private String organisation = null;
	private String person = null;
	private String iNet = null;

	public IntendedRecipient(String organisation, String person, String iNet)
	{
		this.organisation = organisation;
		this.person = person;
		this.iNet = iNet;
	}

	public String getOrganisation() { return organisation; }
	public String getPerson() { return person; }
	public String getINet() { return iNet; }

	/**
	 * @return the slot value of the recipient
	 */
	public String toSlotValue()
	{
		String value = (organisation != null ? organisation : "") + "|" + (person != null ? person : "");
		if (iNet != null)
			value += "|^^Internet^" + iNet;
		return value;
	}
}
