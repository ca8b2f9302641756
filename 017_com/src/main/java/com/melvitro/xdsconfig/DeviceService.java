package com.melvitro.xdsconfig;

import com.carbonfive.flash.ASTranslator;
import com.lanbelor.configuration.xca.dataobjects.XcaInitiatingGateway;
import com.lanbelor.configuration.xca.dataobjects.XcaRespondingGateway;
import com.lanbelor.configuration.xca.dataobjects.base.XcaGateway;
import com.lanbelor.configuration.xca.manager.XcaInitiatingGatewayManager;
import com.lanbelor.configuration.xca.manager.XcaRespondingGatewayManager;
import com.lanbelor.configuration.xds.dataobjects.XdsConsumer;
import com.lanbelor.configuration.xds.dataobjects.XdsRegistry;
import com.lanbelor.configuration.xds.dataobjects.XdsRepository;
import com.lanbelor.configuration.xds.dataobjects.XdsSource;
import com.lanbelor.configuration.xds.dataobjects.base.XdsClientDevice;
import com.lanbelor.configuration.xds.dataobjects.base.XdsDevice;
import com.lanbelor.configuration.xds.dataobjects.base.XdsDomainClientDevice;
import com.lanbelor.configuration.xds.dataobjects.base.XdsDomainDevice;
import com.lanbelor.configuration.xds.manager.XdsBaseManager;
import com.lanbelor.configuration.xds.manager.XdsConsumerManager;
import com.lanbelor.configuration.xds.manager.XdsRegistryManager;
import com.lanbelor.configuration.xds.manager.XdsRepositoryManager;
import com.lanbelor.configuration.xds.manager.XdsSourceManager;
import com.melvitro.exception.FlashException;
import com.melvitro.ldap.LDAPConnectionMap;
import com.melvitro.permission.LDAPPermissionManager;

import flashgateway.io.ASObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapContext;
import javax.servlet.ServletContext;

/**
 * This class handles the functionality related to CRUD operations on
 * XDS devices
 */
public class DeviceService 
{

	private String home_url = null;

	private XdsBaseManager getXdsBaseManager(ASObject ASO) throws Exception
	{
		// Determine the payload home URL
		home_url = ((ServletContext) ASO.get("servletContext")).getRealPath(".");
		return new XdsBaseManager(LDAPConnectionMap.getInstance()
				.getLoginOrganisationConnection(ASO));
	}
	
	private XdsSourceManager getXdsSourceManager(ASObject ASO) throws Exception
	{
		// Determine the payload home URL
		home_url = ((ServletContext) ASO.get("servletContext")).getRealPath(".");
		return new XdsSourceManager(LDAPConnectionMap.getInstance()
				.getLoginOrganisationConnection(ASO));
	}
	
	private XdsRepositoryManager getXdsRepositoryManager(ASObject ASO) throws Exception
	{
		// Determine the payload home URL
		home_url = ((ServletContext) ASO.get("servletContext")).getRealPath(".");
		return new XdsRepositoryManager(LDAPConnectionMap.getInstance()
				.getLoginOrganisationConnection(ASO));
	}
	
	private XdsRegistryManager getXdsRegistryManager(ASObject ASO) throws Exception
	{
		// Determine the payload home URL
		home_url = ((ServletContext) ASO.get("servletContext")).getRealPath(".");
		return new XdsRegistryManager(LDAPConnectionMap.getInstance()
				.getLoginOrganisationConnection(ASO));
	}

	private XdsConsumerManager getXdsConsumerManager(ASObject ASO) throws Exception
	{
		// Determine the payload home URL
		home_url = ((ServletContext) ASO.get("servletContext")).getRealPath(".");
		return new XdsConsumerManager(LDAPConnectionMap.getInstance()
				.getLoginOrganisationConnection(ASO));
	}
	
	private XcaInitiatingGatewayManager getXcaInitiatingGatewayManager(ASObject ASO) throws Exception
	{
		// Determine the payload home URL
		home_url = ((ServletContext) ASO.get("servletContext")).getRealPath(".");
		return new XcaInitiatingGatewayManager(LDAPConnectionMap.getInstance()
				.getLoginOrganisationConnection(ASO));
	}
	
	private XcaRespondingGatewayManager getXcaRespondingGatewayManager(ASObject ASO) throws Exception
	{
		// Determine the payload home URL
		home_url = ((ServletContext) ASO.get("servletContext")).getRealPath(".");
		return new XcaRespondingGatewayManager(LDAPConnectionMap.getInstance()
				.getLoginOrganisationConnection(ASO));
	}
	
	/*****************************************************************************
	 * XDS Device only actions
	 *****************************************************************************/
	// method: getXDSDevice
	// @param: ASObject ASO
	// @return: ASObject
	// @throws: Exception
	// @description: this method returns a base XDS object and
	//				 its associated XDS device configuration stored
	//				 within a ASObject
	public ASObject getXDSDevice(ASObject ASO) throws Exception 
	{
		// Get the current device RDN
		String the_rdn = (String)ASO.get("rdn");
		// Get the name from the RDN
		String the_name = getNameFromRDN(the_rdn);
		LdapContext dctx = null;
		Attributes attrs =  null;
		try
		{
			XdsBaseManager manager = getXdsBaseManager(ASO);
			// Open a Directory Context
			dctx = manager.openConnection();
			attrs = manager.getLdapEntry(dctx,the_rdn);
		}
		finally
		{
			if ( dctx != null )
			{
				dctx.close();	
			}
		}
		if (attrs.size() == 0) 
		{
			return null;
		}
		Object device = getXDSType((String)attrs.get("xdsDeviceType").get(), the_rdn, attrs);
		return (ASObject)(new ASTranslator()).toActionScript(this.getDevice(device, the_name));
	} // End getXDSDevice

	// method: getXDSDeviceByName
	// @param: ASObject ASO
	// @return: ASObject
	// @throws: Exception
	// @description: this method returns a base XDS object and
	//				 its associated XDS device configuration stored
	//				 within a ASObject
	public ASObject getXDSDeviceByName(ASObject ASO) throws Exception
	{
		// Get the current xds device
		String the_name = (String)ASO.get("name");
	    Hashtable results = getXdsBaseManager(ASO).getDevice("xdsDeviceName=" + LDAPPermissionManager.escapeFilterValue(the_name) );
	    // The device does not exist
	    if ( results.size() == 0 )
	    {
	    	return null;
	    }
		// Set the device ldap_dn
		String dn = (String)results.keys().nextElement();
		// Get the attributes
		Attributes attrs = (Attributes) results.get(dn);
		Object device = getXDSType((String)attrs.get("xdsDeviceType").get(), dn, attrs);
		return (ASObject)(new ASTranslator()).toActionScript(this.getDevice(device, the_name));
	}
	
