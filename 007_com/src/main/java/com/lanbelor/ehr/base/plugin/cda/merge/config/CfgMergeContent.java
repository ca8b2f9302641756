package com.lanbelor.ehr.base.plugin.cda.merge.config;

import com.lanbelor.xml.inspection.data.CNode;

/**
 * A node below a merge node whose texts of all documents are joined by the delimiter.
 */
public class CfgMergeContent {
	private CNode objMergeContent;
	private String strDelimiter = "";

	public CNode getMergeContent() { return this.objMergeContent; }
	public void setMergeContent(CNode objMergeContent) { this.objMergeContent = objMergeContent; }
	public String getDelimiter() { return this.strDelimiter; }
	public void setDelimiter(String strDelimiter) { this.strDelimiter = strDelimiter; }
}
