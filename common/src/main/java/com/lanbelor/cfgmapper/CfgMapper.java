package com.lanbelor.cfgmapper;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces the configuration variables ${NAME} in configuration values: by the system property
 * NAME, else by NAME in CfgMapper.properties of the configuration folder (-DspiritCfgDir, default
 * spiritCfg). A variable with no value stays as it is.
 */
public class CfgMapper {

	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

	public static String rplc(String value) {
		if (value == null || value.indexOf("${") < 0)
			return value;
		Properties vars = read();
		Matcher m = VARIABLE.matcher(value);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String v = System.getProperty(m.group(1), vars.getProperty(m.group(1)));
			m.appendReplacement(sb, Matcher.quoteReplacement(v != null ? v : m.group()));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static Properties read() {
		Properties vars = new Properties();
		File file = new File(System.getProperty("spiritCfgDir", "spiritCfg"), "CfgMapper.properties");
		if (file.isFile()) {
			try (FileInputStream in = new FileInputStream(file)) {
				vars.load(in);
			} catch (Exception e) {
				throw new IllegalStateException("Cannot read " + file, e);
			}
		}
		return vars;
	}
}
