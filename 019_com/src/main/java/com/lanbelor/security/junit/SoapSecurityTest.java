/*
 * Exercises the SOAP WS-Security helper end to end. Most tests build a SOAP 1.2 envelope whose
 * body holds one JUNIT_TEST element. They then apply timestamps, signatures, username tokens, SAML
 * assertions or encryption through SoapSecurity, print the result and run verifySecurityHeader
 * before reading that instance's result getters. Certificates are either self-signed RSA
 * certificates from X509CertificateCreator, valid for 50 seconds, or Base64 DER constants used for
 * the issuer lookup. Negative tests rely on JUnit's expected exception, so their catch blocks let
 * only SoapSecurityException through unchanged.
 */
package com.lanbelor.security.junit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.lanbelor.junit.TestTools;
import com.lanbelor.security.certificate.X509CertificateCreator;
import com.lanbelor.security.certificate.ocsp.OCSPClient;
import com.lanbelor.security.soap.FakeCallback;
import com.lanbelor.security.soap.SignatureResult;
import com.lanbelor.security.soap.SoapSecurity;
import com.lanbelor.security.soap.SoapSecurityException;
import com.lanbelor.security.soap.UsernameTokenResult;
import com.lanbelor.security.soap.wsse11.SoapToDocument;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xml.writer.XmlSerializer;
import com.sun.xml.messaging.saaj.soap.ver1_2.SOAPMessageFactory1_2Impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.BasicConfigurator;
import org.apache.wss4j.dom.message.token.UsernameToken;
import org.bouncycastle.util.encoders.Base64;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.impl.AssertionBuilder;
import org.opensaml.saml2.core.impl.NameIDBuilder;
import org.opensaml.saml2.core.impl.SubjectBuilder;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.io.Unmarshaller;
import org.opensaml.xml.io.UnmarshallerFactory;
import org.opensaml.xml.io.UnmarshallingException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Each test creates its own SoapSecurity objects, key pairs and envelopes, so results never carry
 * over from one test to another through fields of this class.
 */
public class SoapSecurityTest extends TestTools {

    /**
     * Base64 DER certificate; testCreateTrustChain expects INTERMEDIATE_CA to be returned as its
     * issuer.
     */
    private final static String FINALCERT = "MIID7jCCA1egAwIBAgIBATANBgkqhkiG9w0BAQsFADCBmjELMAkGA1UEBhMCQVQxEDAOBgNVBAgMB0F1c3RyaWExGjAYBgNVBAoMEVRpYW5pIFNwaXJpdCBHbWJIMRkwFwYDVQQLDBBEZW1vIEVudmlyb25tZW50MQ8wDQYDVQQDDAZTdWJDQTExMTAvBgkqhkiG9w0BCQEWIm1hc3NpbWlsaWFuby5tYXNpQHRpYW5pLXNwaXJpdC5jb20wHhcNMTYwNTMxMDk1MTM1WhcNMjQwMTAxMDEwMTAxWjCBqDELMAkGA1UEBhMCQVQxEDAOBgNVBAgMB0F1c3RyaWExGjAYBgNVBAoMEVRpYW5pIFNwaXJpdCBHbWJIMRkwFwYDVQQLDBBEZW1vIEVudmlyb25tZW50MR0wGwYDVQQDDBRzdWJDQTEgY2VydGlmaWNhdGUgMTExMC8GCSqGSIb3DQEJARYibWFzc2ltaWxpYW5vLm1hc2lAdGlhbmktc3Bpcml0LmNvbTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAKr7C2QW0Q1shWaxdE/mELvHL/m3arcat1WObVLDG6lyUurwuaOEGUX4sXojPBXUXVI1PSrOrijn7SznZFcy5bSDbehewbF0Z4gqAnmAQsklgZWiRKRzCD8XJLGgIcJB9dkk/lb8hQN6EJvDPSQ1S7LNOjC+XT09Yscf+/UrZb29DIFY9MkRCev1mhvPDJiTRAjiJUq7oelMtvuYOFWn89nndCUAJ9S4tChSEyTK4jl7LZ1HWg9SfYJYcMmRBm1F6tXxivV0dSZ3hWShM67TqRsjpztcfds3VpXrP3IpMBiETHFTyNVa3XUfcRYgSlghwUWHYPXiPiKih8XCqblJK68CAwEAAaOBrzCBrDAJBgNVHRMEAjAAMCwGCWCGSAGG+EIBDQQfFh1PcGVuU1NMIEdlbmVyYXRlZCBDZXJ0aWZpY2F0ZTAdBgNVHQ4EFgQU9Fg4+6FaXoLPz3NRIKXayP5W3FgwHwYDVR0jBBgwFoAU+SKpPibp0Gn6cljvXWIpbs2mXsgwMQYIKwYBBQUHAQEEJTAjMCEGCCsGAQUFBzABhhVodHRwOi8vbG9jYWxob3N0Ojg4ODgwDQYJKoZIhvcNAQELBQADgYEAUk7jwoh68qmSAZwGt3LGTN3M956j3ddN+HDesUKSOPg91lnbUpkH/qAoK/uyOjgJZvcIADTWrGvpNc2S0qhw3L1gUJ+znOzo0M6/7C3HKY/aE26Sc8006tFUrlBNAU7uL5eZ2nlIQitkND5MHZyPrvI6HZ5yk2ZrbplOyDno5k0=";
    /**
     * Base64 DER certificate that the assertions in testCreateTrustChain treat as issued by
     * CA_CERTIFICATE and as the issuer of FINALCERT.
     */
    private final static String INTERMEDIATE_CA = "MIIDjzCCAnegAwIBAgIBFTANBgkqhkiG9w0BAQsFADCBrDELMAkGA1UEBhMCQVQxEDAOBgNVBAgTB0F1c3RyaWExDzANBgNVBAcTBlZpZW5uYTEaMBgGA1UEChMRVGlhbmkgU3Bpcml0IEdtYkgxGTAXBgNVBAsTEERlbW8gRW52aXJvbm1lbnQxEDAOBgNVBAMTB1Rlc3QgQ0ExMTAvBgkqhkiG9w0BCQEWIm1hc3NpbWlsaWFuby5tYXNpQHRpYW5pLXNwaXJpdC5jb20wHhcNMTYwNTMxMDk0MzA5WhcNMTcwNTMxMDk0MzA5WjCBmjELMAkGA1UEBhMCQVQxEDAOBgNVBAgMB0F1c3RyaWExGjAYBgNVBAoMEVRpYW5pIFNwaXJpdCBHbWJIMRkwFwYDVQQLDBBEZW1vIEVudmlyb25tZW50MQ8wDQYDVQQDDAZTdWJDQTExMTAvBgkqhkiG9w0BCQEWIm1hc3NpbWlsaWFuby5tYXNpQHRpYW5pLXNwaXJpdC5jb20wgZ8wDQYJKoZIhvcNAQEBBQADgY0AMIGJAoGBAMkfToPACpeRFJO58RuVGB9OQwVncnAdYDnesIOqOfIBAr4oHzQm3nXtv75XoB1BdsCT4lmDL+SWFBRkicT0jC/WYeEqdSirvyU+IbbFqfhLCHmv7kb+Y6lgdo8D1ZXUeTz/6HLJpxIYTMnWYXhpXeCKbROKy4xYRv6HjvqPuAUhAgMBAAGjUDBOMB0GA1UdDgQWBBT5Iqk+JunQafpyWO9dYiluzaZeyDAfBgNVHSMEGDAWgBRkwihuUTlGpNDxrnZFbW84FXj72jAMBgNVHRMEBTADAQH/MA0GCSqGSIb3DQEBCwUAA4IBAQBjMW1zYRS3kiLQJhVViW5EJyivy//VYHwvMrTZt+ZNuPOXMSBMVsXWj2cY3uoME34oJmV6LYOrYt2PD0BboiguIm/SW708Qic+17RVh/6JovcLvrNjNHHPa6c3f8a8lEWarWjhRqr5iIizkIuc9urwu9CQXYmeaL9rDpFba3O7yt7m8R7oRnFYGUagp/MBcuqefd6o1u6pgrI1+HVUrY3pDP0Js9z8EVromSR1jU9v7ltbpSIFzU1Bxskgaha7/GKA8TLqg3bpiT1atelHFlotuPDsaQPj+jSNptQXB6I0GnC3JgYHIYUz+DpW6mwwyoKx8RUmqHB15RLjK5Ckzd9G";

