package com.melvitro.cldto.base;

import java.io.Serializable;

/**
 * A client data transfer object: its values in the order of the fields of its description
 * (DtoInfo), found by group and dictionary index.
 */
public abstract class SpiritDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Object[] values;

	protected SpiritDto(int fieldCount) {
		values = new Object[fieldCount];
	}

	public abstract int getDtoGroupIndex();

	public abstract int getDtoDictIndex();

	public Object[] getValues() {
		return values;
	}

	public Object getValue(int index) {
		return values[index];
	}

	public void setValue(int index, Object value) {
		values[index] = value;
	}
}
