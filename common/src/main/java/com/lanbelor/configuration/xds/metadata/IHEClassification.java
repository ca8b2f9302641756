package com.lanbelor.configuration.xds.metadata;

/**
 * One coded XDS metadata value (classCode, typeCode, formatCode, ...): the code is the
 * classification's nodeRepresentation, the display name its Name and the coding scheme its
 * codingScheme slot.
 */
public class IHEClassification
{
	private String nodeRepresentation = null;
	private String value = null;
	private String schema = null;

	public IHEClassification(String nodeRepresentation, String value, String schema)
	{
		this.nodeRepresentation = nodeRepresentation;
		this.value = value;
		this.schema = schema;
	}

	/** The coding scheme is the first of the list. */
	public IHEClassification(String nodeRepresentation, String value, java.util.List<String> schema)
	{
		this(nodeRepresentation, value, schema == null || schema.isEmpty() ? null : schema.get(0));
	}

	public String getNodeRepresentation()
	{
		return nodeRepresentation;
	}

	public String getValue()
	{
		return value;
	}

	public String getSchema()
	{
		return schema;
	}
}
