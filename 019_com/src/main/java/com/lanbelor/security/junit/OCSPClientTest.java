package com.lanbelor.security.junit;

import com.lanbelor.security.certificate.ocsp.OCSPCacheItem;
import com.lanbelor.security.certificate.ocsp.OCSPClient;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.HdrHistogram.Histogram;
import org.LatencyUtils.LatencyStats;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.xml.security.utils.Base64;
import org.jmock.integration.junit4.JUnitRuleMockery;
import org.jmock.lib.concurrent.Blitzer;
import org.jmock.lib.concurrent.Synchroniser;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;

public class OCSPClientTest {
    /**
     * Milliseconds the multi-threaded test sleeps after blitz before reading its histogram: 5000
     * ms is 5 seconds.
     */
    private static final long                   DEFAULT_THREAD_WAITING_TIME = 5000;
    /**
     * Base64 of the issuing CA certificate, split into concatenated literals with no whitespace;
     * setup turns it into CA_X509CERTIFICATE, which every checkValidity test passes to setIssuer.
     */
    private static String                       CA_CERTIFICATE              = "MIIE" +
            "9jCCA96gAwIBAgIJALmxd8FLmNT0MA0GCSqGSIb3DQEBCwUAMIG" +
            "sMQswCQYDVQQGEwJBVDEQMA4GA1UECBMHQXVzdHJpYTEPMA0GA1UE" +
            "BxMGVmllbm5hMRowGAYDVQQKExFUaWFuaSBTcGlyaXQgR21iSDEZM" +
            "BcGA1UECxMQRGVtbyBFbnZpcm9ubWVudDEQMA4GA1UEAxMHVGVzdC" +
            "BDQTExMC8GCSqGSIb3DQEJARYibWFzc2ltaWxpYW5vLm1hc2lAdGl" +
            "hbmktc3Bpcml0LmNvbTAgFw0xMTA3MjcwODEzNThaGA8yMTkwMTIz" +
            "MTA4MTM1OFowgawxCzAJBgNVBAYTAkFUMRAwDgYDVQQIEwdBdXN0c" +
            "mlhMQ8wDQYDVQQHEwZWaWVubmExGjAYBgNVBAoTEVRpYW5pIFNwaX" +
            "JpdCBHbWJIMRkwFwYDVQQLExBEZW1vIEVudmlyb25tZW50MRAwDgY" +
            "DVQQDEwdUZXN0IENBMTEwLwYJKoZIhvcNAQkBFiJtYXNzaW1pbGlh" +
            "bm8ubWFzaUB0aWFuaS1zcGlyaXQuY29tMIIBIjANBgkqhkiG9w0BA" +
            "QEFAAOCAQ8AMIIBCgKCAQEAxaBpyHcmbQXh3XfRGlf+N6UVqYHGHD" +
            "Iow" +
            "yJePZ+jGCS2o2Y4OogOPRzQb5VtpPOpB3Oj++yqnGuGJsnwRNnI2XUbZPE+T5KM" +
            "NeGvxkHInH/T03u8wZtZd6Lj6Pzt8cOeodBRPoK0/EsExOhuM8fkilPT+zzK8igx" +
            "OZL/SBKpKRaqDHHTbXF3cIPeW8cRsXDMDtnJDA9xU5kZkvrBPclgUK9QzSLVGQLk" +
            "UvNvAFEEXsGssR3nDUKj8AVSTPZaQY+1SR/Q5ONqur0W2yT1RUiyq+bZaNHxb7a8" +
            "TZB4tvTFeuOTgyfDl6rwTPZ1ux4fOPcBk9xEYvVkTo7oYlo75jFklwIDAQABo4IB" +
            "FTCCAREwHQYDVR0OBBYEFGTCKG5ROUak0PGudkVtbzgVePvaMIHhBgNVHSMEgdkw" +
            "gdaAFGTCKG5ROUak0PGudkVtbzgVePvaoYGypIGvMIGsMQswCQYDVQQGEwJBVDEQ" +
            "MA4GA1UECBMHQXVzdHJpYTEPMA0GA1UEBxMGVmllbm5hMRowGAYDVQQKExFUaWFu" +
            "aSBTcGlyaXQgR21iSDEZMBcGA1UECxMQRGVtbyBFbnZpcm9ubWVudDEQMA4GA1UE" +
            "AxMHVGVzdCBDQTExMC8GCSqGSIb3DQEJARYibWFzc2ltaWxpYW5vLm1hc2lAdGlh" +
            "bmktc3Bpcml0LmNvbYIJALmxd8FLmNT0MAwGA1UdEwQFMAMBAf8wDQYJKoZIhvcN" +
            "AQELBQADggEBAHZkopiAAPtRBR/poEG8xQDJ7WvZ4LH/czNp/2cTqcLk+EsmmeZG" +
            "jpnYav6Wt+7i7NtlfwrDCgLt+s6/HOINYry7erW7XR+Zg+9cvLD7t1c6D/MB6teE" +
            "cT6qih7pe3D3lUjrxDZ92O/rt16p/lTsUJL7QSZP5HjyrkkD0+PBNgaEMAchvmgV" +
            "8cTMO5/VJmPvq6qvLJ5oHsFNUvchcU+kE4BGsjbcDfqOAqNPSzRDnq62NmXgAfr/" +
            "oF1fWXXPL3Fp4670x3T6kEsDIW1IWL1KjYL9oe0NzHh99JqcZ5Mp1uCSvcN0/XJP" +
            "d+MPMm9zxN/5THwXd/AIhSuKekkox0uFOFQ=";

