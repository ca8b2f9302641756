/*
 * Holds the creation time, expiry time and wsu Id of one verified Timestamp as plain properties;
 * each stays null until set.
 */
package com.lanbelor.security.soap;

import org.joda.time.DateTime;

/**
 * A verified Timestamp of a security header.
 */
public class TimestampResult {

	private DateTime created;
	private DateTime expires;
	private String id;

	public DateTime getCreated() {
		return created;
	}

	public void setCreated(DateTime created) {
		this.created = created;
	}

	public DateTime getExpires() {
		return expires;
	}

	public void setExpires(DateTime expires) {
		this.expires = expires;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
