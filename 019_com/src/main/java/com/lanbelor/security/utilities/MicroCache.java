package com.lanbelor.security.utilities;

/**
 * Holds one value for a limited time: after the time to live has run out, or after invalidate,
 * it has no payload any more.
 */
public class MicroCache<T> {

	private final long ttlMillis;
	private T payload = null;
	private long expires = 0;

	/**
	 * @param ttlSeconds time to live of each payload set, in seconds
	 */
	public MicroCache(int ttlSeconds) {
		this.ttlMillis = ttlSeconds * 1000L;
	}

	public synchronized void setPayload(T payload) {
		this.payload = payload;
		this.expires = System.currentTimeMillis() + ttlMillis;
	}

	/**
	 * @return the payload, or null once it has expired
	 */
	public synchronized T getPayload() {
		return hasPayload() ? payload : null;
	}

	public synchronized boolean hasPayload() {
		if (payload != null && System.currentTimeMillis() >= expires) {
			payload = null;
		}
		return payload != null;
	}

	public synchronized void invalidate() {
		payload = null;
	}
}
