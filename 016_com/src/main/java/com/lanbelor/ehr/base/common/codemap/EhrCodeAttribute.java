package com.lanbelor.ehr.base.common.codemap;

/**
 * The attribute of a code map entry that is asked for.
 */
public enum EhrCodeAttribute {
	CODE, DISPLAY, CODING_SCHEME
}
