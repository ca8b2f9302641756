package com.lanbelor.ehr.base.interfaces;

import com.lanbelor.ehr.shared.exception.EhrException;
import com.lanbelor.ehr.shared.transfer.base.PurposeOfTransaction;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.melvitro.archive.log.transaction.Transaction;

import java.util.Locale;

import org.w3c.dom.Element;

/**
 * The EhrBaseUser class provides identity management functions 
 * for a single logged in user and its TAG application name. 
 */
public interface EhrBaseUser {

	public final static int TRANS_DOC_QUERY = 0;

	public final static int TRANS_DOC_RETRIEVE = 1;
	
	public LdapConnection getLdapConnection() ;
	
	/**
	 * Set SOAP header Action; e.g. "Audit";
	 * 
	 * @param applicationName SOAP header Action or null for default
	 */
	public void setApplicationName(String applicationName);

	/**
	 * Get SOAP header Action, set before; e.g. "Audit";
	 * 
	 * @return SOAP header Action or null for default
	 */
	public String getApplicationName();

	/**
	 * Checks whether this user is logged in and user's TAG is valid.
	 * <br>If return = true, the unique TAG is created
	 * and kept in this object for any subsequent calls.
	 * 
	 * @param transaction
	 * @return boolean True if the given user object has been successfully logged at the Identity Management Service.
	 * @throws EhrException 
	 */
	public boolean isUserValid(Transaction transaction) throws EhrException;

	/**
	 * Gets the user DN.
	 * 
	 * @return String representing this LDAP object distinguished name
	 */
	public String getUserDN();

	/**
	 * Gets the user identifier (e.g. "admin")
	 * 
	 * @return String representing this LDAP object common name
	 */
	public String getUserID();

	/**
	 * Gets the user full name.
	 * 
	 * @return String representing this LDAP object full name
	 */
	public String getUserFullName();

	public String getUserAuditName() throws EhrException ;

	/**
	 * Gets the selected user organisation path. 
	 * 
	 * @return String representing the full distinguished name of the organisation where the user logged.
	 */
	public String getLoginOrganisationDN();
	
	/**
	 * Gets the selected organisation name. 
	 * @return String representing the common name of the organisation where the user has logged in
	 */
	public String getLoginOrganisationName();
	
	/**
	 * Gets the selected organisation unique identifier (e.g. "2.15.225.2") 
	 * @return String representing the unique organisation identifier where the user has logged in (external OID)
	 */
	public String getLoginOrganisationOID();

	/**
	 * Gets the role for which the user has logged. 
	 * A user may play many roles; i.e. DoctorOf1223, DoctorOf1224, etc
	 * This function gives the <b>context role</b> within which the request will be executed. 
	 * 
	 * @return Returns a String object denoting the part role for which the user has logged in. 
	 * See ATNA or IHE roles definitions.
	 */
	public String getLoginRole();

	/**
	 * The photo collected at the sign in with Webcam.
	 */
	public byte[][] getJpegPhotoBinary();

	/**
	 * Gets from the WS-Trust token the SAML Assertion that represents the user.
	 * 
	 * @return the user's SAML Assertion in W3C DOM format
	 */
	public Element getIdentityAssertion();

	/**
	 * Gets from the WS-Trust token the treatment relationship SAML Assertion.
	 * 
	 * @return the treatment relationship SAML Assertion in W3C DOM format
	 */
	public Element getTreatmentRelationshipAssertion() ;
	
	/**
	 * Gets from the WS-Trust token the SAML Assertion that represents the user.
	 * Only the identity assertion is returned for 
	 * purpose of use = TREATMENT
	 * <br>
	 * The first assertion is taken among those consistent with the currently 
	 * Locked Patient Identifier (LPID), if any one exists, for 
	 * purpose of use = EMERGENCY
	 * 
	 * 
	 * @param purpose treatment, emergency or other
	 * @return the user's SAML Assertion in W3C DOM format
	 * @throws Exception
	 */
	public Element[] getAllAssertions(PurposeOfTransaction purpose) throws Exception ;

	/**
	 * Gets from the WS-Trust token the WSTrustCancel object.
	 * 
	 * @return the WSTrustCancel object
	 */
	public WSTrustCancel getWSTrustCancel() ;
	
	/**
	 * Get WS-Trust token SAML Assertion Locale
	 */
	public Locale getLocale();

	/**
	 * 
	 * @param language
	 * @param country
	 */
	public void setLocale(String language, String country);

	/**
	 * 
	 * @param locale
	 */
	public void setLocale(Locale locale) ;

	/**
	 * Get WS-Trust token SAML Assertion Theme
	 */
	public String getEhrPortalTheme();

	/**
	 * 
	 * @param theme
	 */
	public void setTheme(String theme) ;

	public byte[] getUserDto() ;
	
	/**
	 * 
	 * @param transactionType
	 * @param transactionLabel
	 */
	public boolean isTransactionPermitted(int transactionType, Object transactionLabel) ;

}
