package com.lanbelor.authorization.xacml;

/**
 * One environment attribute of an access request: its identifier and its value.
 */
public class PolicyEnvironment {

	private String uri;
	private String value;

	public PolicyEnvironment(String uri, String value) {
		this.uri = uri;
		this.value = value;
	}

	public String getURI() {
		return uri;
	}

	public String getValue() {
		return value;
	}
}
