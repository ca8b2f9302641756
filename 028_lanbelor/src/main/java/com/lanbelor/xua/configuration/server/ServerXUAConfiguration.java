package com.lanbelor.xua.configuration.server;

import com.lanbelor.configuration.Configuration;
import com.lanbelor.configuration.exception.ConfigurationException;
import com.lanbelor.configuration.manager.ConfigurationManager;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collection;

/**
 * <p>The configuration of the XUA identity provider: the issuer and its signing key, the trusted
 * token services and the layout and lifetime of the assertions it issues. It is read from the
 * configuration named "XUA_SERVER" in the configuration store.</p>
 */
public class ServerXUAConfiguration {

    private static final String[] PATH = new String[] {"XUA_SERVER", "XUA_SERVER", "XUA_SERVER"};

    private ArchiveLogMessage l = new ArchiveLogMessage(new Action("XUA Server Configuration"),
            "IdentityProvider", "IdentityProvider2");

    private Configuration cfg;

    private final ConfigurationManager cfgManager = new ConfigurationManager();

    private boolean allowBadAssertions;
    private String assertion_layout;
    private boolean dumpCertificatesIssuer;
    private X509Certificate issuer_certificate;
    private PrivateKey issuer_signing_key;
    private String[] trusted_sts;
    private X509Certificate[] trusted_certs;
    private int assertion_lifetime;
    private String def_audience;
    private String homeCommunityID;
    private String issue_uri;

    private static volatile ServerXUAConfiguration instance = null;

    /**
     * <p>Gets the instance of the ServerXUAConfiguration</p>
     * @return The instance
     */
    public static ServerXUAConfiguration getInstance() {
        if (instance == null) {
            synchronized (ServerXUAConfiguration.class) {
                if (instance == null) {
                    try {
                        instance = new ServerXUAConfiguration();
                    } catch (Exception e) {
                        throw new IllegalStateException("Unable to instantiate the ServerXUAConfiguration: " + e.getMessage(), e);
                    }
                }
            }
        }
        return instance;
    }

    private ServerXUAConfiguration() throws Exception {
        l.addFinest("Instantiating a new configuration singleton");
        try {
            this.cfg = cfgManager.getConfigurationFor("XUA_SERVER");
            doStartup();
        } catch (Exception e) {
            l.error("Unable to get the configuration XUA_SERVER: " + e.getMessage(), e);
            throw e;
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
        allowBadAssertions = cfg.getBooleanValue(PATH, "allow_bad_assertions");
        assertion_layout = cfg.getStringValue(PATH, "assertion_layout");
        dumpCertificatesIssuer = cfg.getBooleanValue(PATH, "dump_certificates_issuer");
        assertion_lifetime = cfg.getIntValue(PATH, "assertion_lifetime");
        def_audience = cfg.getStringValue(PATH, "def_audience");
        issue_uri = cfg.getStringValue(PATH, "issue_uri");
        homeCommunityID = cfg.getStringValue(PATH, "homecommunityid");
        if (homeCommunityID.isEmpty()) {
            homeCommunityID = null;
        }
        trusted_sts = cfg.getConfigEntriesContainingConfigElementWithKey(PATH, "trusted_sts")[0].getMultiValue("trusted_sts");
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            issuer_certificate = (X509Certificate) cf.generateCertificate(
                    new ByteArrayInputStream(cfg.getBinaryValue(PATH, "issuer_certificate")));
            issuer_signing_key = KeyFactory.getInstance(issuer_certificate.getPublicKey().getAlgorithm())
                    .generatePrivate(new PKCS8EncodedKeySpec(cfg.getBinaryValue(PATH, "issuer_signing_key")));
            Collection<? extends java.security.cert.Certificate> certs = cf.generateCertificates(
                    new ByteArrayInputStream(cfg.getBinaryValue(PATH, "trusted_certs")));
            trusted_certs = certs.toArray(new X509Certificate[certs.size()]);
        } catch (Exception e) {
            throw new ConfigurationException(e);
        }
    }

    /**
     * Whether assertions that miss required parts are accepted
     */
    public boolean allowBadAssertions() {
        return allowBadAssertions;
    }

    /**
     * The layout of the issued assertions, such as "XUA++"
     */
    public String getAssertion_layout() {
        return assertion_layout;
    }

    /**
     * Whether the certificates of the issuers are written to the log while checking signatures
     */
    public boolean getDumpCertificatesIssuer() {
        return dumpCertificatesIssuer;
    }

    public X509Certificate getIssuer_certificate() {
        return issuer_certificate;
    }

    public PrivateKey getIssuer_signing_key() {
        return issuer_signing_key;
    }

    /**
     * The issuer names whose assertions are trusted
     */
    public String[] getTrusted_sts() {
        return trusted_sts;
    }

    /**
     * The certificates whose signatures are trusted
     */
    public X509Certificate[] getTrusted_certs() {
        return trusted_certs;
    }

    /**
     * The lifetime of an issued assertion in minutes
     */
    public int getAssertion_lifetime() {
        return assertion_lifetime;
    }

    public String getDef_audience() {
        return def_audience;
    }

    /**
     * The home community id, or null when none is configured
     */
    public String getHomeCommunityID() {
        return homeCommunityID;
    }

    public String getIssue_uri() {
        return issue_uri;
    }
}