    /**
     * Runs once before any test. BasicConfigurator attaches a console appender to the log4j root
     * logger, so library logging appears in the test output.
     */
    @BeforeClass
    public static void setUp()
    {
        BasicConfigurator.configure();
    }

    /**
     * Base64 DER certificate that testCreateTrustChain expects as the issuer of GOOD_CERTIFICATE,
     * REVOKED_CERTIFICATE and INTERMEDIATE_CA.
     */
    private static String CA_CERTIFICATE="MIIE9jCCA96gAwIBAgIJALmxd8FLmNT0MA0GCSqGSIb3DQEBCwUAMIGsMQswCQYDVQQGEwJBVDEQMA4GA1UECBMHQXVzdHJpYTEPMA0GA1UEBxMGVmllbm5hMRowGAYDVQQKExFUaWFuaSBTcGlyaXQgR21iSDEZMBcGA1UECxMQRGVtbyBFbnZpcm9ubWVudDEQMA4GA1UEAxMHVGVzdCBDQTExMC8GCSqGSIb3DQEJARYibWFzc2ltaWxpYW5vLm1hc2lAdGlhbmktc3Bpcml0LmNvbTAgFw0xMTA3MjcwODEzNThaGA8yMTkwMTIzMTA4MTM1OFowgawxCzAJBgNVBAYTAkFUMRAwDgYDVQQIEwdBdXN0cmlhMQ8wDQYDVQQHEwZWaWVubmExGjAYBgNVBAoTEVRpYW5pIFNwaXJpdCBHbWJIMRkwFwYDVQQLExBEZW1vIEVudmlyb25tZW50MRAwDgYDVQQDEwdUZXN0IENBMTEwLwYJKoZIhvcNAQkBFiJtYXNzaW1pbGlhbm8ubWFzaUB0aWFuaS1zcGlyaXQuY29tMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxaBpyHcmbQXh3XfRGlf+N6UVqYHGHDIowyJePZ+jGCS2o2Y4OogOPRzQb5VtpPOpB3Oj++yqnGuGJsnwRNnI2XUbZPE+T5KMNeGvxkHInH/T03u8wZtZd6Lj6Pzt8cOeodBRPoK0/EsExOhuM8fkilPT+zzK8igxOZL/SBKpKRaqDHHTbXF3cIPeW8cRsXDMDtnJDA9xU5kZkvrBPclgUK9QzSLVGQLkUvNvAFEEXsGssR3nDUKj8AVSTPZaQY+1SR/Q5ONqur0W2yT1RUiyq+bZaNHxb7a8TZB4tvTFeuOTgyfDl6rwTPZ1ux4fOPcBk9xEYvVkTo7oYlo75jFklwIDAQABo4IBFTCCAREwHQYDVR0OBBYEFGTCKG5ROUak0PGudkVtbzgVePvaMIHhBgNVHSMEgdkwgdaAFGTCKG5ROUak0PGudkVtbzgVePvaoYGypIGvMIGsMQswCQYDVQQGEwJBVDEQMA4GA1UECBMHQXVzdHJpYTEPMA0GA1UEBxMGVmllbm5hMRowGAYDVQQKExFUaWFuaSBTcGlyaXQgR21iSDEZMBcGA1UECxMQRGVtbyBFbnZpcm9ubWVudDEQMA4GA1UEAxMHVGVzdCBDQTExMC8GCSqGSIb3DQEJARYibWFzc2ltaWxpYW5vLm1hc2lAdGlhbmktc3Bpcml0LmNvbYIJALmxd8FLmNT0MAwGA1UdEwQFMAMBAf8wDQYJKoZIhvcNAQELBQADggEBAHZkopiAAPtRBR/poEG8xQDJ7WvZ4LH/czNp/2cTqcLk+EsmmeZGjpnYav6Wt+7i7NtlfwrDCgLt+s6/HOINYry7erW7XR+Zg+9cvLD7t1c6D/MB6teEcT6qih7pe3D3lUjrxDZ92O/rt16p/lTsUJL7QSZP5HjyrkkD0+PBNgaEMAchvmgV8cTMO5/VJmPvq6qvLJ5oHsFNUvchcU+kE4BGsjbcDfqOAqNPSzRDnq62NmXgAfr/oF1fWXXPL3Fp4670x3T6kEsDIW1IWL1KjYL9oe0NzHh99JqcZ5Mp1uCSvcN0/XJPd+MPMm9zxN/5THwXd/AIhSuKekkox0uFOFQ=";
    /**
     * Base64 DER leaf certificate, used both as an extra candidate and as a subject in the issuer
     * lookups; only the issuer relation is asserted for it.
     */
    private static String GOOD_CERTIFICATE="MIIEQTCCAymgAwIBAgIBAzANBgkqhkiG9w0BAQUFADCBrDELMAkGA1UEBhMCQVQxEDAOBgNVBAgTB0F1c3RyaWExDzANBgNVBAcTBlZpZW5uYTEaMBgGA1UEChMRVGlhbmkgU3Bpcml0IEdtYkgxGTAXBgNVBAsTEERlbW8gRW52aXJvbm1lbnQxEDAOBgNVBAMTB1Rlc3QgQ0ExMTAvBgkqhkiG9w0BCQEWIm1hc3NpbWlsaWFuby5tYXNpQHRpYW5pLXNwaXJpdC5jb20wIBcNMTEwNzI3MDgyMTUyWhgPMjE5MDEyMzEwODIxNTJaMIGbMQswCQYDVQQGEwJBVDEQMA4GA1UECBMHQXVzdHJpYTEaMBgGA1UEChMRVGlhbmkgU3Bpcml0IEdtYkgxGTAXBgNVBAsTEERlbW8gRW52aXJvbm1lbnQxEDAOBgNVBAMTB3NlcnZlcjExMTAvBgkqhkiG9w0BCQEWIm1hc3NpbWlsaWFuby5tYXNpQHRpYW5pLXNwaXJpdC5jb20wggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQDcEpmyaFK8aKKrvaFZL6IGttOwI3ImGCUiwINIc+fcuVWRyT7Deb8tymnwVBfHVD/8Mh5ufwiS9YU774Ta2aB8H/Gwr5QIndu4eG9+adDEV3+Di6e3HhiA/8RP8CXCMGY4LOAjaNwUh/EEsn1S2oa+Dsiff5Ba8wmddc6pyYiwmhDfwEF0YBXDjvB8iexcLcOLvo/pl2hP87g/ptDXy0VUWWPzX9qxc6YtqhkS7EtmhzMW5deWvmRiPzJ2NVfCuvpcsK2Tii+MgCYbLXCLYkCg+5ZpV7esrqb5hWOf2tKUsDlu/sjck2lflsWTE1woKr0tbp7IxLzvGKx9hERB0hzJAgMBAAGjezB5MAkGA1UdEwQCMAAwLAYJYIZIAYb4QgENBB8WHU9wZW5TU0wgR2VuZXJhdGVkIENlcnRpZmljYXRlMB0GA1UdDgQWBBQU7M3dSaInYi+0MCDYpbACOCjvBzAfBgNVHSMEGDAWgBRkwihuUTlGpNDxrnZFbW84FXj72jANBgkqhkiG9w0BAQUFAAOCAQEAjEqNtOb2Hk6BpBDRXk9vd+0vvJSOWvdZnL3I2Kr30oN6nQOMud68FPI1JC1QwLni05ZVDTyMYOk/HRPK2jSByFmLZECaE6Q5Z1BTD9vR/AqtmTOvub922uS5gTpVEWijSW1o9j+LFzGC4k8l4xWidPtKa3o1aXSGcWSw0i1BKgxM3pMzSvKieZ2KQaHgZSb7bfk4uR4kAaida5hv6kveiDKRRG+8AeBvBD5lofaqUaUN9q/YIOucc8gHQBzGrmkObvyykzyPz5wddLmouqrZZqfufPTNh4whyABbXCPXsptDZZss8DlKS37rFVUKLHEhcfd1J+IOioaTnaPhgY/dXg==";
    /**
     * Base64 DER certificate used the same way as GOOD_CERTIFICATE; the test checks its issuer
     * only, never any revocation status.
     */
    private static String REVOKED_CERTIFICATE="MIIEcTCCA1mgAwIBAgIBEzANBgkqhkiG9w0BAQsFADCBrDELMAkGA1UEBhMCQVQxEDAOBgNVBAgTB0F1c3RyaWExDzANBgNVBAcTBlZpZW5uYTEaMBgGA1UEChMRVGlhbmkgU3Bpcml0IEdtYkgxGTAXBgNVBAsTEERlbW8gRW52aXJvbm1lbnQxEDAOBgNVBAMTB1Rlc3QgQ0ExMTAvBgkqhkiG9w0BCQEWIm1hc3NpbWlsaWFuby5tYXNpQHRpYW5pLXNwaXJpdC5jb20wHhcNMTYwNDA2MTEwMjUzWhcNMTcwNDA2MTEwMjUzWjCBmDELMAkGA1UEBhMCQVQxEDAOBgNVBAgMB0F1c3RyaWExGjAYBgNVBAoMEVRpYW5pIFNwaXJpdCBHbWJIMRkwFwYDVQQLDBBEZW1vIEVudmlyb25tZW50MQ0wCwYDVQQDDARPQ1NQMTEwLwYJKoZIhvcNAQkBFiJtYXNzaW1pbGlhbm8ubWFzaUB0aWFuaS1zcGlyaXQuY29tMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxrggjvpeOP8AG3MrRK/7Q3rWKhRmZ0srbbzprKlpuZAX0VuP0WTXyW+rIkJ6er5IGiS8VwFbhHywAKXYc0zxL6oarZTtN7uVYYDsdsYJlb/ikOL6guuM6/HfI+wEfKNAh1QX1nqQkYmfDZYcXIMiHmlmw1Kv+d34Vk6kCXenwKsO/51pp2sfb1kpBktl0tACsSABjW9peAwgJl332DRXkLSLO+qPUPkPuJ/rw3PGFE7WJMnzaGSYT/zQyo6KwxNVQNyr0hqaRp8xkfPTqtirA/q+o8ETbH3iXRzBj14Q7QHECsU56EZq9nYi7VgWl7BxoTmQIayIGhuAH0zk5Nj8NwIDAQABo4GvMIGsMAkGA1UdEwQCMAAwLAYJYIZIAYb4QgENBB8WHU9wZW5TU0wgR2VuZXJhdGVkIENlcnRpZmljYXRlMB0GA1UdDgQWBBTNBWf26PYNUv7nie+k9AofA0rJ/TAfBgNVHSMEGDAWgBRkwihuUTlGpNDxrnZFbW84FXj72jAxBggrBgEFBQcBAQQlMCMwIQYIKwYBBQUHMAGGFWh0dHA6Ly9sb2NhbGhvc3Q6ODg4ODANBgkqhkiG9w0BAQsFAAOCAQEALzygzUTBv5hnRKNIE2+pX6Cjm0URwXtBuYuYhDBgo2TnnQGfnSFZk/M7Lf8i/t8Nxo4xc7rI+aGPKCOtxXNTavGo+PybRd1TSU9+cXc0lnKVkwERyzZ8FjNB5LD9ESgqVPK72jcP4upxevPOdayIVYCQgJ4WrqGH8Qy1jDauEK9azESj5BpouwVDbFtYCOnyl88MRHajK8BEuiaNqMaKf6uv0k2+RxTwSApUY1uBIVtMxSEQkAiCzRfNG33NYt+ByW9yKrbamLhZJPbgNmD6GOYtbeTmR/XSEpjgfsf7DB2CpbHrSNF1hhNCp9CAV0bYXU1qz3bf3hW70zuZ5VsxsQ==";

	
	/**
	 * Decodes the five constants and asks OCSPClient.getIssuer to pick each subject's issuer from
	 * the same four-element candidate array. For the good and revoked subjects the array also
	 * contains the subject itself, so the assertions require the lookup to return the certificate
	 * that issued the subject rather than the subject.
	 */
	@Test
	public void testCreateTrustChain() throws Exception{
		// The factory is requested under the name X509, which the standard JDK provider accepts as
		// an alias of X.509.
		CertificateFactory cf=CertificateFactory.getInstance("X509");
		// Each constant is Base64 text of a DER certificate: it is decoded to bytes and parsed,
		// and the cast is needed because generateCertificate returns the generic Certificate type.
		X509Certificate finalcert=(X509Certificate)cf.generateCertificate(new ByteArrayInputStream(Base64.decode(FINALCERT)));
		X509Certificate intermediate=(X509Certificate)cf.generateCertificate(new ByteArrayInputStream(Base64.decode(INTERMEDIATE_CA)));
		X509Certificate ca=(X509Certificate)cf.generateCertificate(new ByteArrayInputStream(Base64.decode(CA_CERTIFICATE)));
		X509Certificate good=(X509Certificate)cf.generateCertificate(new ByteArrayInputStream(Base64.decode(GOOD_CERTIFICATE)));
		X509Certificate revoked=(X509Certificate)cf.generateCertificate(new ByteArrayInputStream(Base64.decode(REVOKED_CERTIFICATE)));
		OCSPClient sec=OCSPClient.getInstance();
		// FINALCERT is the only subject expected to resolve to the intermediate, so this checks
		// that the lookup stops one level up instead of jumping to the root.
		X509Certificate back=sec.getIssuer(new X509Certificate[]{ca,intermediate,revoked,good}, finalcert);
		assertEquals(back,intermediate);
		
		back=sec.getIssuer(new X509Certificate[]{ca,intermediate,revoked,good}, good);
		assertEquals(ca,back);
		back=sec.getIssuer(new X509Certificate[]{ca,intermediate,revoked,good}, revoked);
		assertEquals(ca,back);
		back=sec.getIssuer(new X509Certificate[]{ca,intermediate,revoked,good}, intermediate);
		assertEquals(ca,back);
		}
	
