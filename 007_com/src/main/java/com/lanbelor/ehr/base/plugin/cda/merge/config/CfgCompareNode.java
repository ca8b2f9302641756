package com.lanbelor.ehr.base.plugin.cda.merge.config;

import com.lanbelor.xml.inspection.data.CNode;

/**
 * A node below a merge node by which two merge nodes are compared: its attributes, or with deep
 * compare the whole node.
 */
public class CfgCompareNode {
	private CNode objCompareNode;
	private String[] strAttributes = new String[0];
	private boolean bolDeepCompare = false;

	public CNode getCompareNode() { return this.objCompareNode; }
	public void setCompareNode(CNode objCompareNode) { this.objCompareNode = objCompareNode; }
	public String[] getAttributes() { return this.strAttributes; }
	public void setAttributes(String[] strAttributes) { this.strAttributes = strAttributes; }
	public boolean isDeepCompare() { return this.bolDeepCompare; }
	public void setDeepCompare(boolean bolDeepCompare) { this.bolDeepCompare = bolDeepCompare; }
}