    /**
     * Certificate the tests expect checkValidity to report as valid; testAIAParsing also expects
     * getAIAEndpoint to return null for it.
     */
    private static String                       GOOD_CERTIFICATE            = "MIIE" +
            "QTCCAymgAwIBAgIBAzANBgkqhkiG9w0BAQUFADCBrDELMAkGA1UEBhM" +
            "CQVQxEDAOBgNVBAgTB0F1c3RyaWExDzANBgNVBAcTBlZpZW5uYTEaMBg" +
            "GA1UEChMRVGlhbmkgU3Bpcml0IEdtYkgxGTAXBgNVBAsTEERlbW8gRW5" +
            "2aXJvbm1lbnQxEDAOBgNVBAMTB1Rlc3QgQ0ExMTAvBgkqhkiG9w0BCQE" +
            "WIm1hc3NpbWlsaWFuby5tYXNpQHRpYW5pLXNwaXJpdC5jb20wIBcNMTEw" +
            "NzI3MDgyMTUyWhgPMjE5MDEyMzEwODIxNTJaMIGbMQswCQYDVQQGEwJBV" +
            "DEQMA4GA1UECBMHQXVzdHJpYTEaMBgGA1UEChMRVGlhbmkgU3Bpcml0IE" +
            "dtYkgxGTAXBgNVBAsTEERlbW8gRW52aXJvbm1lbnQxEDAOBgNVBAMTB3N" +
            "lcnZlcjExMTAvBgkqhkiG9w0BCQEWIm1hc3NpbWlsaWFuby5tYXNpQHRp" +
            "YW5pLXNwaXJpdC5jb20wggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKA" +
            "oIBAQDcEpmyaFK8aKKrvaFZL6IGttOwI3ImGCUiwINIc+fcuVWRyT7Deb" +
            "8tymnwVBfHVD/8Mh5ufwiS9YU774Ta2aB8H/Gwr5QIndu4eG9+adDEV3+" +
            "Di6e3HhiA/8RP8CXCMGY4LOAjaNwUh/EEsn1S2oa+Dsiff5Ba8wmddc6py" +
            "YiwmhDfwEF0YBXDjvB8iexcLcOLvo/pl2hP87g/ptDXy0VUWWPzX9qxc6Y" +
            "tqhkS7EtmhzMW5deWvmRiPzJ2NVfCuvpcsK2Tii+MgCYbLXCLYkCg+5ZpV" +
            "7esrqb5hWOf2tKUsDlu/sjck2lflsWTE1woKr0tbp7IxLzvGKx9hERB0hz" +
            "JAgMBAAGjezB5MAkGA1UdEwQCMAAwLAYJYIZIAYb4QgENBB8WHU9wZW5T" +
            "U0wgR2VuZXJhdGVkIENlcnRpZmljYXRlMB0GA1UdDgQWBBQU7M3dSaInYi" +
            "+0MCDYpbACOCjvBzAfBgNVHSMEGDAWgBRkwihuUTlGpNDxrnZFbW84FXj7" +
            "2jANBgkqhkiG9w0BAQUFAAOCAQEAjEqNtOb2Hk6BpBDRXk9vd+0vvJSOWv" +
            "dZnL3I2Kr30oN6nQOMud68FPI1JC1QwLni05ZVDTyMYOk/HRPK2jSByFmL" +
            "ZECaE6Q5Z1BTD9vR/AqtmTOvub922uS5gTpVEWijSW1o9j+LFzGC4k8l4x" +
            "WidPtKa3o1aXSGcWSw0i1BKgxM3pMzSvKieZ2KQaHgZSb7bfk4uR4kAaid" +
            "a5hv6kveiDKRRG+8AeBvBD5lofaqUaUN9q/YIOucc8gHQBzGrmkObvyykz" +
            "yPz5wddLmouqrZZqfufPTNh4whyABbXCPXsptDZZss8DlKS37rFVUKLHEh" +
            "cfd1J+IOioaTnaPhgY/dXg==";
    private static String                       REVOKED_CERTIFICATE         = "MIIE" +
            "cTCCA1mgAwIBAgIBEzANBgkqhkiG9w0BAQsFADCBrDELMAkGA1UEBhM" +
            "CQVQxEDAOBgNVBAgTB0F1c3RyaWExDzANBgNVBAcTBlZpZW5uYTEaMBgG" +
            "A1UEChMRVGlhbmkgU3Bpcml0IEdtYkgxGTAXBgNVBAsTEERlbW8gRW52a" +
            "XJvbm1lbnQxEDAOBgNVBAMTB1Rlc3QgQ0ExMTAvBgkqhkiG9w0BCQEWIm" +
            "1hc3NpbWlsaWFuby5tYXNpQHRpYW5pLXNwaXJpdC5jb20wHhcNMTYwNDA" +
            "2MTEwMjUzWhcNMTcwNDA2MTEwMjUzWjCBmDELMAkGA1UEBhMCQVQxEDAO" +
            "BgNVBAgMB0F1c3RyaWExGjAYBgNVBAoMEVRpYW5pIFNwaXJpdCBHbWJIM" +
            "RkwFwYDVQQLDBBEZW1vIEVudmlyb25tZW50MQ0wCwYDVQQDDARPQ1NQMT" +
            "EwLwYJKoZIhvcNAQkBFiJtYXNzaW1pbGlhbm8ubWFzaUB0aWFuaS1zcGl" +
            "yaXQuY29tMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxrgg" +
            "jvpeOP8AG3MrRK/7Q3rWKhRmZ0srbbzprKlpuZAX0VuP0WTXyW+rIkJ6er" +
            "5IGiS8VwFbhHywAKXYc0zxL6oarZTtN7uVYYDsdsYJlb/ikOL6guuM6/Hf" +
            "I+wEfKNAh1QX1nqQkYmfDZYcXIMiHmlmw1Kv+d34Vk6kCXenwKsO/51pp2" +
            "sfb1kpBktl0tACsSABjW9peAwgJl332DRXkLSLO+qPUPkPuJ/rw3PGFE7W" +
            "JMnzaGSYT/zQyo6KwxNVQNyr0hqaRp8xkfPTqtirA/q+o8ETbH3iXRzBj1" +
            "4Q7QHECsU56EZq9nYi7VgWl7BxoTmQIayIGhuAH0zk5Nj8NwIDAQABo4Gv" +
            "MIGsMAkGA1UdEwQCMAAwLAYJYIZIAYb4QgENBB8WHU9wZW5TU0wgR2VuZXJ" +
            "hdGVkIENlcnRpZmljYXRlMB0GA1UdDgQWBBTNBWf26PYNUv7nie+k9AofA0" +
            "rJ/TAfBgNVHSMEGDAWgBRkwihuUTlGpNDxrnZFbW84FXj72jAxBggrBgEF" +
            "BQcBAQQlMCMwIQYIKwYBBQUHMAGGFWh0dHA6Ly9sb2NhbGhvc3Q6ODg4OD" +
            "ANBgkqhkiG9w0BAQsFAAOCAQEALzygzUTBv5hnRKNIE2+pX6Cjm0URwXtB" +
            "uYuYhDBgo2TnnQGfnSFZk/M7Lf8i/t8Nxo4xc7rI+aGPKCOtxXNTavGo+P" +
            "ybRd1TSU9+cXc0lnKVkwERyzZ8FjNB5LD9ESgqVPK72jcP4upxevPOdayI" +
            "VYCQgJ4WrqGH8Qy1jDauEK9azESj5BpouwVDbFtYCOnyl88MRHajK8BEui" +
            "aNqMaKf6uv0k2+RxTwSApUY1uBIVtMxSEQkAiCzRfNG33NYt+ByW9yKrba" +
            "mLhZJPbgNmD6GOYtbeTmR/XSEpjgfsf7DB2CpbHrSNF1hhNCp9CAV0bYXU" +
            "1qz3bf3hW70zuZ5VsxsQ==";

