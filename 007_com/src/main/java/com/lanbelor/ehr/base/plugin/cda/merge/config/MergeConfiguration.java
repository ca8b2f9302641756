package com.lanbelor.ehr.base.plugin.cda.merge.config;

import com.lanbelor.cda.utilities.FileUtilities;
import com.lanbelor.ehr.base.plugin.cda.merge.CdaMerge;
import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xml.inspection.XmlInspector;
import com.lanbelor.xml.inspection.data.CExpression;
import com.lanbelor.xml.inspection.data.CNode;
import com.lanbelor.xml.reader.XmlReader;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the merge rules read from a merge configuration document. The header gets a list of
 * mergeNode rules. The body gets a template file name plus one CfgMergeSection for each
 * 'mergeSection' element.
 */
public class MergeConfiguration {
	private ArrayList<CfgMergeNode> objHeaderMergeNodeList;
	private ArrayList<CfgMergeSection> objBodyMergeSectionList;
	private String strDefaultDelimiter;
	private String strTemplateFilename;
	
	
	/**
	 * Creates an empty configuration with no rules, an empty template name and an empty default
	 * delimiter. Nothing is parsed.
	 */
	public MergeConfiguration()
	{
		this.objHeaderMergeNodeList = new ArrayList<CfgMergeNode>();
		this.objBodyMergeSectionList = new ArrayList<CfgMergeSection>();
		this.strDefaultDelimiter = "";
		this.strTemplateFilename = "";
	}
	
	
	/**
	 * Parses the document at once, so any invalid rule makes construction fail with an Exception.
	 * The delimiter is the fallback for 'mergeContent' elements that set none.
	 */
	public MergeConfiguration(Document xmlMergeConfig, String strDefaultDelimiter) throws Exception
	{
		this.objHeaderMergeNodeList = new ArrayList<CfgMergeNode>();
		this.objBodyMergeSectionList = new ArrayList<CfgMergeSection>();
		this.strDefaultDelimiter = strDefaultDelimiter;
		this.strTemplateFilename = "";
		
		// Must run after the fields are set, because parsing reads strDefaultDelimiter and adds to
		// both lists.
		this.loadMergeConfiguration(xmlMergeConfig);
	}
	
	
	private void loadMergeConfiguration(Document xmlMergeConfig) throws Exception
	{
		//Read configuration for headerMergeNodes.
		Element elemHeader = (Element)XmlInspector.getSpecificElementByName(xmlMergeConfig.getDocumentElement(), "header");		
		
		this.createCfgMergeNodeList(elemHeader, this.objHeaderMergeNodeList);
		
		
		//Read configuration for bodySection.
		Element elemBody = (Element)XmlInspector.getSpecificElementByName(xmlMergeConfig.getDocumentElement(), "body");
		
		Node objTemplateNode = XmlInspector.getSpecificElementByName(elemBody, "template");
		this.strTemplateFilename = XmlInspector.getAttributeValue(objTemplateNode, "fileName");
		
		ArrayList<Node> objMergeSectionList = new ArrayList<Node>();
		XmlInspector.getSpecificElementsByName(objMergeSectionList, elemBody, "mergeSection");
		for(int i=0; i<objMergeSectionList.size(); i++)
		{
			Element elemMergeSection = (Element)objMergeSectionList.get(i);
			
			CfgMergeSection objCfgMergeSection = new CfgMergeSection();
			// The section is added before its 'src' is checked. If the check fails, the exception
			// leaves the constructor, so a half-filled list is never handed out.
			this.objBodyMergeSectionList.add(objCfgMergeSection);
			
			//Parse the attribute 'src' of 'mergeSection'.
			String strSrc = XmlInspector.getAttributeValue(elemMergeSection, "src");
			if(strSrc == null || strSrc.equals(""))
				throw new Exception("No 'src' attribute is set for mergeNode.");
				
			objCfgMergeSection.setSrcNode(new CNode(new CExpression(strSrc)));
			
			//Parse the attribute 'templateName' of 'mergeSection'.
			objCfgMergeSection.setTemplateName(XmlInspector.getAttributeValue(elemMergeSection, "templateName"));
			
			//Parse the attribute 'copySection' of 'mergeSection'.
			objCfgMergeSection.setCopySection(XmlInspector.getAttributeBooleanValue(elemMergeSection, "copySection", false));
			
			this.createCfgMergeNodeList(elemMergeSection, objCfgMergeSection.getMergeNodeList());
		}
	}
	
	
	
