/*
 * Loads the configuration of the "SpiritDcmServices" DICOM device into static holders, mainly the
 * DcmDeviceCfg singleton, which the rest of the archive reads. A load first clears the previous
 * state and resolves the local host name and IP. It then makes sure the device exists in the
 * DicomDeviceManager, creating it when absent, and fetches or reloads the device's additional
 * Configuration. After that it runs a fixed chain of setters that read config nodes and
 * ConfigProps general values and register the objects they build by name. The order of that chain
 * matters: later steps resolve names registered by earlier ones and throw when a name is missing.
 * The full load ends by creating a DcmSrvCfg for each network connection of the device's AEs and
 * then sets cfgLoaded.
 */
package com.melvitro.archive.config.creator;

import com.rits.cloning.Cloner;
import com.lanbelor.adapter.config.CdaAdapterTypes;
import com.lanbelor.adapter.config.SpiritAdaNotifyDispatcher;
import com.lanbelor.adapter.config.SpiritAdapter;
import com.lanbelor.adapter.config.SpiritAdapterLGUpd;
import com.lanbelor.adapter.config.SpiritAdapterNotify;
import com.lanbelor.adapter.config.SpiritAdapterPDQ;
import com.lanbelor.adapter.config.SpiritCdaAdapter;
import com.lanbelor.adapter.config.SpiritHl7Forward;
import com.lanbelor.adapter.config.SpiritHl7ForwardDomain;
import com.lanbelor.adapter.config.SpiritResendAdapter;
import com.melvitro.adapter.xds.XdsRepAdapterDispatchUtil;
import com.lanbelor.adapter.config.SpiritXdsConsumerConnectionCfgBase;
import com.lanbelor.adapter.config.SpiritXdsConsumerRegistryConnectionCfg;
import com.lanbelor.adapter.config.SpiritXdsConsumerXcaInitGatewayConnectionCfg;
import com.lanbelor.adapter.config.BrineZaConnectionCfg;
import com.lanbelor.adapter.mapping.mdmss.MdmToXdsMapCfg;
import com.lanbelor.adapter.mapping.mdmss.MdmXdsMappingReader;
import com.lanbelor.adapter.util.CdaBaseHandler;
import com.lanbelor.adapter.validation.hl7.Hl7ValidationCfg;
import com.lanbelor.adapter.validation.hl7.Hl7ValidationReader;
import com.lanbelor.adapter.xua.MXUADummyTokenCfg;
import com.lanbelor.adapter.xua.MXUATokenCreator;
import com.lanbelor.cfgmapper.CfgMapper;
import com.lanbelor.configuration.Configuration;
import com.lanbelor.configuration.dataobjects.ConfigEntry;
import com.lanbelor.configuration.dicom.dataobjects.DicomDevice;
import com.lanbelor.configuration.dicom.dataobjects.DicomNetworkAE;
import com.lanbelor.configuration.dicom.dataobjects.DicomNetworkConnection;
import com.lanbelor.configuration.dicom.manager.DicomDeviceManager;
import com.lanbelor.configuration.exception.ConfigurationException;
import com.lanbelor.configuration.manager.ConfigurationManager;
import com.lanbelor.system.SpiritSysManag;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.HL7CodeMapper;
import com.melvitro.adapter.Hl7FsImporter;
import com.melvitro.archive.config.ArchiveSharedDeviceCfg;
import com.melvitro.archive.config.aesettings.MoveSettings;
import com.melvitro.archive.config.aesettings.StgCmtSettings;
import com.melvitro.archive.config.aesettings.StoreSettings;
import com.melvitro.archive.config.compress.CompressRole;
import com.melvitro.archive.config.container.StoreContainer;
import com.melvitro.archive.config.container.StoreContainerGroup;
import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.config.domain.PixDomainSettings;
import com.melvitro.archive.config.flashcfgloader.ValuesLoaderFac;
import com.melvitro.archive.config.forward.DcmImgToIan;
import com.melvitro.archive.config.forward.DcmImgToKos;
import com.melvitro.archive.config.forward.KosToSubSet;
import com.melvitro.archive.config.forward.NonBlockingForwardError;
import com.melvitro.archive.config.forward.OnlyIfNotForward;
import com.melvitro.archive.config.forward.RetrieveForwardGroupCfg;
import com.melvitro.archive.config.forward.StoreForwardGroupCfg;
import com.melvitro.archive.config.forward.WsWorklist;
import com.melvitro.archive.config.network.JallaTroSettings;
import com.melvitro.archive.config.network.DcmSSLSettings;
import com.melvitro.archive.config.spacekeeper.SpaceKeeperSettings;
import com.melvitro.archive.config.srv.DcmSrvCfg;
import com.melvitro.archive.config.wado.WadoCfg;
import com.melvitro.archive.config.webservice.MoveWebServiceConfig;
import com.melvitro.archive.config.webservice.MppsWebServiceConfig;
import com.melvitro.archive.config.webservice.MwlWebServiceConfig;
import com.melvitro.archive.config.webservice.QueryConfig;
import com.melvitro.archive.config.webservice.ScnWebServiceConfig;
import com.melvitro.archive.dicom.dcmsrv.DcmSrv;
import com.melvitro.archive.dicom.dcmsrv.DcmSrvSocketFac;
import com.melvitro.archive.dicom.server.TMEDDicomService;
import com.melvitro.cfg.ConfigProps;
import com.melvitro.cfg.DataSourceCfgs;
import com.melvitro.convert.mapper.DsFilter;
import com.melvitro.convert.mapper.DsMappingGroupCfg;
import com.melvitro.convert.mapper.DsMappingTagCfg;
import com.melvitro.dbguard.config.DbGuardCfg;
import com.melvitro.dto.base.holder.DtoHolderCfgFac;
import com.melvitro.dto.system.SystemDto;
import com.melvitro.forward.send.FQSoapSender;
import com.melvitro.hl7.util.forwardQ.SpiritHL7ConnectionCfg;
import com.melvitro.hl7.util.forwardQ.SpiritHl7ConnectionCfgRegionMapper;
import com.melvitro.log.util.AuditLogger;
import com.melvitro.log.util.LogFactory;
import com.melvitro.reader.dicom.convert.DatasetToDefFieldReader;
import com.melvitro.reader.dicom.convert.ReaderError;
import com.melvitro.token.session.IconCreator;

import config.AeDataMap;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;

import org.apache.log4j.Category;

/**
 * Has only static members, so its state is shared by every caller in the JVM. The public load
 * methods, clear and isCfgLoaded are static synchronized and lock on the class object. The private
 * setters are called from inside those locked methods.
 */
public class DcmSrvCfgLoader {
	
	/**
	 * Fixed device name used as the key in the DicomDeviceManager, the ConfigurationManager, the
	 * audit logger factory, each DcmSrvCfg and AeDataMap.
	 */
	private static final String DeviceName = "SpiritDcmServices";
	
	/**
	 * Set from the device manager during each load. setDcmDeviceSettings reads the device name
	 * from it, so this must be assigned before that call.
	 */
	private static DicomDevice device = null;
	
	/**
	 * Local host name, resolved again at the start of each load. addToDcmSrvList compares it
	 * case-insensitively with the translated connection host names.
	 */
	private static String hostName = "";

	/**
	 * Stays null until the first load. After that, later loads call reloadConfigurationFor instead
	 * of getConfigurationFor. Most private setters read this field directly, even when they also
	 * receive it as a parameter.
	 */
	private static Configuration additionalDeviceConfig = null;
	
	/**
	 * True when the current load had to create the device because the manager did not have it. The
	 * flag is handed to every DcmSrvCfg created in that load.
	 */
	private static boolean isNewCfg = false;

	/**
	 * Set to false by clear and to true as the last step of a load. If any step throws, the flag
	 * stays false, because clear has already run.
	 */
	private static boolean cfgLoaded = false;
	
	private static MoveWebServiceConfig moveCfg;
	/**
	 * log4j category "spirit.archive.Cfg", used for the clear and load progress messages and for
	 * the auto-dispatch expansion logs.
	 */
	private static Category sysLog = Category.getInstance("spirit.archive.Cfg");
	
	/**
	 * Full load that opens DICOM services only for connections whose host matches the local host
	 * name. It delegates with onlyLoadtMatchinHosts set to true.
	 */
	public static synchronized void loadDcmServiceCfg() throws Exception
	{
		loadDcmServiceCfg(true);
	} // end loadDcmServiceCfg
	
	

	/**
	 * Reduced load for the forward side. It repeats the clear, host and device steps, then loads
	 * the log levels, the forward manager values, the non-blocking errors, the HL7 validations and
	 * MDM mappings, the adapters, and the HL7 forwards and domains. It does not load network, SSL,
	 * store, compression, web service or DcmSrvCfg settings. It does not call
	 * setDcmDeviceSettings, so loadForwardManagerCfg is called directly here.
	 */
	public static synchronized void loadDcmServiceCfgOnlyForward() throws Exception
	{
		
		// Clearing first drops the maps and readers of the previous load, so entries from an older
		// configuration do not stay next to the new ones.
		clear();
		
		// Host name and IP are stored as static values on DcmDeviceCfg. A resolution failure
		// throws here, after clear, which leaves cfgLoaded false.
		hostName = InetAddress.getLocalHost().getHostName();
		DcmDeviceCfg.setHostname(hostName);
		DcmDeviceCfg.setIp(InetAddress.getByName(hostName).getHostAddress());
		
		DicomDeviceManager dd_manager = new DicomDeviceManager();

		// If the device is missing, DcmSrvCfgCreator builds it with a host AET network connection
		// and adds it to the manager. isNewCfg records which case applied.
		if(dd_manager.isDeviceExisting(DeviceName))
		{
			isNewCfg = false;
		}
		else
		{
			device = DcmSrvCfgCreator.getDevice(DeviceName);
			device = DcmSrvCfgCreator.createHostAetNC(device, DeviceName);
			dd_manager.addDevice(device, false);
			isNewCfg = true;
		}	
		// The device is read back from the manager in both branches, so the stored copy is used
		// and not the locally built one.
		device = dd_manager.getDeviceForName(DeviceName);
		
		ConfigurationManager mger_c = new ConfigurationManager();
		// Choosing between get and reload depends only on whether the field was already set,
		// either by an earlier load or through setAdditionalDeviceConfig.
		if(additionalDeviceConfig == null) {
			additionalDeviceConfig = mger_c.getConfigurationFor(DeviceName);
		} else {
			additionalDeviceConfig = mger_c.reloadConfigurationFor(DeviceName);
		}
		

		// preSetLogLevel reads the static field, so it has to run after additionalDeviceConfig has
		// been assigned just above.
		preSetLogLevel();
		loadForwardManagerCfg();
		setForwardNonBlockingErrors(additionalDeviceConfig);
		
		// Both readers were emptied by clear. They must be filled before setHl7FwCfg, which looks
		// up validators and MDM-XDS mappers by name and throws when a name is unknown.
		MdmXdsMappingReader.readAllMdmXdsmappings();
		Hl7ValidationReader.readAllValidations();
		// Adapters must be registered before setHl7FwCfg, which resolves each forward's
		// UsedAdapter from the adapter registry.
		setAdapterCfg();

		setIOCMSettings(additionalDeviceConfig);
		// Forwards first, then domains, because each domain resolves its UsedHl7Forward by name.
		// The child linking comes last, because it needs both maps.
		setHl7FwCfg();
		setHl7FwDomainCfg();
		setAdapterChildHl7FwAndDomainsCfg();

		// Reached only when none of the steps above threw.
		cfgLoaded = true;
		
		sysLog.debug("DcmSrvCfgLoader.loadDcmServiceCfg for Forward: Load ApplicationMap.");
		// Reloads the CDA application map after the new configuration is in place. clear also
		// triggers a reload earlier in the same call.
		CdaBaseHandler.reload();
		
	}

	
	