    // Decoded once per class in setup()
    private static X509Certificate              REVOKED_X509CERTIFICATE;
    private static X509Certificate              GOOD_X509CERTIFICATE;
    private static X509Certificate              CA_X509CERTIFICATE;

    /**
     * jMock Synchroniser, installed as the mockery's threading policy so the mockery can be used
     * from more than one thread.
     */
    private               Synchroniser synchroniser = new Synchroniser();
    /**
     * JUnit creates this rule for each test instance and runs its checks around every test method.
     */
    @Rule
    public                JUnitRuleMockery context  = new JUnitRuleMockery() {
        {
            // Runs in an instance initializer during field initialization, so synchroniser must be
            // declared above this field; declared below, it would still be null here.
            setThreadingPolicy(synchroniser);
        }
    };
    /**
     * Blitzer set up for 25000 total runs of the action handed to blitz, spread over its worker
     * threads.
     */
    private final Blitzer blitzer                   = new Blitzer(25000);

    @BeforeClass
    public static void setup() throws Exception {
        Logger rootLogger = Logger.getRootLogger();
        rootLogger.setLevel(Level.INFO);
        // Pattern fields: %r is milliseconds since start, %t is the thread, %p is the level, %c is
        // the logger name, %X{cid} is the MDC value under key cid, %m is the message and %n is a
        // newline.
        rootLogger.addAppender(new ConsoleAppender(new PatternLayout("%r [%t] %p %c [%X{cid}] - %m%n")));

        // Base64 gives the DER bytes, which CertificateFactory parses; the cast is needed because
        // generateCertificate returns the general Certificate type.
        byte[] decoded = Base64.decode(REVOKED_CERTIFICATE);
        REVOKED_X509CERTIFICATE = (X509Certificate)
                CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(decoded));

