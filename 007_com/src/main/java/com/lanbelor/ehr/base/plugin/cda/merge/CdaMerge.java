/*
 * Builds one merged CDA DOM from a list of parsed documents and keeps it in an instance field for
 * the caller. mergeCdaDocuments must run first. It checks every root, fetches the cached
 * configuration and clones the first document, then applies the header rules through mergeNodes
 * and the body rules through mergeBody. setEffectiveTime, setId and getMergedDocument act only on
 * the field it sets. Every configured expression is read by select as a slash-separated list of
 * local names. Configurations are parsed once per file name into a static map that all instances
 * share, guarded by that map's monitor.
 */
package com.lanbelor.ehr.base.plugin.cda.merge;

import com.lanbelor.cda.utilities.CdaUtilities;
import com.lanbelor.cda.utilities.DateTimeUtilities;
import com.lanbelor.cda.utilities.FileUtilities;
import com.lanbelor.ehr.base.plugin.cda.merge.config.CfgCompareNode;
import com.lanbelor.ehr.base.plugin.cda.merge.config.CfgMergeContent;
import com.lanbelor.ehr.base.plugin.cda.merge.config.CfgMergeNode;
import com.lanbelor.ehr.base.plugin.cda.merge.config.CfgMergeSection;
import com.lanbelor.ehr.base.plugin.cda.merge.config.MergeConfiguration;
import com.lanbelor.ehr.base.session.EhrApplication;
import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xml.reader.XmlReader;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Merges CDA documents by a merge configuration (the file NAME.xml in the folder cda/merge of the
 * configuration, else the resource merge/NAME.xml). The merged document starts as a copy of the
 * first document. Each header merge node's path (from the ClinicalDocument) takes the nodes of
 * the other documents and of its input: all of them, or with compare nodes, attributes or deep
 * compare only those not yet there; with merge content the texts of the content nodes are joined
 * into the first document's node instead. The body is the template's structured body (or the
 * first document's without the merged sections); each merge section's path (from the structured
 * body) takes the sections of all documents: copied, or those of one code merged into one by the
 * section's merge nodes; they stand where the template's section whose ID or title is the
 * template name stands, else at the end.
 */
public class CdaMerge {
	private static Logger sysLog = Logger.getLogger(CdaMerge.class);

	/**
	 * Evaluated once, when the class loads, through the application singleton; both configuration
	 * and template files are read from this directory.
	 */
	public static final File ConfigDirectory = EhrApplication.getInstance().getConfigFileCore("cda" + File.separator + "merge");

	private static final String DefaultDelimiter = ", ";
	/**
	 * Keyed by the file name with its .xml ending, so NAME and NAME.xml share one entry; every
	 * read, put and clear holds this map's monitor.
	 */
	private static final HashMap<String, MergeConfiguration> objMergeConfigMap = new HashMap<String, MergeConfiguration>();

	/**
	 * Null until mergeCdaDocuments gets as far as the clone; each later call replaces it.
	 */
	private Document xmlMergedDocument;

	public CdaMerge() {
	}

	/**
	 * Forgets the merge configurations read, so that they are read again on their next use.
	 */
	public static void reloadMergeConfiguration() {
		synchronized( objMergeConfigMap ) {
			objMergeConfigMap.clear();
		}
		sysLog.info("Merge configurations reloaded from " + ConfigDirectory);
	}

	/**
	 * Loads under the lock, so concurrent callers asking for the same uncached file parse it only
	 * once.
	 */
	private static MergeConfiguration getMergeConfiguration(String strMergeConfig) throws Exception {
		if( strMergeConfig == null || strMergeConfig.equals("") )
			throw new Exception("No merge configuration given.");
		String strFile = strMergeConfig.endsWith(".xml") ? strMergeConfig : strMergeConfig + ".xml";
		synchronized( objMergeConfigMap ) {
			MergeConfiguration objConfig = objMergeConfigMap.get(strFile);
			if( objConfig == null ) {
				InputStream objIn = FileUtilities.readFile(ConfigDirectory.getPath(), "merge", strFile);
				try {
					objConfig = new MergeConfiguration(new XmlReader().read(objIn), DefaultDelimiter);
				}
				finally {
					objIn.close();
				}
				// Stored only after a successful parse; if reading or parsing throws, nothing is
				// cached and the next call tries again.
				objMergeConfigMap.put(strFile, objConfig);
			}
			return objConfig;
		}
	}

	/**
	 * Roots are checked by local name, so a prefixed ClinicalDocument passes, and a single wrong
	 * root aborts the merge before anything is built. An exception thrown after the clone leaves a
	 * partly merged document in the field.
	 */
	public void mergeCdaDocuments(ArrayList<Document> objDocumentList, String strMergeConfig, String strLanguageCode) throws Exception {
		if( objDocumentList == null || objDocumentList.isEmpty() )
			throw new Exception("No CDA documents to merge.");
		ArrayList<Element> objRootList = new ArrayList<Element>();
		for( Document xmlDoc : objDocumentList ) {
			if( !"ClinicalDocument".equals(name(xmlDoc.getDocumentElement())) )
				throw new Exception("Only CDA documents can be merged, not " + xmlDoc.getDocumentElement().getNodeName() + ".");
			objRootList.add(xmlDoc.getDocumentElement());
		}
		MergeConfiguration objConfig = getMergeConfiguration(strMergeConfig);
		this.xmlMergedDocument = XmlCreator.cloneDocument(objDocumentList.get(0));
		Element elemRoot = this.xmlMergedDocument.getDocumentElement();

		// Header rules draw only on documents two onward, because the clone already holds the
		// first header; with one document the sublist is empty, and only a rule's input can add
		// nodes.
		for( CfgMergeNode objMergeNode : objConfig.getHeaderMergeNode() )
			mergeNodes(elemRoot, objRootList.subList(1, objRootList.size()), objMergeNode);

		// The body gets the full root list, including the first document, because its sections are
		// replaced or removed first and then collected again from every document.
		if( !objConfig.getBodyMergeSectionList().isEmpty() )
			mergeBody(objConfig, objRootList);

		if( strLanguageCode != null && !strLanguageCode.equals("") ) {
			// Only the first languageCode child of the root is changed; if there is none, the
			// given code is not applied.
			List<Element> objLanguage = select(elemRoot, "languageCode");
			if( !objLanguage.isEmpty() )
				objLanguage.get(0).setAttribute("code", strLanguageCode);
		}
		sysLog.info("Merged " + objDocumentList.size() + " CDA documents by " + strMergeConfig);
	}

	private void mergeBody(MergeConfiguration objConfig, ArrayList<Element> objRootList) throws Exception {
		List<Element> objBodies = select(this.xmlMergedDocument.getDocumentElement(), "component/structuredBody");
		if( objBodies.isEmpty() )
			throw new Exception("The first document has no structured body to merge sections into.");
		Element elemBody = objBodies.get(0);

		String strTemplate = objConfig.getTemplateFilename();
		if( strTemplate != null && !strTemplate.equals("") ) {
			InputStream objIn = FileUtilities.readFile(ConfigDirectory.getPath(), "merge", strTemplate);
			Element elemTemplateBody;
			try {
				Element elemTemplate = new XmlReader().read(objIn).getDocumentElement();
				// A template may be a bare structuredBody or a whole document; in the second case
				// get(0) throws if the template has no component/structuredBody.
				elemTemplateBody = name(elemTemplate).equals("structuredBody") ? elemTemplate : select(elemTemplate, "component/structuredBody").get(0);
			}
			finally {
				objIn.close();
			}
			Element elemNewBody = (Element)this.xmlMergedDocument.importNode(elemTemplateBody, true);
			elemBody.getParentNode().replaceChild(elemNewBody, elemBody);
			elemBody = elemNewBody;
		}
		else {
			// Without a template, the first document's body stays but loses every element that a
			// section path matches; those elements are collected again below, so keeping them
			// would double them.
			for( CfgMergeSection objSection : objConfig.getBodyMergeSectionList() ) {
				for( Element elemOld : select(elemBody, path(objSection.getSrcNode())) )
					elemOld.getParentNode().removeChild(elemOld);
			}
		}

		for( CfgMergeSection objSection : objConfig.getBodyMergeSectionList() ) {
			// The anchor is looked up before any insertion, among the body's direct component
			// children.
			Element elemAnchor = findTemplateSection(elemBody, objSection.getTemplateName());
			LinkedHashMap<String, ArrayList<Element>> objGroups = new LinkedHashMap<String, ArrayList<Element>>();
			for( Element elemDocRoot : objRootList ) {
				for( Element elemDocBody : select(elemDocRoot, "component/structuredBody") ) {
					for( Element elemSection : select(elemDocBody, path(objSection.getSrcNode())) ) {
						// For copy sections the key is the current group count, so each section
						// gets a new group: three sections give the keys 0, 1 and 2. Otherwise
						// sections with the same code share a group, falling back to the title
						// when there is no code; sections with neither share the empty key.
						String strKey = objSection.isCopySection() ? String.valueOf(objGroups.size()) : sectionKey(elemSection);
						if( !objGroups.containsKey(strKey) )
							objGroups.put(strKey, new ArrayList<Element>());
						objGroups.get(strKey).add(elemSection);
					}
				}
			}
			for( ArrayList<Element> objGroup : objGroups.values() ) {
				// The group's first section, from the earliest document in list order, becomes the
				// base; the rest of the group feed its merge nodes.
				Element elemMerged = (Element)this.xmlMergedDocument.importNode(objGroup.get(0), true);
				for( CfgMergeNode objMergeNode : objSection.getMergeNodeList() )
					mergeNodes(elemMerged, objGroup.subList(1, objGroup.size()), objMergeNode);
				if( elemAnchor != null )
					elemAnchor.getParentNode().insertBefore(elemMerged, elemAnchor);
				else
					elemBody.appendChild(elemMerged);
			}
			// The anchor only marks a place and is removed afterwards. A later rule naming the
			// same template therefore finds no anchor and appends at the end of the body.
			if( elemAnchor != null )
				elemAnchor.getParentNode().removeChild(elemAnchor);
		}
	}

	/**
	 * Takes the nodes of the merge node's path of the other elements into the target element.
	 */
	private void mergeNodes(Element elemTarget, List<Element> objOthers, CfgMergeNode objMergeNode) {
		// This list grows as nodes are inserted, so later candidates are placed after the new
		// nodes and compared with them.
		String strPath = path(objMergeNode.getSrcNode());
		List<Element> objExisting = select(elemTarget, strPath);

		// Content mode edits only the first existing node and never adds nodes, so the rule's
		// input is ignored; if no node exists, nothing happens.
		if( objMergeNode.isMergeContent() ) {
			if( objExisting.isEmpty() )
				return;
			for( CfgMergeContent objContent : objMergeNode.getMergeContentList() ) {
				String strContentPath = path(objContent.getMergeContent());
				List<Element> objTargetContent = select(objExisting.get(0), strContentPath);
				if( objTargetContent.isEmpty() )
					continue;
				// With delimiter ", ", target text A and other texts B, a blank one and C give "A,
				// B, C". Blank texts are skipped, and a blank target text yields "B, C" with no
				// leading delimiter.
				StringBuilder sbContent = new StringBuilder(objTargetContent.get(0).getTextContent().trim());
				for( Element elemOther : objOthers ) {
					for( Element elemNode : select(elemOther, strPath) ) {
						for( Element elemContent : select(elemNode, strContentPath) ) {
							String strText = elemContent.getTextContent().trim();
							if( !strText.equals("") )
								sbContent.append(sbContent.length() > 0 ? objContent.getDelimiter() : "").append(strText);
						}
					}
				}
				// Per DOM, setTextContent replaces all children of the content node with a single
				// text node.
				objTargetContent.get(0).setTextContent(sbContent.toString());
			}
			return;
		}

		ArrayList<Element> objCandidates = new ArrayList<Element>();
		for( Element elemOther : objOthers )
			objCandidates.addAll(select(elemOther, strPath));
		// Input nodes are matched by the path's last step under the input root; for
		// ClinicalDocument/author that step is author. If the input root is itself named author,
		// select skips the step and returns the root.
		if( objMergeNode.getInput() != null ) {
			String strLast = strPath.substring(strPath.lastIndexOf('/') + 1);
			objCandidates.addAll(select(objMergeNode.getInput().getDocumentElement(), strLast));
		}
		for( Element elemCandidate : objCandidates ) {
			boolean bolKnown = false;
			// Candidates are checked against existing nodes only when merge is set; otherwise
			// every candidate is appended. Because objExisting grows, duplicates among the other
			// documents are dropped too.
			for( int i = 0; objMergeNode.isMerge() && !bolKnown && i < objExisting.size(); i++ )
				bolKnown = isEqual(objMergeNode, objExisting.get(i), elemCandidate);
			if( bolKnown )
				continue;
			Element elemNew = (Element)elemTarget.getOwnerDocument().importNode(elemCandidate, true);
			// Each new node goes right after the last node of the same path, so those nodes stay
			// together; insertBefore with a null sibling appends at the end.
			if( !objExisting.isEmpty() ) {
				Element elemLast = objExisting.get(objExisting.size() - 1);
				elemLast.getParentNode().insertBefore(elemNew, elemLast.getNextSibling());
			}
			else {
				// With no existing node, the new node goes under the first match of the parent
				// path, such as component for component/section. A one-step path, or a parent path
				// with no match, appends to the target.
				int intSlash = strPath.lastIndexOf('/');
				List<Element> objParents = intSlash > 0 ? select(elemTarget, strPath.substring(0, intSlash)) : null;
				(objParents != null && !objParents.isEmpty() ? objParents.get(0) : elemTarget).appendChild(elemNew);
			}
			objExisting.add(elemNew);
		}
	}

	/**
	 * Every configured check must agree. With no attributes, no compare nodes and no deep compare,
	 * any pair is equal: a merge rule then adds nothing when a node already exists, and otherwise
	 * adds only the first candidate.
	 */
	private static boolean isEqual(CfgMergeNode objMergeNode, Element elemA, Element elemB) {
		boolean bolEqual = sameAttributes(elemA, elemB, objMergeNode.getAttributes());
		for( CfgCompareNode objCompare : objMergeNode.getCompareNodeList() ) {
			List<Element> objA = select(elemA, path(objCompare.getCompareNode()));
			List<Element> objB = select(elemB, path(objCompare.getCompareNode()));
			// A compare path missing on one side makes the pair unequal, while missing on both
			// sides counts as equal; only the first match on each side is compared.
			if( objA.isEmpty() || objB.isEmpty() ) {
				bolEqual &= objA.isEmpty() && objB.isEmpty();
				continue;
			}
			if( objCompare.isDeepCompare() )
				bolEqual &= deepEqual(objA.get(0), objB.get(0));
			else if( objCompare.getAttributes() != null && objCompare.getAttributes().length > 0 )
				bolEqual &= sameAttributes(objA.get(0), objB.get(0), objCompare.getAttributes());
			else
				bolEqual &= objA.get(0).getTextContent().trim().equals(objB.get(0).getTextContent().trim());
		}
		if( objMergeNode.isDeepCompare() )
			bolEqual &= deepEqual(elemA, elemB);
		return bolEqual;
	}

	/**
	 * Names are trimmed, so " code" reads as code. Per DOM, getAttribute returns an empty string
	 * for a missing attribute, so a missing value and an empty one match; a null list matches
	 * anything.
	 */
	private static boolean sameAttributes(Element elemA, Element elemB, String[] strAttributes) {
		for( int i = 0; strAttributes != null && i < strAttributes.length; i++ ) {
			if( !elemA.getAttribute(strAttributes[i].trim()).equals(elemB.getAttribute(strAttributes[i].trim())) )
				return false;
		}
		return true;
	}

	/** Equal names, attributes, child elements and texts; white space between elements doesn't count. */
	private static boolean deepEqual(Element elemA, Element elemB) {
		if( !name(elemA).equals(name(elemB)) || elemA.getAttributes().getLength() != elemB.getAttributes().getLength() )
			return false;
		for( int i = 0; i < elemA.getAttributes().getLength(); i++ ) {
			Node attr = elemA.getAttributes().item(i);
			if( !attr.getNodeValue().equals(elemB.getAttribute(attr.getNodeName())) )
				return false;
		}
		List<Element> objChildrenA = children(elemA, null);
		List<Element> objChildrenB = children(elemB, null);
		if( objChildrenA.size() != objChildrenB.size() )
			return false;
		// A leaf element compares its trimmed text, but an element with child elements has its own
		// text between them ignored.
		if( objChildrenA.isEmpty() )
			return elemA.getTextContent().trim().equals(elemB.getTextContent().trim());
		for( int i = 0; i < objChildrenA.size(); i++ ) {
			if( !deepEqual(objChildrenA.get(i), objChildrenB.get(i)) )
				return false;
		}
		return true;
	}

	private static String sectionKey(Element elemSection) {
		// The path may hit the section itself or a wrapper such as component, in which case the
		// wrapper's first section child is used.
		Element elemInner = name(elemSection).equals("section") ? elemSection : first(children(elemSection, "section"));
		Element elemCode = elemInner != null ? first(children(elemInner, "code")) : null;
		if( elemCode != null && elemCode.hasAttribute("code") )
			return elemCode.getAttribute("code");
		Element elemTitle = elemInner != null ? first(children(elemInner, "title")) : null;
		return elemTitle != null ? elemTitle.getTextContent().trim() : "";
	}

	private static Element findTemplateSection(Element elemBody, String strTemplateName) {
		if( strTemplateName == null || strTemplateName.equals("") )
			return null;
		// A match returns the component wrapper, so merged sections are inserted as its siblings.
		for( Element elemComponent : children(elemBody, "component") ) {
			Element elemSection = first(children(elemComponent, "section"));
			Element elemTitle = elemSection != null ? first(children(elemSection, "title")) : null;
			if( elemSection != null && (strTemplateName.equals(elemSection.getAttribute("ID"))
					|| (elemTitle != null && strTemplateName.equals(elemTitle.getTextContent().trim()))) )
				return elemComponent;
		}
		return null;
	}

	/**
	 * Sets the merged document's effective time to now.
	 */
	public void setEffectiveTime() {
		List<Element> objTime = select(this.xmlMergedDocument.getDocumentElement(), "effectiveTime");
		if( !objTime.isEmpty() )
			objTime.get(0).setAttribute("value", DateTimeUtilities.getDate(new Date(), "yyyyMMddHHmmssZ"));
	}

	/**
	 * Gives the merged document a new id, the first of a new document set.
	 */
	public void setId() {
		// id and setId get the same OID and lose their extension; only direct children of the root
		// are changed, and only existing versionNumber elements are reset to 1.
		String strOID = CdaUtilities.generateOID();
		Element elemRoot = this.xmlMergedDocument.getDocumentElement();
		for( String strName : new String[] { "id", "setId" } ) {
			for( Element elemId : children(elemRoot, strName) ) {
				elemId.setAttribute("root", strOID);
				elemId.removeAttribute("extension");
			}
		}
		for( Element elemVersion : children(elemRoot, "versionNumber") )
			elemVersion.setAttribute("value", "1");
	}

	public Document getMergedDocument() {
		return this.xmlMergedDocument;
	}

	private static String path(com.lanbelor.xml.inspection.data.CNode objNode) {
		return objNode.getExpression().getExpression();
	}

	/**
	 * @return the elements of the path below the element (steps of local names split by '/'); a
	 *         first step naming the element itself is skipped
	 */
	private static List<Element> select(Element elemContext, String strPath) {
		// Surrounding spaces and leading slashes are dropped first. From the root,
		// ClinicalDocument/component/structuredBody skips its first step and walks component, then
		// structuredBody; an empty path yields no elements.
		String[] strSteps = strPath.trim().replaceAll("^/+", "").split("/");
		int intStart = strSteps[0].equals(name(elemContext)) ? 1 : 0;
		List<Element> objCurrent = new ArrayList<Element>();
		objCurrent.add(elemContext);
		for( int i = intStart; i < strSteps.length; i++ ) {
			List<Element> objNext = new ArrayList<Element>();
			for( Element elem : objCurrent )
				objNext.addAll(children(elem, strSteps[i]));
			objCurrent = objNext;
		}
		return objCurrent;
	}

	/**
	 * Direct element children only, in document order; a null name takes every element child.
	 */
	private static List<Element> children(Element elemParent, String strName) {
		List<Element> objList = new ArrayList<Element>();
		for( Node node = elemParent.getFirstChild(); node != null; node = node.getNextSibling() ) {
			if( node.getNodeType() == Node.ELEMENT_NODE && (strName == null || strName.equals(name(node))) )
				objList.add((Element)node);
		}
		return objList;
	}

	private static Element first(List<Element> objList) {
		return objList.isEmpty() ? null : objList.get(0);
	}

	private static String name(Node node) {
		// When the DOM gives no local name, the node name is used, including any prefix.
		return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
	}
}
