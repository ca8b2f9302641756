package com.melvitro.dto.base;

import java.io.Serializable;

/**
 * A row of the archive's database (patient, study, series, instance, file location, forward
 * order) with the rows below it.
 */
public abstract class DtoBase implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * @param withChilds whether the rows below follow, indented
	 * @param withFields whether all fields are written, else only the keys
	 */
	public String toStringDto(boolean withChilds, boolean withFields) {
		StringBuilder sb = new StringBuilder();
		appendTo(sb, "", withChilds, withFields);
		return sb.toString();
	}

	protected void appendTo(StringBuilder sb, String indent, boolean withChilds, boolean withFields) {
		sb.append(indent).append(withFields ? toString() : getClass().getSimpleName()).append('\n');
		if (withChilds)
			for (Object child : childs())
				((DtoBase) child).appendTo(sb, indent + "  ", true, withFields);
	}

	/** @return the rows below this one */
	protected java.util.List<?> childs() {
		return java.util.Collections.emptyList();
	}
}
