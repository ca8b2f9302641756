/*
 * Carries results from the configuration service to the Flash client. Each constructor fills a
 * single payload (the XML string, XML with DN, a value list, or a labeled value list) and leaves
 * the others null. LDAP modification metadata is added through setters.
 */
package com.melvitro.applicationconfig;

import com.lanbelor.configuration.ConfigurationData;

import java.io.Serializable;

public class ConfigurationDTO implements Serializable {
	private static final long serialVersionUID = -6585224019818742023L;
	/**
	 * Serialized configuration XML; an empty string marks a failed load or a save result.
	 */
	private String configuration;
	private String configurationDN = null;
	private ConfigurationData configurationData = null;
	/**
	 * Returned unchanged by getMultiValues, getComboBoxValues and getAETitles, so all three expose
	 * the same array.
	 */
	private String[] multi;
	private String[][] labeled_multi;
	/**
	 * Public as well as reachable through getters and setters, so both forms of access see the
	 * same values.
	 */
	public String entryCSN = null;
	public String modifiersName = null;
	public String modifyTimestamp = null;

	public ConfigurationDTO(String config) {
		this.configuration = config;
	}

	public ConfigurationDTO(String config, String configDN) {
		this.configuration = config;
		this.configurationDN = configDN;
	}

	public ConfigurationDTO(String[] multi) {
		this.multi = multi;
	}

	public ConfigurationDTO(String[][] labeled_multi) {
		this.labeled_multi = labeled_multi;
	}

	public String getConfiguration() {
		return this.configuration;
	}

	public String getConfigurationDN() {
		return this.configurationDN;
	}

	public void setConfigurationData(ConfigurationData configurationData) {
		this.configurationData = configurationData;
	}

	public ConfigurationData getConfigurationData() {
		return this.configurationData;
	}

	public String[] getMultiValues() {
		return this.multi;
	}

	public String[][] getLabeledMultiValues() {
		return this.labeled_multi;
	}

	public String[] getComboBoxValues() {
		return this.multi;
	}

	public String[] getAETitles() {
		return this.multi;
	}

	public String getEntryCSN() {
		return this.entryCSN;
	}

	public void setEntryCSN(String entryCSN) {
		this.entryCSN = entryCSN;
	}

	public String getModifiersName() {
		return this.modifiersName;
	}

	public void setModifiersName(String modifiersName) {
		this.modifiersName = modifiersName;
	}

	public String getModifyTimestamp() {
		return this.modifyTimestamp;
	}

	public void setModifyTimestamp(String modifyTimestamp) {
		this.modifyTimestamp = modifyTimestamp;
	}
}
