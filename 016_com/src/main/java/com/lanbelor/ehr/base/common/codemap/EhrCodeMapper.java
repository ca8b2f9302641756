package com.lanbelor.ehr.base.common.codemap;

import java.util.HashMap;

/**
 * The code maps of the EHR application by name.
 */
public class EhrCodeMapper extends HashMap<String, HashMap<String, String>> {

	private static final long serialVersionUID = 1L;
}