	/**
	 * 	
	 *	Load the DicomDevice of the SpiritArchive from the DicomDeviceManager
	 *  and the additional DicomNetworkAE config for each server
	 * @param onlyLoadtMatchinHosts will open a DcmSrv only for local hostname, if its true
	 * 	 
	 * @throws Exception */
	public static synchronized void loadDcmServiceCfg(boolean onlyLoadtMatchinHosts) throws Exception
	{
		// Resets the shared holders first, so that a failed load leaves cfgLoaded false rather
		// than a mix of old and new entries.
		clear();
		
		hostName = InetAddress.getLocalHost().getHostName();
		DcmDeviceCfg.setHostname(hostName);
		DcmDeviceCfg.setIp(InetAddress.getByName(hostName).getHostAddress());
	
		DicomDeviceManager dd_manager = new DicomDeviceManager();

		// Same creation rule as the forward-only load: a missing device is created with a host AET
		// network connection, stored, and then read back at the next step.
		if(dd_manager.isDeviceExisting(DeviceName))
		{
			isNewCfg = false;
		}
		else
		{
			device = DcmSrvCfgCreator.getDevice(DeviceName);
			device = DcmSrvCfgCreator.createHostAetNC(device, DeviceName);
			dd_manager.addDevice(device, false);
			isNewCfg = true;
		}
		
		device = dd_manager.getDeviceForName(DeviceName);
		// The AE list is taken here but processed at the very end, after every shared setting has
		// been registered.
		DicomNetworkAE[] nwAets = device.getNetworkAEList();	

		 // True when this is not the first load, meaning a configuration object was already held.
		 // The flag is passed to each new DcmSrvCfg and to addNetworkAE.
		 boolean reload = false;
		ConfigurationManager mger_c = new ConfigurationManager();
		if(additionalDeviceConfig == null) {
			additionalDeviceConfig = mger_c.getConfigurationFor(DeviceName);
		} else {
			additionalDeviceConfig = mger_c.reloadConfigurationFor(DeviceName);
			 reload = true;
		}

		preSetLogLevel();
		setSysReportReloadNodes();
		// Needs device and additionalDeviceConfig, both set above. It also loads the forward
		// manager values through loadForwardManagerCfg.
		setDcmDeviceSettings();

		// Connect and SSL settings are registered before the forward groups, retrieve groups,
		// DcmImgToKos and DcmImgToIan entries. Those steps resolve them by name and throw when a
		// name is missing.
		setConnectSettings(additionalDeviceConfig);
		setSSLSettings(additionalDeviceConfig);
		setMoveSettings(additionalDeviceConfig);
		setStgCmtSettings(additionalDeviceConfig);
		setStoreSettings(additionalDeviceConfig);
		setForwardNonBlockingErrors(additionalDeviceConfig);
		// Store forward groups are registered here. setDcmImgToKos and setDcmImgToIan run later
		// and can add groups or overwrite the connect and SSL settings of these groups.
		setForwardGroups(additionalDeviceConfig);
		setRetrieveForwardGroups(additionalDeviceConfig);
		// Tag mappings and mapping groups are read here. A group that references an unknown tag
		// mapping fails the load.
		setMappingSettings(additionalDeviceConfig);
		
		// feed spacekeeper settings.
		SpaceKeeperSettings.loadCfg(additionalDeviceConfig);
		setDomainSettings(additionalDeviceConfig);
		
		// Registers four built-in compression roles and three configured ones.
		setCompressSettings(additionalDeviceConfig);
		setWadoSettings(additionalDeviceConfig);
		setQuerySettings(additionalDeviceConfig);
		setMwlWebServiceSettings(additionalDeviceConfig);
		
		setMoveWebServiceSettings(additionalDeviceConfig);
		setScnWebservices(additionalDeviceConfig);
		setMppsWebservices(additionalDeviceConfig);
		
		// Validations and MDM-XDS mappings are reread before the adapters and HL7 forwards that
		// reference them by name.
		MdmXdsMappingReader.readAllMdmXdsmappings();
		Hl7ValidationReader.readAllValidations();
		
		setAdapterCfg();

		setIOCMSettings(additionalDeviceConfig);
		// FS importers are registered only in the full load. An importer whose configured host is
		// another machine is skipped.
		setHl7FsImporters();
		// Same order rule as the forward-only load: forwards, then domains, then child linking,
		// which may also create per-child-system adapters.
		setHl7FwCfg();
		setHl7FwDomainCfg();
		setAdapterChildHl7FwAndDomainsCfg();
		// DB guard values come from ConfigProps general config, not from the device configuration
		// object.
		setDbGuardSettings();
		
		// These four run after setForwardGroups. When an image-to-KOS or image-to-IAN entry names
		// an existing thread group, its connect and SSL settings replace those of that group.
		setKosToSubSet();
		setDcmImgToKos();
		setDcmImgToIan();
		setWsWorklist();
		
		
		// Each AE is added with the same reload flag and host filter. Several AEs sharing a
		// connection end up in one DcmSrvCfg.
		for(int i=0; i < nwAets.length; i++)
		{
			addToDcmSrvList(nwAets[i], reload, onlyLoadtMatchinHosts);
		}
		
		cfgLoaded = true;
		sysLog.debug("DcmSrvCfgLoader.loadDcmServiceCfg: Load ApplicationMap.");
		CdaBaseHandler.reload();
	} // end loadDcmServiceCfg
	
	
	/**
	 * Resets the device config, the values loader, the validation and mapping readers, the DTO
	 * holder config, the XUA token creator and the SOAP sender's SSL-setup flag. It then reloads
	 * the CDA application map.
	 */
	public synchronized static void clear() {
		sysLog.info("clear DcmDeviceCfg");
		
		DcmDeviceCfg.getInstance().clear();
		sysLog.info("clear ValuesLoaderFac");
		ValuesLoaderFac.clear();
		sysLog.info("clear Hl7ValidationReader");
		Hl7ValidationReader.clear();
		sysLog.info("clear MdmXdsMappingReader");
		MdmXdsMappingReader.clear();
		sysLog.info("set cfgLoaded to false");
		// With the flag false, isCfgLoaded reports false until a later load completes.
		cfgLoaded = false;
		sysLog.info("set cfgLoaded to false");
		DtoHolderCfgFac.clear();
		sysLog.info("MXUATokenCreator.instance().reNewInstance()");
		// Replaces the token creator instance, so tokens are created with state from the next
		// load.
		MXUATokenCreator.instance().reNewInstance();
		sysLog.info("FQSoapSender set settupSSlDone to false");
		// Resetting this flag to false makes the SOAP forward sender set up SSL again on its next
		// use.
		FQSoapSender.setSettupSSlDone(false);
		
		// A failing application-map reload is only logged. clear itself does not throw for it.
		try {
			sysLog.debug("DcmSrvCfgLoader.clear: Reload ApplicationMap.");
			CdaBaseHandler.reload();
		} catch (Exception e) {
			sysLog.error("Error when try to load ApplicationMap.", e);
		}		
	}
	
	/**
	 * Reads every entry under Forward / kos_to-XdsSubmissenSet into a KosToSubSet and registers it
	 * under its name. The adapter, validator and mapper are kept as names and are not resolved or
	 * checked here.
	 */
	private static void setKosToSubSet() throws Exception
	{
		// The node lookup is not guarded, so this relies on the Forward node having this child in
		// the configuration.
		ConfigEntry[] entries = additionalDeviceConfig.getConfigNode(new String[]{"Forward", "kos_to-XdsSubmissenSet"}).getConfigEntries();
		
		for (int i = 0; i < entries.length; i++) {
			
			// OnlyIfNotForward is built from the onlyKosToSubSet value and the ifCalling value.
			// The two booleans decide whether orders go to the flusher and whether the forward
			// manager is notified.
			KosToSubSet kosToSubSet = new KosToSubSet(
					entries[i].getStringValue("Kos-toXdsSubName"), 
					entries[i].getStringValue("UsedAdapter"), 
					entries[i].getStringValue("UsedValidator"), 
					entries[i].getStringValue("UsedMdmXdsMapper"), 
					entries[i].getStringValue("threadGroup"), 
					new OnlyIfNotForward(
							entries[i].getStringValue("onlyKosToSubSet"), 
							entries[i].getStringValue("ifCalling")),
					entries[i].getBooleanValue("addKosToSubSetOrderToFlusher"), 
					entries[i].getBooleanValue("notifyFwManagForKosSubSetOrder")
					);
			
			DcmDeviceCfg.getInstance().addToListKosToSubSet(kosToSubSet.getName(), kosToSubSet);
		} // next entry
		
	} // end setKosToSubSet
	
	
	/**
	 * Builds a DcmImgToKos from each Forward / DcmImg-to-KOS entry and registers it. It then binds
	 * the entry's connect and SSL settings to the store forward group named by its threadGroup,
	 * creating the group when it does not exist yet.
	 */
	private static void setDcmImgToKos() throws Exception
	{
		ConfigEntry[] entries = additionalDeviceConfig.getConfigNode(new String[]{"Forward", "DcmImg-to-KOS"}).getConfigEntries();
		for (int i = 0; i < entries.length; i++) {
			
			DcmImgToKos dcmImgToKos = new DcmImgToKos(
					entries[i].getStringValue("DcmImg-to-KosName"), 
					entries[i].getBooleanValue("addDcmImgToKoOrderToFlusher"), 
					entries[i].getBooleanValue("notifyFwManagForKoOrder"), 
					entries[i].getStringValue("storeAets"),
				    entries[i].getStringValue("threadGroup"),
					new OnlyIfNotForward(
							entries[i].getStringValue("onlyImgToKos"), 
							entries[i].getStringValue("ifCalling")),
					entries[i].getStringValue("alternativeRetrieveAet")
					);
			
			// The entry is registered before the connect and SSL lookups. A failed lookup aborts
			// the load with this entry already listed and cfgLoaded still false.
			DcmDeviceCfg.getInstance().addToListDcmImgToKos(dcmImgToKos.getName(), dcmImgToKos);
			
			String connectConfigName =  entries[i].getStringValue("UsedConnectConfig");
			// The connect config is required and must already be registered by setConnectSettings.
			JallaTroSettings connectSettings =   DcmDeviceCfg.getInstance().getConnectCfg(connectConfigName);
			if(connectSettings == null)
				throw new Exception("DcmSrvCfgLoader setDcmImgToKos UsedConnectConfig not found >" + connectConfigName);
			
			DcmSSLSettings sslSettings  = null;
			String sslConfigName =  entries[i].getStringValue("UsedSSLConfig");
			// The SSL config is optional. A null name, an empty name or "no_ssl" means no SSL, and
			// any other name must exist in the SSL registry.
			if(sslConfigName != null && sslConfigName.length() > 0  && !sslConfigName.equals("no_ssl"))
			{
				sslSettings =   DcmDeviceCfg.getInstance().getSSLCfg(sslConfigName);
				if(sslSettings == null)
					throw new Exception("DcmSrvCfgLoader setDcmImgToKos UsedSSLConfig not found >" + sslConfigName);
			}
			
			// The thread group acts as the store forward group name. Example: two entries with
			// threadGroup "tg1" and connect configs "c1" then "c2" first create group tg1 with c1,
			// then overwrite it with c2, so the last entry wins.
			StoreForwardGroupCfg stForw = DcmDeviceCfg.getInstance().getStoreForwardGroupCfg(dcmImgToKos.getThreadGroup());
			if(stForw == null)
			{
				// A group created here is built with the false flag and gets only connect and SSL
				// settings, with no other group values from the config.
				StoreForwardGroupCfg foGr = new StoreForwardGroupCfg(dcmImgToKos.getThreadGroup(), false);
				foGr.setConnectSettings(connectSettings);
				foGr.setSslSettings(sslSettings);
		
				DcmDeviceCfg.getInstance().addToListStoreForwardGroups(foGr.getGroupName(), foGr);	
			}
			else
			{
				// overwrite Connect and SSL settings
				stForw.setConnectSettings(connectSettings);
				// The existing group keeps its other settings. Only its connect and SSL settings
				// are replaced, with SSL possibly set to null.
				stForw.setSslSettings(sslSettings);
			}
			
		} // next entry
		
	} // end setDcmImgToKos

	
	