	// method: getDevice
	// @param: Object xds_device
	// @param: String the_device_name
	// @return: Object
	// @throws: NamingException,IOException
	// @description: this method moves the keystores of the device
	//				 to binary files and clears the domain object
	private Object getDevice(Object xds_device,
							 String the_device_name)
			throws NamingException,IOException
	{
		// Manage the XDS Registry Sign Keystore
		if ( xds_device instanceof XdsRegistry )
		{
			manageXDSSignatureKeystore((XdsRegistry)xds_device,the_device_name);
		}
		else
		{
			manageXDSPrivateKeystore((XdsClientDevice)xds_device,the_device_name);
			manageXDSTrustedKeystore((XdsClientDevice)xds_device,the_device_name);
		}
		// Clear the domain if the device has one
		if (   xds_device instanceof XdsConsumer
			|| xds_device instanceof XcaInitiatingGateway
			|| xds_device instanceof XcaRespondingGateway )
		{
			return xds_device;
		}
		else if ( xds_device instanceof XdsRegistry )
		{
			((XdsRegistry)xds_device).clearXdsDomainObject();
		}
		else
		{
			((XdsDomainClientDevice)xds_device).clearXdsDomainObject();	
		}
		return xds_device;
	}
	
	// method: getXDSType
	// @param: String the_type
	// @return: Object
	// @throws: NamingException,IOException
	// @description: this method converts a String the_type
	//				 to the Xds object type
	private Object getXDSType(String the_xds_device_tyoe,
							  String the_dn,
							  Attributes the_attributes) 
				throws NamingException,IOException
	{
		if ( the_xds_device_tyoe.equals("Document Source") )
		{
			return new XdsSource(the_dn,the_attributes);
		}
		else if ( the_xds_device_tyoe.equals("Document Repository") )
		{
			return new XdsRepository(the_dn,the_attributes);
		}
		else if ( the_xds_device_tyoe.equals("Document Registry") )
		{
			return new XdsRegistry(the_dn,the_attributes);
		}
		else if ( the_xds_device_tyoe.equals("Document Consumer") )
		{
			return new XdsConsumer(the_dn,the_attributes);
		}
		else if ( the_xds_device_tyoe.equals("Initiating Gateway") )
		{
			return new XcaInitiatingGateway(the_dn,the_attributes);
		}
		else if ( the_xds_device_tyoe.equals("Responding Gateway") )
		{
			return new XcaRespondingGateway(the_dn,the_attributes);
		}
		return null;
	}
	
	// method: getXDSSourceList
	// @param: ASObject AS
	// @return: ASObject[]
	// @throws: Exception
	// @description: this method get all XDS Sources
	public ASObject[] getXDSSourceList (ASObject AS)  throws Exception
	{
		XdsSource[] xds_source_list = this.getXdsSourceManager(AS).getDevicesList();
		ASObject[] ASobjectlist = new ASObject[xds_source_list.length];
		for ( int i=0;i<xds_source_list.length;i++ )
		{
			xds_source_list[i].clearXdsPrivateKeystore();
			xds_source_list[i].clearXdsTrustedKeystore();
			xds_source_list[i].clearXdsDomainObject();
			//[] - to translate to ASObject.
			ASobjectlist[i] =  (ASObject)(new ASTranslator()).toActionScript(xds_source_list[i]);
		}
		return ASobjectlist;
	}
	
	// method: getXDSRepositoryList
	// @param: ASObject AS
	// @return: ASObject[]
	// @throws: Exception
	// @description: this method get all XDS Repositories
	public ASObject[] getXDSRepositoryList (ASObject AS)  throws Exception
	{
		XdsRepository[] xds_repository_list = this.getXdsRepositoryManager(AS).getDevicesList();
		ASObject[] ASobjectlist = new ASObject[xds_repository_list.length];
		for ( int i=0;i<xds_repository_list.length;i++ )
		{
			xds_repository_list[i].clearXdsPrivateKeystore();
			xds_repository_list[i].clearXdsTrustedKeystore();
			//[] - to translate to ASObject.
			ASobjectlist[i] =  (ASObject)(new ASTranslator()).toActionScript(xds_repository_list[i]);
		}
		return ASobjectlist;
	}
	
	// method: getXDSRegistryList
	// @param: ASObject AS
	// @return: ASObject[]
	// @throws: Exception
	// @description: this method get all XDS Registries
	public ASObject[] getXDSRegistryList (ASObject AS)  throws Exception
	{
		XdsRegistry[] xds_registry_list = this.getXdsRegistryManager(AS).getDevicesList();
		ASObject[] ASobjectlist = new ASObject[xds_registry_list.length];
		for ( int i=0;i<xds_registry_list.length;i++ )
		{
			xds_registry_list[i].clearXdsSignatureKeystore();
			//[] - to translate to ASObject.
			ASobjectlist[i] =  (ASObject)(new ASTranslator()).toActionScript(xds_registry_list[i]);
		}
		return ASobjectlist;
	}

	// method: getXDSConsumerList
	// @param: ASObject AS
	// @return: ASObject[]
	// @throws: Exception
	// @description: this method get all XDS Consumers
	public ASObject[] getXDSConsumerList (ASObject AS)  throws Exception
	{
		XdsConsumer[] xds_consumer_list = this.getXdsConsumerManager(AS).getDevicesList();
		ASObject[] ASobjectlist = new ASObject[xds_consumer_list.length];
		for ( int i=0;i<xds_consumer_list.length;i++ )
		{
			xds_consumer_list[i].clearXdsPrivateKeystore();
			xds_consumer_list[i].clearXdsTrustedKeystore();
			//[] - to translate to ASObject.
			ASobjectlist[i] =  (ASObject)(new ASTranslator()).toActionScript(xds_consumer_list[i]);
		}
		return ASobjectlist;
	}
	
	// method: getXCAInitiatingGatewayList
	// @param: ASObject AS
	// @return: ASObject[]
	// @throws: Exception
	// @description: this method get all Xca Initiating Gateways
	public ASObject[] getXCAInitiatingGatewayList (ASObject AS)  throws Exception
	{
		XcaInitiatingGateway[] xdsXcaInitiatingGatewayList = this.getXcaInitiatingGatewayManager(AS).getDevicesList();
		ASObject[] ASobjectlist = new ASObject[xdsXcaInitiatingGatewayList.length];
		for ( int i=0;i<xdsXcaInitiatingGatewayList.length;i++ )
		{
			xdsXcaInitiatingGatewayList[i].clearXdsPrivateKeystore();
			xdsXcaInitiatingGatewayList[i].clearXdsTrustedKeystore();
			//[] - to translate to ASObject.
			ASobjectlist[i] =  (ASObject)(new ASTranslator()).toActionScript(xdsXcaInitiatingGatewayList[i]);
		}
		return ASobjectlist;
	}
	
