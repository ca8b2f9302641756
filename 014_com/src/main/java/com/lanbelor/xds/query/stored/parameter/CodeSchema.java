package com.lanbelor.xds.query.stored.parameter;

/**
 * One code of a stored query code parameter: the code and its coding scheme.
 */
public class CodeSchema
{
	private String code = null;
	private String schema = null;

	public CodeSchema(String code, String schema)
	{
		this.code = code;
		this.schema = schema;
	}

	public String getCode() { return code; }
	public String getSchema() { return schema; }

	/**
	 * @return the code as a stored query value, 'code^^scheme'
	 */
	public String toQueryValue()
	{
		return "'" + code + "^^" + schema + "'";
	}
}
