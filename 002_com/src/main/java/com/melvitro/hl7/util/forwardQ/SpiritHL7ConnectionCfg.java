package com.melvitro.hl7.util.forwardQ;

import com.lanbelor.cfgmapper.CfgMapper;
import com.lanbelor.configuration.dataobjects.ConfigEntry;

/**
 * An HL7 connection of the adapters: the peer's host and port, and the receiving application and
 * facility of the messages sent there (configuration variables replaced).
 */
public class SpiritHL7ConnectionCfg {

	/** Host and port of the peer. */
	public static class Hl7Conn {
		private String hl7Hostname;
		private int hl7Port;

		public Hl7Conn(String hl7Hostname, int hl7Port) {
			this.hl7Hostname = hl7Hostname;
			this.hl7Port = hl7Port;
		}

		public String getHL7Hostname() { return hl7Hostname; }
		public void setHL7Hostname(String hl7Hostname) { this.hl7Hostname = hl7Hostname; }
		public int getHL7Port() { return hl7Port; }
	}

	private String name, hl7Device, appName, recFac;
	private Hl7Conn hl7Conn;

	protected SpiritHL7ConnectionCfg() {
	}

	public SpiritHL7ConnectionCfg(ConfigEntry entry) throws Exception {
		name = entry.getStringValue("Name");
		hl7Device = entry.getStringValue("Hl7Device");
		appName = entry.getStringValue("RecApplication");
		recFac = entry.getStringValue("RecFacility");
		hl7Conn = new Hl7Conn(entry.getStringValue("Hostname"), entry.getIntValue("Port"));
	}

	public String getName() { return name; }
	public String getHl7Device() { return hl7Device; }
	public Hl7Conn getHl7Conn() { return hl7Conn; }
	public String getAppNameTranslated() { return CfgMapper.rplc(appName); }
	public String getRecFacTranslated() { return CfgMapper.rplc(recFac); }
}
