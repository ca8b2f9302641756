package com.lanbelor.xua.configuration.client;

import com.lanbelor.configuration.Configuration;
import com.lanbelor.configuration.dataobjects.ConfigEntry;
import com.lanbelor.configuration.exception.ConfigurationException;
import com.lanbelor.configuration.manager.ConfigurationManager;

/**
 * <p>The configurations of the XUA clients, one configuration entry per client, read from the
 * configuration named "XUA_CLIENT" in the configuration store.</p>
 */
public class ClientXUAConfiguration {

    private static final String[] PATH = new String[] {"XUA_CLIENT", "XUA_CLIENT"};

    private static ClientXUAConfiguration instance = null;

    private final ConfigurationManager cfgManager = new ConfigurationManager();

    public static synchronized ClientXUAConfiguration getInstance() {
        if (instance == null) {
            instance = new ClientXUAConfiguration();
        }
        return instance;
    }

    /**
     * @param name the name of the client
     * @return the configuration of the client
     * @throws ConfigurationException when there is none
     */
    public ClientConfiguration getConfigurationFor(String name) throws ConfigurationException {
        Configuration cfg;
        try {
            cfg = cfgManager.getConfigurationFor("XUA_CLIENT");
        } catch (Exception e) {
            throw new ConfigurationException(e);
        }
        for (ConfigEntry entry : cfg.getConfigNode(PATH).getConfigEntries()) {
            if (entry.getName().equals(name)) {
                return new ClientConfiguration(entry.getStringValue("portal_uri"));
            }
        }
        throw new ConfigurationException("No XUA client configuration for " + name);
    }

    /**
     * The configuration of one XUA client
     */
    public static class ClientConfiguration {
        private final String portalUri;

        ClientConfiguration(String portalUri) {
            this.portalUri = portalUri;
        }

        /**
         * The address of the client's portal
         */
        public String getPortalUri() {
            return portalUri;
        }
    }
}
