package com.melvitro.dto.base.holder;

import java.util.HashMap;

/**
 * Settings of the DTO holders by configuration name, cached until a configuration load clears
 * them.
 */
public class DtoHolderCfgFac {

	private static final HashMap<String, Object> cfgs = new HashMap<String, Object>();

	public static synchronized Object getCfg(String name) { return cfgs.get(name); }

	public static synchronized void putCfg(String name, Object cfg) { cfgs.put(name, cfg); }

	public static synchronized void clear() { cfgs.clear(); }
}
