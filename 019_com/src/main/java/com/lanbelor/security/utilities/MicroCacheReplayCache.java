package com.lanbelor.security.utilities;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.wss4j.common.cache.ReplayCache;

/**
 * Remembers the identifiers (nonces, timestamps, SAML ids) already seen, each for its time to
 * live, so that a replayed message is recognised.
 */
public class MicroCacheReplayCache implements ReplayCache {

	/** Time to live, in seconds, of an identifier added without one. */
	public static final int DEFAULT_TTL = 300;

	private final Map<String, MicroCache<String>> entries = new ConcurrentHashMap<String, MicroCache<String>>();

	public MicroCacheReplayCache() {
	}

	@Override
	public void add(String identifier) {
		add(identifier, DEFAULT_TTL);
	}

	/**
	 * @param timeToLive seconds
	 */
	@Override
	public void add(String identifier, long timeToLive) {
		MicroCache<String> mc = new MicroCache<String>((int) (timeToLive > 0 ? timeToLive : DEFAULT_TTL));
		mc.setPayload(identifier);
		entries.put(identifier, mc);
		for (Iterator<MicroCache<String>> it = entries.values().iterator(); it.hasNext();) {
			if (!it.next().hasPayload()) it.remove();
		}
	}

	@Override
	public boolean contains(String identifier) {
		MicroCache<String> mc = entries.get(identifier);
		return mc != null && mc.hasPayload();
	}

	@Override
	public void close() {
		entries.clear();
	}
}
