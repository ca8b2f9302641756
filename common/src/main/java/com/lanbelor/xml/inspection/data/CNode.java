package com.lanbelor.xml.inspection.data;

/**
 * A node of a document, given by the expression that selects it.
 */
public class CNode
{
	private final CExpression expression;

	public CNode(CExpression expression)
	{
		this.expression = expression;
	}

	public CExpression getExpression()
	{
		return expression;
	}
}
