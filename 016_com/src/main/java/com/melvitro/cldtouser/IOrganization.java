package com.melvitro.cldtouser;

/**
 * An organisation of the directory, given by its OID and name.
 */
public interface IOrganization {

	public String getOid();

	public String getOrganisationName();
}
