/*
 * Holds the seven values of a call's transaction, each set once by the constructor and read back
 * through its getter.
 */
package com.lanbelor.soap.parameter;

/**
 * Who takes part in a SOAP transaction, for its audit: the transaction id, the destination, the
 * user and the organisation.
 */
public class SoapTransactionParameter
{
	private String transactionId;
	private String destination;
	private String user;
	private String userId;
	private String userType;
	private String organisation;
	private String organisationId;

	/**
	 * No value is checked, so any of them may be null.
	 */
	public SoapTransactionParameter(String transactionId, String destination, String user, String userId, String userType, String organisation, String organisationId)
	{
		this.transactionId = transactionId;
		this.destination = destination;
		this.user = user;
		this.userId = userId;
		this.userType = userType;
		this.organisation = organisation;
		this.organisationId = organisationId;
	}

	public String getTransactionId() { return transactionId; }
	public String getDestination() { return destination; }
	public String getUser() { return user; }
	public String getUserId() { return userId; }
	public String getUserType() { return userType; }
	public String getOrganisation() { return organisation; }
	public String getOrganisationId() { return organisationId; }
}
