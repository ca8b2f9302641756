package com.lanbelor.xds.query.stored.parameter;

/**
 * A code parameter of a stored query: codes of which an entry must have one ("or") or all
 * ("and"; each code then goes into its own slot value).
 */
public class CodeQueryParameter
{
	private CodeSchema[] codes = null;
	private String operator = null;

	public CodeQueryParameter(CodeSchema[] codes, String operator)
	{
		this.codes = codes;
		this.operator = operator;
	}

	public CodeSchema[] getCodes() { return codes; }
	public String getOperator() { return operator; }

	/**
	 * @return the slot values: one list "(a,b)" for "or", one value per code for "and"
	 */
	public String[] toQueryValues()
	{
		String[] values = new String[codes.length];
		for (int i = 0; i < codes.length; i++)
			values[i] = "(" + codes[i].toQueryValue() + ")";
		if (!"and".equalsIgnoreCase(operator))
		{
			StringBuilder or = new StringBuilder("(");
			for (int i = 0; i < codes.length; i++)
				or.append(i == 0 ? "" : ",").append(codes[i].toQueryValue());
			return new String[]{or.append(")").toString()};
		}
		return values;
	}
}
