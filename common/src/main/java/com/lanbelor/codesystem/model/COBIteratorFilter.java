/*
 * A one-method predicate on code objects; COBIteratorFilterGroup combines several of them.
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;

/**
 * Chooses code objects.
 */
public interface COBIteratorFilter {

	boolean accept(CodeObject obj);
}