        decoded = Base64.decode(GOOD_CERTIFICATE);
        GOOD_X509CERTIFICATE = (X509Certificate)
                CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(decoded));


        // The three decodes do not depend on each other, so their order does not matter.
        decoded = Base64.decode(CA_CERTIFICATE);
        CA_X509CERTIFICATE = (X509Certificate)
                CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(decoded));
    }

    @Test
    public void testNoSystemProp() throws Exception {
        // With forceCheck set to false, the good certificate must still come back valid.
        System.setProperty("spirit.ocsp.forceCheck", "false");
        OCSPClient ocspClient = OCSPClient.getInstance();
        // The unit is decided by OCSPClient; the cache test pairs an interval of 5 with a 5000 ms
        // sleep.
        ocspClient.setCacheInterval(20);
        ocspClient.setUrl("http://localhost:8888");
        ocspClient.setIssuer(CA_X509CERTIFICATE);
        ocspClient.setCertificateToCheck(GOOD_X509CERTIFICATE);
        Assert.assertTrue(ocspClient.checkValidity());
    }

    @Test
    public void testAIAParsing() throws IOException {
        // Reads only the certificates' Authority Information Access data, so it sets neither the
        // client's URL nor the system property.
        OCSPClient client = OCSPClient.getInstance();
        Assert.assertNull(client.getAIAEndpoint(GOOD_X509CERTIFICATE));
        URL back = client.getAIAEndpoint(REVOKED_X509CERTIFICATE);
        Assert.assertNotNull(back);
        // Compares the endpoint found in the revoked certificate with the same address the other
        // tests pass to setUrl.
        Assert.assertEquals(back, new URL("http://localhost:8888"));
    }

    @Test
    public void testSendOCSPRequest() throws Exception {
        System.setProperty("spirit.ocsp.forceCheck", "true");
        OCSPClient ocspClient = OCSPClient.getInstance();
        ocspClient.setCacheInterval(20);
        ocspClient.setUrl("http://localhost:8888");
        ocspClient.setIssuer(CA_X509CERTIFICATE);
        ocspClient.setCertificateToCheck(GOOD_X509CERTIFICATE);
        // The good certificate is checked first and then the revoked one on the same client. The
        // false result below depends on the cache being looked up per certificate, as
        // getCacheFor's argument suggests, rather than reusing the earlier true result.
        Assert.assertTrue(ocspClient.checkValidity());
        ocspClient.setCertificateToCheck(REVOKED_X509CERTIFICATE);
        Assert.assertFalse(ocspClient.checkValidity());
    }

    @Test
    public void testSendOCSPRequestMultiThreaded() throws Exception {
        System.setProperty("spirit.ocsp.forceCheck", "true");
        final LatencyStats myOpStats = new LatencyStats();
        // Every run sets the same values on the client, so setters racing across threads still
        // leave one consistent configuration.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                long startTime = System.nanoTime();
                OCSPClient ocspClient = OCSPClient.getInstance();
                ocspClient.setCacheInterval(20);
                ocspClient.setUrl("http://localhost:8888");
                ocspClient.setIssuer(CA_X509CERTIFICATE);
                ocspClient.setCertificateToCheck(GOOD_X509CERTIFICATE);
                try {
                    // A failed assertion throws AssertionError, which is an Error and not an
                    // Exception, so it passes through the catch below. Checked exceptions are
                    // wrapped because Runnable.run cannot declare them.
                    Assert.assertTrue(ocspClient.checkValidity());
                    myOpStats.recordLatency(System.nanoTime() - startTime);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }

            }
        };
        // Replaces the policy set at construction with a new Synchroniser before threads start
        // using the mockery.
        context.setThreadingPolicy(new Synchroniser());
        blitzer.blitz(r);
        // Prints the configured action count, 25000.
        System.out.println("blitzer.totalActionCount(): " + blitzer.totalActionCount());
        System.out.println("Waiting for the blizter to finish the threads");
        Thread.sleep(DEFAULT_THREAD_WAITING_TIME);
        // Latencies are recorded in nanoseconds and printed in milliseconds
        Histogram intervalHistogram = myOpStats.getIntervalHistogram();
        // The scaling ratio divides each value, so 2,500,000 ns prints as 2.5.
        intervalHistogram.outputPercentileDistribution(System.out, 1000000.0);
    }

    @Test
    public void testSendSameRequestCached() throws Exception {
        System.setProperty("spirit.ocsp.forceCheck", "true");
        OCSPClient ocspClient = OCSPClient.getInstance();
        // Clears entries left by earlier tests, so the null assertion before the first check can
        // hold.
        ocspClient.invalidateCache();
        ocspClient.setCacheInterval(5);
        ocspClient.setUrl("http://localhost:8888");
        ocspClient.setIssuer(CA_X509CERTIFICATE);
        ocspClient.setCertificateToCheck(GOOD_X509CERTIFICATE);
        // Expected entry. The equality assertion relies on OCSPCacheItem.equals matching a cached
        // item that has the same certificate and a true status.
        OCSPCacheItem oci = new OCSPCacheItem();
        oci.setCert(GOOD_X509CERTIFICATE);
        oci.setStatus(true);
        Assert.assertNull(ocspClient.getCacheFor(GOOD_X509CERTIFICATE));
        // The first call stores the entry; the second call, within the interval, is made without
        // checking its result.
        ocspClient.checkValidity();
        Assert.assertEquals(oci, ocspClient.getCacheFor(GOOD_X509CERTIFICATE));
        ocspClient.checkValidity();
        // Waits 5000 ms to match interval 5, then expects the entry for the good certificate to be
        // gone.
        Thread.sleep(5000);
        Assert.assertNull(ocspClient.getCacheFor(GOOD_X509CERTIFICATE));
    }

    @Test
    public void testLongLoopCacheMiss() throws Exception {
        System.setProperty("spirit.ocsp.forceCheck", "true");
        // 100000 sequential checks with interval 1; the list is presized to MAX so it never grows
        // during the loop.
        final int MAX = 100000;
        OCSPClient ocspClient = OCSPClient.getInstance();
        ocspClient.setCacheInterval(1);
        ocspClient.setUrl("http://localhost:8888");
        ocspClient.setIssuer(CA_X509CERTIFICATE);
        ocspClient.setCertificateToCheck(GOOD_X509CERTIFICATE);
        long startTime, endTime, latency;
        final LatencyStats myOpStats = new LatencyStats();
        ArrayList<Long> time = new ArrayList<>(MAX);
        for (int i = 0; i < MAX; i++) {
            startTime = System.nanoTime();
            Assert.assertTrue(ocspClient.checkValidity());
            endTime = System.nanoTime();
            // Elapsed nanoseconds; nanoTime is only valid for differences like this, not as
            // wall-clock time.
            latency = (endTime - startTime);
            myOpStats.recordLatency(latency);
            time.add(latency);
        }
        Histogram intervalHistogram = myOpStats.getIntervalHistogram();
        intervalHistogram.outputPercentileDistribution(System.out, 1000000.0);
        writeToFile(time);
    }

    /**
     * Writes the same latencies three ways and prints the milliseconds each way takes. Files.write
     * puts one value per line in estimate.m, ending each line with the system line separator. The
     * other two ways build the text in a StringBuffer with "\n" endings and write estimate.a.
     */
    private void writeToFile(ArrayList<Long> time) throws IOException {
        long start = System.currentTimeMillis();
        List<String> list = new ArrayList<String>(time.size());
        time.stream().forEach(n -> list.add(String.valueOf(n)));
        Files.write(Paths.get("estimate.m"), list);
        long end = System.currentTimeMillis();
        long total = end - start;
        System.out.println("Total with Files is: " + total);

        StringBuffer sb = new StringBuffer();
        start = System.currentTimeMillis();
        // Opening the stream truncates estimate.a, so the later write to the same name replaces
        // this content.
        FileOutputStream fos = new FileOutputStream("estimate.a");
        time.stream().forEach(n -> {
            sb.append(String.valueOf(n));
            sb.append("\n");
        });
        // getBytes uses the platform charset; the digits and newlines written here encode the same
        // in common charsets.
        fos.write(sb.toString().getBytes());
        fos.close();
        end = System.currentTimeMillis();
        total = end - start;
        System.out.println("Total with Stream is: " + total);

        StringBuffer sb1 = new StringBuffer();
        start = System.currentTimeMillis();
        FileOutputStream fos1 = new FileOutputStream("estimate.a");
        // forEachOrdered keeps the list's order even on a parallel stream, so the file matches the
        // earlier output line for line; StringBuffer's synchronized append also covers access from
        // more than one thread.
        time.parallelStream().forEachOrdered(n -> {
            sb1.append(String.valueOf(n));
            sb1.append("\n");
        });
        fos1.write(sb1.toString().getBytes());
        fos1.close();
        end = System.currentTimeMillis();
        total = end - start;
        System.out.println("Total with ParallelStream is: " + total);
    }


}
