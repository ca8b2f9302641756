/*
 * Loads the "XUA_PLUS_PLUS" configuration into a lazily created singleton and exposes its values
 * through getters. getInstance builds the instance with double-checked locking on a volatile
 * field. The private constructor fetches a Configuration from its own ConfigurationManager and
 * then calls doStartup, which reads eleven boolean flags, two binary entries and one string from
 * the same section path. Binary entries that are present are parsed as XML, and only their root
 * elements are kept for getRoleElement and getPurposeOfUseElement. Any failure during construction
 * reaches getInstance callers as an IllegalStateException, and no instance is stored, so a later
 * call tries again.
 */
package com.lanbelor.xua.configuration.server;

import com.lanbelor.configuration.Configuration;
import com.lanbelor.configuration.exception.ConfigurationException;
import com.lanbelor.configuration.manager.ConfigurationManager;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <p>The configuration</p>
 */
public class XUAPLUSPLUSConf {


    /**
     * Shared log message for this configuration; the constructor adds entries to it and calls
     * log() in a finally block after each of its two steps.
     */
    private ArchiveLogMessage l = new ArchiveLogMessage(new Action("XUA++ Configuration"),
            "IdentityProvider", "IdentityProvider2");

    /**
     * <p>The configuration of the XUA+
     */
    public Configuration cfg;

    /**
     * <p>
     * The manager for accessing configuration information.
     */
    private final ConfigurationManager cfgManager = new ConfigurationManager();

    /**
     * Feature flags that stay false until doStartup assigns them from the configuration.
     */
    private boolean xspaSubject;
    private boolean xspaorganization;
    private boolean xspaorgid;
    private boolean xspapou;
    private boolean xsparole;
    private boolean subjectrole;
    private boolean npi;
    private boolean authzconsent;
    private boolean patid;
    private boolean xuapou;
    /**
     * Raw bytes of the role entry; doStartup parses them into snomedElement only when they are
     * non-null.
     */
    private byte[] snomed;
    private Element snomedElement;
    /**
     * Raw bytes of the purpose-of-use entry; doStartup parses them into pouElement only when they
     * are non-null.
     */
    private byte[] poufile;
    private Element pouElement;
    private String poustring;
    private boolean pou2011;

    /**
     * <p>The singleton instance of the XUAPlusConf</p>
     */
    private static volatile XUAPLUSPLUSConf instance = null;

    /**
     * <p>Gets the instance of the XUAPlusConf</p>
     * @return The instance XUAPlusConf
     */
    public static XUAPLUSPLUSConf getInstance() {
        // Don't use this without double-checked locking!!
        if (instance == null) {
            // The second null check under the class lock ensures two threads that both saw null
            // build only one instance.
            synchronized (XUAPLUSPLUSConf.class){
                if (instance == null) {
                    try {
                      // If the constructor throws, instance stays null and the exception is
                      // rethrown as IllegalStateException.
                      instance = new XUAPLUSPLUSConf();
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw new IllegalStateException("Unable to instantiate the XUAPLUSPLUSConf: " + e.getMessage(), e);
                    }
                }
            }
        }
        return instance;
    }

    private XUAPLUSPLUSConf() {
        l.addFinest("Instantiating a new configuration singleton");
        try {
            // Step one must succeed before doStartup runs, because doStartup reads every value
            // through cfg.
            this.cfg = cfgManager.getConfigurationFor("XUA_PLUS_PLUS");
        } catch (Exception cle) {
            l.error("Unable to instantiate a configuration for XUA_PLUS_PLUS");
            cle.printStackTrace();
            throw new IllegalStateException("Unable to instantiate a configuration for XUA_PLUS_PLUS: " + cle.getMessage(), cle);
        } finally {
            // Runs whether or not the lookup failed, so the error entry added above is logged
            // before the exception leaves.
            l.log();
        }
        try {
            // Step two; a ConfigurationException from reading or XML parsing becomes an
            // IllegalStateException below.
            doStartup();
        } catch (ConfigurationException e) {
            l.error("Unable to get the configuration: " + e.getMessage(), e);
            e.printStackTrace();
            throw new IllegalStateException("Unable to get the configuration: " + e.getMessage(), e);
        } finally {
            l.log();
        }
    }