	/**
	 * Retrieves each node with the name 'mergeNode' within the passed
	 * element.
	 * 
	 * @param elemParent The parent Element to process
	 * @param objCfgMergeNodeList The ArrayList the nodes should be added to.
	 * @throws Exception If there is any error during parsing.
	 */
	private void createCfgMergeNodeList(Element elemParent, ArrayList<CfgMergeNode> objCfgMergeNodeList) throws Exception
	{
		ArrayList<Node> objMergeNodeList = new ArrayList<Node>();
		XmlInspector.getSpecificElementsByName(objMergeNodeList, elemParent, "mergeNode");
		for(int i=0; i<objMergeNodeList.size(); i++)
		{
			Element elemMergeNode = (Element)objMergeNodeList.get(i);
			
			CfgMergeNode objCfgMergeNode = this.createCfgMergeNode(elemMergeNode);
			objCfgMergeNodeList.add(objCfgMergeNode);
		}
	}
	
	
	/**
	 * Analyses the passed Element as source for CfgMergeNode and reads
	 * the configuration into an object.
	 * 
	 * @param elemMergeNode The Element to process
	 * @return CfgMergeNode The object with the node configuration
	 * @throws Exception If there is any error during parsing the Node
	 */
	private CfgMergeNode createCfgMergeNode(Element elemMergeNode) throws Exception
	{
		CfgMergeNode objCfgMergeNode = new CfgMergeNode();
		
		//Parse the attribute 'src' of 'mergeNode'.
		String strSrc = XmlInspector.getAttributeValue(elemMergeNode, "src");
		if(strSrc == null || strSrc.equals(""))
			throw new Exception("No 'src' attribute is set for 'mergeNode'.");
			
		objCfgMergeNode.setSrcNode(new CNode(new CExpression(strSrc)));
		
		//Parse the attribute 'attrs' of 'mergeNode'.
		String strAttributes = XmlInspector.getAttributeValue(elemMergeNode, "attrs");
		if(strAttributes != null && !strAttributes.equals(""))
			objCfgMergeNode.setAttributes(strAttributes.split(","));
		
		
		//Parse the attribute 'mergeContent' of 'mergeNode'.
		String strMergeContent = XmlInspector.getAttributeValue(elemMergeNode, "mergeContent");
		// Only a non-empty attribute overrides the CfgMergeNode default. Boolean.parseBoolean
		// treats anything except "true" (any case) as false.
		if(strMergeContent != null && !strMergeContent.equals(""))
			objCfgMergeNode.setMergeContent(Boolean.parseBoolean(strMergeContent));
		
		//Parse the attribute 'deepCompare' of 'mergeNode'.
		String strDeepCompare = XmlInspector.getAttributeValue(elemMergeNode, "deepCompare");
		if(strDeepCompare != null && !strDeepCompare.equals(""))
		{
			objCfgMergeNode.setDeepCompare(Boolean.parseBoolean(strDeepCompare));
			// Any non-empty 'deepCompare' marks the node for merging, even "false".
			objCfgMergeNode.setMerge(true);
		}
		
		//compareNode:  Retrieve a list of 'compareNode' nodes if available.
		this.createCompareNodeList(elemMergeNode, objCfgMergeNode.getCompareNodeList());
		// A single compareNode child is enough to mark the node for merging.
		if(objCfgMergeNode.getCompareNodeList().size() > 0)
			objCfgMergeNode.setMerge(true);
		
		//mergeContent:  Retrieve a list of 'mergeContent' nodes if available.  
		this.createMergeContentList(elemMergeNode, objCfgMergeNode.getMergeContentList());
		
		// This check must follow both the deepCompare and the compareNode parsing, since either
		// one can set merge. Merging and content merging exclude each other, so
		// deepCompare="false" with mergeContent="true" is rejected.
		if(objCfgMergeNode.isMerge() && objCfgMergeNode.isMergeContent())
			throw new Exception("Merging node '" + strSrc + "' is not possible when attribute 'mergeContent' is true. " +
					"\nRemove attribute 'deepCompare' and compareNodes or set 'mergeContent' to false.");
			
		objCfgMergeNode.setInput(this.readInput(elemMergeNode));
	
		return objCfgMergeNode;
	}
	
	
	/**
	 * Adds all child nodes with the name 'mergeContent' to the passed Element  
	 * to the list 'mergeContent'.
	 * 
	 * @param elemMergeNode The Element to parse
	 * @param objCfgMergeContentList The list to add the nodes to.
	 * @throws Exception If there is any error during parsing the 'mergeContent' node.
	 */
	private void createMergeContentList(Element elemMergeNode, ArrayList<CfgMergeContent> objCfgMergeContentList) throws Exception
	{
		ArrayList<Node> objMergeContentNodeList = new ArrayList<Node>();
		XmlInspector.getSpecificElementsByName(objMergeContentNodeList, elemMergeNode, "mergeContent");
		for(int j=0; j<objMergeContentNodeList.size(); j++)
		{
			Node objMergeContentNode = objMergeContentNodeList.get(j);
			// An element without any attribute is rejected before the 'src' check and gets its own
			// message.
			if(!objMergeContentNode.hasAttributes())
				throw new Exception("The Node 'mergeContent' has no attributes to set.");

			CfgMergeContent objCfgMergeContent = new CfgMergeContent();
			objCfgMergeContentList.add(objCfgMergeContent);
			
			String strSrc = XmlInspector.getAttributeValue(objMergeContentNode, "src");
			if(strSrc == null || strSrc.equals(""))
				throw new Exception("No 'src' attribute is set for 'mergeContent'.");

			objCfgMergeContent.setMergeContent(new CNode(new CExpression(strSrc)));
			
			String strDelimiter = XmlInspector.getAttributeValue(objMergeContentNode, "delimiter");
			// An empty 'delimiter' counts as absent and takes the default passed to the
			// constructor.
			if(strDelimiter != null && !strDelimiter.equals(""))
				objCfgMergeContent.setDelimiter(strDelimiter);
			else
				objCfgMergeContent.setDelimiter(this.strDefaultDelimiter);
		}
	}
	
	
	/**
	 * Adds all child nodes with the name 'compareNode' to the passed Element  
	 * to the list 'compareNode'.
	 * 
	 * @param elemMergeNode The Element to parse
	 * @param objCfgCompareNodeList The list to add the nodes to.
	 * @throws Exception If there is any error during parsing the 'compareNode' node.
	 */
	private void createCompareNodeList(Element elemMergeNode, ArrayList<CfgCompareNode> objCfgCompareNodeList) throws Exception
	{
		ArrayList<Node> objCompareNodeList = new ArrayList<Node>();
		XmlInspector.getSpecificElementsByName(objCompareNodeList, elemMergeNode, "compareNode");
		for(int j=0; j<objCompareNodeList.size(); j++)
		{
			Node objCompareNode = objCompareNodeList.get(j);
			// Same rule as for 'mergeContent': an element with no attributes is an error.
			if(!objCompareNode.hasAttributes())
				throw new Exception("The Node 'compareNode' has no attributes to set.");

			CfgCompareNode objCfgCompareNode = new CfgCompareNode();
			objCfgCompareNodeList.add(objCfgCompareNode);
			
			String strSrc = XmlInspector.getAttributeValue(objCompareNode, "src");
			if(strSrc == null || strSrc.equals(""))
				throw new Exception("No 'src' attribute is set for 'compareNode'.");

			objCfgCompareNode.setCompareNode(new CNode(new CExpression(strSrc)));
			
			//Parse the attribute 'attrs' of 'compareNode'.
			String strAttributes = XmlInspector.getAttributeValue(objCompareNode, "attrs");
			if(strAttributes != null && !strAttributes.equals(""))
				objCfgCompareNode.setAttributes(strAttributes.split(","));
			
			//Parse the attribute 'deepCompare' of 'compareNode'.
			String strDeepCompare = XmlInspector.getAttributeValue(objCompareNode, "deepCompare");
			if(strDeepCompare != null && !strDeepCompare.equals(""))
				objCfgCompareNode.setDeepCompare(Boolean.parseBoolean(strDeepCompare));
		}
	}
	
	
	/**
	 * Attempts to retrieve the input Node from the passed Element if it exists.
	 * Reads the referenced input file, or creates a Document with a root element
	 * designated 'input' into which a copy of the inline input is added.  
	 * 
	 * @param elemMergeNode The Node to check.
	 * @return Document The input Document, or null if there is no input.
	 * @throws Exception The located XML file did not have 'input' as root element.
	 */
	private Document readInput(Element elemMergeNode) throws Exception
	{
		Document xmlInput = null;
		// Returns null when the mergeNode has no 'input' child.
		Element elemInput = (Element)XmlInspector.getSpecificElementByName(elemMergeNode, "input");
		if(elemInput == null)
			return xmlInput;
		
		String strFileRef = XmlInspector.getAttributeValue(elemInput, "fileRef");
		
		//An input file was provided:
		//Read the referenced file and return the created Document to the caller.
		if(strFileRef != null && !strFileRef.equals(""))
		{
			// Both a path under CdaMerge.ConfigDirectory and a "merge/"-prefixed resource path are
			// handed to FileUtilities.readFile, which picks the source.
			String strFilePath = CdaMerge.ConfigDirectory + File.separator + strFileRef;
			String strResourcePath = "merge/" + strFileRef;
			InputStream objInputStream = FileUtilities.readFile(strFilePath, strResourcePath);
			
			XmlReader objXmlReader = new XmlReader();
			
			xmlInput = objXmlReader.read(objInputStream);
			
			// Requiring the 'input' root gives file input the same shape as the inline input built
			// below.
			if(!xmlInput.getDocumentElement().getNodeName().equals("input"))
				throw new Exception("Input File '" + strFilePath + "' has no root element 'input'.");
		}
		
		//An inline input was provided:  Create a new Document and copy the entire structure.
		else if(elemInput.hasChildNodes())
		{
			xmlInput = XmlCreator.createDocument("input");
			// Declares the HL7 v3 namespace as the default namespace on the wrapper root.
			XmlCreator.addAttributeNS(xmlInput.getDocumentElement(), 
					"http://www.w3.org/2000/xmlns/", "xmlns", "urn:hl7-org:v3");
			
			NodeList objInputList = elemInput.getChildNodes();
			
			//We need to wrap the child nodes from the Element in the Document.
			int intLen = objInputList.getLength();
			for(int j=0; j<intLen; j++)
			{
				Node objInputNode = objInputList.item(j);
				// Nodes from the configuration document cannot be appended to another Document
				// directly. The deep import makes copies owned by xmlInput.
				Node objNodeCopy = xmlInput.importNode(objInputNode, true);
				xmlInput.getDocumentElement().appendChild(objNodeCopy);
			}
		}
		
		return xmlInput;
	}


