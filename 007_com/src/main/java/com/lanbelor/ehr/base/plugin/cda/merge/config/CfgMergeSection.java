package com.lanbelor.ehr.base.plugin.cda.merge.config;

import com.lanbelor.xml.inspection.data.CNode;

import java.util.ArrayList;

/**
 * A rule for the body sections of one path: copied from all documents, or those of one code
 * merged into one by their merge nodes; placed where the template's section of the template name
 * stands.
 */
public class CfgMergeSection {
	private CNode objSrcNode;
	private String strTemplateName;
	private boolean bolCopySection = false;
	private ArrayList<CfgMergeNode> objMergeNodeList = new ArrayList<CfgMergeNode>();

	public CNode getSrcNode() { return this.objSrcNode; }
	public void setSrcNode(CNode objSrcNode) { this.objSrcNode = objSrcNode; }
	public String getTemplateName() { return this.strTemplateName; }
	public void setTemplateName(String strTemplateName) { this.strTemplateName = strTemplateName; }
	public boolean isCopySection() { return this.bolCopySection; }
	public void setCopySection(boolean bolCopySection) { this.bolCopySection = bolCopySection; }
	public ArrayList<CfgMergeNode> getMergeNodeList() { return this.objMergeNodeList; }
}
