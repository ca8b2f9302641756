package com.lanbelor.exchange.out.xdm;

/**
 * The author and organization an XDM export names in INDEX.HTM and README.TXT, when they are
 * not read from the directory.
 */
public class XdmExportAuthor {

	private String author = null;
	private String organization = null;
	private String organizationAddress = null;
	private String organizationState = null;

	public XdmExportAuthor(String author, String organization, String organizationAddress, String organizationState) {
		this.author = author;
		this.organization = organization;
		this.organizationAddress = organizationAddress;
		this.organizationState = organizationState;
	}

	public String getAuthor() { return author; }
	public String getOrganization() { return organization; }
	public String getOrganizationAddress() { return organizationAddress; }
	public String getOrganizationState() { return organizationState; }
}
