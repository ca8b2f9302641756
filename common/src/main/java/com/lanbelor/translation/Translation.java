package com.lanbelor.translation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Languages and countries of locales, and the translation of labels. The labels of a language are
 * the file translation/labels_LANGUAGE.properties (UTF-8) in the configuration folder
 * (-DspiritCfgDir, default spiritCfg), else the resource of that name; a label in a text is
 * written {{KEY}}.
 */
public class Translation {

	private static final Pattern LABEL = Pattern.compile("\\{\\{([^{}]+)\\}\\}");

	/**
	 * @return the country of a locale as "de-AT" or "de_AT", null when it names none
	 */
	public static String getCountryFromLocale(String locale) {
		String[] parts = split(locale);
		return parts.length > 1 ? parts[1].toUpperCase() : null;
	}

	/**
	 * @return the language of a locale as "de-AT", "de_AT" or "de"
	 */
	public static String getLanguageFromLocale(String locale) {
		String[] parts = split(locale);
		return parts.length > 0 && !parts[0].isEmpty() ? parts[0].toLowerCase() : null;
	}

	/**
	 * @return the HTML with each label {{KEY}} replaced by its text in the language; a label
	 *         without text stays as its key
	 */
	public static String translateLabelsInHTML(String html, String language) throws IOException {
		Properties labels = loadLabels(language);
		Matcher m = LABEL.matcher(html);
		StringBuffer sb = new StringBuffer();
		while (m.find())
			m.appendReplacement(sb, Matcher.quoteReplacement(labels.getProperty(m.group(1).trim(), m.group(1).trim())));
		m.appendTail(sb);
		return sb.toString();
	}

	private static Properties loadLabels(String language) throws IOException {
		String name = "labels_" + getLanguageFromLocale(language) + ".properties";
		File file = new File(new File(System.getProperty("spiritCfgDir", "spiritCfg"), "translation"), name);
		Properties labels = new Properties();
		InputStream in = file.isFile() ? new FileInputStream(file) : Translation.class.getClassLoader().getResourceAsStream("translation/" + name);
		if (in != null) {
			try {
				labels.load(new InputStreamReader(in, "UTF-8"));
			} finally {
				in.close();
			}
		}
		return labels;
	}

	private static String[] split(String locale) {
		return locale == null ? new String[0] : locale.trim().split("[-_]");
	}
}