	/**
	 * Reads each Forward / WS-WorklistForward entry into a WsWorklist holding the sendWS value and
	 * its OnlyIfNotForward condition, and registers it by name. No referenced names are checked
	 * here.
	 */
	private static void setWsWorklist() throws Exception
	{
		ConfigEntry[] entries = additionalDeviceConfig.getConfigNode(new String[]{"Forward", "WS-WorklistForward"}).getConfigEntries();
		for (int i = 0; i < entries.length; i++) {
			
			WsWorklist wsWorklist = new WsWorklist(
					entries[i].getStringValue("WS-WorklistForwardName"), 
					entries[i].getStringValue("sendWS"), 
					new OnlyIfNotForward(
							entries[i].getStringValue("onlyWS-WorklistForward"), 
							entries[i].getStringValue("ifCalling"))
					);
			
			DcmDeviceCfg.getInstance().addToListWsWorklist(wsWorklist.getName(), wsWorklist);	
		} // next entry
		
	} // end setWsWorklist
	
	
	/**
	 * Same steps as setDcmImgToKos, for Forward / DcmImg-to-IAN entries. The only difference is
	 * that DcmImgToIan has no alternative retrieve AET.
	 */
	private static void setDcmImgToIan() throws Exception
	{
		ConfigEntry[] entries = additionalDeviceConfig.getConfigNode(new String[]{"Forward", "DcmImg-to-IAN"}).getConfigEntries();
		for (int i = 0; i < entries.length; i++) {
			
			DcmImgToIan dcmImgToIan = new DcmImgToIan(
					entries[i].getStringValue("DcmImg-to-IanName"), 
					entries[i].getBooleanValue("addDcmImgToIanOrderToFlusher"), 
					entries[i].getBooleanValue("notifyFwManagForIanOrder"), 
					entries[i].getStringValue("storeAets"),
				    entries[i].getStringValue("threadGroup"),
					new OnlyIfNotForward(
							entries[i].getStringValue("onlyImgToIan"), 
							entries[i].getStringValue("ifCalling"))
					);
			
			// Registered before the connect and SSL lookups, so a failed lookup leaves this entry
			// listed while the load aborts.
			DcmDeviceCfg.getInstance().addToListDcmImgToIan(dcmImgToIan.getName(), dcmImgToIan);	
			
			String connectConfigName =  entries[i].getStringValue("UsedConnectConfig");
			JallaTroSettings connectSettings =   DcmDeviceCfg.getInstance().getConnectCfg(connectConfigName);
			if(connectSettings == null)
				throw new Exception("DcmSrvCfgLoader setDcmImgToIan UsedConnectConfig not found >" + connectConfigName);
			
			DcmSSLSettings sslSettings  = null;
			String sslConfigName =  entries[i].getStringValue("UsedSSLConfig");
			// Only a null name, an empty name or "no_ssl" leaves SSL unset. Any other name must be
			// a registered SSL config.
			if(sslConfigName != null && sslConfigName.length() > 0  && !sslConfigName.equals("no_ssl"))
			{
				sslSettings =   DcmDeviceCfg.getInstance().getSSLCfg(sslConfigName);
				if(sslSettings == null)
					throw new Exception("DcmSrvCfgLoader setDcmImgToIan UsedSSLConfig not found >" + sslConfigName);
			}
			
			// A group with this thread-group name is created with the false flag if missing.
			// Otherwise its connect and SSL settings are overwritten, so the last entry naming a
			// group decides them.
			StoreForwardGroupCfg stForw = DcmDeviceCfg.getInstance().getStoreForwardGroupCfg(dcmImgToIan.getThreadGroup());
			if(stForw == null)
			{
				StoreForwardGroupCfg foGr = new StoreForwardGroupCfg(dcmImgToIan.getThreadGroup(), false);
				foGr.setConnectSettings(connectSettings);
				foGr.setSslSettings(sslSettings);
			
				DcmDeviceCfg.getInstance().addToListStoreForwardGroups(foGr.getGroupName(), foGr);			
			}
			else
			{
				// overwrite Connect and SSL settings
				stForw.setConnectSettings(connectSettings);
				stForw.setSslSettings(sslSettings);
			}
	
			
		} // next entry
		
	} // end setDcmImgToIan
	
	
	/**
	 * Reads the DbGuard-General values and the DbGuard(s) entries from the ConfigProps general
	 * config and stores them in DcmDeviceCfg.
	 */
	private static void setDbGuardSettings() throws Exception
	{
		// Integer.parseInt throws NumberFormatException for null or non-numeric text, which fails
		// the whole load.
		int sleep = Integer.parseInt(ConfigProps.getGeneralCfgValue("DbGuard","DbGuard-General", "SleepSec").getValue());
		DcmDeviceCfg.getInstance().setDbGuardSleep(sleep);
		
		// Boolean.parseBoolean returns true only for "true" in any letter case, so other text, or
		// null, becomes false without an error.
		boolean overwrite = Boolean.parseBoolean(ConfigProps.getGeneralCfgValue("DbGuard","DbGuard-General", "Overwrite").getValue());
		DcmDeviceCfg.getInstance().setDbGuardOverwrite(overwrite);
		
		int logAmount = Integer.parseInt(ConfigProps.getGeneralCfgValue("DbGuard","DbGuard-General", "LogAmount").getValue());
		DcmDeviceCfg.getInstance().setDbGuardLogAmount(logAmount);
		
		boolean createLogs = Boolean.parseBoolean(ConfigProps.getGeneralCfgValue("DbGuard","DbGuard-General", "CreateLogs").getValue());
		DcmDeviceCfg.getInstance().setDbGuardCreateLogs(createLogs);
		
		ConfigEntry[] entries = ConfigProps.getGeneralCfgValue("DbGuard", "DbGuard(s)");
		for (int i = 0; i < entries.length; i++) 
		{
			// OrdNr is parsed as an int and fails the load if it is not numeric. The water marks,
			// day count and level are kept as text.
			DbGuardCfg dbg_cfg = new DbGuardCfg(
					entries[i].getStringValue("DbGuardName"),
					entries[i].getStringValue("ExportDir"),
					entries[i].getStringValue("RunHost"),
					Integer.parseInt(entries[i].getStringValue("OrdNr")),
					entries[i].getBooleanValue("Delete"),
					entries[i].getBooleanValue("Export"),
					entries[i].getBooleanValue("Simulate"),
					entries[i].getStringValue("HighWater"),
					entries[i].getStringValue("LowWater"),
					entries[i].getStringValue("DayCnt"),
					entries[i].getStringValue("Device"),
					entries[i].getStringValue("Action"),
					entries[i].getStringValue("Hostname"),
					entries[i].getStringValue("Level")
					);
			
			DcmDeviceCfg.getInstance().addToListDbGuardCfg(dbg_cfg);
		} // next entry
		
	} // end setDbGuardSettings
	
	
	public static void setSysReportReloadNodes() throws Exception 
	{
	} // end setSysReportReloadNodes
	
	
	/**
	 * Fills the connection maps from ValuesLoaderFac, then builds adapters from eight ConfigProps
	 * sections and registers each one by name: MDM, CDA, ADT, Forward, Query, Resend, Dispatch and
	 * LG-UPD. Connections are looked up by the names in each entry. Child forward and domain names
	 * are stored as names here and resolved later by setAdapterChildHl7FwAndDomainsCfg.
	 */
	public static void setAdapterCfg() throws Exception 
	{
		 
		// These three maps must be set first, because every adapter below resolves its PIX, feed,
		// XDS source and consumer connections from them by name.
		DcmDeviceCfg.getInstance().setListHl7Connections( ValuesLoaderFac.getMapHl7Connections(false));
		DcmDeviceCfg.getInstance().setListXdsSourceConnections(ValuesLoaderFac.getMapXdsSourceConnections(false));
		DcmDeviceCfg.getInstance().setListXdsConsumerConnections(ValuesLoaderFac.getMapXdsConsumerConnections(false));
		
		ConfigEntry[] entries = ConfigProps.getGeneralCfgValue("Spirit-EHR-Adapter", "Spirit-MDM-Adapter");
		
		for (int i = 0; i < entries.length; i++) 
		{
			// MDM adapter: it takes PIX query, PIX feed and XDS feed HL7 connections plus XDS
			// source and consumer connections, and passes type value 1.
			SpiritAdapter adpat = new SpiritAdapter(
					entries[i].getStringValue("Spirit-EHR-AdapterNameMDM"),
					entries[i].getStringValue("SndAppNameMDM"),
					entries[i].getStringValue("SndFacilityMDM"),
					entries[i].getStringValue("ThreadGroupMDM"),
					entries[i].getBooleanValue("NotifyFwQueueMDM"),
					
					(SpiritHL7ConnectionCfg)DcmDeviceCfg.getInstance().getListHl7Connections().get(entries[i].getStringValue("PixQueryCfgMDM")),
					(SpiritHL7ConnectionCfg)DcmDeviceCfg.getInstance().getListHl7Connections().get(entries[i].getStringValue("PixFeedCfgMDM")),
					(SpiritHL7ConnectionCfg)DcmDeviceCfg.getInstance().getListHl7Connections().get(entries[i].getStringValue("XdsFeedCfgMDM")),
					(BrineZaConnectionCfg)DcmDeviceCfg.getInstance().getListXdsSourceConnections().get(entries[i].getStringValue("XdsCfgMDM")),
					(SpiritXdsConsumerRegistryConnectionCfg)DcmDeviceCfg.getInstance().getListXdsConsumerConnections().get(entries[i].getStringValue("XdsConsumerCfgMDM")),
					
					1, // adapter type
					entries[i].getStringValue("AdditionalIDMDM"),
					entries[i].getMultiValue("Hl7_FWChildsMDM"),
					
					entries[i].getBooleanValue("UseChildsForA28-On-A40MDM"),
					entries[i].getBooleanValue("AddChildBeforeOrgMsgMDM"),
					entries[i].getBooleanValue("useAdapterSndInfoMDM"),
					entries[i].getBooleanValue("useNameSpaceMappingMDM"),
					entries[i].getBooleanValue("isSyncAdapterMDM")
					);
			
			// The XDS-ID feed flag and the dummy XUA token are set after construction and before
			// registration.
			adpat.setFeedXdsID(entries[i].getBooleanValue("feedXdsID"));
			adpat.setDummyTokenCfg(MXUADummyTokenCfg.createDummyTokenFromString(entries[i].getStringValue("dummyTokenUsrOrgRoleMDM")));
			
			checkThreadGroup(adpat);
		} 
		
		entries = ConfigProps.getGeneralCfgValue("Spirit-EHR-Adapter", "CdaAdapter");
		
		for (int i = 0; i < entries.length; i++) 
		{
			// CdaAdapterTypes.valueOf throws IllegalArgumentException when TypeCDA does not match
			// a constant name exactly, which fails the load.
			SpiritCdaAdapter adpat = new SpiritCdaAdapter(
					entries[i].getStringValue("Spirit-CdaAdapter"),
					CdaAdapterTypes.valueOf(entries[i].getStringValue("TypeCDA")),
					
					entries[i].getStringValue("SndAppNameCDA"),
					entries[i].getStringValue("SndFacilityCDA"),
					entries[i].getStringValue("ThreadGroupCDA"),
					entries[i].getBooleanValue("NotifyFwQueueCDA"),
					
					(SpiritHL7ConnectionCfg)DcmDeviceCfg.getInstance().getListHl7Connections().get(entries[i].getStringValue("PixQueryCfgCDA")),
					(SpiritHL7ConnectionCfg)DcmDeviceCfg.getInstance().getListHl7Connections().get(entries[i].getStringValue("PixFeedCfgCDA")),
					(BrineZaConnectionCfg)DcmDeviceCfg.getInstance().getListXdsSourceConnections().get(entries[i].getStringValue("XdsCfgCDA")),
					(SpiritXdsConsumerRegistryConnectionCfg)DcmDeviceCfg.getInstance().getListXdsConsumerConnections().get(entries[i].getStringValue("XdsConsumerCfgCDA")),
					entries[i].getBooleanValue("AddChildBeforeOrgMsgCDA"),
					entries[i].getBooleanValue("useAdapterSndInfoCDA"),
					entries[i].getBooleanValue("useNameSpaceMappingCDA"),
					entries[i].getBooleanValue("isSyncAdapterCDA"),
					
					entries[i].getMultiValue("Hl7_FWChildsCDA")
					);		
			
			adpat.setFeedXdsID(entries[i].getBooleanValue("feedXdsID"));
			adpat.setDummyTokenCfg(MXUADummyTokenCfg.createDummyTokenFromString(entries[i].getStringValue("dummyTokenUsrOrgRoleCDA")));
			checkThreadGroup(adpat);
		} 
		
		
		entries = ConfigProps.getGeneralCfgValue("Spirit-EHR-Adapter", "Spirit-ADT-Adapter");
		
		for (int i = 0; i < entries.length; i++) 
		{
			// ADT adapter: it has no XDS feed, source or consumer connection, passes type value 2,
			// and fixes namespace mapping to true instead of reading it from the config.
			SpiritAdapter adpat = new SpiritAdapter(
					entries[i].getStringValue("Spirit-EHR-AdapterNameADT"),
					entries[i].getStringValue("SndAppNameADT"),
					entries[i].getStringValue("SndFacilityADT"),
					entries[i].getStringValue("ThreadGroupADT"),
					entries[i].getBooleanValue("NotifyFwQueueADT"),
					
					(SpiritHL7ConnectionCfg)DcmDeviceCfg.getInstance().getListHl7Connections().get(entries[i].getStringValue("PixQueryCfgADT")),
					(SpiritHL7ConnectionCfg)DcmDeviceCfg.getInstance().getListHl7Connections().get(entries[i].getStringValue("PixFeedCfgADT")),
					null,
					null,
					null,
					2, // adapter type
					entries[i].getStringValue("AdditionalIDADT"),
					
					entries[i].getMultiValue("Hl7_FWChildsADT"),
					entries[i].getBooleanValue("UseChildsForA28-On-A40ADT"),
					
					entries[i].getBooleanValue("AddChildBeforeOrgMsgADT"),
					entries[i].getBooleanValue("useAdapterSndInfoADT"),
					true, // useNameSpaceMappingADT
					entries[i].getBooleanValue("isSyncAdapterADT")
					);		
			
			checkThreadGroup(adpat);
			
		} 
		
		entries = ConfigProps.getGeneralCfgValue("Spirit-EHR-Adapter", "Spirit-Forward-Adapter");
		
		for (int i = 0; i < entries.length; i++) 
		{
			// Forward adapter: it uses only a PIX feed connection, with no PIX query, no XDS
			// connections and no additional ID. It passes type value 0, uses false for the
			// A28-on-A40 child flag, and fixes namespace mapping to true.
			SpiritAdapter adpat = new SpiritAdapter(
					entries[i].getStringValue("Spirit-EHR-AdapterNameFW"),
					entries[i].getStringValue("SndAppNameFW"),
					entries[i].getStringValue("SndFacilityFW"),
					entries[i].getStringValue("ThreadGroupFW"),
					entries[i].getBooleanValue("NotifyFwQueueFW"),
					
					null,
					(SpiritHL7ConnectionCfg)DcmDeviceCfg.getInstance().getListHl7Connections().get(entries[i].getStringValue("PixFeedCfgFW")),
					null,
					null,
					null,
					
					0, // adapter type
					null, // additional id
					
					entries[i].getMultiValue("Hl7_FWChildsFW"),
					
					false,
					
					entries[i].getBooleanValue("AddChildBeforeOrgMsgFW"),
					entries[i].getBooleanValue("useAdapterSndInfoFW"),
					true, // useNameSpaceMappingFW
					entries[i].getBooleanValue("isSyncAdapterFW")
					);		
			
			checkThreadGroup(adpat);
		} 
		
		entries = ConfigProps.getGeneralCfgValue("Spirit-EHR-Adapter", "Spirit-Query-Adapter");
		
		for (int i = 0; i < entries.length; i++) 
		{
			// The special value "findConnectionByCountry" replaces the lookup with a new
			// SpiritHl7ConnectionCfgRegionMapper. The rule is applied separately to the PIX query
			// and the parent PIX query. Example: PixQueryCfgQ "findConnectionByCountry" and
			// ParentPixQueryCfgQ "hl7A" give a region mapper and the connection registered as
			// "hl7A".
			SpiritHL7ConnectionCfg qCfg = null;
			String qcfgS = entries[i].getStringValue("PixQueryCfgQ");
			if("findConnectionByCountry".equals(qcfgS))
			{
				qCfg = new SpiritHl7ConnectionCfgRegionMapper();
			}
			else
			{
				qCfg = (SpiritHL7ConnectionCfg)DcmDeviceCfg.getInstance().getListHl7Connections().get(qcfgS);	
			}
			
			SpiritHL7ConnectionCfg qPCfg = null;
			qcfgS = entries[i].getStringValue("ParentPixQueryCfgQ");
			if("findConnectionByCountry".equals(qcfgS))
			{
				qPCfg = new SpiritHl7ConnectionCfgRegionMapper();
			}
			else
			{
				qPCfg = (SpiritHL7ConnectionCfg)DcmDeviceCfg.getInstance().getListHl7Connections().get(qcfgS);	
			}
			
			// The PDQ adapter takes the two query connections with separate timeouts, and has no
			// thread group or child forwards.
			SpiritAdapterPDQ adpat = new SpiritAdapterPDQ(
					entries[i].getStringValue("Spirit-EHR-AdapterNameQ"),
					entries[i].getStringValue("SndAppNameQ"),
					entries[i].getStringValue("SndFacilityQ"),
					
					qCfg,
					qPCfg,
					
					entries[i].getBooleanValue("useAdapterSndInfoQ"),
					entries[i].getBooleanValue("parentOnErrorQ"),
					entries[i].getIntValue("PixQueryTimeoutQ"),
					entries[i].getIntValue("ParentPixQueryTimeoutQ"),
					entries[i].getBooleanValue("useTimeoutsOnlyForConnectQ"),
					entries[i].getBooleanValue("forwardIfCountryExists")
					);
			checkThreadGroup(adpat);
		} 

		entries = ConfigProps.getGeneralCfgValue("Spirit-EHR-Adapter", "Spirit-ResendAdapter");
		
		for (int i = 0; i < entries.length; i++) 
		{
			
			// The consumer connection is read as the base type first, so the kind of connection
			// can be checked before the cast to the registry type below.
			SpiritXdsConsumerConnectionCfgBase xdsCons = (SpiritXdsConsumerConnectionCfgBase)DcmDeviceCfg.getInstance().getListXdsConsumerConnections().get(entries[i].getStringValue("XdsConsumerCfgReSnd"));
			
			// A resend adapter may not use an XCA initiating gateway connection, and the load
			// fails with this message if one is configured.
			if(xdsCons != null && xdsCons instanceof SpiritXdsConsumerXcaInitGatewayConnectionCfg)
			{
				throw new Exception("SpiritResendAdapter -> xdsConsumerCfg is a InitGatewayConnection ( not allowed to use InitGw ) !!! change to RegConnection !! cfgInitGw :" + xdsCons);
			}
			
			// Uses separate HL7 and XDS thread groups, and resolves the PIX query database
			// datasource by name through DataSourceCfgs.
			SpiritResendAdapter ada = new SpiritResendAdapter(		
					entries[i].getStringValue("Spirit-ResendAdapterName"),
					
					entries[i].getStringValue("SndAppNameReSnd"),
					entries[i].getStringValue("SndFacilityReSnd"),
					entries[i].getStringValue("ThreadGroupHl7ReSnd"),
					entries[i].getStringValue("ThreadGroupXDSReSnd"),
					
					(SpiritHL7ConnectionCfg)DcmDeviceCfg.getInstance().getListHl7Connections().get(entries[i].getStringValue("PixFeedCfgReSnd")),
					(SpiritHL7ConnectionCfg)DcmDeviceCfg.getInstance().getListHl7Connections().get(entries[i].getStringValue("PixUdpNotCfgReSnd")),
					(BrineZaConnectionCfg)DcmDeviceCfg.getInstance().getListXdsSourceConnections().get(entries[i].getStringValue("XdsSrcCfgReSnd")),
					(SpiritXdsConsumerRegistryConnectionCfg)xdsCons,
					
					entries[i].getStringValue("FilterDomains"),
					entries[i].getStringValue("institutionRplcStr"),
					entries[i].getBooleanValue("setNewHl7LastUpdTime"),
					entries[i].getIntValue("usedRetryMarker"),
					
					DataSourceCfgs.instance().getDsCfgForDsName(entries[i].getStringValue("PixQueryDBDatasource")),
				    entries[i].getStringValue("RemoteRepUrl"),
				    entries[i].getStringValue("dummyTokenUsrOrgRoleXRA"),
				    entries[i].getStringValue("lastUpdDateFilter")
					);						
			
			checkThreadGroup(ada);
		} 
		
		entries = ConfigProps.getGeneralCfgValue("Spirit-EHR-Adapter", "Spirit-Dispatch-Adapter");
		
		for (int i = 0; i < entries.length; i++) 
		{
			// The dispatcher keeps its child HL7 forward domain names. Domains whose ID starts
			// with the auto-dispatch marker are expanded per child system during child linking.
			SpiritAdaNotifyDispatcher adpat = new SpiritAdaNotifyDispatcher(
					entries[i].getStringValue("Spirit-EHR-AdapterNameDispatch"),
					entries[i].getMultiValue("Hl7FwDomChildsDispatch"),
					(SpiritHL7ConnectionCfg)DcmDeviceCfg.getInstance().getListHl7Connections().get(entries[i].getStringValue("PixQueryCfgDispatch")),
					entries[i].getStringValue("NotSendBackToSenderImpl"),
					
					entries[i].getStringValue("SndAppNameDispatch"),
					entries[i].getStringValue("SndFacilityDispatch"),
					
					entries[i].getBooleanValue("isSyncAdapterDispatch"),
					entries[i].getStringValue("usePreviousPixQResultForMsgType")
					);

			checkThreadGroup(adpat);
		} 
		
		
		entries = ConfigProps.getGeneralCfgValue("Spirit-EHR-Adapter", "Spirit-LG-UPD-Adapter");
		
		for (int i = 0; i < entries.length; i++) 
		{
			
			// The LG-UPD adapter takes PDQ query, PIX feed and original-message feed HL7
			// connections plus its own child forward names.
			SpiritAdapterLGUpd adpat = new SpiritAdapterLGUpd(	
					entries[i].getStringValue("Spirit-EHR-AdapterNameLG-UPD"),
					entries[i].getStringValue("SndAppNameLG-UPD"),
					entries[i].getStringValue("SndFacilityLG-UPD"),
					entries[i].getBooleanValue("useAdapterSndInfoLG-UPD"),
					entries[i].getBooleanValue("NotifyFwQueueLG-UPD"),
					entries[i].getStringValue("ThreadGroupLG-UPD"),
					
					(SpiritHL7ConnectionCfg)DcmDeviceCfg.getInstance().getListHl7Connections().get(entries[i].getStringValue("PdqQueryCfgLG-UPD")),
					(SpiritHL7ConnectionCfg)DcmDeviceCfg.getInstance().getListHl7Connections().get(entries[i].getStringValue("PixFeedCfgLG-UPD")),
					(SpiritHL7ConnectionCfg)DcmDeviceCfg.getInstance().getListHl7Connections().get(entries[i].getStringValue("OrgMsgFeedCfgLG-UPD")),
					
					entries[i].getBooleanValue("AddChildBeforeOrgMsgLG-UPD"),
					entries[i].getMultiValue("Hl7_FWChildsLG-UPD"),
					entries[i].getBooleanValue("groupIdsFromPDQLG-UPD"),
					entries[i].getStringValue("UseChildsImpLG-UPD"),
					entries[i].getBooleanValue("isSyncAdapterLG-UPD")
					);		
			
			checkThreadGroup(adpat);
		} 

		// Loads the XDS repository adapter configs after every adapter section above has been
		// registered.
		XdsRepAdapterDispatchUtil.loadXdsRepAdapterCfgs();
	}
	
	
	
