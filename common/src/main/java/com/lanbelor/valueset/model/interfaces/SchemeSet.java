package com.lanbelor.valueset.model.interfaces;

import com.lanbelor.codesystem.model.IteratorCOB;

import java.util.List;

/**
 * A value set: its codes in the order of its file.
 */
public interface SchemeSet {

	/** @return the code, null when the value set has none of it */
	Code getCode(String code);

	/** @return the code; throws when the value set has none of it */
	Code getCodeNN(String code) throws Exception;

	List<Code> getCodes();

	/** @return the codes in the order of the set */
	IteratorCOB getChilds();
}
