/*
 * Builds the selectable label/value pairs for a multi-value configuration option from the
 * ID-domain code map, reloading the global code mapper on every call. The static block initializes
 * the configuration properties once, when the class loads, before any values are read.
 */
package com.melvitro.archive.config.flashcfgloader;

import com.lanbelor.configuration.abstrac.MultiValueClass;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.GlobalCodeMapper;
import com.melvitro.cfg.ConfigProps;

import java.util.Iterator;

/**
 * Implementation of {@link MultiValueClass} to configure which domains shall be loaded for Content Management
 */
public class CMDomainValuesLoader extends MultiValueClass {
	
	static {
		//initialize config
		ConfigProps.init();
	}
	
	/* (non-Javadoc)
	 * @see com.lanbelor.configuration.abstrac.MultiValueClass#getLabeledMultiValues(java.lang.String)
	 */
	
	
	public String[][] getLabeledMultiValues(String parameter) {
		// The parameter is ignored, so both overloads return the same list.
		return getLabeledMultiValues();
	}

	/* (non-Javadoc)
	 * @see com.lanbelor.configuration.abstrac.MultiValueClass#getLabeledMultiValues()
	 */
	
	
	public String[][] getLabeledMultiValues() {
		try {
			System.currentTimeMillis();
			
			// Reloading first makes each call reflect the current code definitions rather than a
			// cached map.
			GlobalCodeMapper.reloadCodeMapper();
			CodeMap cm = GlobalCodeMapper.getCodeMapper().getIDDomainCodeMap();
			// One row per map entry, each row holding {display label, stored id}.
			String[][] selectableCfgs = new String[cm.size()][2];
			int i=0;
			for(Iterator it = cm.values().iterator(); it.hasNext(); ) {
				CodeItem ci = (CodeItem) it.next();
				String domId = ci.getCode();
				String domDspl = ci.getDisplay();
				// A code variable replaces the code as the stored id and is appended to the label,
				// e.g. display "Main" with variable "X1" gives {"Main (X1)", "X1"}.
				if( ci.getCodeVariable()	!= null) {
					domId = ci.getCodeVariable();
					domDspl += " ("+ci.getCodeVariable()+")";
				}
				selectableCfgs[i++] = new String[] {domDspl, domId};
			}
			
			return selectableCfgs;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only when an exception was thrown; callers then get null instead of an array.
		return null;
	}

}