	/**
	 * Links each registered adapter to its children by name. Notify adapters get HL7 forward
	 * domains and dispatchers get domains minus auto-dispatch markers. Other adapters get HL7
	 * forwards. An unknown child name, or a child whose forward belongs to the adapter itself,
	 * aborts the load.
	 */
	private static void setAdapterChildHl7FwAndDomainsCfg() throws Exception
	{
		// check if all childs found
		HashMap map = DcmDeviceCfg.getInstance().getListAdapterCfgs();
		HashMap mapHl7Fw = DcmDeviceCfg.getInstance().getListHl7Forward();
		HashMap mapHl7FwDomains = DcmDeviceCfg.getInstance().getListHl7ForwardDomains();
		ArrayList<SpiritAdaNotifyDispatcher> listAutoDispatchAdapters = new ArrayList<SpiritAdaNotifyDispatcher>();
		
		Iterator it = map.keySet().iterator();
		while(it.hasNext())
		{
			String adaName = it.next().toString();
			// Adapters registered through checkThreadGroup are SpiritAdapter instances, which this
			// cast relies on.
			SpiritAdapter ada = (SpiritAdapter) map.get(adaName);
		
			DcmSrvCfgCreator.getSysLog().info("setAdapterChildHl7FwAndDomainsCfg name:" + adaName);
			if(ada instanceof SpiritAdapterNotify)
			{
				DcmSrvCfgCreator.getSysLog().info("setAdapterChildHl7FwAndDomainsCfg ist SpiritAdapterNotify");
				SpiritAdapterNotify adaNot = (SpiritAdapterNotify)ada;
				String[] childAdaNames = adaNot.getChildHl7FwDomainNames();
				// A null or empty child list leaves the adapter's children as they were. Otherwise
				// the array has one resolved domain per name, in configured order.
				if(childAdaNames != null && childAdaNames.length != 0)
				{
					SpiritHl7ForwardDomain[] adaChilds = new SpiritHl7ForwardDomain[childAdaNames.length];
					for(int i = 0; i < childAdaNames.length; i++)
					{
						SpiritHl7ForwardDomain adaCh = (SpiritHl7ForwardDomain)mapHl7FwDomains.get(childAdaNames[i]);
						
						if(adaCh == null)
							throw new Exception("SpiritHl7ForwardDomain '" + childAdaNames[i] + "' for " + adaName + " NOT FOUND !!" );
						
						adaChilds[i] = adaCh;
					}
					
					adaNot.setChildsHl7FwDomains(adaChilds);
				}
			}
			else if(ada instanceof SpiritAdaNotifyDispatcher)
			{
				SpiritAdaNotifyDispatcher adaNot = (SpiritAdaNotifyDispatcher)ada;
				DcmSrvCfgCreator.getSysLog().info("setAdapterChildHl7FwAndDomainsCfg ist SpiritAdaNotifyDispatcher :" + adaNot.getAdapterName());
				
				
				// Example: children ["D1", "AUTO"] where AUTO's domain ID starts with
				// "${AUTO_DISPATCH_TO_CHILDS". D1 becomes a direct child, while AUTO sets the
				// auto-dispatch flag and queues the adapter for expansion.
				String[] childAdaNames = adaNot.getChildHl7FwDomainNames();
				if(childAdaNames != null && childAdaNames.length != 0)
				{
					
					ArrayList<SpiritHl7ForwardDomain> adaDomainChilds = new ArrayList<SpiritHl7ForwardDomain>(); 
					
					for(int i = 0; i < childAdaNames.length; i++)
					{
						SpiritHl7ForwardDomain adaCh = (SpiritHl7ForwardDomain)mapHl7FwDomains.get(childAdaNames[i]);
						
						if(adaCh == null)
							throw new Exception("SpiritHl7ForwardDomain '" + childAdaNames[i] + "' for " + adaName + " NOT FOUND !!" );
						
						// The domain's forward can be null when the domain was configured with
						// "no_hl7_forward", hence the null checks before comparing adapter names.
						if(adaCh.getHl7Fw() != null && adaCh.getHl7Fw().getAdapt() != null && adaCh.getHl7Fw().getAdapt().getAdapterName().equals(adaName))
							throw new Exception("own adapter '" + adaName + "' as child adapter " + adaName + " USED !!" );
						
						if(adaCh.getDomainID().startsWith("${AUTO_DISPATCH_TO_CHILDS"))
						{
							DcmSrvCfgCreator.getSysLog().info("setAdapterChildHl7FwAndDomainsCfg found AUTO_DISPATCH_TO_CHILDS_MARKER for adapter :" + adaNot.getAdapterName());

							adaNot.setHasAutoDispatchToChilds(true);
							
							// An adapter with several marker domains is queued once. The expansion
							// handles all of its markers in one pass.
							if(listAutoDispatchAdapters.contains(adaNot) == false)
								listAutoDispatchAdapters.add(adaNot);
						}
						else
						{
						
							adaDomainChilds.add(adaCh);
						}
					}
					
					// The array holds only the non-marker domains for now.
					// createAutoDispatchToChildsAdapters replaces it later with the expanded list.
					adaNot.setChildsHl7FwDomains(adaDomainChilds.toArray(new SpiritHl7ForwardDomain[adaDomainChilds.size()]));
				}
			}
			else
			{
				// Plain adapters reference HL7 forwards, not domains. A forward whose adapter is
				// the adapter itself is rejected to prevent self-forwarding.
				String[] childAdaNames = ada.getChildHl7FwNames();
				if(childAdaNames != null && childAdaNames.length != 0)
				{
					SpiritHl7Forward[] adaChilds = new SpiritHl7Forward[childAdaNames.length];
					for(int i = 0; i < childAdaNames.length; i++)
					{
						SpiritHl7Forward adaCh = (SpiritHl7Forward)mapHl7Fw.get(childAdaNames[i]);
						
						if(adaCh == null)
							throw new Exception("ChildHl7Forward '" + childAdaNames[i] + "' for " + adaName + " NOT FOUND !!" );
						
						if(adaCh.getAdapt().getAdapterName().equals(adaName))
							throw new Exception("own adapter '" + adaName + "' as child adapter " + adaName + " USED !!" );
						
						adaChilds[i] = adaCh;
					}
					
					ada.setChildHl7fFw(adaChilds);
				}
			}
		}
		
		// The expansion runs after the loop over adapters has ended, so the adapters it registers
		// are added after that iteration is over.
		createAutoDispatchToChildsAdapters(listAutoDispatchAdapters);
	} // end setAdapterChildHl7FwAndDomainsCfg
	
	
	/**
	 * For each queued dispatcher, it walks the configured child domain names again. A regular
	 * domain is kept as is. A marker domain is deep-cloned once per child system of the local
	 * system, and each clone is registered as a new adapter, forward and domain. The result
	 * replaces the dispatcher's children.
	 */
	private static void createAutoDispatchToChildsAdapters(ArrayList<SpiritAdaNotifyDispatcher> listAutoDispatchAdapters) throws Exception
	{
		
		HashMap mapHl7FwDomains = DcmDeviceCfg.getInstance().getListHl7ForwardDomains();
		sysLog.info("createAutoDispatchToChildsAdapters listAutoDispatchAdapters size :" + listAutoDispatchAdapters.size());
		for(int i = 0; i < listAutoDispatchAdapters.size(); i++)
		{
			SpiritAdaNotifyDispatcher dspAda = listAutoDispatchAdapters.get(i);
			sysLog.info("createAutoDispatchToChildsAdapters found DspAdapter :" + dspAda.getAdapterName());
			String[] domsFilter = dspAda.getChildHl7FwDomainNames();
			ArrayList<SpiritHl7ForwardDomain> listNewDomFilters = new ArrayList<SpiritHl7ForwardDomain>();
			
			for(int j = 0; j < domsFilter.length; j++)
			{
				sysLog.info("createAutoDispatchToChildsAdapters found domFilter :" + domsFilter[j]);
				
				SpiritHl7ForwardDomain adaCh = (SpiritHl7ForwardDomain)mapHl7FwDomains.get(domsFilter[j]);
				
				// The same missing-domain and self-reference checks are repeated, because this
				// step resolves the names again rather than reusing the earlier result.
				if(adaCh == null)
					throw new Exception("SpiritHl7ForwardDomain '" + domsFilter[j] + "' for " + dspAda.getAdapterName() + " NOT FOUND !!" );
				
				if(adaCh.getHl7Fw() != null && adaCh.getHl7Fw().getAdapt() != null && adaCh.getHl7Fw().getAdapt().getAdapterName().equals(dspAda.getAdapterName()))
					throw new Exception("own adapter '" + dspAda.getAdapterName() + "' as child adapter " + dspAda.getAdapterName() + " USED !!" );
				
				if(adaCh.getDomainID().startsWith("${AUTO_DISPATCH_TO_CHILDS"))
				{
					DcmSrvCfgCreator.getSysLog().info("createAutoDispatchToChildsAdapters found AUTO_DISPATCH_TO_CHILDS_MARKER for adapter :" + dspAda.getAdapterName() + ", and domain :" + domsFilter[j]);

					// A deep clone copies the whole domain, forward, adapter and connection graph,
					// so renaming a clone or changing its host does not touch the template or the
					// other clones.
					Cloner cloner = new Cloner();

					// With no child systems, a marker domain contributes nothing, and the
					// dispatcher ends up with only its regular domains.
					ArrayList<SystemDto> listChildSystems = SpiritSysManag.getInstance().getLocalSystemDto().getChildsInMem();
					sysLog.info("createAutoDispatchToChildsAdapters found '" + listChildSystems.size() + "' child systems for local system :" + SpiritSysManag.getInstance().getLocalSystemDto().getName());
					
					for(int k = 0; k < listChildSystems.size(); k++)
					{
						SpiritHl7ForwardDomain fwDomNew = (SpiritHl7ForwardDomain)cloner.deepClone(adaCh);
						
						SystemDto childSystem  = listChildSystems.get(k);
						
						// A child system whose domain list string is blank is skipped, so it gets
						// no forward, adapter or domain.
						String domFilter =  childSystem.listChildDomainsAsString();
						sysLog.info("cfgDispatDomainForSystem new DomainFilter :" + domFilter + " / new hostname :" + childSystem.getHost());
						
						if(domFilter.trim().length() == 0)
						{
							sysLog.info("cfgDispatDomainForSystem domFilter is empty ... do not add ");
						}
						else
						{
							// Example: dispatcher "DSP", child "S1" on host "h1" gives domain
							// "DSP-DF-S1", forward "DSP-FW-S1" and adapter "DSP-ADA-S1". The
							// adapter's PIX feed connection then points to h1, and the domain ID
							// is the child's domain list string.
							fwDomNew.setDomainID(domFilter);
							fwDomNew.setName(dspAda.getAdapterName() + "-DF-" + childSystem.getName());
							fwDomNew.getHl7Fw().setHl7ForwardName(dspAda.getAdapterName() + "-FW-" + childSystem.getName());
							fwDomNew.getHl7Fw().getAdapt().setAdapterName(dspAda.getAdapterName() + "-ADA-" + childSystem.getName());
							fwDomNew.getHl7Fw().getAdapt().getPixFeedCfg().getHl7Conn().setHL7Hostname(childSystem.getHost());
							
							// The thread-group placeholder is replaced with the child's OID.
							// Example: "fq-${FQ_THREAD_GR_SYS_OID_FOR_DSP_CHILD}" with OID "1.2.3"
							// becomes "fq-1.2.3", which gives each child its own group name.
							if(fwDomNew.getHl7Fw().getAdapt().getThreadGroup().indexOf("${FQ_THREAD_GR_SYS_OID_FOR_DSP_CHILD}") != -1)
							{
								sysLog.info("cfgDispatDomainForSystem found ${FQ_THREAD_GR_SYS_OID_FOR_DSP_CHILD}, rplc with :" + childSystem.getOid());
								fwDomNew.getHl7Fw().getAdapt().setThreadGroup(
										fwDomNew.getHl7Fw().getAdapt().getThreadGroup().replace("${FQ_THREAD_GR_SYS_OID_FOR_DSP_CHILD}", childSystem.getOid())
										);
							} 
							
							
							sysLog.info("cfgDispatDomainForSystem used ThreadGr " + fwDomNew.getHl7Fw().getAdapt().getThreadGroup());
							// The new adapter, domain and forward are registered under their new
							// names so that they can be looked up like configured ones.
							DcmDeviceCfg.getInstance().addToListAdapters(fwDomNew.getHl7Fw().getAdapt().getAdapterName(), fwDomNew.getHl7Fw().getAdapt());
							DcmDeviceCfg.getInstance().addToListHl7ForwardDomains(fwDomNew.getName(), fwDomNew);
							DcmDeviceCfg.getInstance().addToListHL7Forward(fwDomNew.getHl7Fw().getHl7ForwardName(), fwDomNew.getHl7Fw());
							listNewDomFilters.add(fwDomNew);
						}
						
					} // next k				

				} // end if auto dispatch
				else
				{
					listNewDomFilters.add(adaCh);
				}
				
			} // next j
			
			// Replaces the marker-free array set during child linking with the regular domains
			// plus the per-child clones, in configured order.
			dspAda.setChildsHl7FwDomains(listNewDomFilters.toArray(new SpiritHl7ForwardDomain[listNewDomFilters.size()]));
			
		} // next i
		
	}
	
	
	/**
	 * Called for every adapter that setAdapterCfg builds. The registry it fills is what
	 * setHl7FwCfg and setAdapterChildHl7FwAndDomainsCfg later read by adapter name.
	 */
	private static void checkThreadGroup(SpiritAdapter adpat) throws Exception
	{
		// registers the adapter in the device cfg
		DcmDeviceCfg.getInstance().addToListAdapters(adpat.getAdapterName(), adpat);
	}
	
	
	
	
	
