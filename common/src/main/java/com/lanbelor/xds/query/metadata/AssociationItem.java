package com.lanbelor.xds.query.metadata;

/**
 * An association of a registry answer: HasMember, RPLC, APND, XFRM, XFRM_RPLC or signs, from
 * source to target (entryUUIDs).
 */
public class AssociationItem
{
	private String uuid = null;
	private String type = null;
	private String source = null;
	private String target = null;

	public AssociationItem(String uuid, String type, String source, String target)
	{
		this.uuid = uuid;
		this.type = type;
		this.source = source;
		this.target = target;
	}

	public String getUUID() { return uuid; }
	/** the association type without the ebRIM/IHE prefix, e.g. "HasMember", "RPLC" */
	public String getType() { return type; }
	public String getSource() { return source; }
	public String getTarget() { return target; }
}
