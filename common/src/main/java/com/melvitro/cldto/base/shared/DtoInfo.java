package com.melvitro.cldto.base.shared;

/**
 * The description of a client data transfer object: its fields in the order of its values.
 */
public class DtoInfo {

	private final String name;
	private final DTOFieldDef[] fields;

	public DtoInfo(String name, String[] fieldNames) {
		this.name = name;
		fields = new DTOFieldDef[fieldNames.length];
		for (int i = 0; i < fieldNames.length; i++)
			fields[i] = new DTOFieldDef(fieldNames[i]);
	}

	public String getName() {
		return name;
	}

	public DTOFieldDef[] getFields() {
		return fields;
	}
}
