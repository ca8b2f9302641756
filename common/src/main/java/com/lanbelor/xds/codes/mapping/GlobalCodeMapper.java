package com.lanbelor.xds.codes.mapping;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.domain.Domain;
import com.lanbelor.susi.core.SusiCfgFilter;
import com.lanbelor.valueset.model.interfaces.SchemeSet;
import com.lanbelor.valueset.model.interfaces.SchemeSetDefinition;
import com.lanbelor.valueset.model.interfaces.SchemeSetSystem;

import java.io.File;
import java.util.HashMap;

/**
 * Where the product's configuration lies: the configuration folder, named by the system property
 * spiritCfgDir (default "spiritCfg"); and the product's general code maps, read from
 * GlobalCodeMapper.properties there as CODEMAP.KEY=VALUE when first asked for.
 */
public class GlobalCodeMapper {

	public static final String FILE_NAME = "GlobalCodeMapper.properties";

	private static final GlobalCodeMapper instance = new GlobalCodeMapper();

	private HashMap<String, CodeMap> codeMaps;

	public static GlobalCodeMapper instance() {
		return instance;
	}

	public static GlobalCodeMapper getCodeMapper() {
		return instance;
	}

	/** The code maps are read again when next asked for. */
	public static void reloadCodeMapper() {
		synchronized (instance) {
			instance.codeMaps = null;
		}
	}

	/** @return the code map, null when there is none of the name */
	public synchronized CodeMap getCodeMap(String name) throws Exception {
		if (codeMaps == null)
			codeMaps = CodeMap.readCodeMaps(new File(getCfgDir(), FILE_NAME));
		return codeMaps.get(name);
	}

	/** @return the code map IDDomain: the patient ID domains by universal ID */
	public CodeMap getIDDomainCodeMap() throws Exception {
		return getCodeMap("IDDomain");
	}

	/** @return the item of the ID domain of the universal ID, null when it is not mapped */
	public CodeItem getIDDomain(String domainId) throws Exception {
		CodeMap map = getIDDomainCodeMap();
		return map == null ? null : map.getCodeItem(domainId);
	}

	/**
	 * @return the ID domain of the universal ID, its namespace the item's classification; null
	 *         when it is not mapped
	 */
	public Domain getDomainFromCS(String domainId) throws Exception {
		CodeItem ci = getIDDomain(domainId);
		return ci == null ? null : new SusiCfgFilter.CfgDomain(ci.getCode(), ci.getDisplay() + "||" + ci.getClassification());
	}

	/**
	 * @return the codes of the code map of the name as a scheme set, null when there is none
	 */
	public static SchemeSetSystem getSchemeSetSystem(String name) throws Exception {
		final CodeMap map = instance.getCodeMap(name);
		if (map == null)
			return null;
		return new SchemeSetSystem() {
			public CodeItem getCI(String code) {
				return map.getCodeItem(code);
			}

			public SchemeSet schemeSetNN(SchemeSetDefinition def) throws Exception {
				throw new CodeSystemException("code map " + name + " holds no value set " + def);
			}
		};
	}

	public File getCfgDir() {
		return new File(System.getProperty("spiritCfgDir", "spiritCfg"));
	}
}
