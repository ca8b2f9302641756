/*
 * Holds the CDA plugin's configuration: static key definitions that point into the "CDA
 * Configuration" section, and a map of CdaSet objects built from the ContentCreator entries. The
 * map is built in afterSetLdapCfg, when the base class hands over the loaded configuration.
 * getCdaSet then looks sets up by CdaType name. getCdaSet depends on the map, so it must not be
 * called before afterSetLdapCfg has run.
 */
package com.lanbelor.ehr.base.plugin.cda;

import com.lanbelor.cda.base.data.CdaType;
import com.lanbelor.cfgmapper.CfgMapper;
import com.lanbelor.configuration.dataobjects.ConfigEntry;
import com.lanbelor.configuration.exception.ConfigurationException;
import com.lanbelor.ehr.base.config.CfgKeyDefine;
import com.lanbelor.ehr.base.config.EhrConfigBase;
import com.lanbelor.ehr.base.session.EhrApplication;
import com.melvitro.archive.log.transaction.Transaction;

import config.data.CdaSet;

import java.io.File;
import java.util.HashMap;

public class CdaPluginCfg extends EhrConfigBase
{

  /**
   * Each key names the section, a group and an entry; the BPPC, EPPC, Level1, Merge, CdaMetadata
   * and ContentCreator groups are read through these keys.
   */
  public static final CfgKeyDefine STR_BPPC_Title = new CfgKeyDefine("CDA Configuration", "BPPC", "Title");
  public static final CfgKeyDefine STR_BPPC_TypeCode = new CfgKeyDefine("CDA Configuration", "BPPC", "TypeCode");
  public static final CfgKeyDefine STR_BPPC_FormatCode = new CfgKeyDefine("CDA Configuration", "BPPC", "FormatCode");
  public static final CfgKeyDefine STR_BPPCSD_FormatCode = new CfgKeyDefine("CDA Configuration", "BPPC", "FormatCodeSD");
  public static final CfgKeyDefine STR_BPPC_ConfidentialityCode = new CfgKeyDefine("CDA Configuration", "BPPC", "ConfidentialityCode");
  public static final CfgKeyDefine STR_BPPC_PolicyCodeSystem = new CfgKeyDefine("CDA Configuration", "BPPC", "PolicyCodeSystem");
  public static final CfgKeyDefine STR_BPPC_PolicyCodeSystemName = new CfgKeyDefine("CDA Configuration", "BPPC", "PolicyCodeSystemName");
  public static final CfgKeyDefine STR_BPPC_Level2Config = new CfgKeyDefine("CDA Configuration", "BPPC", "Level2Configuration");

  public static final CfgKeyDefine STR_EPPC_Title = new CfgKeyDefine("CDA Configuration", "EPPC", "Title");
  public static final CfgKeyDefine STR_EPPC_TypeCode = new CfgKeyDefine("CDA Configuration", "EPPC", "TypeCode");
  public static final CfgKeyDefine STR_EPPC_ClassCode = new CfgKeyDefine("CDA Configuration", "EPPC", "ClassCode");
  public static final CfgKeyDefine STR_EPPC_FormatCode = new CfgKeyDefine("CDA Configuration", "EPPC", "FormatCode");
  public static final CfgKeyDefine STR_EPPC_ConfidentialityCode = new CfgKeyDefine("CDA Configuration", "EPPC", "ConfidentialityCode");
  public static final CfgKeyDefine STR_EPPC_DocumentCode = new CfgKeyDefine("CDA Configuration", "EPPC", "DocumentCode");
  public static final CfgKeyDefine STR_EPPC_SectionTitle = new CfgKeyDefine("CDA Configuration", "EPPC", "SectionTitle");
  public static final CfgKeyDefine STR_EPPC_SectionCode = new CfgKeyDefine("CDA Configuration", "EPPC", "SectionCode");

  public static final CfgKeyDefine STR_CdaLevel1_ConfidentialityCode = new CfgKeyDefine(
    "CDA Configuration", "Cda Level1", "ConfidentialityCode");

  public static final CfgKeyDefine STR_DefaultMergeConfiguration = new CfgKeyDefine(
    "CDA Configuration", "Cda Merge", "DefaultMergeConfiguration");

  public final static CfgKeyDefine STR_ContentTypeCode = new CfgKeyDefine(
    "CDA Configuration", "CdaMetadata", "ContentTypeCode");

  public final static CfgKeyDefine STR_ClassCode = new CfgKeyDefine(
    "CDA Configuration", "CdaMetadata", "ClassCode");

  public final static CfgKeyDefine STR_FormatCode = new CfgKeyDefine(
    "CDA Configuration", "CdaMetadata", "FormatCode");

