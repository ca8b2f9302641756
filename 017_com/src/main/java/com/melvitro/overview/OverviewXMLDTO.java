/*
 * Serializable holder for one overview XML string, which may be empty.
 */
package com.melvitro.overview;

import java.io.Serializable;

public class OverviewXMLDTO implements Serializable {
	private static final long serialVersionUID = -651252856640928276L;
	private String xml;

	public OverviewXMLDTO(String xml) {
		this.xml = xml;
	}
	public String getXML() {
		return xml;
	}
}
