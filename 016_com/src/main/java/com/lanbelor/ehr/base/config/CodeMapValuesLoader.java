/*
 * Base of configuration value lists whose rows come from a value set. Subclasses give the full
 * list and fallback rows, which are used when the set can't be read.
 */
package com.lanbelor.ehr.base.config;

import com.lanbelor.codesystem.define.CodeSystemDef;
import com.lanbelor.configuration.abstrac.MultiValueClass;
import com.lanbelor.ehr.base.tool.EhrBaseCodeSystemTool;
import com.lanbelor.valueset.model.interfaces.Code;
import com.lanbelor.valueset.model.interfaces.SchemeSetDefinition;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * A configuration value list ({display, code} rows) read from a value set; its defaults when the
 * value set can't be read.
 */
public abstract class CodeMapValuesLoader extends MultiValueClass {

	private static final Logger logger = Logger.getLogger(CodeMapValuesLoader.class.getName());

	public abstract String[][] getLabeledMultiValues();

	protected abstract String[][] getDefaults();

	/**
	 * Turns each code of the set, in the requested language, into a {display, code} row in the
	 * order the set returns them. Any exception from the look-up or while reading the codes is
	 * logged as a warning and answered with getDefaults().
	 */
	protected String[][] getLabeledMultiValuesForValueSet(CodeSystemDef codeSystem, SchemeSetDefinition set, String language) {
		try {
			List<Code> codes = EhrBaseCodeSystemTool.getSchemeSet(codeSystem, set, language).getCodes();
			String[][] rows = new String[codes.size()][];
			for (int i = 0; i < rows.length; i++)
				rows[i] = new String[] { codes.get(i).getDisplay(), codes.get(i).getCode() };
			return rows;
		} catch (Exception e) {
			logger.warn("getLabeledMultiValuesForValueSet " + codeSystem + "/" + set + " -> using defaults: " + e.getMessage());
			return getDefaults();
		}
	}
}