	/**
	 * Builds an Hl7FsImporter from each SpiritHL7-FS-Import entry and registers it, unless it is
	 * bound to another host.
	 */
	private static void setHl7FsImporters() throws Exception
	{
		ConfigEntry[] entries = ConfigProps.getGeneralCfgValue("SpiritHL7-FS-Import", "SpiritHL7-FS-Import");
		
		for (int i = 0; i < entries.length; i++) 
		{
			// The backup directory is optional. A null or empty value leaves it null, while the
			// import and the success and failure directories are always turned into File objects.
			String s = entries[i].getStringValue("BackUpDir");
			File backUpDir = null;
			
			if(s != null && s.length() > 0)
				backUpDir = new File(s);
			
			
			Hl7FsImporter cfg = new Hl7FsImporter( 
					entries[i].getStringValue("Hl7FsImportName"), 
					entries[i].getIntValue("Hl7FsImportScanTimeSec"),
					new File(entries[i].getStringValue("Hl7FsImportDir")), 
					new File(entries[i].getStringValue("AcDirSuccess")), 
					new File(entries[i].getStringValue("AcDirFailed")),
					backUpDir,
					entries[i].getStringValue("CheckTimeForOldMsg"), 
					entries[i].getStringValue("WarnIfMsgOlder"), 
					entries[i].getBooleanValue("DeleteMsgsIFOlder"), 
					entries[i].getBooleanValue("sortAsc"), 
					entries[i].getStringValue("sortFilesBy"));
			
			// The hostname value passes through CfgMapper.rplc before the comparison. A blank
			// result means the importer is registered on this host whatever its name.
			String hostname = CfgMapper.rplc(entries[i].getStringValue("hostname"));
			
			if(hostname != null && hostname.trim().length() > 0)
			{
				// Example: hostname "nodeB" on a machine named "nodeA" logs the skip and goes to
				// the next entry. "NODEA" on "nodeA" matches, because case is ignored.
				if(DcmDeviceCfg.getHostname().equalsIgnoreCase(hostname) == false)
				{
					DcmSrvCfgCreator.getSysLog().info("no start of FSImporter >" + cfg.getName() + " on host >" + hostname);
					continue;
				}
			}
			
			DcmDeviceCfg.getInstance().addToListHl7FsImporter(cfg.getHl7FsImportName(), cfg);
		} 
		
	} // end setHl7FsImporters
	
	
	/**
	 * Builds one SpiritHl7ForwardDomain per SpiritHL7-Forward-Domain entry and registers it by
	 * name. It must run after setHl7FwCfg, because it looks up forwards by name.
	 */
	private static void setHl7FwDomainCfg() throws Exception
	{
		ConfigEntry[] entries = ConfigProps.getGeneralCfgValue("SpiritHL7-Forward", "SpiritHL7-Forward-Domain");
		
		for (int i = 0; i < entries.length; i++) 
		{
			String Hl7_FwDom_Name = entries[i].getStringValue("Hl7_FwDom_Name");
			String domainID = entries[i].getStringValue("domainID");
			
			String usedHl7Forward = entries[i].getStringValue("UsedHl7Forward");
			DcmSrvCfgCreator.getSysLog().debug("setHl7FwDomainCfg usedHl7Forward >" + usedHl7Forward);
			
			
			SpiritHl7Forward fw = null;
			// "no_hl7_forward" gives a domain with a null forward. Any other name must be a
			// registered forward, or the load fails.
			if(!"no_hl7_forward".equals(usedHl7Forward))
			{
				fw = DcmDeviceCfg.getInstance().getHl7Forward(usedHl7Forward);
				if(fw == null)
					throw new Exception("UsedHl7Forward not found >" + usedHl7Forward +" in SpiritHL7-Forward-Domain cfg:  " + Hl7_FwDom_Name);
			}
			
			SpiritHl7ForwardDomain fwDom = new SpiritHl7ForwardDomain(domainID, Hl7_FwDom_Name, fw, null);
			DcmDeviceCfg.getInstance().addToListHl7ForwardDomains(Hl7_FwDom_Name, fwDom);
		} // next entry
	
	} // end setHl7FwDomainCfg
	
	
	
