/*
 * Serializable holder of three strings, reached by named accessors or by setValue's index;
 * toString joins them with "&", so an unset value prints as "null", e.g. "ns&null&type".
 */
package com.melvitro.cldtoehr.pat;

import java.io.Serializable;

/**
 * The assigning authority of a patient identifier: values 0 namespace ID, 1 universal ID, 2
 * universal ID type.
 */
public class EhrDomainClientDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String[] values = new String[3];

	public String getAuthNamespaceID() { return values[0]; }
	public void setAuthNamespaceID(String v) { values[0] = v; }
	public String getAuthUniversalID() { return values[1]; }
	public void setAuthUniversalID(String v) { values[1] = v; }
	public String getAuthUniversalIDType() { return values[2]; }
	public void setAuthUniversalIDType(String v) { values[2] = v; }

	/**
	 * The index must be 0 to 2; any other throws ArrayIndexOutOfBoundsException.
	 */
	public void setValue(int index, String value) {
		values[index] = value;
	}

	public String toString() {
		return values[0] + "&" + values[1] + "&" + values[2];
	}
}
