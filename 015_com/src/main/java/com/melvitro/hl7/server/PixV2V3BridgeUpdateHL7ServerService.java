/*
 * Runs an HL7 listener for the device named by getDeviceName and routes its messages to a
 * PIXConsumer. On first start the device's defaults are stored; later starts and reloads use the
 * stored copy. startService builds the server array through ConfigUtils with the IHE_PIX_CONSUMER
 * audit source type, starts the servers and then publishes this object through the static
 * instance. mappedApplication builds the consumer lazily from the current configuration and asks
 * it for the application for a message type. reloadConfiguration stops the servers, drops the
 * consumer and rebuilds the servers from the reloaded device.
 */
package com.melvitro.hl7.server;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.app.Application;
import ca.uhn.hl7v2.app.ApplicationException;

import com.lanbelor.configuration.hl7.dataobjects.HL7Device;
import com.lanbelor.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.lanbelor.configuration.hl7.manager.HL7DeviceManager;
import com.lanbelor.hl7.charset.CharsetMapper;
import com.lanbelor.hl7.server.v2v3bridge.PIXConsumer;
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
 * The container creates the single instance at deployment, which runs startService immediately.
 */
@Singleton
@Startup
public class PixV2V3BridgeUpdateHL7ServerService implements HL7Service {

    /**
     * Null until the first mappedApplication call and cleared by reloadConfiguration, so it always
     * reflects the configuration loaded before its creation.
     */
    private PIXConsumer pixConsumer = null;
    /**
     * Set by startService or reloadConfiguration; stopServers, startServers and isRunning need it
     * to have been assigned.
     */
    private HL7Server[] servers = null;
    private HL7DeviceManager _manager = new HL7DeviceManager();
    private HL7Device deviceConfiguration = null;
    /**
     * Static and distinct from the other services' fields; it is set only at the end of a
     * successful startService.
     */
    private static HL7Service instance = null;

    public PixV2V3BridgeUpdateHL7ServerService() {
        super();
    }

    /**
     * The argument is not read; construction is the same as with no argument.
     */
    public PixV2V3BridgeUpdateHL7ServerService(Class aClass) {
        super();
    }

    public PixV2V3BridgeUpdateHL7ServerService(String s) {
        super();
    }

    @Override
    public String getDeviceName() {
        // This name is the store key, so renaming it makes the next start create and store fresh
        // defaults.
        return "SpiritPIXV2V3BridgeUpdateListener";
    }

    @PostConstruct
    @Override
    public void startService() {
        try {
            // A JVM-wide property, set before any server exists; it affects every component in the
            // JVM that reads it.
            System.setProperty("JMSRemote", "FALSE");
            // Defaults are saved only when the device is absent, so later edits to getDefaults do
            // not alter a stored device.
            if (!_manager.isDeviceExisting(getDeviceName())) {
                System.out.println("HL7ConfigManager Device " + getDeviceName() + " does not exist .... create it !!! ");
                setDeviceConfiguration(getDefaults());
                _manager.addDevice(getDeviceConfiguration(), false);
            } else {
                System.out.println("HL7ConfigManager Device " + getDeviceName() + " existing.");
                setDeviceConfiguration(_manager.getDeviceForName(getDeviceName()));
            }
            // Unlike the manager services, this passes IHE_PIX_CONSUMER as the audit source type
            // for the built servers.
            servers = ConfigUtils.createHL7Server(this, getDeviceConfiguration(), AuditSourceType.IHE_PIX_CONSUMER);
            startServers();
            // Reached only if building and starting the servers threw nothing; otherwise instance
            // stays null and the RuntimeException fails the bean's startup.
            PixV2V3BridgeUpdateHL7ServerService.setInstance(this);
        } catch (Exception e) {
            throw new RuntimeException("An Error happened when starting the server: " + this.getDeviceName(), e);
        }
    }

    @PreDestroy
    @Override
    public void stopService() {
        // Stops the servers without clearing instance.
        this.stopServers();
    }

