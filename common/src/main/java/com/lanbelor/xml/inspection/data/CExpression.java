package com.lanbelor.xml.inspection.data;

/**
 * A path expression naming nodes of a document, e.g. "ClinicalDocument/component".
 */
public class CExpression
{
	private final String expression;

	public CExpression(String expression)
	{
		this.expression = expression;
	}

	public String getExpression()
	{
		return expression;
	}
}
