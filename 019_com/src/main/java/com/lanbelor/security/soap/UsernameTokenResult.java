package com.lanbelor.security.soap;

import org.apache.wss4j.dom.message.token.UsernameToken;

/**
 * A verified UsernameToken of a security header: name, password (as sent: clear text or
 * digest), nonce, creation time and the whole token.
 */
public class UsernameTokenResult {

	private String name;
	private String password;
	private byte[] nonce;
	private String createdTime;
	private UsernameToken usernameToken;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public byte[] getNonce() {
		return nonce;
	}

	public void setNonce(byte[] nonce) {
		this.nonce = nonce;
	}

	public String getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(String createdTime) {
		this.createdTime = createdTime;
	}

	public UsernameToken getUsernameToken() {
		return usernameToken;
	}

	public void setCompleteToken(UsernameToken usernameToken) {
		this.usernameToken = usernameToken;
	}
}
