/*
 * Holds one consent policy: code, display name and validity dates come in through the constructor,
 * while the code system and its name are set afterwards; BPPCDocument turns each policy into a
 * ServiceEvent whose ConceptDescriptor takes code, display name, code system and code system name
 * in that order.
 */
package com.lanbelor.cda.bppc.data;

import java.io.Serializable;
import java.util.Date;

/**
 * A consent policy of a BPPC or EPPC document: the policy code, its code system and the time it
 * holds.
 */
public class BPPCPolicy implements Serializable {
	private static final long serialVersionUID = 1L;
	private String strCode;
	private String strDisplayName;
	private String strCodeSystem;
	private String strCodeSystemName;
	private Date datStart;
	private Date datStop;

	/**
	 * Code system and its name stay null unless the setters run before the BPPCDocument is built,
	 * since that constructor copies them once.
	 */
	public BPPCPolicy(String strCode, String strDisplayName, Date datStart, Date datStop) {
		this.strCode = strCode;
		this.strDisplayName = strDisplayName;
		this.datStart = datStart;
		this.datStop = datStop;
	}

	public String getCode() { return this.strCode; }
	public String getDisplayName() { return this.strDisplayName; }
	public String getCodeSystem() { return this.strCodeSystem; }
	public void setCodeSystem(String strCodeSystem) { this.strCodeSystem = strCodeSystem; }
	public String getCodeSystemName() { return this.strCodeSystemName; }
	public void setCodeSystemName(String strCodeSystemName) { this.strCodeSystemName = strCodeSystemName; }
	public Date getStart() { return this.datStart; }
	public Date getStop() { return this.datStop; }
}
