package com.lanbelor.codesystem.model;

import java.util.Iterator;

/**
 * An iterator over the objects of another iterator, or of a collection.
 */
public class IteratorCOBImpl implements IteratorCOB {

	private final IteratorCOB source;
	private final Iterator<?> items;

	public IteratorCOBImpl(IteratorCOB source) {
		this.source = source;
		this.items = null;
	}

	public IteratorCOBImpl(Iterable<?> items) {
		this.source = null;
		this.items = items.iterator();
	}

	public boolean hasNext() {
		return source != null ? source.hasNext() : items.hasNext();
	}

	public Object next() {
		return source != null ? source.next() : items.next();
	}
}
