/*
 * Serializable bean implementing IPerson whose ids, surnames, given names and titles are arrays,
 * so each can hold several values, plus the organisation logged in to.
 */
package com.melvitro.cldtouser;

import java.io.Serializable;

/**
 * A user as the client sees it: ids, names, titles and the organisation logged in to.
 */
public class SpiritUserClientDto implements IPerson, Serializable {

	private static final long serialVersionUID = 1L;

	private String[] uid;
	private String[] surname;
	private String[] givenName;
	private String[] title;
	private SpiritOrganisationClientDto loginOrganisation;

	/**
	 * Leaves every field null for the setters to fill.
	 */
	public SpiritUserClientDto() {
	}

	/**
	 * Wraps each single value in a one-element array and leaves the title null; the given name
	 * comes before the surname among the arguments.
	 */
	public SpiritUserClientDto(String uid, String givenName, String surname, SpiritOrganisationClientDto loginOrganisation) {
		this.uid = new String[] { uid };
		this.givenName = new String[] { givenName };
		this.surname = new String[] { surname };
		this.loginOrganisation = loginOrganisation;
	}

	public String[] getUid() { return uid; }
	public void setUid(String[] uid) { this.uid = uid; }
	public String[] getSurname() { return surname; }
	public void setSurname(String[] surname) { this.surname = surname; }
	public String[] getGivenName() { return givenName; }
	public void setGivenName(String[] givenName) { this.givenName = givenName; }
	public String[] getTitle() { return title; }
	public void setTitle(String[] title) { this.title = title; }
	public SpiritOrganisationClientDto getLoginOrganisation() { return loginOrganisation; }
	public void setLoginOrganisation(SpiritOrganisationClientDto loginOrganisation) { this.loginOrganisation = loginOrganisation; }
}