    @Override
    public boolean isRunning() {
        // ANDs every server's state; once one is false the rest are not queried, and an empty
        // array returns true.
        boolean all_running = true;
        for (int i = 0; i < servers.length; ++i) {
            all_running = all_running && servers[i].isRunning();
        }
        return all_running;
    }

    @Override
    public HL7Device getDefaults() {
        HL7Device device = new HL7Device(getDeviceName(), "Cross Reference Consumer");
        HL7NetworkConnection conn = null;
        try {
            // Falls back to "localhost" when the local host name cannot be resolved, keeping the
            // same connection name and port.
            conn = new HL7NetworkConnection("BridgeV2V3PIXUpdateConnection", InetAddress.getLocalHost().getHostName(), 2902);
        } catch (UnknownHostException e) {
            conn = new HL7NetworkConnection("BridgeV2V3PIXUpdateConnection", "localhost", 2902);
        }
        device.addNetworkConnection(conn);

        device.setHL7DeviceName(getDeviceName());
        device.setHL7FacilityName("ACME-HEALTH");
        device.setHL7ApplicationName(new String[]{"EHR_ACME-HEALTH"});
        device.setHL7Version(new String[]{"2.3", "2.4", "2.5"});
        device.setHL7AuditLog(true);
        device.setHL7LogLevel("INFO");

        device.setHL7MessageTypes(new String[]{"ADT_A31"});
        device.setHL7SupportedCharset(CharsetMapper.gethl7charsets());
        device.setHL7XMLMessages(true);

        return device;
    }

    @Override
    public void reloadConfiguration() throws Exception {
        // A missing device only produces a log line; the servers and the consumer are left as they
        // were.
        if (!_manager.isDeviceExisting(getDeviceName())) {
            System.out.println("PixHL7ServerService. Device " + getDeviceName() + " does not exist .... cannot reload config !!! ");
        } else {
            // The old servers must be stopped before the array is replaced, since afterwards
            // nothing holds a reference to them.
            this.stopServers();
            // Forces the next mappedApplication call to build the consumer from the configuration
            // that is loaded next.
            this.pixConsumer = null;
            this.setDeviceConfiguration(_manager.getDeviceForName(this.getDeviceName()));
            this.servers = ConfigUtils.createHL7Server(this, getDeviceConfiguration(), AuditSourceType.IHE_PIX_CONSUMER);
            this.startServers();
        }
    }

    @Override
    public Application mappedApplication(String hl7MessageType, HL7NetworkConnection nwCon) throws ApplicationException {
        if (pixConsumer == null)
            pixConsumer = new PIXConsumer(BridgeConfigurationUtils.getPixConsumerConfiguration(deviceConfiguration));
        // Built only for logging; every supported type is followed by a space.
        StringBuffer s = new StringBuffer();
        pixConsumer.getSupportedMessageTypes().forEach((x) -> s.append(x + ' '));
        System.out.println("mapped application request: " + hl7MessageType);
        System.out.println("available applications for messages: " + s.toString());
        // A null result means no application for this type and is turned into an
        // ApplicationException below.
        Application ret = pixConsumer.getApplication(hl7MessageType);
        if (ret != null)
            return ret;
        throw new ApplicationException(getDeviceName() + ": No Available application for message type " + hl7MessageType);
    }

    /**
     * Set the instance member to make the service available via getInstance()
     *
     * @param inst The instance of this service
     */
    public static void setInstance(HL7Service inst) throws Exception {
        // Replaces any earlier value without a check.
        instance = inst;
    }

    /**
     * Use this method to get a handle of this singleton
     *
     * @return the currently running instance of this service
     */
    public static HL7Service getInstance() throws HL7Exception {
        // Null until startService has succeeded.
        if (instance == null)
            throw new HL7Exception("PixHL7ServerService not running!!!");
        return instance;
    }

    private void stopServers() {
        for (int i = 0; i < servers.length; ++i) {
            // Null array entries are skipped here and in startServers.
            if (servers[i] != null)
                servers[i].stop();
        }
    }

    private void startServers() {
        for (int i = 0; i < servers.length; ++i) {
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
