package com.lanbelor.system;

import com.lanbelor.configuration.xca.HierarchicalUrlResolver;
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

	/**
	 * Tells the other systems that the forward queue started here; this system has none.
	 */
	public void sendFqStartToOther(com.melvitro.archive.log.ArchiveLogMessage log) {
		log.addInfo("SpiritSysManag: forward queue started on " + localSystemDto.getName() + ", no other systems to tell");
	}

	/**
	 * @return the resolver of XDS endpoint URLs of this system: with no parent system, a URL is
	 *         its own
	 */
	public HierarchicalUrlResolver getSystemXdsHelper() {
		return url -> url;
	}

	public SpiritSysHl7FwHelper getSystemHl7FwHelper() {
		return new SpiritSysHl7FwHelper();
	}
}
