/*
 * Container-started singleton that loads or creates the device configuration for a fixed device
 * name. It builds HL7 servers from that configuration through ConfigUtils, starts them, and then
 * publishes itself as a static instance. For each incoming message type, mappedApplication lazily
 * builds a PEConsumer and a PIXManager from BridgeConfigurationUtils and returns the first one
 * that offers an application. Reloading stops the servers and drops both cached components, so
 * they are rebuilt from the new configuration. The servers array is filled only by startService or
 * reloadConfiguration, so isRunning and stopServers depend on one of them having run.
 */
package com.melvitro.hl7.server;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.app.Application;
import ca.uhn.hl7v2.app.ApplicationException;

import com.lanbelor.configuration.hl7.dataobjects.HL7Device;
import com.lanbelor.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.lanbelor.configuration.hl7.dataobjects.PixExtension;
import com.lanbelor.configuration.hl7.dataobjects.PixMatching;
import com.lanbelor.configuration.hl7.manager.HL7DeviceManager;
import com.lanbelor.hl7.charset.CharsetMapper;
import com.lanbelor.hl7.server.v2v3bridge.PEConsumer;
import com.lanbelor.hl7.server.v2v3bridge.PIXManager;
import com.melvitro.hl7.command.BridgeConfigurationUtils;
import com.melvitro.hl7.util.ConfigUtils;
import com.melvitro.log.tables.AuditSourceType;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.Singleton;
import javax.ejb.Startup;

/**
 * Startup singleton that serves incoming HL7 v2 messages through the PE consumer
 * and PIX manager applications of the V2-V3 bridge.
 */
@Startup
@Singleton
public class PamV2V3BridgeHL7ServerService implements HL7Service {
	/**
	 * Built on the first mappedApplication call and reset to null by reloadConfiguration.
	 */
	private PIXManager pixManager = null;
	private PEConsumer peConsumer = null;
	
	/**
	 * Stays null until startService or reloadConfiguration assigns it. Entries may be null and are
	 * skipped when starting and stopping.
	 */
	private HL7Server[] servers = null;
	private final HL7DeviceManager _manager = new HL7DeviceManager();
	private HL7Device deviceConfiguration = null;
	
	/**
	 * Shared across the JVM and set only after the servers have started.
	 */
	private static HL7Service instance = null;
	
	public PamV2V3BridgeHL7ServerService(){
		
	}
	
	/**
	 * The argument is ignored. Every constructor leaves the same initial state.
	 */
	public PamV2V3BridgeHL7ServerService(Class clazz){
		
	}
	public PamV2V3BridgeHL7ServerService(String name){
		
	}	
	@Override
	public String getDeviceName(){
		// The fixed name is the key used to look the device up in, and add it to, the device
		// manager.
		return "BridgeV2V3PEConsumer";
	}
	@Override
	@PostConstruct
	public void startService(){
		try {									
	    	// This JVM-wide property affects every component that reads JMSRemote, not only this
	    	// service.
	    	System.setProperty("JMSRemote", "FALSE");
	    	
			// On first start the defaults are stored in the manager. Later starts reuse the stored
			// device, so edited settings are kept.
			if (! _manager.isDeviceExisting(getDeviceName())){
				System.out.println("HL7ConfigManager Device " + getDeviceName() + " does not exist .... create it !!! ");				
				setDeviceConfiguration(getDefaults());
				_manager.addDevice(getDeviceConfiguration(), false);
			}else{
				System.out.println("HL7ConfigManager Device " + getDeviceName() + " existing.");
				setDeviceConfiguration(_manager.getDeviceForName(getDeviceName()));
			}
			
			servers = ConfigUtils.createHL7Server(this, getDeviceConfiguration(), AuditSourceType.IHE_PIX_MANAGER);			
			
			startServers();	
			
			// Registered last, so getInstance keeps throwing if any earlier step failed.
			setInstance(this);			
			
		} catch (Exception e) {			
			// Every failure becomes a RuntimeException, which makes the container's initialization
			// of this singleton fail.
			throw new RuntimeException("An Error happened when starting the server: " + getDeviceName(), e);
		}
					
	}	
	@Override
	@PreDestroy
	public void stopService(){
		stopServers();						
	}
	
	@Override
	public boolean isRunning(){
		// Returns true for an empty array and false as soon as any server reports it is not
		// running.
		boolean all_running = true;
		for (int i = 0; i < servers.length; i++){
			all_running = all_running && servers[i].isRunning();
		}
		return all_running;
	}
		
