package com.lanbelor.generalpurpose.utils.cfg;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The system settings: SOAP connection and read timeouts (milliseconds, as text) and the HL7
 * character encodings. Defaults come from SSysCfg.properties on the classpath; a file of the
 * same name in the configuration folder (system property spiritCfgDir, default "spiritCfg")
 * overrides them.
 */
public class SSysCfgImpl
{
	public static final String FILE_NAME = "SSysCfg.properties";

	private static final Logger log = Logger.getLogger(SSysCfgImpl.class);
	private static SSysCfgImpl instance = null;

	private final Properties properties = new Properties();

	private SSysCfgImpl()
	{
		try (InputStream in = SSysCfgImpl.class.getClassLoader().getResourceAsStream(FILE_NAME)) {
			if (in != null) properties.load(in);
		} catch (IOException e) {
			log.error("Cannot read the default " + FILE_NAME, e);
		}
		File file = new File(System.getProperty("spiritCfgDir", "spiritCfg"), FILE_NAME);
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				log.error("Cannot read " + file, e);
			}
		}
	}

	public static synchronized SSysCfgImpl instance()
	{
		if (instance == null) instance = new SSysCfgImpl();
		return instance;
	}

	public String getSoapConnectionTimeout()
	{
		return properties.getProperty("soap.connection.timeout");
	}

	public String getSoapReadTimeout()
	{
		return properties.getProperty("soap.read.timeout");
	}

	public String getHL7Encoding()
	{
		return properties.getProperty("hl7.encoding");
	}

	/**
	 * @return null when no alternate encoding is set
	 */
	public String getHL7AlternateEncoding()
	{
		String value = properties.getProperty("hl7.alternate.encoding");
		return value == null || value.trim().isEmpty() ? null : value.trim();
	}
}