  public final static CfgKeyDefine STR_PracticeSettingCode = new CfgKeyDefine(
    "CDA Configuration", "CdaMetadata", "PracticeSettingCode");

  public final static CfgKeyDefine BOL_WriteTestLog = new CfgKeyDefine(
    "CDA Configuration", "ContentCreator", "WriteTestLog");
  public final static CfgKeyDefine BOL_AppendStylesheet = new CfgKeyDefine(
    "CDA Configuration", "ContentCreator", "AppendStylesheet");
  public final static CfgKeyDefine STR_StylesheetURL = new CfgKeyDefine(
    "CDA Configuration", "ContentCreator", "StylesheetURL");

  /**
   * Resolved once, when the class is loaded, through the EhrApplication singleton, so that
   * application must be set up before this class is first used.
   */
  public final static File ConfigDirectory = EhrApplication.getInstance().getConfigFileCore("cda");

  // private members
  private final static String CREA_CdaType = "CdaType";
  /**
   * Value names read from each ContentCreator CdaType entry; one value of each name fills one
   * CdaSet.
   */
  private final static String CREA_Title = "Title";
  private final static String CREA_TypeCode = "TypeCode";
  private final static String CREA_FormatCode = "FormatCode";
  private final static String CREA_ConfidentialityCode = "ConfidentialityCode";
  private final static String CREA_Level2Configuration = "Level2Configuration";
  /**
   * Addresses the repeated CdaType entries whose array createCdaSetMap walks.
   */
  private final static CfgKeyDefine CREA_ENTRY_ARRAY_CdaType = new CfgKeyDefine(
    "CDA Configuration", "ContentCreator", "CdaType");

  /**
   * Stays null until createCdaSetMap runs; after that it holds one CdaSet per distinct CdaType
   * string.
   */
  private HashMap<String, CdaSet> objCdaSetMap;

  // Constructor
  CdaPluginCfg()
  {
    // The same name as CdaPluginCreator.PLUGIN_NAME and the plugin's getPluginName.
    super("CdaPlugin");
  }

  /**
  * Sets additional ldap configuration data using the ldap connection.
  * This implementation builds the CdaSet map from the configured entries.
  * @param t transaction object
  * @exception Exception any occured Exception
  */
  protected void afterSetLdapCfg(Transaction t) throws Exception
  {
    // Rebuilds the CdaSet map each time the configuration is set, so lookups reflect the latest
    // entries.
    createCdaSetMap();
  }

  // builds the CdaSet map, keyed by CdaType name, from the ContentCreator entries
  private void createCdaSetMap() throws ConfigurationException
  {
    // A fresh map on each call means a rebuild replaces all earlier sets rather than merging with
    // them.
    this.objCdaSetMap = new HashMap<String, CdaSet>();
    ConfigEntry[] objCreatedEntryArray = getConfigEntries(CREA_ENTRY_ARRAY_CdaType);

    // With no entries, the map stays empty and every getCdaSet call returns null.
    if (objCreatedEntryArray != null && objCreatedEntryArray.length > 0)
    {
      for (int i = 0; i < objCreatedEntryArray.length; i++)
      {
        // Each value is passed through CfgMapper.rplc before it is stored.
        String strCdaType = CfgMapper.rplc(objCreatedEntryArray[i].getStringValue(CREA_CdaType));
        String strTitle = CfgMapper.rplc(objCreatedEntryArray[i].getStringValue(CREA_Title));
        String strTypeCode = CfgMapper.rplc(objCreatedEntryArray[i].getStringValue(CREA_TypeCode));
        String strFormatCode = CfgMapper.rplc(objCreatedEntryArray[i].getStringValue(CREA_FormatCode));
        String strConfidentialityCode = CfgMapper.rplc(
          objCreatedEntryArray[i].getStringValue(CREA_ConfidentialityCode));
        String strLevel2Configuration = CfgMapper.rplc(
          objCreatedEntryArray[i].getStringValue(CREA_Level2Configuration));
        // The map is keyed by the raw string, while the set holds the parsed type. A name that
        // CdaType.valueOf rejects throws out of the loop and leaves the map only partly filled.
        CdaSet objCdaSet = new CdaSet(CdaType.valueOf(strCdaType), strTitle, strTypeCode, strFormatCode,
            strConfidentialityCode, strLevel2Configuration);
        // If two entries share a CdaType string, the later one replaces the earlier, because
        // HashMap.put overwrites.
        this.objCdaSetMap.put(strCdaType, objCdaSet);
      }
    }
  }


  /** get CdaSet from a String representing a CdaType */
  public CdaSet getCdaSet(String strCdaType)
  {
    // Gives null for a type name that has no entry, so callers must check the result.
    CdaSet objCdaSet = this.objCdaSetMap.get(strCdaType);
    return (objCdaSet != null)? objCdaSet: null;
  }
}
