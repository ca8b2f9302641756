package com.melvitro.dto.system;

import java.util.ArrayList;

/**
 * A system of the installation: its name, host and OID, the patient id domains it holds and its
 * child systems.
 */
public class SystemDto {

	private final String name, host, oid;
	private final ArrayList<String> domains = new ArrayList<String>();
	private final ArrayList<SystemDto> childsInMem = new ArrayList<SystemDto>();

	public SystemDto(String name, String host, String oid) {
		this.name = name;
		this.host = host;
		this.oid = oid;
	}

	public String getName() { return name; }
	public String getHost() { return host; }
	public String getOid() { return oid; }
	public ArrayList<String> getDomains() { return domains; }
	public ArrayList<SystemDto> getChildsInMem() { return childsInMem; }

	/**
	 * @return the domains of the child systems, comma separated
	 */
	public String listChildDomainsAsString() {
		StringBuilder sb = new StringBuilder();
		for (SystemDto child : childsInMem)
			for (String d : child.domains)
				sb.append(sb.length() == 0 ? "" : ",").append(d);
		return sb.toString();
	}
}