	/**
	 * Verifies a freshly built envelope that has no security header. The test passes only if
	 * verifySecurityHeader throws SoapSecurityException; the key pair and certificate exist only
	 * to supply the certificate argument.
	 */
	@Test(expected=SoapSecurityException.class)
	public void testNoHeader() throws SOAPException, ParserConfigurationException,
            SAXException, IOException, NoSuchAlgorithmException,
            NoSuchProviderException, InvalidKeyException,
            CertificateEncodingException, CertificateParsingException,
            SecurityException, SignatureException, IllegalStateException, SoapSecurityException
    {
        // 2048-bit RSA key pair; the assertion stops the test early if the generator returns null.
        KeyPair kp = X509CertificateCreator.generateRSAKeyPair(2048);
        assertNotNull(kp);
        Date notBefore = new Date(System.currentTimeMillis());
        // The window is 50000 ms, so the certificate is valid from now until 50 seconds later,
        // which covers the run of a single test.
        Date notAfter = new Date(System.currentTimeMillis()  + (50000));
        X509CertificateCreator certCreator=new X509CertificateCreator();
        // The subject DN is given as slash-separated attribute=value pairs, the form passed to
        // this creator throughout the file.
        X509Certificate generateSelfSignedCertificate = certCreator.generateSelfSignedCertificate("C=AT/ST=Austria/L=Vienna/O=Example Org/OU=JUnit Test/CN=Junit Test/emailAddress=test.user@mail.example", notBefore, notAfter, kp);
        X509Certificate cert =generateSelfSignedCertificate;
        Document env = createSoapEnvelope();
        SoapSecurity sec = new SoapSecurity();
        // createSoapEnvelope produces a body and no security header, so this call is expected to
        // raise SoapSecurityException.
        sec.verifySecurityHeader(env,cert);
    }
	
