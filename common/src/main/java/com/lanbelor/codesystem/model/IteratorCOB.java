package com.lanbelor.codesystem.model;

/**
 * Walks the child objects of a code system object (e.g. the codes of a value set) in their order.
 */
public interface IteratorCOB {

	boolean hasNext();

	Object next();
}
