/*
 * Holds a root and extension pair with no setters; the CDA builder writes it as id attributes.
 */
package com.lanbelor.cda.base.data;

import java.io.Serializable;

/**
 * An instance identifier (HL7 v3 II): root OID and extension.
 */
public class Identifier implements Serializable {
	private static final long serialVersionUID = 1L;
	private String strRoot;
	private String strExtension;

	public Identifier(String strRoot, String strExtension) {
		this.strRoot = strRoot;
		this.strExtension = strExtension;
	}

	public String getRoot() { return this.strRoot; }
	public String getExtension() { return this.strExtension; }

	/**
	 * Only the root counts: an identifier with an extension but an empty root has no value, and
	 * the builder then generates a document id instead.
	 */
	public boolean hasValue() {
		return this.strRoot != null && !this.strRoot.equals("");
	}

	@Override
	public String toString() {
		return this.strRoot + "^" + this.strExtension;
	}
}
