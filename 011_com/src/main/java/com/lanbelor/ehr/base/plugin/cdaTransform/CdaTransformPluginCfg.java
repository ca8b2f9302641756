package com.lanbelor.ehr.base.plugin.cdaTransform;

import com.lanbelor.configuration.dataobjects.ConfigEntry;
import com.lanbelor.ehr.base.config.CfgKeyDefine;
import com.lanbelor.ehr.base.config.EhrConfigBase;
import com.melvitro.archive.log.transaction.Transaction;

import config.data.CdaStylesheet;

import java.util.HashMap;

/**
 * The CDA transform plugin's configuration "CdaTransformPlugin": render type, stylesheet URL
 * timeout and whether only embedded content is shown; one stylesheet entry per class code (the
 * entry of class code "default" for all others).
 */
public class CdaTransformPluginCfg extends EhrConfigBase
{
  public static final CfgKeyDefine STR_CdaRenderType = new CfgKeyDefine("CDA Transform Configuration", "Render", "CdaRenderType");
  public static final CfgKeyDefine INT_StylesheetURLTimeout = new CfgKeyDefine("CDA Transform Configuration", "Render", "StylesheetURLTimeout");
  public static final CfgKeyDefine BOL_DisplayOnlyEmbeddedContent = new CfgKeyDefine(
    "CDA Transform Configuration", "Render", "DisplayOnlyEmbeddedContent");

  public static final String DefaultClassCode = "default";
  private static final CfgKeyDefine ENTRY_ARRAY_Stylesheet = new CfgKeyDefine("CDA Transform Configuration", "Stylesheets", "ClassCode");

  private HashMap<String, CdaStylesheet> objStylesheetMap = new HashMap<String, CdaStylesheet>();

  CdaTransformPluginCfg()
  {
    super("CdaTransformPlugin");
  }

  protected void afterSetLdapCfg(Transaction t) throws Exception
  {
    HashMap<String, CdaStylesheet> objMap = new HashMap<String, CdaStylesheet>();
    ConfigEntry[] objEntries = getConfigEntries(ENTRY_ARRAY_Stylesheet);
    for (int i = 0; objEntries != null && i < objEntries.length; i++)
    {
      ConfigEntry e = objEntries[i];
      objMap.put(e.getStringValue("ClassCode"), new CdaStylesheet(e.getStringValue("ClassCode"), e.getStringValue("Stylesheet"),
        e.getStringValue("BaseStyleUrl"), e.getStringValue("PdfBaseStyleUrl"), e.getStringValue("DateFormat"), e.getStringValue("TimeFormat"),
        e.getStringValue("Encoding"), e.getStringValue("MediaEmbedding"), e.getBooleanValue("DisplayTranslation"), e.getBooleanValue("TranslateLabels")));
    }
    this.objStylesheetMap = objMap;
  }

  /** @return a copy of the stylesheet of the class code, null when it has none */
  public CdaStylesheet getStyleSheet(String strClassCode)
  {
    CdaStylesheet objStylesheet = this.objStylesheetMap.get(strClassCode);
    return objStylesheet != null ? new CdaStylesheet(objStylesheet) : null;
  }

  /** @return a copy of the default stylesheet */
  public CdaStylesheet getDefaultStyleSheet() throws Exception
  {
    CdaStylesheet objStylesheet = getStyleSheet(DefaultClassCode);
    if (objStylesheet == null)
      throw new Exception("No default stylesheet (class code '" + DefaultClassCode + "') in configuration " + getName());
    return objStylesheet;
  }
}
