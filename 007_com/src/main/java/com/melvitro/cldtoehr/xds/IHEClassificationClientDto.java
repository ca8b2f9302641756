/*
 * Serializable bean for one coded XDS value: the code, its display text and the coding-scheme
 * array. There is no validation, and getSchema hands out the stored array itself, so changes made
 * by the caller show in this object.
 */
package com.melvitro.cldtoehr.xds;

import java.io.Serializable;

/**
 * A coded XDS metadata value: code (node representation), display name (value) and coding scheme.
 */
public class IHEClassificationClientDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private String nodeRepresentation;
	private String value;
	private String[] schema;

	public String getNodeRepresentation() { return nodeRepresentation; }
	public void setNodeRepresentation(String nodeRepresentation) { this.nodeRepresentation = nodeRepresentation; }
	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
	public String[] getSchema() { return schema; }
	public void setSchema(String[] schema) { this.schema = schema; }

	public String toString() {
		// Arrays.toString prints the scheme entries rather than the array's identity, and prints
		// "null" when no array is set.
		return "IHEClassificationClientDto [" + "nodeRepresentation=" + nodeRepresentation + ", " + "value=" + value + ", " + "schema=" + java.util.Arrays.toString(schema) + "]";
	}
}
