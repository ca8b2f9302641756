package com.lanbelor.cda.level2;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Section;
import com.lanbelor.cda.utilities.FileUtilities;
import com.lanbelor.ehr.base.session.EhrApplication;
import com.lanbelor.xml.inspection.XmlInspector;
import com.lanbelor.xml.reader.XmlReader;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Level 2 configurations: the sections a structured CDA body has. A configuration is the file
 * NAME.xml in the folder cda/level2 of the configuration (else the resource level2/NAME.xml):
 * a root element with one element section per section, its attributes code, codeSystem,
 * codeSystemName, displayName and title, and its text the section's narrative text.
 */
public class CdaL2Creator {
	private static Logger sysLog = Logger.getLogger(CdaL2Creator.class);

	public static final File ConfigDirectory = EhrApplication.getInstance().getConfigFileCore("cda" + File.separator + "level2");

	private static final HashMap<String, ArrayList<Section>> objLevel2Map = new HashMap<String, ArrayList<Section>>();

	/**
	 * @return the sections of the configuration, none for no configuration
	 * @throws Exception when the configuration can't be read
	 */
	public static ArrayList<Section> getSections(String strLevel2Config) throws Exception {
		ArrayList<Section> objSectionList = new ArrayList<Section>();
		if( strLevel2Config == null || strLevel2Config.equals("") )
			return objSectionList;
		String strFile = strLevel2Config.endsWith(".xml") ? strLevel2Config : strLevel2Config + ".xml";
		synchronized( objLevel2Map ) {
			ArrayList<Section> objCached = objLevel2Map.get(strFile);
			if( objCached == null ) {
				objCached = new ArrayList<Section>();
				InputStream objIn = FileUtilities.readFile(ConfigDirectory.getPath(), "level2", strFile);
				try {
					Document xmlConfig = new XmlReader().read(objIn);
					ArrayList<Element> objSectionElems = new ArrayList<Element>();
					XmlInspector.getSpecificElementsByName(objSectionElems, xmlConfig.getDocumentElement(), "section");
					for( Element elemSection : objSectionElems ) {
						ConceptDescriptor objCode = new ConceptDescriptor(elemSection.getAttribute("code"), elemSection.getAttribute("displayName"),
							elemSection.getAttribute("codeSystem"), elemSection.getAttribute("codeSystemName"));
						objCached.add(new Section(objCode, elemSection.getAttribute("title"), elemSection.getTextContent().trim()));
					}
				}
				finally {
					objIn.close();
				}
				sysLog.info("Level2 configuration " + strFile + ": " + objCached.size() + " sections");
				objLevel2Map.put(strFile, objCached);
			}
			objSectionList.addAll(objCached);
		}
		return objSectionList;
	}

	/**
	 * Forgets the configurations read, so that they are read again on their next use.
	 */
	public static void reloadLevel2Configuration() {
		synchronized( objLevel2Map ) {
			objLevel2Map.clear();
		}
		sysLog.info("Level2 configurations reloaded from " + ConfigDirectory);
	}
}
