package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;

/**
 * Chooses the objects in use: all that a configuration holds.
 */
public class COBIteratorFilterActive implements COBIteratorFilter {

	public boolean accept(CodeObject obj) {
		return obj != null;
	}
}
