/*
 * Runs an HL7 listener that serves both PIX manager and PDQ supplier message types for the device
 * named by getDeviceName. The device's default configuration, including a PixExtension with
 * matching weights and thresholds, is stored on first start, and the stored copy is loaded on
 * later starts. startService builds the server array through ConfigUtils, starts it and publishes
 * this object through the static instance. Each message type is routed by mappedApplication to a
 * lazily built PIXManager and PDQSupplier. Their construction and reloadConfiguration's
 * replacement of the configuration share this object's lock, so a routed call works with a
 * consistent pair of handlers.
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
import com.lanbelor.hl7.server.v2v3bridge.PDQSupplier;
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

@Startup
@Singleton
public class PixV2V3BridgeHL7ServerService implements HL7Service {

    /**
     * Null until the first mappedApplication call and reset by reloadConfiguration. It is read and
     * written only inside synchronized (this).
     */
    private PIXManager pixManager;
    /**
     * Follows the same lazy, lock-guarded rule as pixManager and is cleared together with it.
     */
    private PDQSupplier pdqSupplier;
    private HL7Server[] servers;
    /**
     * This is the persistent device store, used to test whether the device exists, to add the
     * defaults and to load the device by name.
     */
    private final HL7DeviceManager _manager = new HL7DeviceManager();
    private HL7Device deviceConfiguration = null;
    /**
     * Static and separate from the sibling services' instance fields, so getInstance here returns
     * only this bridge service.
     */
    private static HL7Service instance = null;

    public PixV2V3BridgeHL7ServerService() {
        super();
        this.pixManager = null;
        this.pdqSupplier = null;
        this.servers = null;
    }

    /**
     * The argument is not read; the fields keep their default null values.
     */
    public PixV2V3BridgeHL7ServerService(Class aClass) {
        super();
    }

    public PixV2V3BridgeHL7ServerService(String s) {
        super();
    }


    @Override
    public String getDeviceName() {
        // This name is the key in the device store, so changing it makes startService store new
        // defaults instead of loading the existing device.
        return "BridgeV2V3PIXManager";
    }

    @PostConstruct
    @Override
    public void startService() {
        try {
            // Sets a JVM-wide system property before any server is built, so every reader of that
            // property in the JVM is affected.
            System.setProperty("JMSRemote", "FALSE");
            // On first start the defaults are written with addDevice(..., false); afterwards the
            // stored device wins, so edits to getDefaults do not change a device that already
            // exists.
            if (!this._manager.isDeviceExisting(this.getDeviceName())) {
                System.out.println("HL7ConfigManager Device " + this.getDeviceName() + " does not exist .... create it !!! ");
                this.setDeviceConfiguration(this.getDefaults());
                this._manager.addDevice(this.getDeviceConfiguration(), false);
            } else {
                System.out.println("HL7ConfigManager Device " + this.getDeviceName() + " existing.");
                this.setDeviceConfiguration(this._manager.getDeviceForName(this.getDeviceName()));
            }
            servers = ConfigUtils.createHL7Server(this, this.getDeviceConfiguration(), AuditSourceType.IHE_PIX_MANAGER);
            startServers();
            // Published only after the servers have started; any exception leaves instance null
            // and is rethrown as a RuntimeException, which fails the bean's startup.
            PixV2V3BridgeHL7ServerService.setInstance(this);
        } catch (Exception e) {
            throw new RuntimeException("An Error happened when starting the server: " + this.getDeviceName(), e);
        }
    }

    @PreDestroy
    @Override
    public void stopService() {
        // Stops the servers and leaves instance set.
        this.stopServers();
    }

    @Override
    public boolean isRunning() {
        // Returns true only when every server reports running, and true for an empty array; once
        // one server is false, the rest are not queried.
        boolean all_running = true;
        for (int i = 0; i < servers.length; ++i) {
            all_running = all_running && servers[i].isRunning();
        }
        return all_running;
    }

    @Override
    public HL7Device getDefaults() {
        HL7Device device = new HL7Device(this.getDeviceName(), "Cross Reference Manager");
        HL7NetworkConnection conn = null;
        try {
            // Uses the local host name, or "localhost" when it cannot be resolved, with the same
            // connection name and port either way.
            conn = new HL7NetworkConnection("BridgeV2V3PIXManagerConnection", InetAddress.getLocalHost().getHostName(), 2900);
        } catch (UnknownHostException e) {
            conn = new HL7NetworkConnection("BridgeV2V3PIXManagerConnection", "localhost", 2900);
        }
        device.addNetworkConnection(conn);

        device.setHL7DeviceName(getDeviceName());
        device.setHL7FacilityName("ACME-HEALTH");
        device.setHL7ApplicationName(new String[]{"EHR_ACME-HEALTH"});
        device.setHL7Version(new String[]{"2.3", "2.4", "2.5"});
        device.setHL7AuditLog(true);
        device.setHL7LogLevel("INFO");

        // The list holds 17 types, 14 of them ADT and 3 query types, which the two lazily built
        // handlers must be able to map.
        device.setHL7MessageTypes(new String[]{"ADT_A01", "ADT_A04", "ADT_A05", "ADT_A08", "ADT_A23", "ADT_A24", "ADT_A28", "ADT_A29", "ADT_A30", "ADT_A31", "ADT_A37", "ADT_A40", "ADT_A43", "ADT_A47", "QBP_Q22", "QBP_Q23", "QCN_J01"});
        device.setHL7SupportedCharset(CharsetMapper.gethl7charsets());
        device.setHL7XMLMessages(true);

        // Builds the default matching settings; the numbers are kept as strings exactly as the
        // PixExtension setters take them.
        PixExtension extension = new PixExtension("20", "0");
        extension.setPixUpperTreshold("40");
        extension.setPixLowerTreshold("8");
        extension.setPixMatchingListIDs(new PixMatching[0]);
        // The three attribute weights, 50 for the family name, 20 for the given name and 30 for
        // the birth date, add up to 100. No identifier matching entries are set.
        extension.setPixMatchingListAttributes(new PixMatching[]{new PixMatching("FamilyName", "50"), new PixMatching("GivenName", "20"), new PixMatching("Birthdate", "30")});
        extension.setPixUpdateMode(new String[]{"UPDATE"});
        extension.setPixLinkDomain("1.3.6.1.4.1.21998.1.1.0");
        extension.setPixUpdateOnInsert(false);
        extension.setPixCheckOnUpdate(false);
        extension.setPixParticipantIDDomainType(new String[]{"PATIENT_INTERNAL_IDENTIFIER"});
        device.setPixExtension(extension);

        return device;
    }

    @Override
    public void reloadConfiguration() throws Exception {
        // If the device is missing, this only logs and returns; the running servers keep the
        // previous configuration.
        if (!this._manager.isDeviceExisting(this.getDeviceName())) {
            System.out.println("PixHL7ServerService. Device " + this.getDeviceName() + " does not exist .... cannot reload config !!! ");
        } else {
            // The old servers are stopped first, because the servers field is overwritten below
            // and nothing else refers to the old array.
            this.stopServers();
            // The configuration and both cached handlers change under the same lock that
            // mappedApplication uses. A concurrent call either gets the old pair or builds a new
            // pair from the new configuration, never a mix.
            synchronized (this) {
                this.setDeviceConfiguration(this._manager.getDeviceForName(this.getDeviceName()));
                this.pixManager = null;
                this.pdqSupplier = null;
            }
            this.servers = ConfigUtils.createHL7Server(this, this.getDeviceConfiguration(), AuditSourceType.IHE_PIX_MANAGER);
            this.startServers();
        }
    }

    @Override
    public Application mappedApplication(String hl7MessageType, HL7NetworkConnection nwCon) throws ApplicationException {
        PIXManager pixManager;
        PDQSupplier pdqSupplier;
        // Creation and reading both happen under the lock, and the handlers are copied into
        // locals, so the rest of the call uses one consistent pair even if a reload clears the
        // fields meanwhile.
        synchronized (this) {
            if (this.pixManager == null)
                this.pixManager = new PIXManager(BridgeConfigurationUtils.getPixManagerConfiguration(deviceConfiguration), BridgeConfigurationUtils.getMapperConfiguration());
            if (this.pdqSupplier == null)
                this.pdqSupplier = new PDQSupplier(BridgeConfigurationUtils.getPdqSupplierConfiguration(deviceConfiguration), BridgeConfigurationUtils.getMapperConfiguration());
            pixManager = this.pixManager;
            pdqSupplier = this.pdqSupplier;
        }
        // Concatenates both handlers' supported types, each followed by a space, only for the log
        // line.
        StringBuffer s = new StringBuffer();
        pixManager.getSupportedMessageTypes().forEach((x) -> s.append(x + ' '));
        pdqSupplier.getSupportedMessageTypes().forEach((x) -> s.append(x + ' '));
        System.out.println("mapped application request: " + hl7MessageType);
        System.out.println("available applications for messages: " + s.toString());
        // The PIXManager is asked first and the PDQSupplier only when it returns null, so a type
        // both support is always handled by the PIXManager.
        Application ret = pixManager.getApplication(hl7MessageType);
        if (ret == null)
            ret = pdqSupplier.getApplication(hl7MessageType);
        // A null from both handlers becomes an ApplicationException that names the device and the
        // type.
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
        instance = inst;
    }

    /**
     * Use this method to get a handle of this singleton
     *
     * @return the currently running instance of this service
     */
    public static HL7Service getInstance() throws HL7Exception {
        // Stays null until startService has completed without an exception.
        if (instance == null)
            throw new HL7Exception("PixHL7ServerService not running!!!");
        return instance;
    }

    private void stopServers() {
        for (int i = 0; i < servers.length; ++i) {
            // Null entries in the array are skipped, both here and in startServers.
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
