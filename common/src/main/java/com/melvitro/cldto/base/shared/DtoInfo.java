package com.melvitro.cldto.base.shared;

/**
 * The description of a client data transfer object: its fields in the order of its values.
 */
public class DtoInfo {

	private final String name;
	private final DTOFieldDef[] fields;
	private int dtoDictIndex = -1;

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

	/** @return the index of the description in its group's dictionary */
	public int getDtoDictIndex() {
		return dtoDictIndex;
	}

	void setDtoDictIndex(int dtoDictIndex) {
		this.dtoDictIndex = dtoDictIndex;
	}
}