	/**
	 * Builds each SpiritHL7-Forward entry with its adapter, validator, MDM-XDS mapper and HL7 v2
	 * code map. It registers the forward by name, and also once for each message type under its
	 * HL7 connection.
	 */
	private static void setHl7FwCfg() throws Exception
	{
		ConfigEntry[] entries = ConfigProps.getGeneralCfgValue("SpiritHL7-Forward", "SpiritHL7-Forward");
		
		for (int i = 0; i < entries.length; i++) 
		{
			// valid & MDM-Map & Fw
			String valid = entries[i].getStringValue("UsedValidator");
			Hl7ValidationCfg validator = Hl7ValidationReader.getValidationCfg(valid);
			
			// A validator name is treated as set only when it is non-empty and not "no-validator".
			// A set name that the reader does not know fails the load.
			if((valid != null && valid.length() > 0) && (validator == null) && (!"no-validator".equals(valid)))
			{
				throw new Exception("used hl7 validator not found >" + valid);	
			}
			
			valid = entries[i].getStringValue("UsedMdmXdsMapper");
			MdmToXdsMapCfg mapper = MdmXdsMappingReader.getMappingCfg(valid);
			
			// The same rule applies to the MDM-XDS mapper, with "no-mapping" as the opt-out value.
			if(valid != null && valid.length() > 0 && mapper == null && (!"no-mapping".equals(valid)))
			{
				throw new Exception("UsedMdmXdsMapper not found >" + valid);	
			}
			
			valid = entries[i].getStringValue("UsedHl7V2Mapping");
			CodeMap cm = null;
			// For the code map, only null and "no-mapping" skip the lookup. Every other value must
			// name an existing code map.
			if(valid != null && !"no-mapping".equals(valid))
				{
					cm = HL7CodeMapper.instance().getMapper().getCodeMap(valid);
				if(cm  == null)
				{
					throw new Exception("UsedHl7V2Mapping not found >" + valid);	
						}
			}
			
			SpiritHl7Forward hl7Fw = new SpiritHl7Forward(
					entries[i].getStringValue("Hl7_Fw_Name"), 
					entries[i].getStringValue("IF_HL7_Connection"),
					entries[i].getStringValue("IF_HL7_MSG_Type"),
					(SpiritAdapter)DcmDeviceCfg.getInstance().getListAdapterCfgs().get(entries[i].getStringValue("UsedAdapter")),
					validator,
					mapper,
					cm
					);
			
			DcmDeviceCfg.getInstance().addToListHL7Forward(hl7Fw.getHl7ForwardName(), hl7Fw);
			
			// map for FW
			String[] stra = hl7Fw.getHl7MsgType().split(",");
			for(int j = 0; j < stra.length; j++)
			{
				DcmDeviceCfg.getInstance().addToListHl7ForwardMap(hl7Fw.getHl7Connection(), stra[j], hl7Fw);	
			}
		} // next entry

	} // end setHl7FwCfg
	
	
	
	private static void setIOCMSettings(Configuration config) throws Exception
	{	
		
	}



	/**
	 * Registers four built-in lossless roles under fixed names, then the three configured roles
	 * CompressRole1 to CompressRole3.
	 */
	private static void setCompressSettings(Configuration deviceConfig) throws Exception
	{
		DcmDeviceCfg.getInstance().addToListCompressRoleCfg("All_14Lossless", CompressRole.createAll_14Lossless());
		DcmDeviceCfg.getInstance().addToListCompressRoleCfg("All_2000Lossless", CompressRole.createAll_2000Lossless());
		DcmDeviceCfg.getInstance().addToListCompressRoleCfg("All_Lossless", CompressRole.createAll_Lossless());
		DcmDeviceCfg.getInstance().addToListCompressRoleCfg("ALL_LSLossless", CompressRole.createALL_LSLossless());
		
		addCompressRole("CompressRole1");
		addCompressRole("CompressRole2");
		addCompressRole("CompressRole3");
	}
	
	 
	/**
	 * WadoCfg reads its own values from the configuration. Its socket factory and connect settings
	 * are added later by setWadoNWCSettings.
	 */
	private static void setWadoSettings(Configuration deviceConfig) throws Exception
	{
		WadoCfg wadoCfg = new WadoCfg();	
		wadoCfg.setWadoSettings(deviceConfig);
		
		DcmDeviceCfg.getInstance().setWadoCfg(wadoCfg);
	}
	
	
	/**
	 * WadoNWCSettings are networkConnection settings 
	 * needs to be call after dcm server started ( classes must exits in registry)
	 */
	public static void setWadoNWCSettings() throws Exception
	{
		// The move destination AET comes from the WADO config loaded earlier, so setWadoSettings
		// must have run before this method.
		String moveDst = DcmDeviceCfg.getInstance().getWadoCfg().getMoveDst();
		sysLog.info("try to get WadoNWCSettings for moveDst :" + moveDst);
		
		DcmSrv srv = TMEDDicomService.getInstance().getDcmSrvForAet(moveDst);
		// If no running DICOM service has the move destination AET, WADO gets a new default socket
		// factory and default connect settings instead of failing.
		if(srv == null)
		{
			sysLog.warn("found NO NO NO WadoDcmNWCSettings for moveDst :" + moveDst + ", use default ...");
			DcmDeviceCfg.getInstance().getWadoCfg().setDcmSrvSocketFac(new DcmSrvSocketFac());
			DcmDeviceCfg.getInstance().getWadoCfg().setJallaTroSettings(new JallaTroSettings());
		}
		else
		{
			sysLog.info("found WadoDcmNWCSettings " + srv.getDcmSrvCfg().getConnectionName() + ", for moveDst :" + moveDst);
			// Otherwise WADO reuses the socket factory and connect settings of the matching DICOM
			// service.
			DcmDeviceCfg.getInstance().getWadoCfg().setDcmSrvSocketFac(srv.getDcmSrvCfg().getDcmSrvSocketFac());
			DcmDeviceCfg.getInstance().getWadoCfg().setJallaTroSettings(srv.getDcmSrvCfg().getConnectSettings());
		}
	}
	
	
	
	/**
	 * QueryConfig fills itself from the configuration, and the result replaces the query config in
	 * DcmDeviceCfg.
	 */
	private static void setQuerySettings(Configuration deviceConfig) throws ConfigurationException
	{
		QueryConfig queryCfg = new QueryConfig();	
		queryCfg.setQueryConfig(deviceConfig);
			
		DcmDeviceCfg.getInstance().setQueryCfg(queryCfg);
	}

	
	/**
	 * Reads the WebServices / MwlService node from the static field rather than the parameter.
	 * Both are the same object when called from loadDcmServiceCfg.
	 */
	private static void setMwlWebServiceSettings(Configuration deviceConfig) throws Exception
	{
		ConfigEntry[] cfgE = additionalDeviceConfig.getConfigNode(new String[]{"WebServices","MwlService"}).getConfigEntries(); 
		
		for (int i = 0; i < cfgE.length; i++) 
		{
			MwlWebServiceConfig mwlConfig = new MwlWebServiceConfig();
			mwlConfig.setMwlWebServiceConfig(cfgE[i]);
			
			DcmDeviceCfg.getInstance().addToListMwlWebServicesConfig(mwlConfig.getConfigName(), mwlConfig);
		}
	}
	

	/**
	 * Registers one MoveWebServiceConfig per WebServices / MoveService entry under its config
	 * name. Like the MWL step, it reads the static field.
	 */
	private static void setMoveWebServiceSettings(Configuration deviceConfig) throws Exception
	{
		ConfigEntry[] cfgE = additionalDeviceConfig.getConfigNode(new String[]{"WebServices","MoveService"}).getConfigEntries(); 
	  
		for (int i = 0; i < cfgE.length; i++) 
		{
			MoveWebServiceConfig moveConfig = new MoveWebServiceConfig();
			moveConfig.setMoveWebServiceConfig(cfgE[i]);
			
			DcmDeviceCfg.getInstance().addToListMoveWebServicesConfig(moveConfig.getConfigName(), moveConfig);
		}
	}


	/**
	 * Builds a compression role from its name and default transfer syntax, then adds one
	 * transfer-syntax override per entry that has a UsedSopClass key.
	 */
	private static void addCompressRole(String whatRole) throws Exception
	{
		CompressRole cR1 = new CompressRole(
				additionalDeviceConfig.getStringValue("CompressRoles", whatRole, "CompressRoleName"),
				additionalDeviceConfig.getStringValue("CompressRoles", whatRole, "DefTsx")
				);

		ConfigEntry[] cfgE = additionalDeviceConfig.getConfigEntriesContainingConfigElementWithKey(
				new String[]{"CompressRoles", whatRole}, "UsedSopClass");
		
		for (int i = 0; i < cfgE.length; i++) 
		{	
			// Each override maps the entry's UsedSopClass to its UsedTsx.
			cR1.setCompressTsxFor (cfgE[i].getStringValue("UsedSopClass"), cfgE[i].getStringValue("UsedTsx"));
		}
		
		DcmDeviceCfg.getInstance().addToListCompressRoleCfg(cR1.getCompressRoleName(), cR1);
	}
	
	
	
	/**
	 * Registers one connect config per NetworkSettings / ConnectionConfig entry under its config
	 * name. Forward groups and the image-to-KOS and image-to-IAN steps look these up later.
	 */
	private static void setConnectSettings(Configuration additionalDeviceConfig) throws Exception
	{
		ConfigEntry[] cfgE = additionalDeviceConfig.getConfigNode(new String[]{"NetworkSettings", "ConnectionConfig"}).getConfigEntries(); 
		
		for (int i = 0; i < cfgE.length; i++) 
		{
			JallaTroSettings connectSettings = new JallaTroSettings();
			connectSettings.setConnectSettings(cfgE[i]);
			
			DcmDeviceCfg.getInstance().addToListJallaTroSettings(connectSettings.getConnectionConfigName(), connectSettings);
		}
	}
	
	
	/**
	 * Registers one MoveSettings per AeSettings / MoveConfig entry under its config name.
	 */
	private static void setMoveSettings(Configuration additionalDeviceConfig) throws Exception
	{
		ConfigEntry[] cfgE = additionalDeviceConfig.getConfigNode(new String[]{"AeSettings", "MoveConfig"}).getConfigEntries(); 
		
		for (int i = 0; i < cfgE.length; i++) 
		{
			MoveSettings settings = new MoveSettings();
			settings.setMoveSettings(cfgE[i]);
			
			DcmDeviceCfg.getInstance().addToListMoveSettings(settings.getMoveConfigName(), settings);
		}
	}
	
	/**
	 * Registers one StoreSettings per AeSettings / StoreConfig entry under its config name.
	 */
	private static void setStoreSettings(Configuration additionalDeviceConfig) throws Exception
	{
		ConfigEntry[] cfgE = additionalDeviceConfig.getConfigNode(new String[]{"AeSettings", "StoreConfig"}).getConfigEntries(); 
		
		for (int i = 0; i < cfgE.length; i++) 
		{
			StoreSettings settings = new StoreSettings();
			settings.setStoreSettings(cfgE[i]);
			
			DcmDeviceCfg.getInstance().addToListStoreSettings(settings.getStoreConfigName(), settings);
		}
	}
	
	
	/**
	 * Registers one StgCmtSettings per AeSettings / StgCmtConfig entry under its config name.
	 */
	private static void setStgCmtSettings(Configuration additionalDeviceConfig) throws Exception
	{
		ConfigEntry[] cfgE = additionalDeviceConfig.getConfigNode(new String[]{"AeSettings", "StgCmtConfig"}).getConfigEntries(); 
		
		for (int i = 0; i < cfgE.length; i++) 
		{
			StgCmtSettings settings = new StgCmtSettings();
			settings.setStgCmtSettings(cfgE[i]);
			
			DcmDeviceCfg.getInstance().addToListStgCmtSettings(settings.getStgCmtConfigName(), settings);
		}
			
	}
	
	

