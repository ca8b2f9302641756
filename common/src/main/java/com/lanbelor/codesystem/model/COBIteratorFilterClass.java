/*
 * Accepts a code object when it is an instance of the given class or of one of its subclasses.
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;

/**
 * Chooses the objects of a class.
 */
public class COBIteratorFilterClass implements COBIteratorFilter {

	private final Class<?> c;

	public COBIteratorFilterClass(Class<?> c) {
		this.c = c;
	}

	public boolean accept(CodeObject obj) {
		// Class.isInstance returns false for null, so a null object is never accepted.
		return c.isInstance(obj);
	}
}
