package com.melvitro.cldtouser;

/**
 * A person of the directory: user ids, names, titles and the organisation logged in to.
 */
public interface IPerson {

	public String[] getUid();

	public String[] getSurname();

	public String[] getGivenName();

	public String[] getTitle();

	public SpiritOrganisationClientDto getLoginOrganisation();
}
