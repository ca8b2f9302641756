package com.lanbelor.system;

import com.melvitro.dto.system.SystemDto;

import java.net.InetAddress;

/**
 * The system this archive runs on: a single system named after the local host, with no child
 * systems.
 */
public class SpiritSysManag {

	private static SpiritSysManag instance;

	private final SystemDto localSystemDto;

	private SpiritSysManag() throws Exception {
		String host = InetAddress.getLocalHost().getHostName();
		localSystemDto = new SystemDto(host, host, System.getProperty("spirit.system.oid", ""));
	}

	public static synchronized SpiritSysManag getInstance() throws Exception {
		if (instance == null)
			instance = new SpiritSysManag();
		return instance;
	}

	public SystemDto getLocalSystemDto() { return localSystemDto; }
}
