package com.melvitro.archive.config.domain;

import com.lanbelor.configuration.dataobjects.ConfigEntry;

/**
 * A PIX connection of the archive (node PacsPixConnections/PixConnections): the HL7 connection
 * and the patient id domain it answers for.
 */
public class PixDomainSettings {

	private String pixConnectionName, hl7Connection, domain;

	public void setPixDomainSettings(ConfigEntry entry) {
		pixConnectionName = entry.getStringValue("PixConnectionName");
		hl7Connection = entry.getStringValue("Hl7Connection");
		domain = entry.getStringValue("Domain");
	}

	public String getPixConnectionName() { return pixConnectionName; }
	public String getHl7Connection() { return hl7Connection; }
	public String getDomain() { return domain; }
}