	// method: getXCARespondingGatewayList
	// @param: ASObject AS
	// @return: ASObject[]
	// @throws: Exception
	// @description: this method get all Xca Responding Gateways
	public ASObject[] getXCARespondingGatewayList (ASObject AS)  throws Exception
	{
		XcaRespondingGateway[] xdsXcaRespondingGatewayList = this.getXcaRespondingGatewayManager(AS).getDevicesList();
		ASObject[] ASobjectlist = new ASObject[xdsXcaRespondingGatewayList.length];
		for ( int i=0;i<xdsXcaRespondingGatewayList.length;i++ )
		{
			xdsXcaRespondingGatewayList[i].clearXdsPrivateKeystore();
			xdsXcaRespondingGatewayList[i].clearXdsTrustedKeystore();
			//[] - to translate to ASObject.
			ASobjectlist[i] =  (ASObject)(new ASTranslator()).toActionScript(xdsXcaRespondingGatewayList[i]);
		}
		return ASobjectlist;
	}
	
	/*****************************************************************************
	 * XDS Keystore Actions
	 *****************************************************************************/
	// method: manageXDSPrivateKeystore
	// @param: XdsClientDevice the_xdsdevice
	// @call:  manageXDSPrivateKeystore(XdsClientDevice the_xdsdevice)
	// @return: XdsDevice
	// @description: this method manages the xds private keystore
	//				 due to the size of certificates
	private XdsDevice manageXDSPrivateKeystore(XdsClientDevice the_xdsdevice,
											   String the_device_name)
	{
		// Manage the file
		byte[] keystore_data = the_xdsdevice.getXdsPrivateKeystoreBinary();
		if ( keystore_data.length == 0 )
		{
			the_xdsdevice.clearXdsPrivateKeystore();
			return the_xdsdevice;
		}
		String binary_file = writeByteData("privateKeystore",the_device_name,keystore_data);
		the_xdsdevice.clearXdsPrivateKeystore();
		if ( binary_file == null ||  binary_file.length() == 0 ) { return the_xdsdevice; }
		the_xdsdevice.setXdsPrivateKeystore(binary_file);
		return the_xdsdevice;
	}

	// method: manageXDSTrustedKeystore
	// @param: XdsClientDevice the_xdsdevice
	// @call:  manageXDSTrustedKeystore(XdsClientDevice the_xdsdevice)
	// @return: XdsDevice
	// @description: this method manages the xds trusted keystore
	//				 due to the size of certificates
	private XdsDevice manageXDSTrustedKeystore(XdsClientDevice the_xdsdevice,
											   String the_device_name)
	{
		// Manage the file
		byte[] certificate_data = the_xdsdevice.getXdsTrustedKeystoreBinary();
		if ( certificate_data.length == 0 )
		{
			the_xdsdevice.clearXdsTrustedKeystore();
			return the_xdsdevice;
		}
		String binary_file = writeByteData("trustedKeystore",the_device_name,certificate_data);
		the_xdsdevice.clearXdsTrustedKeystore();
		if ( binary_file == null ||  binary_file.length() == 0 ) { return the_xdsdevice; }
		the_xdsdevice.setXdsTrustedKeystore(binary_file);
		return the_xdsdevice;
	}
	
	// method: manageXDSSignatureKeystore
	// @param: XdsRegistry the_xdsdevice
	// @call:  manageXDSSignatureKeystore(XdsRegistry the_xdsdevice)
	// @return: XdsDevice
	// @description: this method manages the xds signature keystore
	//				 due to the size of certificates
	private XdsDevice manageXDSSignatureKeystore(XdsRegistry the_xdsdevice,
											   	 String the_device_name)
	{
		// Manage the file
		byte[] certificate_data = the_xdsdevice.getXdsSignatureKeystoreBinary();
		if ( certificate_data.length == 0 )
		{
			the_xdsdevice.clearXdsSignatureKeystore();
			return the_xdsdevice;
		}
		String binary_file = writeByteData("signatureKeystore",the_device_name,certificate_data);
		the_xdsdevice.clearXdsSignatureKeystore();
		if ( binary_file == null ||  binary_file.length() == 0 ) { return the_xdsdevice; }
		the_xdsdevice.setXdsSignatureKeystore(binary_file);
		return the_xdsdevice;
	}
	
