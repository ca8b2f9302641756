package com.lanbelor.adapter.xua;

import java.util.HashMap;

/**
 * Keeps the XUA tokens created for the adapters' requests, by user; a configuration reload starts
 * anew.
 */
public class MXUATokenCreator {

	private static MXUATokenCreator instance = new MXUATokenCreator();

	private final HashMap<String, Object> tokens = new HashMap<String, Object>();

	public static synchronized MXUATokenCreator instance() {
		return instance;
	}

	public void reNewInstance() {
		synchronized (MXUATokenCreator.class) {
			instance = new MXUATokenCreator();
		}
	}

	public synchronized Object getToken(String user) { return tokens.get(user); }
	public synchronized void putToken(String user, Object token) { tokens.put(user, token); }
}