	/**
	 * Adds only a timestamp and verifies it with a second SoapSecurity instance. The expected
	 * IllegalStateException comes from the check below when getSignatureResult is null. A verifier
	 * that reports a signature result list for this unsigned envelope therefore fails the test, as
	 * does any SoapSecurityException from verification.
	 */
	@Test(expected=IllegalStateException.class)
	public void testUnsigned() throws SOAPException, ParserConfigurationException,
            SAXException, IOException, NoSuchAlgorithmException,
            NoSuchProviderException, InvalidKeyException,
            CertificateEncodingException, CertificateParsingException,
            SecurityException, SignatureException, IllegalStateException, SoapSecurityException
	{
        KeyPair kp = X509CertificateCreator.generateRSAKeyPair(2048);
        assertNotNull(kp);
        Date notBefore = new Date(System.currentTimeMillis());
        Date notAfter = new Date(System.currentTimeMillis()  + (50000));
        X509CertificateCreator certCreator=new X509CertificateCreator();
        X509Certificate generateSelfSignedCertificate = certCreator.generateSelfSignedCertificate("C=AT/ST=Austria/L=Vienna/O=Example Org/OU=JUnit Test/CN=Junit Test/emailAddress=test.user@mail.example", notBefore, notAfter, kp);
        X509Certificate cert =generateSelfSignedCertificate;
        Document env = createSoapEnvelope();
        SoapSecurity sec = new SoapSecurity();
        // The timestamp is added with the numeric argument 10, and the document returned here is
        // the one handed to the verifier.
        Document ts=sec.addTimestamp(env,10);
        // A separate instance verifies, so the results read afterwards come from its
        // verifySecurityHeader call alone.
        SoapSecurity sec2 = new SoapSecurity();
        sec2.verifySecurityHeader(ts,cert);
        // Null means no signature was recorded; converting that into the expected exception is
        // what lets the test pass.
        if (sec2.getSignatureResult()==null) {
        	throw new IllegalStateException();
        }
        
		
	}
	
	/**
	 * Signs the body with one key pair, then verifies against a self-signed certificate made from
	 * an unrelated 1024-bit key pair, expecting SoapSecurityException. Any other throwable is
	 * printed and replaced by a plain Exception, which does not match the expected type and so
	 * fails the test.
	 */
	@Test(expected=SoapSecurityException.class)
	public void testFailWithDifferentCert() throws TransformerFactoryConfigurationError, Exception{
		try {
	        KeyPair kp = X509CertificateCreator.generateRSAKeyPair(2048);
	        assertNotNull(kp);
	        Date notBefore = new Date(System.currentTimeMillis());
	        Date notAfter = new Date(System.currentTimeMillis()  + (50000));
	        X509CertificateCreator certCreator=new X509CertificateCreator();
	        X509Certificate cert = certCreator.generateSelfSignedCertificate("C=AT/ST=Austria/L=Vienna/O=Example Org/OU=JUnit Test/CN=Junit Test/emailAddress=test.user@mail.example", notBefore, notAfter, kp);
	        Document env = createSoapEnvelope();
	        // An indenting transformer, used here only to print documents to standard output.
	        Transformer transformer = TransformerFactory.newInstance().newTransformer();
	        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
	        DOMSource source = new DOMSource(env);
	        StreamResult consoleResult = new StreamResult(System.out);
	        transformer.transform(source, consoleResult);
	        SoapSecurity signer=new SoapSecurity();
	        // signBody returns the signed document; the private key must be the one paired with
	        // the public key in cert.
	        Document newEnv = signer.signBody(env, cert, kp.getPrivate());
	        source = new DOMSource(newEnv);
	        consoleResult = new StreamResult(System.out);
	        transformer.transform(source, consoleResult);
	        // The second key pair and cert1, whose subject is CN=test, share no key with the
	        // signer.
	        KeyPair kp1 = X509CertificateCreator.generateRSAKeyPair(1024);
	        assertNotNull(kp1);
	        X509Certificate cert1 = certCreator.generateSelfSignedCertificate("CN=test", notBefore, notAfter, kp1);
	        SoapSecurity signer2=new SoapSecurity();
	        signer2.verifySecurityHeader(env,cert1);
			}catch (Throwable e) {
				// Only SoapSecurityException is rethrown as is, because it is the type the @Test
				// annotation expects.
				if (e instanceof SoapSecurityException) {
					throw (SoapSecurityException)e;
				}
				e.printStackTrace();
				throw new Exception();
			}
		}
	
	
	/**
	 * Signs the body, serializes the envelope through the indenting transformer into memory,
	 * parses the bytes back with XmlReader and verifies the result with the signing certificate.
	 * The test expects SoapSecurityException from that verification; any other throwable is
	 * replaced by a plain Exception, which fails the test.
	 */
	@Test(expected=SoapSecurityException.class)
	public void testFailWithBreakingElement() throws TransformerFactoryConfigurationError, Exception{
		try {
	        KeyPair kp = X509CertificateCreator.generateRSAKeyPair(2048);
	        assertNotNull(kp);
	        Date notBefore = new Date(System.currentTimeMillis());
	        Date notAfter = new Date(System.currentTimeMillis()  + (50000));
	        X509CertificateCreator certCreator=new X509CertificateCreator();
	        X509Certificate cert = certCreator.generateSelfSignedCertificate("C=AT/ST=Austria/L=Vienna/O=Example Org/OU=JUnit Test/CN=Junit Test/emailAddress=test.user@mail.example", notBefore, notAfter, kp);
	        Document env = createSoapEnvelope();
	        Transformer transformer = TransformerFactory.newInstance().newTransformer();
	        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
	        DOMSource source = new DOMSource(env);
	        StreamResult consoleResult = new StreamResult(System.out);
	        transformer.transform(source, consoleResult);
	        SoapSecurity signer=new SoapSecurity();
	        Document newEnv = signer.signBody(env, cert, kp.getPrivate());
	        source = new DOMSource(newEnv);
	        consoleResult = new StreamResult(System.out);
	        transformer.transform(source, consoleResult);
	        // Output goes to a byte buffer instead of the console so it can be parsed again. The
	        // transformer still has INDENT set to yes, so the bytes include any whitespace it
	        // inserts.
	        ByteArrayOutputStream baos=new ByteArrayOutputStream();
	        source = new DOMSource(env);
	        StreamResult sr=new StreamResult(baos);
	        transformer.transform(source, sr);
	        // XmlReader builds a new Document from the bytes, separate from the DOM objects the
	        // signer worked on.
	        XmlReader xs=new XmlReader();
	        Document env1 = xs.read(baos.toByteArray());
	        SoapSecurity signer2=new SoapSecurity();
	        signer2.verifySecurityHeader(env1,cert);
			}catch (Throwable e) {
				if (e instanceof SoapSecurityException) {
					throw (SoapSecurityException)e;
				}
				// Unlike testFailWithDifferentCert, the cause is dropped here without being
				// printed.
				throw new Exception();
			}
		}
	