	// method: writeByteData
	// @param: String type, String name, byte[] data
	// @call:  writeByteData(String type, String name, byte[] data)
	// @return: String
	// @description: this method creates a binary data store file
	private String writeByteData(String type, String name, byte[] data)
	{
		//If the HOME URL is invalid, do not save anything!
		if ( home_url == null ) { return null; }
		try
		{
			/**
			Check to see if the device is already defined **/
			File type_dir = new File(home_url+File.separator+"download"+File.separator+type);
			File check =  new File(type_dir, name);
			if ( ! isInsideFolder(type_dir, check) ) { return null; }
			// If it does not exist, create it!
			if (! check.exists() )
			{
				check.mkdirs();
			}
			FileOutputStream out;
			out = new FileOutputStream(home_url+File.separator+"download"+File.separator+type+File.separator+name+File.separator+"BinaryData");
			out.write(data);
			out.close();
			return "BinaryData";
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return null;
	} // writeByteData()
	
	/*****************************************************************************
	 * XDS Device updates
	 *****************************************************************************/
	// method: addXDSDevice
	// @param: ASObject ASO
	// @return: ASObject
	// @throws: Exception
	// @description: this method add a base XDS object and
	//				 its associated XDS device configuration stored
	//				 within a ASObject
	public ASObject addXDSDevice(ASObject ASO) throws Exception
	{
		String the_actor = (String)ASO.get("actor");
		if ( the_actor.equals("Document Source") )
		{
			return this.addSource(ASO);
		}
		else if ( the_actor.equals("Document Repository") )
		{
			return this.addRepository(ASO);
		}
		else if ( the_actor.equals("Document Registry") )
		{
			return this.addRegistry(ASO);
		}
		else if ( the_actor.equals("Document Consumer") )
		{
			return this.addConsumer(ASO);
		}
		else if ( the_actor.equals("Initiating Gateway") )
		{
			return this.addInitiatingGateway(ASO);
		}
		else if ( the_actor.equals("Responding Gateway") )
		{
			return this.addRespondingGateway(ASO);
		}
		return null;
	}
	
	/**
	 * Add a new XDS Source
	 */
	private ASObject addSource(ASObject ASO) throws Exception
	{
		// Get the ldap dn 
		String the_dn = (String)ASO.get("dn");
		// Get the actor value
		String the_actor = (String)ASO.get("actor");
		// Get the THE device name
		String the_device_name = (String)ASO.get("xds_device_name");
		XdsSourceManager manager = this.getXdsSourceManager(ASO);
		// Define the source configuration to add
		XdsSource xdsSource = null;
		// Check if this is an existing device,
		if ( the_dn == null || the_dn.equalsIgnoreCase("undefined") )
		{
			xdsSource = new XdsSource(the_device_name);
		}
		else
		{
			// Populate the object
			xdsSource = manager.getDeviceForDN(the_dn);
			xdsSource.setXdsDeviceName(the_device_name);
			xdsSource.setXdsDeviceType(the_actor);
			// Set the ldap_modifytimestamp
			if ( (String)ASO.get("modifytimestamp") != null )
			{
				xdsSource.setModifyTimestamp((String)ASO.get("modifytimestamp"));
			}
		}
		setDomain(xdsSource,ASO);
		setKeystore(xdsSource,ASO,getXdsBaseManager(ASO));
		// Xds Source ID
		if ( ASO.get("xds_source_id") != null &&  ((String)ASO.get("xds_source_id")).length() != 0 )
		{
			xdsSource.setXdsSourceId((String)ASO.get("xds_source_id"));
		}
		else
		{
			xdsSource.clearXdsSourceId();	
		}
		// Xds Preferred Repository
		if ( ASO.get("xds_preferred_repository") != null && ((ArrayList)(ASO.get("xds_preferred_repository"))).size() != 0 )
		{
			xdsSource.setXdsPreferredRepository((String[])((ArrayList)(ASO.get("xds_preferred_repository"))).toArray(new String[]{}));
		}
		else
		{
			xdsSource.clearXdsPreferredRepository();
		}
		if ( (the_dn != null && ! the_dn.equalsIgnoreCase("undefined")) || ! manager.isDeviceExisting(the_device_name) )
		{
			XdsSource d = manager.addDevice(xdsSource,false);
			return (ASObject)(new ASTranslator()).toActionScript(this.getDevice(d, the_device_name));
		}
		throw new FlashException("XDS Source already exists");
	}
	
	/**
	 * Add a new XDS Repository
	 */
	private ASObject addRepository(ASObject ASO) throws Exception
	{
		// Get the ldap dn 
		String the_dn = (String)ASO.get("dn");
		// Get the THE device name
		String the_device_name = (String)ASO.get("xds_device_name");
		// Get the actor value
		String the_actor = (String)ASO.get("actor");
		XdsRepositoryManager manager = this.getXdsRepositoryManager(ASO);
		// Define the repository configuration to add
		XdsRepository xdsRespository = null;
		// Check if this is an existing device,
		if ( the_dn == null || the_dn.equalsIgnoreCase("undefined") )
		{
			xdsRespository = new XdsRepository(the_device_name);
		}
		else
		{
			// Populate the object
			xdsRespository = manager.getDeviceForDN(the_dn);
			xdsRespository.setXdsDeviceName(the_device_name);
			xdsRespository.setXdsDeviceType(the_actor);
			// Set the ldap_modifytimestamp
			if ( (String)ASO.get("modifytimestamp") != null )
			{
				xdsRespository.setModifyTimestamp((String)ASO.get("modifytimestamp"));
			}
		}
		setDomain(xdsRespository,ASO);
		if ( ASO.get("xds_running_node") != null && ((String)ASO.get("xds_running_node")).length() != 0 )
		{
			xdsRespository.setXdsRunningNode((String)ASO.get("xds_running_node"));
		}
		else
		{
			xdsRespository.clearXdsRunningNode();
		}
		// Xds Repository ID
		if ( ASO.get("xds_repository_uid") != null &&  ((String)ASO.get("xds_repository_uid")).length() != 0 )
		{
			xdsRespository.setXdsRepositoryUniqueID((String)ASO.get("xds_repository_uid"));
		}
		else
		{
			xdsRespository.clearXdsRepositoryUniqueID();	
		}
		// Xds Repository Document Container
		if ( ASO.get("xds_repository_document_container") != null &&  ((String)ASO.get("xds_repository_document_container")).length() != 0 )
		{
			xdsRespository.setXdsRepositoryDocumentContainer((String)ASO.get("xds_repository_document_container"));
		}
		else
		{
			xdsRespository.clearXdsRepositoryDocumentContainer();	
		}
		// Xds Repository Document Node
		if ( ASO.get("xds_repository_document_node") != null &&  ((String)ASO.get("xds_repository_document_node")).length() != 0 )
		{
			xdsRespository.setXdsRepositoryRetrieveDocumentNodeName((String)ASO.get("xds_repository_document_node"));
		}
		else
		{
			xdsRespository.clearXdsRepositoryRetrieveDocumentNodeName();	
		}
		// Xds Repository Storage Mode
		if ( ASO.get("xds_repository_storage_mode") != null &&  ((String)ASO.get("xds_repository_storage_mode")).length() != 0 )
		{
			xdsRespository.setXdsRepositoryStorageMode( new Integer( (String)ASO.get("xds_repository_storage_mode")) );
		}
		else
		{
			xdsRespository.clearXdsRepositoryStorageMode();	
		}
		// Xds Repository Storage Node
		if ( ASO.get("xds_repository_storage_node") != null &&  ((String)ASO.get("xds_repository_storage_node")).length() != 0 )
		{
			xdsRespository.setXdsRepositorySunStorageTekNode((String)ASO.get("xds_repository_storage_node"));
		}
		else
		{
			xdsRespository.clearXdsRepositorySunStorageTekNode();
		}
		// Xds Repository Storage Port
		if ( ASO.get("xds_repository_storage_port") != null &&  ((String)ASO.get("xds_repository_storage_port")).length() != 0 )
		{
			xdsRespository.setXdsRepositorySunStorageTekPort( new Integer((String)ASO.get("xds_repository_storage_port")));
		}
		else
		{
			xdsRespository.clearXdsRepositorySunStorageTekPort();
		}
		// Xds data source
		if ( ASO.get("xds_data_source") != null &&  ((String)ASO.get("xds_data_source")).length() != 0 )
		{
			xdsRespository.setXdsDataSource((String)ASO.get("xds_data_source"));
		}
		else
		{
			xdsRespository.clearXdsDataSource();	
		}
		xdsRespository.setXdsMetadataVerification((Boolean)ASO.get("xds_xml_verify"));
		xdsRespository.setXdsSecureMode((Boolean)ASO.get("xds_https"));
		if ( ASO.get("xds_repository_url") != null &&  ((String)ASO.get("xds_repository_url")).length() != 0 )
		{
			xdsRespository.setXdsRepositoryURL((String)ASO.get("xds_repository_url"));
		}
		else
		{
			xdsRespository.clearXdsRepositoryURL();	
		}
		if ( ASO.get("xds_repository_secure_url") != null &&  ((String)ASO.get("xds_repository_secure_url")).length() != 0 )
		{
			xdsRespository.setXdsRepositorySecureURL((String)ASO.get("xds_repository_secure_url"));
		}
		else
		{
			xdsRespository.clearXdsRepositorySecureURL();	
		}
		if ( ASO.get("xds_wsdl_repository_url") != null &&  ((String)ASO.get("xds_wsdl_repository_url")).length() != 0 )
		{
			xdsRespository.setXdsRepositoryWsdlURL((String)ASO.get("xds_wsdl_repository_url"));
		}
		else
		{
			xdsRespository.clearXdsRepositoryWsdlURL();	
		}
		if ( ASO.get("xds_wsdl_repository_secure_url") != null &&  ((String)ASO.get("xds_wsdl_repository_secure_url")).length() != 0 )
		{
			xdsRespository.setXdsRepositoryWsdlSecureURL((String)ASO.get("xds_wsdl_repository_secure_url"));
		}
		else
		{
			xdsRespository.clearXdsRepositoryWsdlSecureURL();	
		}
		setKeystore(xdsRespository,ASO,getXdsBaseManager(ASO));
		// Xds Preferred Registry
		if ( ASO.get("xds_preferred_registry") != null &&  ((String)ASO.get("xds_preferred_registry")).length() != 0 )
		{
			xdsRespository.setXdsPreferredRegistry((String)ASO.get("xds_preferred_registry"));
		}
		else
		{
			xdsRespository.clearXdsPreferredRegistry();	
		}
		xdsRespository.setXdsIsRunning((Boolean)ASO.get("xds_running"));
		xdsRespository.setXdsUseXua((Boolean)ASO.get("xds_use_xua"));
		if ( (the_dn != null && ! the_dn.equalsIgnoreCase("undefined")) || ! manager.isDeviceExisting(the_device_name) )
		{
			XdsRepository d = manager.addDevice(xdsRespository,false);
			return (ASObject)(new ASTranslator()).toActionScript(this.getDevice(d, the_device_name));
		}
		throw new FlashException("XDS Repository already exists");
	}
	
	/**
	 * Add a new XDS Registry
	 */
	private ASObject addRegistry(ASObject ASO) throws Exception
	{
		// Get the ldap dn 
		String the_dn = (String)ASO.get("dn");
		// Get the THE device name
		String the_device_name = (String)ASO.get("xds_device_name");
		// Get the actor value
		String the_actor = (String)ASO.get("actor");
		XdsRegistryManager manager = this.getXdsRegistryManager(ASO);
		// Define the registry configuration to add
		XdsRegistry xdsRegistry = null;
		// Check if this is an existing device,
		if ( the_dn == null || the_dn.equalsIgnoreCase("undefined") )
		{
			xdsRegistry = new XdsRegistry(the_device_name);
		}
		else
		{
			// Populate the object
			xdsRegistry = manager.getDeviceForDN(the_dn);
			xdsRegistry.setXdsDeviceName(the_device_name);
			xdsRegistry.setXdsDeviceType(the_actor);
			// Set the ldap_modifytimestamp
			if ( (String)ASO.get("modifytimestamp") != null )
			{
				xdsRegistry.setModifyTimestamp((String)ASO.get("modifytimestamp"));
			}
		}
		setDomain(xdsRegistry,ASO);
		xdsRegistry.setXdsMetadataVerification((Boolean)ASO.get("xds_xml_verify"));
		xdsRegistry.setXdsCheckHL7PatientID((Boolean)ASO.get("xds_check_patientid"));
		xdsRegistry.setXdsSecureMode((Boolean)ASO.get("xds_https"));
		if ( ASO.get("xds_running_node") != null && ((String)ASO.get("xds_running_node")).length() != 0 )
		{
			xdsRegistry.setXdsRunningNode((String)ASO.get("xds_running_node"));
		}
		else
		{
			xdsRegistry.clearXdsRunningNode();
		}
		// Xds data source
		if ( ASO.get("xds_data_source") != null &&  ((String)ASO.get("xds_data_source")).length() != 0 )
		{
			xdsRegistry.setXdsDataSource((String)ASO.get("xds_data_source"));
		}
		else
		{
			xdsRegistry.clearXdsDataSource();	
		}
		if ( ASO.get("xds_registry_database_user") != null &&  ((String)ASO.get("xds_registry_database_user")).length() != 0 )
		{
			xdsRegistry.setXdsRegistryDatabaseUser((String)ASO.get("xds_registry_database_user"));
		}
		else
		{
			xdsRegistry.clearXdsRegistryDatabaseUser();	
		}
		if ( ASO.get("xds_registry_url") != null &&  ((String)ASO.get("xds_registry_url")).length() != 0 )
		{
			xdsRegistry.setXdsRegistryURL((String)ASO.get("xds_registry_url"));
		}
		else
		{
			xdsRegistry.clearXdsRegistryURL();	
		}
		if ( ASO.get("xds_registry_secure_url") != null &&  ((String)ASO.get("xds_registry_secure_url")).length() != 0 )
		{
			xdsRegistry.setXdsRegistrySecureURL((String)ASO.get("xds_registry_secure_url"));
		}
		else
		{
			xdsRegistry.clearXdsRegistrySecureURL();	
		}
		if ( ASO.get("xds_wsdl_registry_url") != null &&  ((String)ASO.get("xds_wsdl_registry_url")).length() != 0 )
		{
			xdsRegistry.setXdsRegistryWsdlURL((String)ASO.get("xds_wsdl_registry_url"));
		}
		else
		{
			xdsRegistry.clearXdsRegistryWsdlURL();	
		}
		if ( ASO.get("xds_wsdl_registry_secure_url") != null &&  ((String)ASO.get("xds_wsdl_registry_secure_url")).length() != 0 )
		{
			xdsRegistry.setXdsRegistryWsdlSecureURL((String)ASO.get("xds_wsdl_registry_secure_url"));
		}
		else
		{
			xdsRegistry.clearXdsRegistryWsdlSecureURL();	
		}
		xdsRegistry.setXdsSignSoapResponse((Boolean)ASO.get("xds_sign_soap"));
		xdsRegistry.setXdsIsRunning((Boolean)ASO.get("xds_running"));
		xdsRegistry.setXdsUseXua((Boolean)ASO.get("xds_use_xua"));
		setSignatureKeystore(xdsRegistry,ASO,getXdsBaseManager(ASO));
		if ( (the_dn != null && ! the_dn.equalsIgnoreCase("undefined")) || ! manager.isDeviceExisting(the_device_name) )
		{
			XdsRegistry d = manager.addDevice(xdsRegistry,false);
			return (ASObject)(new ASTranslator()).toActionScript(this.getDevice(d, the_device_name));
		}
		throw new FlashException("XDS Registry already exists");
	}
	
	/**
	 * Add a new XDS Consumer
	 */
	private ASObject addConsumer(ASObject ASO) throws Exception
	{
		// Get the ldap dn 
		String the_dn = (String)ASO.get("dn");
		// Get the THE device name
		String the_device_name = (String)ASO.get("xds_device_name");
		// Get the actor value
		String the_actor = (String)ASO.get("actor");
		XdsConsumerManager manager = this.getXdsConsumerManager(ASO);
		// Define the consumer configuration to add
		XdsConsumer xdsConsumer = null;
		// Check if this is an existing device,
		if ( the_dn == null || the_dn.equalsIgnoreCase("undefined") )
		{
			xdsConsumer = new XdsConsumer(the_device_name);
		}
		else
		{
			// Populate the object
			xdsConsumer = manager.getDeviceForDN(the_dn);
			xdsConsumer.setXdsDeviceName(the_device_name);
			xdsConsumer.setXdsDeviceType(the_actor);
			// Set the ldap_modifytimestamp
			if ( (String)ASO.get("modifytimestamp") != null )
			{
				xdsConsumer.setModifyTimestamp((String)ASO.get("modifytimestamp"));
			}
		}
		setKeystore(xdsConsumer,ASO,getXdsBaseManager(ASO));
		// Xds Preferred registry
		if ( ASO.get("xds_preferred_registry") != null && ((ArrayList)(ASO.get("xds_preferred_registry"))).size() != 0 )
		{
			xdsConsumer.setXdsPreferredRegistry((String[])((ArrayList)(ASO.get("xds_preferred_registry"))).toArray(new String[]{}));
		}
		else
		{
			xdsConsumer.clearXdsPreferredRegistry();
		}
		// Xds preferred initiating gateway
		if ( ASO.get("xds_preferred_initiating_gateway") != null && ((ArrayList)(ASO.get("xds_preferred_initiating_gateway"))).size() != 0 )
		{
			xdsConsumer.setXdsPreferredInitiatingGateway((String[])((ArrayList)(ASO.get("xds_preferred_initiating_gateway"))).toArray(new String[]{}));
		}
		else
		{
			xdsConsumer.clearXdsPreferredInitiatingGateway();
		}
		if ( (the_dn != null && ! the_dn.equalsIgnoreCase("undefined")) || ! manager.isDeviceExisting(the_device_name) )
		{
			XdsConsumer d = manager.addDevice(xdsConsumer,false);
			return (ASObject)(new ASTranslator()).toActionScript(this.getDevice(d, the_device_name));
		}
		throw new FlashException("XDS Consumer already exists");
	}
	
	/**
	 * Add a new Xca Initiating Gateway
	 */
	private ASObject addInitiatingGateway(ASObject ASO) throws Exception
	{
		// Get the ldap dn
		String the_dn = (String)ASO.get("dn");
		// Get the actor value
		String the_actor = (String)ASO.get("actor");
		// Get the device name
		String the_device_name = (String)ASO.get("xds_device_name");
		XcaInitiatingGatewayManager manager = this.getXcaInitiatingGatewayManager(ASO);
		// Define the Gateway configuration to add
		XcaInitiatingGateway gateway = null;
		// Check if this is an existing device,
		if ( the_dn == null || the_dn.equalsIgnoreCase("undefined") )
		{
			gateway = new XcaInitiatingGateway(the_device_name);
		}
		else
		{
			// Populate the object
			gateway = manager.getDeviceForDN(the_dn);
			gateway.setXdsDeviceName(the_device_name);
			gateway.setXdsDeviceType(the_actor);
			// Set the ldap_modifytimestamp
			if ( (String)ASO.get("modifytimestamp") != null )
			{
				gateway.setModifyTimestamp((String)ASO.get("modifytimestamp"));
			}
		}
		setKeystore(gateway,ASO,getXdsBaseManager(ASO));
		setGatewayData(ASO,gateway);
		// xca hl7 device 
		if ( ASO.get("xca_hl7_device") != null &&  ((String)ASO.get("xca_hl7_device")).length() != 0 )
		{
			gateway.setXcaHL7Device((String)ASO.get("xca_hl7_device"));
		}
		else
		{
			gateway.clearXcaHL7Device();	
		}
		// xca hl7 application name 
		if ( ASO.get("xca_hl7_application_name") != null &&  ((String)ASO.get("xca_hl7_application_name")).length() != 0 )
		{
			gateway.setXcaHL7ApplicationName((String)ASO.get("xca_hl7_application_name"));
		}
		else
		{
			gateway.clearXcaHL7ApplicationName();	
		}
		// xca hl7 connection 
		if ( ASO.get("xca_hl7_connection") != null &&  ((String)ASO.get("xca_hl7_connection")).length() != 0 )
		{
			gateway.setXcaHL7Connection((String)ASO.get("xca_hl7_connection"));
		}
		else
		{
			gateway.clearXcaHL7Connection();	
		}
		// xca hl7 sending application 
		if ( ASO.get("xca_hl7_sending_application") != null &&  ((String)ASO.get("xca_hl7_sending_application")).length() != 0 )
		{
			gateway.setXcaHL7SendingApplication((String)ASO.get("xca_hl7_sending_application"));
		}
		else
		{
			gateway.clearXcaHL7SendingApplication();	
		}
		// xca hl7 sending facility 
		if ( ASO.get("xca_hl7_sending_facility") != null &&  ((String)ASO.get("xca_hl7_sending_facility")).length() != 0 )
		{
			gateway.setXcaHL7SendingFacility((String)ASO.get("xca_hl7_sending_facility"));
		}
		else
		{
			gateway.clearXcaHL7SendingFacility();	
		}
		if ( (the_dn != null && ! the_dn.equalsIgnoreCase("undefined")) || ! manager.isDeviceExisting(the_device_name) )
		{
			XcaInitiatingGateway g = manager.addDevice(gateway,false);
			return (ASObject)(new ASTranslator()).toActionScript(this.getDevice(g, the_device_name));
		}
		throw new FlashException("Xca InitiatingGateway already exists");
	}
	
	/**
	 * Add a new Xca Responding Gateway
	 */
	private ASObject addRespondingGateway(ASObject ASO) throws Exception
	{
		// Get the ldap dn
		String the_dn = (String)ASO.get("dn");
		// Get the actor value
		String the_actor = (String)ASO.get("actor");
		// Get the THE device name
		String the_device_name = (String)ASO.get("xds_device_name");
		XcaRespondingGatewayManager manager = this.getXcaRespondingGatewayManager(ASO);
		// Define the Gateway configuration to add
		XcaRespondingGateway gateway = null;
		// Check if this is an existing device,
		if ( the_dn == null || the_dn.equalsIgnoreCase("undefined") )
		{
			gateway = new XcaRespondingGateway(the_device_name);
		}
		else
		{
			// Populate the object
			gateway = manager.getDeviceForDN(the_dn);
			gateway.setXdsDeviceName(the_device_name);
			gateway.setXdsDeviceType(the_actor);
			// Set the ldap_modifytimestamp
			if ( (String)ASO.get("modifytimestamp") != null )
			{
				gateway.setModifyTimestamp((String)ASO.get("modifytimestamp"));
			}
		}
		setKeystore(gateway,ASO,getXdsBaseManager(ASO));
		setGatewayData(ASO,gateway);
		if ( (the_dn != null && ! the_dn.equalsIgnoreCase("undefined")) || ! manager.isDeviceExisting(the_device_name) )
		{
			XcaRespondingGateway g = manager.addDevice(gateway,false);
			return (ASObject)(new ASTranslator()).toActionScript(this.getDevice(g, the_device_name));
		}
		throw new FlashException("Xca RespondingGateway already exists");
	}
	
	/**
	 * set Gateway data
	 */
	private void setGatewayData(ASObject ASO,XcaGateway gateway)
	{
		// Xca Community Home ID
		if ( ASO.get("xca_home_community_id") != null &&  ((String)ASO.get("xca_home_community_id")).length() != 0 )
		{
			gateway.setXcaHomeCommunityId((String)ASO.get("xca_home_community_id"));
		}
		else
		{
			gateway.clearXcaHomeCommunityId();
		}
		// Xca Preferred gateway
		if ( ASO.get("xca_preferred_gateway") != null &&  ((ArrayList)(ASO.get("xca_preferred_gateway"))).size() != 0 )
		{
			String[] ldapnames = (String[])((ArrayList)ASO.get("xca_preferred_gateway")).toArray(new String[]{});
			gateway.setXcaPreferredRespondingGateway(ldapnames);
		}
		else
		{
			gateway.clearXcaPreferredRespondingGateway();
		}
		// Xca Preferred registry
		if ( ASO.get("xca_preferred_registry") != null &&  ((ArrayList)(ASO.get("xca_preferred_registry"))).size() != 0 )
		{
			String[] ldapnames = (String[])((ArrayList)ASO.get("xca_preferred_registry")).toArray(new String[]{});
			gateway.setXcaPreferredXdsRegistry(ldapnames);
		}
		else
		{
			gateway.clearXcaPreferredXdsRegistry();
		}
		// xca gateway query url 
		if ( ASO.get("xca_gateway_query_url") != null &&  ((String)ASO.get("xca_gateway_query_url")).length() != 0 )
		{
			gateway.setXcaGatewayQueryURL((String)ASO.get("xca_gateway_query_url"));
		}
		else
		{
			gateway.clearXcaGatewayQueryURL();
		}
		// xca gateway query secure url 
		if ( ASO.get("xca_gateway_query_secure_url") != null &&  ((String)ASO.get("xca_gateway_query_secure_url")).length() != 0 )
		{
			gateway.setXcaGatewayQuerySecureURL((String)ASO.get("xca_gateway_query_secure_url"));
		}
		else
		{
			gateway.clearXcaGatewayQuerySecureURL();
		}
		// xca gateway retrieve url 
		if ( ASO.get("xca_gateway_retrieve_url") != null &&  ((String)ASO.get("xca_gateway_retrieve_url")).length() != 0 )
		{
			gateway.setXcaGatewayRetrieveURL((String)ASO.get("xca_gateway_retrieve_url"));
		}
		else
		{
			gateway.clearXcaGatewayRetrieveURL();
		}
		// xca gateway retrieve secure url 
		if ( ASO.get("xca_gateway_retrieve_secure_url") != null &&  ((String)ASO.get("xca_gateway_retrieve_secure_url")).length() != 0 )
		{
			gateway.setXcaGatewayRetrieveSecureURL((String)ASO.get("xca_gateway_retrieve_secure_url"));
		}
		else
		{
			gateway.clearXcaGatewayRetrieveSecureURL();
		}
	}
	
	/**
	 * set the XDS Domain
	 */
	private void setDomain(XdsDomainClientDevice xdsDevice,ASObject ASO)
	{
		// Xds Domain
		if ( ASO.get("xds_domain") != null &&  ((String)ASO.get("xds_domain")).length() != 0 )
		{
			xdsDevice.setXdsDomain((String)ASO.get("xds_domain"));
		}
		else
		{
			xdsDevice.clearXdsDomain();
		}
	}
	
	/**
	 * set the XDS Domain
	 */
	private void setDomain(XdsDomainDevice xdsDevice,ASObject ASO)
	{
		// Xds Domain
		if ( ASO.get("xds_domain") != null &&  ((String)ASO.get("xds_domain")).length() != 0 )
		{
			xdsDevice.setXdsDomain((String)ASO.get("xds_domain"));
		}
		else
		{
			xdsDevice.clearXdsDomain();
		}
	}
	
	/**
	 * set the XDS Keystore
	 */
	private void setKeystore(XdsClientDevice xdsDevice,
							 ASObject ASO,
							 XdsBaseManager manager) throws NamingException, IOException
	{
		String the_dn = (String)ASO.get("dn");
		// Private Keystore
		if ( ASO.get("xds_private_keystore") != null &&  ((String)ASO.get("xds_private_keystore")).length() != 0 )
		{
			xdsDevice.setXdsPrivateKeystore(this.getXDSPrivateKeystoreByteData(the_dn,(String)ASO.get("xds_private_keystore"),manager));
		}
		else
		{
			xdsDevice.clearXdsPrivateKeystore();			
		}
		// Private Keystore password
		if ( ASO.get("xds_private_keystore_password") != null &&  ((String)ASO.get("xds_private_keystore_password")).length() != 0 )
		{
			xdsDevice.setXdsPrivateKeystorePassword((String)ASO.get("xds_private_keystore_password"));
		}
		else
		{
			xdsDevice.clearXdsPrivateKeystorePassword();
		}
		// Trusted Keystore
		if ( ASO.get("xds_trusted_keystore") != null &&  ((String)ASO.get("xds_trusted_keystore")).length() != 0 )
		{
			xdsDevice.setXdsTrustedKeystore(this.getXDSTrustedKeystoreByteData(the_dn,(String)ASO.get("xds_trusted_keystore"),manager));
		}
		else
		{
			xdsDevice.clearXdsTrustedKeystore();
		}
		// Trusted keystore password
		if ( ASO.get("xds_trusted_keystore_password") != null &&  ((String)ASO.get("xds_trusted_keystore_password")).length() != 0 )
		{
			xdsDevice.setXdsTrustedKeystorePassword((String)ASO.get("xds_trusted_keystore_password"));
		}
		else
		{
			xdsDevice.clearXdsTrustedKeystorePassword();
		}
	}
	
	/**
	 * set the Signature Keystore
	 */
	private void setSignatureKeystore(XdsRegistry xdsDevice,
							 		  ASObject ASO,
							 		  XdsBaseManager manager) throws NamingException, IOException
	{
		String the_dn = (String)ASO.get("dn");
		if ( ASO.get("xds_sign_keystore") != null &&  ((String)ASO.get("xds_sign_keystore")).length() != 0 )
		{
			xdsDevice.setXdsSignatureKeystore(this.getXDSSignatureKeystoreByteData(the_dn,(String)ASO.get("xds_sign_keystore"),manager));
		}
		else
		{
			xdsDevice.clearXdsSignatureKeystore();
		}
		if ( ASO.get("xds_sign_keystore_password") != null &&  ((String)ASO.get("xds_sign_keystore_password")).length() != 0 )
		{
			xdsDevice.setXdsSignatureKeystorePassword((String)ASO.get("xds_sign_keystore_password"));
		}
		else
		{
			xdsDevice.clearXdsSignatureKeystorePassword();
		}
	}

	// method: removeXDSDevice
	// @param: ASObject ASO
	// @return: Boolean
	// @throws: Exception
	// @description: this method removes a base XDS object and
	//				 its associated XDS device configuration stored
	public boolean removeXDSDevice(ASObject ASO) throws Exception 
	{
		// Get the ldap DN
		String the_dn = (String)ASO.get("dn");
		LdapContext dctx = null;
		try
		{
			XdsBaseManager manager = getXdsBaseManager(ASO);
			// Open a Directory Context
			dctx = manager.openConnection();
			return manager.removeLdapEntry(dctx,the_dn);
		}
		finally
		{
			if ( dctx != null )
			{
				dctx.close();	
			}
		}
	} // End removeXDSDevice
	
	// method: getParentFromRDN
	// @param: String rdn
	// @call:  getParentFromRDN(String rdn)
	// @return: String
	// @description: this method removes a the node name
	//				 from the rdn
	public String getParentFromRDN(String rdn)
	{
		// get the index of the comma
		int index = rdn.indexOf(",");
		return rdn.substring(index+1,rdn.length());
	}
	
	// method: getNodeFromRDN
	// @param: String rdn
	// @call:  getNodeFromRDN(String rdn)
	// @return: String
	// @description: this method returns the first node
	//				 of the rdn
	public String getNodeFromRDN(String rdn)
	{
		// get the index of the comma
		int index = rdn.indexOf(",");
		return rdn.substring(0,index);
	}

	// method: getNameFromRDN
	// @param: String rdn
	// @call:  getNameFromRDN(String rdn)
	// @return: String
	// @description: this method returns the value of the
	//				 first node of the rdn
	public String getNameFromRDN(String rdn)
	{
		String only_node = getNodeFromRDN(rdn);
		// get the index of the equal sign
		int index = only_node.indexOf("=");
		return only_node.substring(index+1,only_node.length());
	}
	
	
	// method: getXDSPrivateKeystoreByteData
	// @param: String dn
	// @param: String the_file
	// @param: XdsBaseManager manager
	// @return: byte[]
	// @throws: NamingException, IOException
	// @description: this method reads the binary file or returns
	//				 data
	private byte[] getXDSPrivateKeystoreByteData(String dn,
			 									 String the_file,
			 									 XdsBaseManager manager) throws NamingException, IOException
	{	 
		// return nothing
		if ( the_file == null || the_file.length() == 0 )
		{
			return new byte[0];
		}
		XdsClientDevice xdsDevice = null;
		byte[] existing_data = null;
		// Try finding the device first
		if ( dn != null && ! dn.equalsIgnoreCase("undefined") )
		{
			xdsDevice = (XdsClientDevice)getDev(getNameFromRDN(dn),manager);
		}
		if ( xdsDevice != null )
		{
			existing_data = xdsDevice.getXdsPrivateKeystoreBinary();
		}
		return getByteData(the_file, existing_data);
	}

	// method: getXDSTrustedKeystoreByteData
	// @param: String dn
	// @param: String the_file
	// @param: XdsBaseManager manager
	// @return: byte[]
	// @throws: NamingException, IOException
	// @description: this method reads the binary file or returns
	//				 data
	private byte[] getXDSTrustedKeystoreByteData(String dn,
												 String the_file,
												 XdsBaseManager manager) throws NamingException, IOException
	{	 
		// return nothing
		if ( the_file == null || the_file.length() == 0 )
		{
			return new byte[0];
		}
		XdsClientDevice xdsDevice = null;
		byte[] existing_data = null;
		// Try finding the device first
		if ( dn != null && ! dn.equalsIgnoreCase("undefined") )
		{
			xdsDevice = (XdsClientDevice)getDev(getNameFromRDN(dn),manager);
		}
		if ( xdsDevice != null )
		{
			existing_data = xdsDevice.getXdsTrustedKeystoreBinary();
		}
		return getByteData(the_file, existing_data);
	}
	
	// method: getXDSSignatureKeystoreByteData
	// @param: String dn
	// @param: String the_file
	// @param: XdsBaseManager manager
	// @return: byte[]
	// @throws: NamingException, IOException
	// @description: this method reads the binary file or returns
	//				 data
	private byte[] getXDSSignatureKeystoreByteData(String dn,
												   String the_file,
												   XdsBaseManager manager) throws NamingException, IOException
	{	 
		// return nothing
		if ( the_file == null || the_file.length() == 0 )
		{
			return new byte[0];
		}
		XdsRegistry xdsDevice = null;
		byte[] existing_data = null;
		// Try finding the device first
		if ( dn != null && ! dn.equalsIgnoreCase("undefined") )
		{
			xdsDevice = (XdsRegistry)getDev(getNameFromRDN(dn),manager);
		}
		if ( xdsDevice != null )
		{
			existing_data = xdsDevice.getXdsSignatureKeystoreBinary();
		}
		return getByteData(the_file, existing_data);
	}
	
	private Object getDev(String device_name,XdsBaseManager manager) 
					throws NamingException,IOException
	{
	    Hashtable results = manager.getDevice("xdsDeviceName=" + LDAPPermissionManager.escapeFilterValue(device_name));
	    // The device does not exist
	    if ( results.size() == 0 )
	    {
	    	return null;
	    }
		// Set the device ldap_dn
		String ldap_dn = (String)results.keys().nextElement();
		// Get the attributes
		Attributes attrs = (Attributes) results.get(ldap_dn);
		return getXDSType((String)attrs.get("xdsDeviceType").get(), ldap_dn, attrs);
	}
	
	
	private byte[] getByteData(String the_file, byte[] existing_data) throws IOException
	{
		// returned binary data
		byte[] certificate_data = null;
		// Return existing binary data
		if ( the_file.startsWith("BinaryData") )
		{
			certificate_data = existing_data;
		}
		// Return the new binary data, from filesystem.
		else
		{
			byte[] data_in = null;
			try
			{
				File upload_dir = new File(home_url+File.separator+"upload");
				File f = new File(upload_dir, the_file);
				if ( ! isInsideFolder(upload_dir, f) )
				{
					data_in = new byte[0];
					throw new FileNotFoundException(the_file);
				}
				int len = (int)f.length();
				data_in = new byte[len];
				FileInputStream fin = new FileInputStream(f);
				try
				{
					int off = 0;
					while ( off < len )
					{
						int n = fin.read(data_in, off, len - off);
						if ( n < 0 ) { throw new IOException("Unexpected end of file: " + the_file); }
						off += n;
					}
				}
				finally
				{
					fin.close();
				}
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
				throw e;
			} catch (IOException e)
			{
				e.printStackTrace();
				throw e;
			}
			certificate_data = data_in;
		}
		return certificate_data;
	}
	
	private boolean isInsideFolder(File base, File f) throws IOException
	{
		String base_path = base.getCanonicalPath() + File.separator;
		return f.getCanonicalPath().startsWith(base_path);
	}
}