	/**
	 * @return the objHeaderMergeNodeList
	 */
	public ArrayList<CfgMergeNode> getHeaderMergeNode() {
		// Returns the live list, so changes made by the caller affect this configuration.
		return objHeaderMergeNodeList;
	}


	/**
	 * @param objHeaderMergeNode the objHeaderMergeNodeList to set
	 */
	public void setHeaderMergeNode(ArrayList<CfgMergeNode> objHeaderMergeNode) {
		// Stores the passed reference without copying it.
		this.objHeaderMergeNodeList = objHeaderMergeNode;
	}


	/**
	 * @return the objBodyMergeSectionList
	 */
	public ArrayList<CfgMergeSection> getBodyMergeSectionList() {
		return objBodyMergeSectionList;
	}


	/**
	 * @param objBodyMergeSectionList the objBodyMergeSectionList to set
	 */
	public void setBodyMergeSectionList(
			ArrayList<CfgMergeSection> objBodyMergeSectionList) {
		// Stores the passed reference without copying it.
		this.objBodyMergeSectionList = objBodyMergeSectionList;
	}


	/**
	 * @return The name of the template.
	 */
	public String getTemplateFilename() {
		return this.strTemplateFilename;
	}


	/**
	 * @param strTemplateFilename The filename to set.
	 */
	public void setTemplateFilename(String strTemplateFilename) {
		this.strTemplateFilename = strTemplateFilename;
	}
}
