package com.melvitro.dto.filter;

/**
 * A condition on a field (by number) of a handle: the field, a comparison operator (=, <>, <, >,
 * <=, >=, LIKE) and the value.
 */
public class FilterValue {

	private static final java.util.List<String> OPERATORS = java.util.Arrays.asList("=", "<>", "<", ">", "<=", ">=", "LIKE");

	private final int field;
	private final String operator;
	private final Object value;

	public FilterValue(int field, String operator, Object value) {
		if (!OPERATORS.contains(operator))
			throw new IllegalArgumentException("FilterValue: operator " + operator);
		this.field = field;
		this.operator = operator;
		this.value = value;
	}

	public int getField() { return field; }
	public String getOperator() { return operator; }
	public Object getValue() { return value; }
}