	@Override
	public HL7Device getDefaults(){
		HL7Device device = new  HL7Device(getDeviceName(),"Cross Reference Manager");
		
		HL7NetworkConnection conn;
		try {
			 // Listens on port 4500 under the local host name. It falls back to "localhost" when
			 // that name cannot be resolved.
			 conn =  new HL7NetworkConnection("BridgeV2V3PEConsumerConnection", 
					 InetAddress.getLocalHost().getHostName(), 
					 4500);
		} catch (UnknownHostException e) {			
			 conn =  new HL7NetworkConnection("BridgeV2V3PEConsumerConnection", 
					 "localhost", 
					 4500);
		}
		
		device.addNetworkConnection(   conn );		
		device.setHL7DeviceName(getDeviceName());
		device.setHL7FacilityName("EXAMPLE-VENDOR");
		device.setHL7ApplicationName(new String[] {"EHR_EXAMPLE-VENDOR"});			
		device.setHL7Version(new String[] {"2.3", "2.4", "2.5"});
		device.setHL7AuditLog(true);		
		device.setHL7LogLevel("INFO");
		device.setHL7MessageTypes(new String[] {"ADT_A01", 
				"ADT_A02", 
				"ADT_A03", 
				"ADT_A04", 
				"ADT_A05", 
				"ADT_A06",				
				"ADT_A07", 
				"ADT_A08",
				"ADT_A11",
				"ADT_A12",
				"ADT_A13",
				"ADT_A24",
				"ADT_A28",
				"ADT_A31",
				"ADT_A37",
				"ADT_A38",
				"ADT_A40",
				"ADT_A47"});
		
		device.setHL7SupportedCharset(CharsetMapper.gethl7charsets());
		device.setHL7XMLMessages(true);
		
		PixExtension extension = new PixExtension("20", "0");
		extension.setPixUpperTreshold("40");
		extension.setPixLowerTreshold("8");
		extension.setPixMatchingListIDs(new PixMatching[] {} );
		// Patient matching weighs only these three attributes. The ID-based matching list is left
		// empty.
		extension.setPixMatchingListAttributes(new PixMatching[] {			
				new PixMatching("FamilyName", "50"),
				new PixMatching("GivenName", "20"),
				new PixMatching("Birthdate", "30")
		});
		extension.setPixUpdateMode(new String[]{"UPDATE"});
		extension.setPixLinkDomain("1.3.6.1.4.1.21998.1.1.0");
		extension.setPixUpdateOnInsert(false);
		extension.setPixCheckOnUpdate(false);
		extension.setPixParticipantIDDomainType(new String[] {"PATIENT_INTERNAL_IDENTIFIER"});
		
		
		device.setPixExtension(extension);
				
		return device;
	}
	@Override
	public void reloadConfiguration() throws Exception{
		// A missing device is only logged, and the servers already running keep running.
		if (! _manager.isDeviceExisting(getDeviceName())){
			System.out.println("PixHL7ServerService. Device " + getDeviceName() + " does not exist .... cannot reload config !!! ");						
		}else{			
			// The order is stop, clear the cached components, reload the device, then rebuild and
			// start the servers. Clearing first makes the next message rebuild both components
			// with the new device settings.
			stopServers();
			
			pixManager = null;
			peConsumer = null;
			setDeviceConfiguration(_manager.getDeviceForName(getDeviceName()));
			servers = ConfigUtils.createHL7Server(this, getDeviceConfiguration(), AuditSourceType.IHE_PIX_MANAGER);			
			startServers();	
		}
	}
	@Override
	public Application mappedApplication(String hl7MessageType, HL7NetworkConnection nwCon)	throws ApplicationException {
		
		// Each component is created only while its field is null. getMapperConfiguration may
		// return null when the file is absent, and that null is passed on as-is.
		if (peConsumer == null)
			peConsumer = new PEConsumer(BridgeConfigurationUtils.getPeConsumerConfiguration(deviceConfiguration), BridgeConfigurationUtils.getMapperConfiguration());
	
		if (pixManager == null)
			pixManager = new PIXManager(BridgeConfigurationUtils.getPixManagerConfiguration(deviceConfiguration), BridgeConfigurationUtils.getMapperConfiguration());
		
		
		
		// for the debug only !!
		StringBuffer s = new StringBuffer();
		// Built and printed on every call, listing the types both components support.
		peConsumer.getSupportedMessageTypes().forEach( x -> {
			s.append(x + ' ');
		});
		pixManager.getSupportedMessageTypes().forEach( x -> {
			s.append(x + ' ');
		});		
		System.out.println("mapped application request: " + hl7MessageType);
		System.out.println("available applications for messages: " + s.toString());				

		// The PE consumer is asked first. A type that both components support is therefore always
		// served by the PE consumer.
		Application ret = peConsumer.getApplication(hl7MessageType);
		if (ret == null)
			ret = pixManager.getApplication(hl7MessageType);
		if (ret != null)
			return ret;
		
		// Reached only when neither component has an application for the type.
		throw new ApplicationException(getDeviceName() +": No Available application for message type " + hl7MessageType);
		
	}
	public static void setInstance(HL7Service inst) throws Exception{
		instance = inst;		
	}
	public static HL7Service getInstance() throws HL7Exception {		
		// The instance is null before startService completes, or if it failed.
		if (instance == null)
			throw new HL7Exception("PamV2V3BridgeHL7ServerService not running!!!");
		
		return instance;		
	}
	private void stopServers(){
		for (int i = 0; i < servers.length; i++){
			if (servers[i] != null)
				servers[i].stop();
		}
	}
	private void startServers(){
		for (int i = 0; i < servers.length; i++){
			if (servers[i] != null)
				servers[i].start();
		}
	}
	@Override
	public HL7Device getDeviceConfiguration() {
		return deviceConfiguration;
	}
	public void setDeviceConfiguration(HL7Device deviceConfiguration) {
		this.deviceConfiguration = deviceConfiguration;
	}	

}
