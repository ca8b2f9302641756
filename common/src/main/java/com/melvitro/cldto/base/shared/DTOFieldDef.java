package com.melvitro.cldto.base.shared;

/**
 * A field of a client data transfer object.
 */
public class DTOFieldDef {

	private final String name;

	public DTOFieldDef(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
