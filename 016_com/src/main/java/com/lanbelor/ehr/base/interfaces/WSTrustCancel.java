package com.lanbelor.ehr.base.interfaces;

/**
 * The WSTrustCancel class holds the 3 identifying fields for the WS-Trust Cancel call (token type, cancel assertion Base64 string and cancel service URL).
 */
public class WSTrustCancel {
	
	private String		cancelServiceURL	= null;
	private String		tokenType			= null;
	private String		base64Assertion		= null;

	/**
	 * @param cancelServiceURL
	 * @param tokenType
	 * @param base64Assertion
	 */
	public WSTrustCancel(String cancelServiceURL, String tokenType, String base64Assertion) {
		setCancelServiceURL(cancelServiceURL);
		setTokenType(tokenType);
		setBase64Assertion(base64Assertion);
	}

	/**
	 * Get WS-Trust token SAML Assertion cancel service URL.
	 */
	public String getCancelServiceURL() {
		return this.cancelServiceURL;
	}

	/**
	 * Set WS-Trust token SAML Assertion cancel service URL.
	 * 
	 * @param cancelServiceURL
	 */
	public void setCancelServiceURL(String cancelServiceURL) {
		this.cancelServiceURL = cancelServiceURL;
	}

	/**
	 * Get WS-Trust token SAML Assertion token type.
	 */
	public String getTokenType() {
		return this.tokenType;
	}

	/**
	 * Set WS-Trust token SAML Assertion token type.
	 * 
	 * @param tokenType
	 */
	public void setTokenType(String tokenType) {
		this.tokenType = tokenType;
	}

	/**
	 * Get WS-Trust token SAML Assertion base64Assertion.
	 */
	public String getBase64Assertion() {
		return this.base64Assertion;
	}

	/**
	 * Set WS-Trust token SAML Assertion base64Assertion.
	 * 
	 * @param base64Assertion
	 */
	public void setBase64Assertion(String base64Assertion) {
		this.base64Assertion = base64Assertion;
	}

}