	/**
	 * @param additionalDeviceConfig
	 * @throws Exception
	 */
	private static void setDomainSettings(Configuration additionalDeviceConfig) throws Exception {
		// One PixDomainSettings per PacsPixConnections / PixConnections entry, registered under
		// its PIX connection name.
		ConfigEntry[] cfgE = additionalDeviceConfig.getConfigNode(new String[]{"PacsPixConnections", "PixConnections"}).getConfigEntries(); 
		
		for (int i = 0; i < cfgE.length; i++) 
		{
			PixDomainSettings pixDomainSettings = new PixDomainSettings();
			pixDomainSettings.setPixDomainSettings(cfgE[i]);
			
			DcmDeviceCfg.getInstance().addToListPixDomainSettings(pixDomainSettings.getPixConnectionName(), pixDomainSettings);
		}
	}

	
	
	
	/**
	 * Registers one SSL config per NetworkSettings / SSLConfig entry under its name. It must run
	 * before every step that resolves UsedSSLConfig.
	 */
	private static void setSSLSettings(Configuration additionalDeviceConfig) throws Exception
	{
		ConfigEntry[] cfgE = additionalDeviceConfig.getConfigNode(new String[]{"NetworkSettings", "SSLConfig"}).getConfigEntries(); 
		
		for (int i = 0; i < cfgE.length; i++) 
		{
			DcmSSLSettings sslSettings = new DcmSSLSettings();
			sslSettings.setSSLSettings(cfgE[i]);
			
			DcmDeviceCfg.getInstance().addToListDcmSSLSettings(sslSettings.getSSLConfigName(), sslSettings);
		}
	}
	
	
	private static void setForwardNonBlockingErrors(Configuration additionalDeviceConfig) throws Exception
	{
		// Both load variants call this method, so non-blocking forward errors exist in
		// forward-only mode too.
		ConfigEntry[] cfgE = additionalDeviceConfig.getConfigNode(new String[]{"Forward", "NonBlockingErrors"}).getConfigEntries(); 
		System.out.println("setForwardNonBlockingErrors ............. " + cfgE);
		System.out.println("setForwardNonBlockingErrors ............. " + cfgE.length);
		
		for (int i = 0; i < cfgE.length; i++) 
		{
			// Each error keeps its name, the error text and its handling type, and is registered
			// under its name.
			NonBlockingForwardError nonBlockError = new NonBlockingForwardError(
					cfgE[i].getStringValue("nonBlockingErrorName"),
					cfgE[i].getStringValue("nonBlockingError"),
					cfgE[i].getStringValue("errorHandlingType"));

			DcmDeviceCfg.getInstance().addToListNonBlockingForwardErrors(
					nonBlockError.getNonBlockingErrorName(), nonBlockError);
		}
	}
	
	
	/**
	 * Builds the store forward groups. Connect config is required, and SSL is optional with
	 * "no_ssl" or an empty value meaning none.
	 */
	private static void setForwardGroups(Configuration additionalDeviceConfig) throws Exception
	{
		ConfigEntry[] cfgE = additionalDeviceConfig.getConfigNode(new String[]{"Forward", "StoreForwardGroups"}).getConfigEntries(); 
		
		for (int i = 0; i < cfgE.length; i++) 
		{
			String connectConfigName =  cfgE[i].getStringValue("UsedConnectConfig");
			JallaTroSettings connectSettings =   DcmDeviceCfg.getInstance().getConnectCfg(connectConfigName);
			if(connectSettings == null)
				throw new Exception("DcmSrvCfgLoader setForwardGroups UsedConnectConfig not found >" + connectConfigName);
			
			DcmSSLSettings sslSettings  = null;
			String sslConfigName =  cfgE[i].getStringValue("UsedSSLConfig");
			if(sslConfigName != null && sslConfigName.length() > 0  && !sslConfigName.equals("no_ssl"))
			{
				sslSettings =   DcmDeviceCfg.getInstance().getSSLCfg(sslConfigName);
				if(sslSettings == null)
					throw new Exception("DcmSrvCfgLoader setForwardGroups UsedSSLConfig not found >" + sslConfigName);
			}
			
			// The group is created without a name. setForwardGroupSettings takes the name and
			// other values from the entry, and the group is then registered under that name.
			StoreForwardGroupCfg foGr = new StoreForwardGroupCfg(null, false);
			foGr.setForwardGroupSettings(cfgE[i], connectSettings, sslSettings);
			
			DcmDeviceCfg.getInstance().addToListStoreForwardGroups(foGr.getGroupName(), foGr);
		}
	}
	
	
	/**
	 * Same connect and SSL rules as the store forward groups, applied to Forward /
	 * RetrieveForwardGroups entries, which are registered as RetrieveForwardGroupCfg.
	 */
	private static void setRetrieveForwardGroups(Configuration additionalDeviceConfig) throws Exception
	{
		ConfigEntry[] cfgE = additionalDeviceConfig.getConfigNode(new String[]{"Forward", "RetrieveForwardGroups"}).getConfigEntries(); 
		
		for (int i = 0; i < cfgE.length; i++) 
		{
			String connectConfigName =  cfgE[i].getStringValue("UsedConnectConfig");
			JallaTroSettings connectSettings =   DcmDeviceCfg.getInstance().getConnectCfg(connectConfigName);
			if(connectSettings == null)
				throw new Exception("DcmSrvCfgLoader setForwardGroups UsedConnectConfig not found >" + connectConfigName);
			
			DcmSSLSettings sslSettings  = null;
			String sslConfigName =  cfgE[i].getStringValue("UsedSSLConfig");
			if(sslConfigName != null && sslConfigName.length() > 0  && !sslConfigName.equals("no_ssl"))
			{
				sslSettings =   DcmDeviceCfg.getInstance().getSSLCfg(sslConfigName);
				if(sslSettings == null)
					throw new Exception("DcmSrvCfgLoader setForwardGroups UsedSSLConfig not found >" + sslConfigName);
			}
			
			RetrieveForwardGroupCfg foGr = new RetrieveForwardGroupCfg();
			foGr.setRetrieveForwardGroupSettings(cfgE[i], connectSettings, sslSettings);
			
			DcmDeviceCfg.getInstance().addToListRetrieveForwardGroups(foGr.getGroupName(), foGr);
		}
	}
	
	
	/**
	 * Registers one ScnWebServiceConfig per WebServices / ScnService entry under its config name.
	 */
	private static void setScnWebservices(Configuration additionalDeviceConfig) throws Exception
	{
		ConfigEntry[] cfgE = additionalDeviceConfig.getConfigNode(new String[]{"WebServices","ScnService"}).getConfigEntries();
		
		for (int i = 0; i < cfgE.length; i++) 
		{
			ScnWebServiceConfig scnConfig = new ScnWebServiceConfig();
			scnConfig.setScnWebServiceConfig(cfgE[i]);
			
			DcmDeviceCfg.getInstance().addToListScnWebServicesConfig(scnConfig.getConfigName(), scnConfig);
		}
	}
	
	
	/**
	 * Registers one MppsWebServiceConfig per WebServices / MppsService entry under its config
	 * name.
	 */
	private static void setMppsWebservices(Configuration additionalDeviceConfig) throws Exception
	{
		ConfigEntry[] cfgE = additionalDeviceConfig.getConfigNode(new String[]{"WebServices","MppsService"}).getConfigEntries();
		
		for (int i = 0; i < cfgE.length; i++) 
		{
			MppsWebServiceConfig mppsConfig = new MppsWebServiceConfig();
			mppsConfig.setMppsWebServiceConfig(cfgE[i]);
			
			DcmDeviceCfg.getInstance().addToListMppsWebServicesConfig(mppsConfig.getConfigName(), mppsConfig);
		}
	}
	
	
	
	
	
	
	/**
	 * load all mapping cfgs, groups and maps it into the device cfg
	 * @param additionalDeviceConfig
	 * @throws Exception
	 */
	private static void setMappingSettings(Configuration additionalDeviceConfig) throws Exception 
	{
		// Tag mappings are registered first, because the groups below reference them by name.
		ConfigEntry[] cfgE = additionalDeviceConfig.getConfigNode(new String[]{"DsMapping", "DsTagMapping"}).getConfigEntries(); 
		
		for (int i = 0; i < cfgE.length; i++) 
		{
			// A blank tag filter gives a mapping with a null filter. A non-blank one is parsed
			// into a DsFilter.
			String dsTagMappingFilter = cfgE[i].getStringValue("DsTagMappingFilter");
			DcmDeviceCfg.getInstance().addToListMappingTagCfg(
					cfgE[i].getStringValue("DsTagMappingName"),
					new DsMappingTagCfg(
							cfgE[i].getStringValue("DsTagMappingName"),
							cfgE[i].getBooleanValue("beforeWriteToDisc"),
							cfgE[i].getStringValue("mappingMethod"),
							cfgE[i].getStringValue("tagFrom"),
							cfgE[i].getStringValue("tagTo"),
							cfgE[i].getStringValue("methodCfgDelim"),
							dsTagMappingFilter != null && dsTagMappingFilter.trim().length() > 0 ? new DsFilter(dsTagMappingFilter) : null
							)
				);
		}
		
		
		// Unlike tag mappings, a group always gets a DsFilter built from its filter value.
		cfgE = additionalDeviceConfig.getConfigNode(new String[]{"DsMapping", "DsMappingGrroup"}).getConfigEntries(); 
		
		for (int i = 0; i < cfgE.length; i++) 
		{
			DsMappingGroupCfg grMapCfg = new DsMappingGroupCfg(
					cfgE[i].getStringValue("DsMappingGroupName"),
					new DsFilter(cfgE[i].getStringValue("DsMappingGroupFilter"))
					);
			
			String[] mappingTags = cfgE[i].getMultiValue("DsTagMappings");
			// Every referenced tag mapping must exist. Example: DsTagMappings ["m1", "m2"] with
			// only m1 defined fails the load on m2.
			for (int j = 0; j < mappingTags.length; j++) 
			{
				DsMappingTagCfg dsMappingTag = DcmDeviceCfg.getInstance().getMappingTagCfg(mappingTags[j]);
				if(dsMappingTag == null)
					throw new Exception("DcmSrvCfgLoader setMappingSettings dsMappingTag not found >" + mappingTags[j]);
				grMapCfg.addDsTagMapping(dsMappingTag);
			}
			
			DcmDeviceCfg.getInstance().addToListMappingGroupCfg(grMapCfg.getDsFitlerGrName(), grMapCfg);
		} // next
		
		System.out.println("MAPPING GROUPS :" + DcmDeviceCfg.getInstance().getListMappingGrConfig());
		
	} // end setMappingSettings
	
	
	
	
	
	
	/**
	 * Creates or extends one DcmSrvCfg per network connection common name of this AE. When the
	 * host filter is on, connections on other hosts are skipped with a log line.
	 */
	private static void addToDcmSrvList(DicomNetworkAE nwae, boolean reload, boolean onlyAddMatchingHosts) throws Exception  {
		HashMap mapCheckAets = new HashMap();
		DicomNetworkConnection[] nwc =  nwae.getNetworkConnectionList();
		for (int i = 0; i < nwc.length; i++) 
		{
			// The comparison uses the translated connection host name and ignores case.
			if(onlyAddMatchingHosts && (hostName.equalsIgnoreCase(nwc[i].getDicomHostnameTranslated()) == false))
			{
				DcmSrvCfgCreator.getSysLog().info("hostName != nwc.getDicomHostname " + hostName + " / " + nwc[i].getDicomHostnameTranslated() );
			}
			else
			{
				
				// The first AE on a connection creates its DcmSrvCfg. Example: AEs "ARCH1" and
				// "ARCH2" both on connection "cn-104": ARCH1 creates the entry and ARCH2 is added
				// to it through addNetworkAE.
				DcmSrvCfg dcmSrvCfg = (DcmSrvCfg)DcmDeviceCfg.getInstance().getListDcmSrv().get(nwc[i].getCN());
				if(dcmSrvCfg == null)
				{
					dcmSrvCfg = new DcmSrvCfg(
							nwc[i], nwae, 
							DeviceName, 
							reload, 
							isNewCfg
							);
					DcmDeviceCfg.getInstance().getListDcmSrv().put(nwc[i].getCN(), dcmSrvCfg);
					
					mapCheckAets.put(hostName + nwae.getDicomAETitle(), nwc[i].getDicomPort() + "");
				}
				else
				{
					dcmSrvCfg.addNetworkAE(nwae, DeviceName, reload);
				}
			}
			
		} // next index
		
	} // end addToDcmSrvList
	
	
	
	
	/**
	 * Stores the General / Log values in DcmDeviceCfg, then applies them to the audit logger and
	 * audit trailer of the device and of "SpiritXdsRepAdapter". It reads the static config field,
	 * so it must not run before that field is set.
	 */
	public static void preSetLogLevel() throws Exception
	{
		DcmDeviceCfg.getInstance().setSendAuditTrails(
				additionalDeviceConfig.getBooleanValue("General", "Log", "SendAuditTrails"));
		
		// Level.parse accepts a level name such as "FINE" or an integer value, and throws
		// IllegalArgumentException for anything else, which fails the load.
		DcmDeviceCfg.getInstance().setLogLevel(
				Level.parse(additionalDeviceConfig.getStringValue("General", "Log","LogLevel"))
				);

		DcmDeviceCfg.getInstance().setLogMaxMsgLen(
				additionalDeviceConfig.getIntValue("General", "Log", "MaxMsgLen"));
		DcmDeviceCfg.getInstance().setDumpLogs(
				additionalDeviceConfig.getBooleanValue("General", "Log", "dumpLogs"));
		
		AuditLogger logger = LogFactory.getAuditLogger(DeviceName);
		LogFactory.getAuditTrailer(DeviceName).setLevel(DcmDeviceCfg.getInstance().getLogLevel());
		logger.setPrintOutput(DcmDeviceCfg.getInstance().isDumpLogs());
		
		logger.setLevel(DcmDeviceCfg.getInstance().getLogLevel());
		logger.setMaxSize(DcmDeviceCfg.getInstance().getLogMaxMsgLen());
		logger.setPrintOutput(DcmDeviceCfg.getInstance().isDumpLogs());
		
		logger = LogFactory.getAuditLogger("SpiritXdsRepAdapter");
		LogFactory.getAuditTrailer("SpiritXdsRepAdapter").setLevel(DcmDeviceCfg.getInstance().getLogLevel());
		logger.setPrintOutput(DcmDeviceCfg.getInstance().isDumpLogs());
		
		logger.setLevel(DcmDeviceCfg.getInstance().getLogLevel());
		logger.setMaxSize(DcmDeviceCfg.getInstance().getLogMaxMsgLen());
		logger.setPrintOutput(DcmDeviceCfg.getInstance().isDumpLogs());
		
	} // end preSetLogLevel
	
	
	