    /**
     * <p>Read all the values from the configuration</p>
     *
     * @throws ConfigurationException
     */
    public void doStartup() throws ConfigurationException {
        // Every value is read with the same three-element path and differs only in its key name.
        xspaSubject = cfg.getBooleanValue(new String[] {"XUA_PLUS_PLUS", "XUA_PLUS_PLUS", "XUA_PLUS_PLUS"},
                "xspasubject");
        xspaorganization = cfg.getBooleanValue(new String[] {"XUA_PLUS_PLUS", "XUA_PLUS_PLUS", "XUA_PLUS_PLUS"},
                "xspaorganization");
        xspaorgid = cfg.getBooleanValue(new String[] {"XUA_PLUS_PLUS", "XUA_PLUS_PLUS", "XUA_PLUS_PLUS"},
                "xspaorgid");
        xspapou = cfg.getBooleanValue(new String[] {"XUA_PLUS_PLUS", "XUA_PLUS_PLUS", "XUA_PLUS_PLUS"},
                "xspapou");
        xsparole = cfg.getBooleanValue(new String[] {"XUA_PLUS_PLUS", "XUA_PLUS_PLUS", "XUA_PLUS_PLUS"},
                "xsparole");
        subjectrole = cfg.getBooleanValue(new String[] {"XUA_PLUS_PLUS", "XUA_PLUS_PLUS", "XUA_PLUS_PLUS"},
                "subjectrole");
        npi = cfg.getBooleanValue(new String[] {"XUA_PLUS_PLUS", "XUA_PLUS_PLUS", "XUA_PLUS_PLUS"},
                "npi");
        authzconsent = cfg.getBooleanValue(new String[] {"XUA_PLUS_PLUS", "XUA_PLUS_PLUS", "XUA_PLUS_PLUS"},
                "authzconsent");
        patid = cfg.getBooleanValue(new String[] {"XUA_PLUS_PLUS", "XUA_PLUS_PLUS", "XUA_PLUS_PLUS"},
                "patid");
        xuapou = cfg.getBooleanValue(new String[] {"XUA_PLUS_PLUS", "XUA_PLUS_PLUS", "XUA_PLUS_PLUS"},
                "xuapou");
        pou2011 = cfg.getBooleanValue(new String[] {"XUA_PLUS_PLUS", "XUA_PLUS_PLUS", "XUA_PLUS_PLUS"},
                "pou2011");
        // Binary entries hold XML documents; a null result skips the matching parse block below
        // and leaves its Element null.
        snomed = cfg.getBinaryValue(new String[] {"XUA_PLUS_PLUS", "XUA_PLUS_PLUS", "XUA_PLUS_PLUS"},
                "snomed_role");
        poufile = cfg.getBinaryValue(new String[] {"XUA_PLUS_PLUS", "XUA_PLUS_PLUS", "XUA_PLUS_PLUS"},
                "snomed_pou");
        poustring = cfg.getStringValue(new String[] {"XUA_PLUS_PLUS", "XUA_PLUS_PLUS", "XUA_PLUS_PLUS"},
                "poustring");

        // The role entry is parsed before the purpose-of-use entry, so a role parse failure throws
        // before poufile is examined; the flags and byte arrays read above stay assigned.
        if(snomed != null)
        {
            ByteArrayInputStream bais = new ByteArrayInputStream(snomed);
            try {
                // A fresh factory is configured for each parse; the features must be set before
                // newDocumentBuilder because a builder takes the factory's settings when it is
                // created.
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // Do not resolve external entities or DTDs
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                // If the parser does not support one of these features, setFeature throws and the
                // catch below turns it into a ConfigurationException.
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                dbf.setXIncludeAware(false);
                dbf.setExpandEntityReferences(false);
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(bais);
                // Only the root element is kept; the parsed Document remains reachable through its
                // getOwnerDocument.
                snomedElement = doc.getDocumentElement();
            } catch (Exception e) {
                // Parse and parser-setup errors are wrapped so that doStartup's declared
                // ConfigurationException is the only checked failure callers see.
                throw new ConfigurationException(e);
            }

        }
        // Nur wenn POU über File
        if(poufile != null)
        {
            // Same hardened parsing as for the role entry, applied to the purpose-of-use bytes.
            ByteArrayInputStream bais = new ByteArrayInputStream(poufile);
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // Do not resolve external entities or DTDs
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                dbf.setXIncludeAware(false);
                dbf.setExpandEntityReferences(false);
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(bais);
                // When poufile is null this stays null, which is what getPurposeOfUseElement then
                // returns.
                pouElement = doc.getDocumentElement();
            } catch (Exception e) {
                throw new ConfigurationException(e);
            }

        }

    }

    /**
     * <p>Gets l</p>
     * @return l
     */
    public ArchiveLogMessage getL() {
        // Returns the same log message instance the constructor wrote to.
        return l;
    }

    /**
     * Gets cfg
     * @return cfg
     */
    public Configuration getCfg() {
        return cfg;
    }

    /**
     * Gets poustring (The purpose of use code)
     * @return poustring
     */
    public String getPurposeOfUseString() {
        return poustring;
    }

    /**
     * Gets cfg manager
     * @return ConfigurationManager
     */
    public ConfigurationManager getCfgManager() {
        return cfgManager;
    }

    /**
     * Gets pou Element (The root element parsed from the purpose of use file, or null)
     * @return Element
     */
    public Element getPurposeOfUseElement() {
        // Null when the snomed_pou entry was absent.
        return pouElement;
    }

    public boolean isXspaSubject() {
        return xspaSubject;
    }

    public boolean isXspaorganization() {
        return xspaorganization;
    }


    public boolean isXspaorgid() {
        return xspaorgid;
    }


    public boolean isXspapou() {
        return xspapou;
    }

    public boolean isXsparole() {
        return xsparole;
    }

    public boolean isSubjectrole() {
        return subjectrole;
    }

    public boolean isNpi() {
        return npi;
    }

    public boolean isAuthzconsent() {
        return authzconsent;
    }

    public boolean isPatid() {
        return patid;
    }

    public boolean isXuapou() {
        return xuapou;
    }

    /**
     * Gets the role Element. This is the root element parsed from the snomed role file
     * @return Element
     */
    public Element getRoleElement() {
        // Null when the snomed_role entry was absent.
        return snomedElement;
    }

    /**
     * Whether the old NHIN 2011 purpose of use attribute is used
     * @return boolean
     */
    public boolean getOldPurposeOfUseNHIN2011() {
        // Value of the pou2011 flag read in doStartup.
        return pou2011;
    }
}