	/**
	 * Positive case: sign the body, then verify the returned document on a second instance with
	 * the same certificate. Any Exception, checked or runtime, is wrapped in AssertionError so
	 * JUnit reports a failure that carries the original cause.
	 */
	@Test
	public void testSignAndVerifyBody() {
		try {
	        KeyPair kp = X509CertificateCreator.generateRSAKeyPair(2048);
	        assertNotNull(kp);
	        Date notBefore = new Date(System.currentTimeMillis());
	        Date notAfter = new Date(System.currentTimeMillis()  + (50000));
	        X509CertificateCreator certCreator=new X509CertificateCreator();
	        X509Certificate cert = certCreator.generateSelfSignedCertificate("C=AT/ST=Austria/L=Vienna/O=Example Org/OU=JUnit Test/CN=Junit Test/emailAddress=test.user@mail.example", notBefore, notAfter, kp);
	        Document env = createSoapEnvelope();
	        Transformer transformer = TransformerFactory.newInstance().newTransformer();
	        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
	        DOMSource source = new DOMSource(env);
	        StreamResult consoleResult = new StreamResult(System.out);
	        transformer.transform(source, consoleResult);
	        SoapSecurity signer=new SoapSecurity();
	        // The verifier receives newEnv, the document returned by signBody.
	        Document newEnv = signer.signBody(env, cert, kp.getPrivate());
	        source = new DOMSource(newEnv);
	        consoleResult = new StreamResult(System.out);
	        transformer.transform(source, consoleResult);
	        SoapSecurity signer2=new SoapSecurity();
	        signer2.verifySecurityHeader(newEnv,cert);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
}

	
	/**
	 * Like testSignAndVerifyBody, but the envelope is converted to a SAAJ SOAPMessage and back
	 * with SoapToDocument both before and after signing. The signed header therefore has to
	 * survive the second conversion for verification to succeed.
	 */
	@Test
	public void testSignAndVerifyBodyWithSoapToDocument() {
		try {
	        KeyPair kp = X509CertificateCreator.generateRSAKeyPair(2048);
	        assertNotNull(kp);
	        Date notBefore = new Date(System.currentTimeMillis());
	        Date notAfter = new Date(System.currentTimeMillis()  + (50000));
	        X509CertificateCreator certCreator=new X509CertificateCreator();
	        X509Certificate cert = certCreator.generateSelfSignedCertificate("C=AT/ST=Austria/L=Vienna/O=Example Org/OU=JUnit Test/CN=Junit Test/emailAddress=test.user@mail.example", notBefore, notAfter, kp);
	        Document env = createSoapEnvelope();
	        SoapToDocument std=new SoapToDocument();
	        SOAPMessage envAsEnv = std.toSoap(env);
	        Document newDoc = std.toDocument(envAsEnv);
	        Transformer transformer = TransformerFactory.newInstance().newTransformer();
	        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
	        DOMSource source = new DOMSource(newDoc);
	        StreamResult consoleResult = new StreamResult(System.out);
	        transformer.transform(source, consoleResult);
	        SoapSecurity signer=new SoapSecurity();
	        Document newEnv = signer.signBody(newDoc, cert, kp.getPrivate());
	        source = new DOMSource(newEnv);
	        consoleResult = new StreamResult(System.out);
	        transformer.transform(source, consoleResult);
	        // A new converter instance handles the signed document, and verification runs on its
	        // output, newEnv2.
	        SoapToDocument std2=new SoapToDocument();
	        SOAPMessage newEnvAsEnv=std2.toSoap(newEnv);
	        Document newEnv2 = std2.toDocument(newEnvAsEnv);
	        SoapSecurity signer2=new SoapSecurity();
	        signer2.verifySecurityHeader(newEnv2,cert);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
}
	

	@Test
	 	public void testSignTimestamp() throws Exception
	    {
	        KeyPair kp = X509CertificateCreator.generateRSAKeyPair(2048);
	        assertNotNull(kp);
	        Date notBefore = new Date(System.currentTimeMillis());
	        Date notAfter = new Date(System.currentTimeMillis()  + (50000));
	        X509CertificateCreator certCreator=new X509CertificateCreator();
	        X509Certificate cert = certCreator.generateSelfSignedCertificate("C=AT/ST=Austria/L=Vienna/O=Example Org/OU=JUnit Test/CN=Junit Test/emailAddress=test.user@mail.example", notBefore, notAfter, kp);
	        Document env = createSoapEnvelope();
	        Transformer transformer = TransformerFactory.newInstance().newTransformer();
	        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
	        DOMSource source = new DOMSource(env);
	        StreamResult consoleResult = new StreamResult(System.out);
	        transformer.transform(source, consoleResult);
	        SoapSecurity signer=new SoapSecurity();
	        Document newEnvWithTs = signer.addTimestamp(env, 600);
	        XmlSerializer ser=new XmlSerializer();
	        ser.serialize(newEnvWithTs, System.out);
	        // Elements are chosen by local name plus namespace URI. The timestamp lives in the wsu
	        // utility namespace, so the URI must be given here, unlike for the un-namespaced
	        // JUNIT_TEST element.
	        Document newEnv = signer.signSoapPart(newEnvWithTs, cert, kp.getPrivate(), "Timestamp", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");
	        source = new DOMSource(newEnv);
	        consoleResult = new StreamResult(System.out);
	        transformer.transform(source, consoleResult);
	        // Static conversions on SoapSecurity; the test only checks that the converted document
	        // is non-null.
	        SOAPMessage mess = SoapSecurity.toSoap(newEnv);
	        Document newEnv1 = SoapSecurity.toDocument(mess);
	        assertNotNull(newEnv1);
	        SoapSecurity signer2=new SoapSecurity();
	        signer2.verifySecurityHeader(env,cert);
	        // get(0) throws if the list is empty, and a null list throws NullPointerException, so
	        // either outcome fails the test.
	        List<SignatureResult> res = signer2.getSignatureResult();
	        System.out.println(res.get(0).getPrincipal());
	    }
	 
	/**
	 * Signs the JUNIT_TEST body element by local name with a null namespace. That matches the
	 * element createSoapEnvelope builds with createElement, which therefore has no namespace.
	 */
	@Test
 	public void testSignSoapPart()
    {
    	try {
        KeyPair kp = X509CertificateCreator.generateRSAKeyPair(2048);
        assertNotNull(kp);
        Date notBefore = new Date(System.currentTimeMillis());
        Date notAfter = new Date(System.currentTimeMillis()  + (50000));
        X509CertificateCreator certCreator=new X509CertificateCreator();
        X509Certificate cert = certCreator.generateSelfSignedCertificate("C=AT/ST=Austria/L=Vienna/O=Example Org/OU=JUnit Test/CN=Junit Test/emailAddress=test.user@mail.example", notBefore, notAfter, kp);
        Document env = createSoapEnvelope();
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        DOMSource source = new DOMSource(env);
        StreamResult consoleResult = new StreamResult(System.out);
        transformer.transform(source, consoleResult);
        SoapSecurity signer=new SoapSecurity();
        Document newEnv = signer.signSoapPart(env, cert, kp.getPrivate(), "JUNIT_TEST",null);
        
        
        source = new DOMSource(newEnv);
        consoleResult = new StreamResult(System.out);
        transformer.transform(source, consoleResult);
        // The SAAJ round trip only has to produce a non-null document.
        SOAPMessage mess = SoapSecurity.toSoap(newEnv);
        Document newEnv1 = SoapSecurity.toDocument(mess);
        assertNotNull(newEnv1);
        SoapSecurity signer2=new SoapSecurity();
        signer2.verifySecurityHeader(env,cert);
        // Printing the first principal also requires at least one signature result. An empty list
        // raises IndexOutOfBoundsException, which the catch below wraps in AssertionError.
        List<SignatureResult> res = signer2.getSignatureResult();
        System.out.println(res.get(0).getPrincipal());
    	} catch (Exception e) {
    		throw new AssertionError(e);
    	}
}
	

	/**
	 * Checks only that addTimestamp with argument 60 completes without an exception on an envelope
	 * that has no header yet. The before and after documents are printed for inspection; nothing
	 * is asserted.
	 */
	@Test
	public void testAddTimestamp() throws SOAPException, ParserConfigurationException, SAXException, IOException, SoapSecurityException, TransformerFactoryConfigurationError, TransformerException{
		SoapSecurity sec = new SoapSecurity();
		Document env=createSoapEnvelope();
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
	    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
	    DOMSource source = new DOMSource(env);
	    StreamResult consoleResult = new StreamResult(System.out);
		
		transformer.transform(source, consoleResult);
		Document env_returned = sec.addTimestamp(env, 60);
		
		source = new DOMSource(env_returned);
        consoleResult = new StreamResult(System.out);
        transformer.transform(source, consoleResult);
	}
	
	/**
	 * Builds a header with two signatures using a single SoapSecurity instance. It first signs
	 * JUNIT_TEST, then adds a timestamp to the already signed document and signs that timestamp.
	 * The same instance then verifies and must report exactly two signature results; otherwise it
	 * throws SoapSecurityException, which is not expected here and so fails the test.
	 */
	@Test
    public void  testAddTimestampWithHeader() throws SOAPException, ParserConfigurationException,
            SAXException, IOException, NoSuchAlgorithmException,
            NoSuchProviderException, InvalidKeyException,
            CertificateEncodingException, CertificateParsingException,
            SecurityException, SignatureException, IllegalStateException, TransformerFactoryConfigurationError, TransformerException, SoapSecurityException
    {
        Document env = createSoapEnvelope();
        KeyPair kp = X509CertificateCreator.generateRSAKeyPair(2048);
        assertNotNull(kp);
        Date notBefore = new Date(System.currentTimeMillis());
        Date notAfter = new Date(System.currentTimeMillis()  + (50000));
        X509CertificateCreator certCreator=new X509CertificateCreator();
        X509Certificate cert = certCreator.generateSelfSignedCertificate("C=AT/ST=Austria/L=Vienna/O=Example Org/OU=JUnit Test/CN=Junit Test/emailAddress=test.user@mail.example", notBefore, notAfter, kp);
        
        
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        DOMSource source = new DOMSource(env);
        StreamResult consoleResult = new StreamResult(System.out);
        transformer.transform(source, consoleResult);
        SoapSecurity signer=new SoapSecurity();
        Document newEnv = signer.signSoapPart(env, cert, kp.getPrivate(), "JUNIT_TEST",null);
        source = new DOMSource(newEnv);
        consoleResult = new StreamResult(System.out);
        transformer.transform(source, consoleResult);
        
        // The timestamp is added after the first signature, so it joins a header that already
        // holds security content.
        Document newEnv2=signer.addTimestamp(newEnv,3600);
        System.out.println("**** NEW ENVELOPE ****");
        source = new DOMSource(newEnv2);
        consoleResult = new StreamResult(System.out);
        transformer.transform(source, consoleResult);
        
        // The second signSoapPart call targets the Timestamp element in the utility namespace.
        Document newEnv3 = signer.signSoapPart(newEnv2, cert, kp.getPrivate(), "Timestamp", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");
        System.out.println("**** NEW ENVELOPE ****");
        source = new DOMSource(newEnv3);
        consoleResult = new StreamResult(System.out);
        transformer.transform(source, consoleResult);
        
        
        signer.verifySecurityHeader(newEnv,cert);
        // getTimestampResult is read after verification; a null result would throw
        // NullPointerException and fail the test.
        System.out.println(signer.getTimestampResult().getExpires());
        System.out.println(signer.getTimestampResult().getCreated());
        
        // A count of two matches the two signSoapPart calls above; any other count fails the test.
        if (signer.getSignatureResult().size()!=2) {
        	throw new SoapSecurityException();
        }
}


	/**
	 * Adds a plain-text username token and verifies it without a certificate. The test passes only
	 * if the result reports the same name and password that were put in; otherwise it throws
	 * IOException to fail.
	 */
	@Test
	public void testPlainUT() throws SOAPException, ParserConfigurationException, SAXException, IOException, TransformerException, SoapSecurityException {
		Document env= createSoapEnvelope();
		SoapSecurity sec = new SoapSecurity();
		Document newEnv=sec.addUsernameTokenPlain(env, "testuser", "test-password");
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		DOMSource source = new DOMSource(newEnv);
        StreamResult consoleResult = new StreamResult(System.out);
		transformer.transform(source, consoleResult);
		// The callback is installed on the same instance that added the token, before
		// verifySecurityHeader runs.
		sec.setCallback(new FakeCallback());
		// A null certificate is passed because this envelope carries no signature.
		sec.verifySecurityHeader(newEnv, null);
		if (sec.getUsernameTokenResult().getName().equals("testuser")&& sec.getUsernameTokenResult().getPassword().equals("test-password")) {
			return;
		}else{
			throw new IOException();
		}
	}
	
	/**
	 * Adds a digest username token, verifies it, and recomputes the digest from the nonce and
	 * created time the verifier reports. The reported password must equal that recomputed digest,
	 * so what the result holds is the digest, not the plain password.
	 */
	@Test
	public void testDigestUT() throws Exception{
		Document env= createSoapEnvelope();
		SoapSecurity sec = new SoapSecurity();
		Document newEnv=sec.addUsernameTokenDigest(env, "testuser", "test-password");
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		DOMSource source = new DOMSource(newEnv);
        StreamResult consoleResult = new StreamResult(System.out);
		transformer.transform(source, consoleResult);
		sec.setCallback(new FakeCallback());
		sec.verifySecurityHeader(newEnv, null);
		String password=sec.getUsernameTokenResult().getPassword();
		byte[] nonce=sec.getUsernameTokenResult().getNonce();
		String created=sec.getUsernameTokenResult().getCreatedTime();
		// doPasswordDigest takes the nonce as Base64 text, so the raw bytes are encoded first. The
		// fully qualified Apache XML Security Base64 avoids a clash with the imported Bouncy
		// Castle Base64. Under the WS-Security username token profile the digest is Base64 of
		// SHA-1 over nonce, created and password.
		String password_nonced=UsernameToken.doPasswordDigest(org.apache.xml.security.utils.Base64.encode(nonce), created, "test-password");
		System.out.println(password);
		System.out.println(password_nonced);
		System.out.println(sec.getUsernameTokenResult());
		System.out.println(sec.getUsernameTokenResult().getName());
		// Both the name and the recomputed digest must match; IOException serves only to fail the
		// test.
		if (sec.getUsernameTokenResult().getName().equals("testuser")&& password.equals(password_nonced)) {
			return;
		}else{
			throw new IOException();
		}
	}
	
	
	/**
	 * Adds a username token for key derivation with 1000 iterations, then derives a key twice from
	 * the same password. The first uses the salt the sender kept; the second uses the salt and
	 * iteration count the verifier read back from the token. Equal keys would show that both
	 * values survive the trip through the header.
	 */
	@Test
	public void testSendDerivedKey() throws Exception{
		Document env= createSoapEnvelope();
		SoapSecurity sec = new SoapSecurity();
		Document newEnv=sec.addUsernameTokenDerivedKey(env, "testuser", "test-password",1000);
		// The salt is read from the instance right after the token is added, before verification
		// runs on that same instance.
		byte[] salt=sec.getSaltValue();
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		DOMSource source = new DOMSource(newEnv);
        StreamResult consoleResult = new StreamResult(System.out);
		transformer.transform(source, consoleResult);
		sec.setCallback(new FakeCallback());
		sec.verifySecurityHeader(env, null);
		assertNotNull(sec.getUsernameTokenResult());
		UsernameTokenResult result = sec.getUsernameTokenResult();
		assertEquals("testuser",result.getName());
		byte[] clientKey=SoapSecurity.generateDerivedKey("test-password", salt, 1000);
		
		// Salt and iteration come from the token as the verifier parsed it, not from the sender's
		// own values.
		byte[] serverSalt=sec.getUsernameTokenResult().getUsernameToken().getSalt();
		int serveriteration=sec.getUsernameTokenResult().getUsernameToken().getIteration();
		byte[] serverKey=SoapSecurity.generateDerivedKey("test-password", serverSalt, serveriteration);
		System.out.println(Base64.encode(clientKey));
		System.out.println(Base64.encode(serverKey));
		if(!Base64.encode(serverKey).equals(Base64.encode(clientKey))){
			throw new AssertionError("Key differs");
		}
	}
	
	/**
	 * Builds a minimal SAML 2 assertion with a random UUID as its ID and a subject holding a fixed
	 * NameID value. It inserts the assertion with addSamlToken, verifies without a certificate and
	 * prints each assertion element that getSAML2Assertions returns.
	 */
	@Test
	public void testInsertSAML2() throws ConfigurationException, SOAPException, ParserConfigurationException, SAXException, IOException, SoapSecurityException, TransformerFactoryConfigurationError, TransformerException{
    	  // Bootstrap has to run before Configuration.getBuilderFactory, because the builder
    	  // lookups below depend on the configuration it loads. Each SAML test calls it itself, so
    	  // none depends on test order.
    	  DefaultBootstrap.bootstrap();
    	  XMLObjectBuilderFactory bf=Configuration.getBuilderFactory();
          // Builders are looked up by the element's QName and cast to their concrete builder
          // types.
          AssertionBuilder ab=(AssertionBuilder) bf.getBuilder(Assertion.DEFAULT_ELEMENT_NAME);
          Assertion ass=ab.buildObject();
          String id=UUID.randomUUID().toString();
          ass.setID(id);
          SubjectBuilder sb=(SubjectBuilder)bf.getBuilder(Subject.DEFAULT_ELEMENT_NAME);
          Subject s=sb.buildObject();
          NameIDBuilder nidb=(NameIDBuilder) bf.getBuilder(NameID.DEFAULT_ELEMENT_NAME);
          NameID nid=nidb.buildObject();
          nid.setValue("jdoe");
          s.setNameID(nid);
          ass.setSubject(s);
		Document envelope= createSoapEnvelope();
		SoapSecurity sec = new SoapSecurity();
		Document newEnv=sec.addSamlToken(envelope, ass);
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		DOMSource source = new DOMSource(newEnv);
        StreamResult consoleResult = new StreamResult(System.out);
		transformer.transform(source, consoleResult);
		sec.verifySecurityHeader(envelope, null);
		List<Element> saml_assertion=sec.getSAML2Assertions(envelope);
		// Each element found is printed; an empty list prints nothing, and a null return would
		// throw NullPointerException.
		for(int i=0;i<saml_assertion.size();i++){
		transformer.transform(new DOMSource(saml_assertion.get(i)),consoleResult);
		}
	}
	
	/**
	 * Inserts two assertions, the second with only an ID and no subject, chaining the second
	 * addSamlToken on the document the first call returned. It then unmarshals every element found
	 * back into an OpenSAML Assertion and checks that its ID is set.
	 */
	@Test
	public void testInsertTwoSAML2() throws ConfigurationException, SOAPException, ParserConfigurationException, SAXException, IOException, SoapSecurityException, TransformerFactoryConfigurationError, TransformerException, UnmarshallingException{
    	  DefaultBootstrap.bootstrap();
    	  XMLObjectBuilderFactory bf=Configuration.getBuilderFactory();
          AssertionBuilder ab=(AssertionBuilder) bf.getBuilder(Assertion.DEFAULT_ELEMENT_NAME);
          Assertion ass=ab.buildObject();
          String id1=UUID.randomUUID().toString();
          ass.setID(id1);
          String id2=UUID.randomUUID().toString();
          Assertion ass1=ab.buildObject();
          ass1.setID(id2);
          SubjectBuilder sb=(SubjectBuilder)bf.getBuilder(Subject.DEFAULT_ELEMENT_NAME);
          Subject s=sb.buildObject();
          NameIDBuilder nidb=(NameIDBuilder) bf.getBuilder(NameID.DEFAULT_ELEMENT_NAME);
          NameID nid=nidb.buildObject();
          nid.setValue("jdoe");
          s.setNameID(nid);
          ass.setSubject(s);
		Document envelope= createSoapEnvelope();
		SoapSecurity sec = new SoapSecurity();
		Document newEnv=sec.addSamlToken(envelope, ass);
		// The second token is added to newEnv, the output of the first addSamlToken call.
		Document newEnv1=sec.addSamlToken(newEnv, ass1);
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		DOMSource source = new DOMSource(newEnv);
        StreamResult consoleResult = new StreamResult(System.out);
		transformer.transform(source, consoleResult);
		System.out.println("*** WITH 2 *** ");
		source = new DOMSource(newEnv1);
        consoleResult = new StreamResult(System.out);
		transformer.transform(source, consoleResult);
		List<Element> saml_assertion=sec.getSAML2Assertions(envelope);
		UnmarshallerFactory unmf = Configuration.getUnmarshallerFactory();
		for(int i=0;i<saml_assertion.size();i++){
		transformer.transform(new DOMSource(saml_assertion.get(i)),consoleResult);
		// The unmarshaller is chosen by the element's QName, so an element that is not an
		// assertion would get a different unmarshaller and fail the cast below.
		Unmarshaller unm = unmf.getUnmarshaller(saml_assertion.get(i));
		Assertion a=(Assertion) unm.unmarshall(saml_assertion.get(i));
		System.out.println(a.getID());
		assertNotNull(a.getID());
		}
	}
	
	/**
	 * Same setup as testInsertTwoSAML2, except that getSAML2Assertions receives only the SOAP
	 * header element as its search root instead of the whole envelope document.
	 */
	@Test
	public void testInsertTwoSAML2AndOnlyUseTheHeader() throws ConfigurationException, SOAPException, ParserConfigurationException, SAXException, IOException, SoapSecurityException, TransformerFactoryConfigurationError, TransformerException, UnmarshallingException{
    	  DefaultBootstrap.bootstrap();
    	  XMLObjectBuilderFactory bf=Configuration.getBuilderFactory();
          AssertionBuilder ab=(AssertionBuilder) bf.getBuilder(Assertion.DEFAULT_ELEMENT_NAME);
          Assertion ass=ab.buildObject();
          String id1=UUID.randomUUID().toString();
          ass.setID(id1);
          String id2=UUID.randomUUID().toString();
          Assertion ass1=ab.buildObject();
          ass1.setID(id2);
          SubjectBuilder sb=(SubjectBuilder)bf.getBuilder(Subject.DEFAULT_ELEMENT_NAME);
          Subject s=sb.buildObject();
          NameIDBuilder nidb=(NameIDBuilder) bf.getBuilder(NameID.DEFAULT_ELEMENT_NAME);
          NameID nid=nidb.buildObject();
          nid.setValue("jdoe");
          s.setNameID(nid);
          ass.setSubject(s);
		Document envelope= createSoapEnvelope();
		SoapSecurity sec = new SoapSecurity();
		Document newEnv=sec.addSamlToken(envelope, ass);
		Document newEnv1=sec.addSamlToken(newEnv, ass1);
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		DOMSource source = new DOMSource(newEnv);
        StreamResult consoleResult = new StreamResult(System.out);
		transformer.transform(source, consoleResult);
		System.out.println("*** WITH 2 *** ");
		source = new DOMSource(newEnv1);
        consoleResult = new StreamResult(System.out);
		transformer.transform(source, consoleResult);
		// toSoap wraps the envelope document in a SAAJ message, and its SOAPHeader, itself a DOM
		// element, becomes the search root.
		List<Element> saml_assertion=sec.getSAML2Assertions(SoapSecurity.toSoap(envelope).getSOAPHeader());
		UnmarshallerFactory unmf = Configuration.getUnmarshallerFactory();
		for(int i=0;i<saml_assertion.size();i++){
		transformer.transform(new DOMSource(saml_assertion.get(i)),consoleResult);
		Unmarshaller unm = unmf.getUnmarshaller(saml_assertion.get(i));
		Assertion a=(Assertion) unm.unmarshall(saml_assertion.get(i));
		System.out.println(a.getID());
		assertNotNull(a.getID());
		}
	}
	
	/**
	 * With no assertions present, getSAML2Assertions is expected to return null, not an empty
	 * list.
	 */
	@Test
	public void testFailSAML() throws Exception{
		Document envelope= createSoapEnvelope();
		SoapSecurity sec = new SoapSecurity();
		assertNull(sec.getSAML2Assertions(envelope));
	}
	
	/**
	 * Encrypts the JUNIT_TEST element for the certificate's public key. A second instance, given
	 * the matching private key, then verifies the header and prints the document held in its
	 * encryption results.
	 */
	@Test
	public void testEncryptSoapPart()
	{
	try {
				KeyPair kp = X509CertificateCreator.generateRSAKeyPair(2048);
			    assertNotNull(kp);
			    Date notBefore = new Date(System.currentTimeMillis());
	       	    Date notAfter = new Date(System.currentTimeMillis()  + (50000));
	            X509CertificateCreator certCreator=new X509CertificateCreator();
	            X509Certificate cert = certCreator.generateSelfSignedCertificate("C=AT/ST=Austria/L=Vienna/O=Example Org/OU=JUnit Test/CN=Junit Test/emailAddress=test.user@mail.example", notBefore, notAfter, kp);
	            Document env = createSoapEnvelope();
		        Transformer transformer = TransformerFactory.newInstance().newTransformer();
		        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				DOMSource source = new DOMSource(env);
				StreamResult consoleResult = new StreamResult(System.out);
				transformer.transform(source, consoleResult);
				SoapSecurity signer=new SoapSecurity();
				// The null argument together with the local name JUNIT_TEST selects the
				// un-namespaced body element, as in the signing tests; cert supplies the recipient
				// key.
				Document newEnv = signer.encryptSoapElement(env,null, "JUNIT_TEST", cert);
				source = new DOMSource(newEnv);
		        consoleResult = new StreamResult(System.out);
		        transformer.transform(source, consoleResult);
		        SoapSecurity signer2=new SoapSecurity();
		        // The private key is set before verifySecurityHeader so it is in place when the
		        // encrypted part is processed; it comes from the same key pair as cert.
		        signer2.setPrivateKeyForDecryption(kp.getPrivate());
		        signer2.verifySecurityHeader(newEnv,cert);
		        
		       Document newDoc = signer2.getEncryptionResults().getEnvelope();
		        source = new DOMSource(newDoc);
		        consoleResult = new StreamResult(System.out);
		        transformer.transform(source, consoleResult);
    	} catch (Exception e) {
    		// The stack trace is printed first, then AssertionError fails the test with the cause
    		// attached.
    		e.printStackTrace();
    		throw new AssertionError(e);
    	}
	}

	/**
	 * Builds a SOAP 1.2 message through SAAJ and returns the DOM document behind its SOAP part,
	 * with one body element JUNIT_TEST containing the text Ciao. The element is made with
	 * createElement and so has no namespace, which is why the tests address it by that name with a
	 * null namespace.
	 */
	private Document createSoapEnvelope() throws SOAPException, ParserConfigurationException, SAXException, IOException{
		
		DocumentBuilder doc = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		Document docs = doc.newDocument();
		Element el = docs.createElement("JUNIT_TEST");
		el.setTextContent("Ciao");
		docs.appendChild(el);
		// Instantiating the SAAJ implementation class directly fixes the message to SOAP 1.2
		// without going through MessageFactory.newInstance.
		MessageFactory messageFactory = new SOAPMessageFactory1_2Impl();
		SOAPMessage message = messageFactory.createMessage();
		addMetadata(message,docs);
		SOAPPart part = message.getSOAPPart();
		// The document element is the SOAP envelope; its owner document is what all tests operate
		// on.
		return part.getDocumentElement().getOwnerDocument();
		
	}
	
	
	/**
	 * Same as createSoapEnvelope, but the body element PRPA_IN201305UV02 is created in the
	 * urn:hl7-org:v3 namespace. Lookups for it therefore need that namespace URI rather than null.
	 */
	public Document createSoapEnvelopeHl7() throws SOAPException, ParserConfigurationException, SAXException, IOException{
		
		DocumentBuilder doc = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		Document docs = doc.newDocument();
		Element el = docs.createElementNS("urn:hl7-org:v3","PRPA_IN201305UV02");
		el.setTextContent("Ciao");
		docs.appendChild(el);
		MessageFactory messageFactory = new SOAPMessageFactory1_2Impl();
		SOAPMessage message = messageFactory.createMessage();
		addMetadata(message,docs);
		SOAPPart part = message.getSOAPPart();
		return part.getDocumentElement().getOwnerDocument();
		
	}
	
	/**
	 * SOAPBody.addDocument moves the root element of document into the body and returns it as a
	 * SOAPBodyElement; the callers here ignore that return value. The SAAJ API states the passed
	 * document is invalidated by this call, so callers must not reuse it afterwards.
	 */
	private SOAPBodyElement addMetadata(SOAPMessage message,Document document) throws SOAPException{
		SOAPEnvelope envelope = message.getSOAPPart().getEnvelope();
		SOAPBody soapBody = envelope.getBody();
		return soapBody.addDocument(document);
	}
	


}