	/**
	 * load general and store settings
	 * @throws Exception
	 */
	 public static void setDcmDeviceSettings() throws Exception
	 {
		 
		 // The DefaultBehaviorOnError value becomes the reader's default error with the
		 // description "default".
		 String defaultParseErrBehavior = additionalDeviceConfig.getStringValue("General", "StoreParseErrors", "DefaultBehaviorOnError");
		 DatasetToDefFieldReader.setDefaultReaderError(new ReaderError(defaultParseErrBehavior, "default", ""));
		 
		 ConfigEntry[] entries = additionalDeviceConfig.getConfigNode(new String[]{"General", "StoreParseErrors"}).getConfigEntries(); 
		 LinkedHashMap<String, ReaderError> readerErrors = new LinkedHashMap<String, ReaderError >();
		 // The remaining entries are keyed by ErrorTxt. The LinkedHashMap keeps configuration
		 // order, and a repeated ErrorTxt replaces the earlier value while keeping its original
		 // position.
		 for (int i = 0; i < entries.length; i++) 
		 {
			 System.out.println("read ReaderErrors " + entries[i].getName());
			 // The default entry is skipped here, so it does not also become a keyed reader error.
			 if(entries[i].getName().equals("DefaultBehaviorOnError"))
				continue;
			 
			 String txt = entries[i].getStringValue("ErrorTxt");
			 readerErrors.put(txt, 
					 new ReaderError(entries[i].getStringValue("BehaviorOnError"),
							 entries[i].getStringValue("ErrorDsc"),
							 txt)
				);
		 }
		 
		 DatasetToDefFieldReader.setReaderErrors(readerErrors);
		 
		 
		 // Container groups are loaded before the containers themselves.
		 StoreContainerGroup.loadCfg(additionalDeviceConfig);
		 
		 StoreContainer.loadCfg(additionalDeviceConfig);
		 
		 // Needs device to be non-null, which holds when called from loadDcmServiceCfg after the
		 // device lookup.
		 DcmDeviceCfg.getInstance().setDeviceName(device.getDicomDeviceName());
		 
		 boolean isActive = additionalDeviceConfig.getBooleanValue("General", "WrkListStoreImport", "isActive");
		 
		 // When isActive is false, setSettings is not called and the worklist store matching
		 // config is left as it is.
		 if(isActive)
		 {
			 DcmDeviceCfg.getInstance().getWrklistStoreMatchingCfg().setSettings(
					 additionalDeviceConfig.getStringValue("General", "WrkListStoreImport", "calledAetWrkList"),
					 additionalDeviceConfig.getStringValue("General", "WrkListStoreImport", "calledFindMove"),
					 additionalDeviceConfig.getStringValue("General", "WrkListStoreImport", "callingAet"),
					 additionalDeviceConfig.getStringValue("General", "WrkListStoreImport", "moveDestinationAet"),
					 additionalDeviceConfig.getStringValue("General", "WrkListStoreImport", "mainCfgCodeMap"),
					 additionalDeviceConfig.getIntValue("General", "WrkListStoreImport", "daemonSleepTimeSec"),
					 additionalDeviceConfig.getBooleanValue("General", "WrkListStoreImport", "logMapper"),
					 isActive);
		 }
		 
		 AeDataMap.setSpiritDcmDeviceName(DeviceName);
		 
		 AeDataMap.setSpiritDomain(
				 additionalDeviceConfig.getStringValue("Organization", "Domain", "UsedDomain")
				 );
		 		 
		 String iconContainer = additionalDeviceConfig.getStringValue("General", "Store", "TokenContainer");
		 // A null or blank token container leaves the icon container null. Otherwise it becomes a
		 // File for that path.
		 IconCreator.setIconContainer(iconContainer == null || iconContainer.trim().length()==0 ? null : new File(iconContainer));
		 
		 
		 DcmDeviceCfg.getInstance().setUpdateDatabaseMaxRetries(
				 additionalDeviceConfig.getIntValue("General", "Store", "UpdateDatabaseMaxRetries"));
		 DcmDeviceCfg.getInstance().setDbFlushThreadSleepTime(
				 additionalDeviceConfig.getIntValue("General", "Store", "DbFlushThreadSleepTime"));
		 DcmDeviceCfg.getInstance().setMergePatient(
				 additionalDeviceConfig.getBooleanValue("General", "Store", "MergePatient"));
		 DcmDeviceCfg.getInstance().setStoreDBManagOverwriteWithNullValues(
				 additionalDeviceConfig.getBooleanValue("General", "Store", "StoreDBManagOverwriteWithNull"));
		 DcmDeviceCfg.getInstance().setMaxConcurrentCodec(additionalDeviceConfig.getIntValue("General", "Store", "maxConcurrentCodec"));
		 DcmDeviceCfg.getInstance().setMaxInstancesInFluser(additionalDeviceConfig.getIntValue("General", "Store", "maxInstancesInFluser"));
		 DcmDeviceCfg.getInstance().setWaitIfFlusherOverflow(additionalDeviceConfig.getIntValue("General", "Store", "waitIfFlusherOverflow"));
		 DcmDeviceCfg.getInstance().setWriteCStoreTransportLog(additionalDeviceConfig.getBooleanValue("General", "Store", "writeCStoreTransportLog"));
		 DcmDeviceCfg.getInstance().setWriteCStoreForwardTransportLog(additionalDeviceConfig.getBooleanValue("General", "Store", "writeCStoreForwardTransportLog"));
		
		 DcmDeviceCfg.getInstance().setMaxInstancesInOneStgCmtSelect(
				 additionalDeviceConfig.getIntValue("General", "StgCmt", "MaxInstancesInOneStgCmtSelect"));
		 
		 // forward
		 
		 loadForwardManagerCfg();
		 
		 DcmDeviceCfg.getInstance().setSpaceKeeperSleepTime(
				 additionalDeviceConfig.getIntValue("SpaceKeeper", "General", "SpaceKeeperSleepTime"));
		 DcmDeviceCfg.getInstance().setSpaceKeeperDeletePatient(
				additionalDeviceConfig.getBooleanValue("SpaceKeeper", "General", "DeletePatient"));
		 DcmDeviceCfg.getInstance().setSpaceKeeperlowSub(
				 additionalDeviceConfig.getStringValue("SpaceKeeper", "EMailSubjects", "LowWaterSub"));
		 DcmDeviceCfg.getInstance().setSpaceKeeperHighSub(
				 additionalDeviceConfig.getStringValue("SpaceKeeper", "EMailSubjects", "HighWaterSub"));
		 DcmDeviceCfg.getInstance().setSpaceKeeperCleanSub(
				 additionalDeviceConfig.getStringValue("SpaceKeeper", "EMailSubjects", "CleanReportSub"));
		 
		 DcmDeviceCfg.getInstance().setForwardNotifierDelay(
				 additionalDeviceConfig.getIntValue("General", "StoreMailNotifier", "ForwardNotifierDelay"));
		 DcmDeviceCfg.getInstance().setStoreNotifierDelay(
				 additionalDeviceConfig.getIntValue("General", "StoreMailNotifier", "StoreNotifierDelay"));
		 DcmDeviceCfg.getInstance().setMailIconSize(
				 additionalDeviceConfig.getIntValue("General", "StoreMailNotifier", "MailIconSize"));
		 DcmDeviceCfg.getInstance().setForwardSendQueryCheck(
				 additionalDeviceConfig.getBooleanValue("General", "StoreMailNotifier", "ForwardSendQueryCheck"));
		 
		 DcmDeviceCfg.getInstance().setStoreSub(
				 additionalDeviceConfig.getStringValue("General", "StoreMailNotifier", "StoreMailSub"));
		 // The portal URL goes through CfgMapper.rplc before it is stored, like the FS importer
		 // hostname.
		 DcmDeviceCfg.getInstance().setPortalLink(
				 CfgMapper.rplc(additionalDeviceConfig.getStringValue("General", "StoreMailNotifier", "PortalUrl"))
				 );
	 } // end setDcmDeviceSettings
	
	 
	 
	/**
	 * Copies the Forward / ForwardManager values into DcmDeviceCfg. The retry count goes to
	 * ArchiveSharedDeviceCfg instead.
	 */
	private static void loadForwardManagerCfg() throws Exception
	{
		
		 DcmDeviceCfg.getInstance().setForwardManagerSleepTime(
				 additionalDeviceConfig.getIntValue("Forward", "ForwardManager", "sleepTime"));
		 
		 DcmDeviceCfg.getInstance().setForwardManagerUseLocalHostName(
				 additionalDeviceConfig.getBooleanValue("Forward", "ForwardManager", "UseLocalHostname"));
		 
		 ArchiveSharedDeviceCfg.getInstance().setForwardManagerRetryCnt(
				 additionalDeviceConfig.getIntValue("Forward", "ForwardManager", "retryCnt"));
		 
		 // The retry time line is a comma list parsed into ints. Example: "60,300,900" gives [60,
		 // 300, 900], while a value with spaces, or an empty value, makes Integer.parseInt throw.
		 String s = additionalDeviceConfig.getStringValue("Forward", "ForwardManager", "retryTimeLine");
		 String[] sa = s.split(",");
		 int[] saI = new int[sa.length];
		 for(int i= 0; i < sa.length; i++)
		 {
			saI[i] = Integer.parseInt(sa[i]); 
		 }
		 DcmDeviceCfg.getInstance().setForwardManagerErrorTimeLine(saI);
		 
		 DcmDeviceCfg.getInstance().setForwardManagUpdatePreparedStatus(
				 additionalDeviceConfig.getBooleanValue("Forward", "ForwardManager", "UpdatePreparedStatus"));
		 DcmDeviceCfg.getInstance().setUpdateStoppedStatus(
				 additionalDeviceConfig.getBooleanValue("Forward", "ForwardManager", "UpdateStoppedStatus"));
		 DcmDeviceCfg.getInstance().setForwardManagStartWait(
				 additionalDeviceConfig.getIntValue("Forward", "ForwardManager", "startWait"));
		 
		 DcmDeviceCfg.getInstance().setForwardManagUpdateStartedStatus(
				 additionalDeviceConfig.getBooleanValue("Forward", "ForwardManager", "UpdateStartedStatus"));
		 DcmDeviceCfg.getInstance().setForwardSub(
				 additionalDeviceConfig.getStringValue("Forward", "ForwardManager", "ForwardMailSub"));	 
		 
		 DcmDeviceCfg.getInstance().setForwardMaxDTORowsInOneConnection(
				 additionalDeviceConfig.getIntValue("Forward", "ForwardManager", "ForwardMaxDTORowsInOneConnection"));
		 
		 DcmDeviceCfg.getInstance().setForwardFetchDTORows(
				 additionalDeviceConfig.getIntValue("Forward", "ForwardManager", "ForwardFetchDTORows"));
		 
	} 

	/**
	 * Returns the configuration held since the last load or set, or null before either happens.
	 */
	public static Configuration getAdditionalDeviceConfig() {
		return additionalDeviceConfig;
	}

	/**
	 * Setting this changes the next load's choice between getConfigurationFor and
	 * reloadConfigurationFor. The setters also read this field.
	 */
	public static void setAdditionalDeviceConfig(Configuration additionalDeviceConfig) {
		DcmSrvCfgLoader.additionalDeviceConfig = additionalDeviceConfig;
	}

	public static String getDeviceName() {
		return DeviceName;
	}

	/**
	 * Being synchronized on the class, this waits while a load or clear holds the lock and then
	 * returns the result of that call.
	 */
	public synchronized static boolean isCfgLoaded() {
		return cfgLoaded;
	}
	
	
	
}
