package com.lanbelor.ehr.base.plugin.cda.merge.config;

import com.lanbelor.xml.inspection.data.CNode;

import java.util.ArrayList;

import org.w3c.dom.Document;

/**
 * A rule for the nodes of one path of the documents merged: taken from all documents (merge:
 * those equal by the compare nodes, attributes or deep compare only once), or one node with the
 * contents joined; an input adds nodes of its own.
 */
public class CfgMergeNode {
	private CNode objSrcNode;
	private String[] strAttributes = new String[0];
	private boolean bolMergeContent = false;
	private boolean bolDeepCompare = false;
	private boolean bolMerge = false;
	private ArrayList<CfgCompareNode> objCompareNodeList = new ArrayList<CfgCompareNode>();
	private ArrayList<CfgMergeContent> objMergeContentList = new ArrayList<CfgMergeContent>();
	private Document xmlInput;

	public CNode getSrcNode() { return this.objSrcNode; }
	public void setSrcNode(CNode objSrcNode) { this.objSrcNode = objSrcNode; }
	public String[] getAttributes() { return this.strAttributes; }
	public void setAttributes(String[] strAttributes) { this.strAttributes = strAttributes; }
	public boolean isMergeContent() { return this.bolMergeContent; }
	public void setMergeContent(boolean bolMergeContent) { this.bolMergeContent = bolMergeContent; }
	public boolean isDeepCompare() { return this.bolDeepCompare; }
	public void setDeepCompare(boolean bolDeepCompare) { this.bolDeepCompare = bolDeepCompare; }
	public boolean isMerge() { return this.bolMerge; }
	public void setMerge(boolean bolMerge) { this.bolMerge = bolMerge; }
	public ArrayList<CfgCompareNode> getCompareNodeList() { return this.objCompareNodeList; }
	public ArrayList<CfgMergeContent> getMergeContentList() { return this.objMergeContentList; }
	public Document getInput() { return this.xmlInput; }
	public void setInput(Document xmlInput) { this.xmlInput = xmlInput; }
}
