/*
 * Combines filters with a logical AND and stops at the first filter that rejects the object.
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;

/**
 * Chooses the objects that all its filters choose.
 */
public class COBIteratorFilterGroup implements COBIteratorFilter {

	private final COBIteratorFilter[] filters;

	public COBIteratorFilterGroup(COBIteratorFilter[] filters) {
		this.filters = filters;
	}

	/**
	 * An empty array accepts every object, while a null array throws NullPointerException when the
	 * loop starts.
	 */
	public boolean accept(CodeObject obj) {
		for (COBIteratorFilter f : filters) {
			if (!f.accept(obj))
				return false;
		}
		return true;
	}
}
