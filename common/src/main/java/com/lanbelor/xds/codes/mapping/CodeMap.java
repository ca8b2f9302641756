/*
 * Builds named code maps from CODEMAP.KEY lines and answers lookups on them with defaults.
 * codeMaps makes two passes over the keys. The first creates each map and its plain items. The
 * second sets attributes, so an attribute line finds its item whatever order the keys come in. The
 * typed getters fall back to the default only when the code or its value is missing.
 */
package com.lanbelor.xds.codes.mapping;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Properties;

/**
 * A named map of codes to values. A code mapper file holds its maps as CODEMAP.KEY=VALUE lines, and
 * an item's attributes as CODEMAP.KEY@ATTRIBUTE=VALUE lines.
 */
public class CodeMap {

	private final String name;
	private final LinkedHashMap<String, CodeItem> items = new LinkedHashMap<String, CodeItem>();

	public CodeMap(String name) {
		this.name = name;
	}

	public String getName() { return name; }

	public void addCodeItem(CodeItem item) { items.put(item.getCode(), item); }

	/** @return the item of the code, or null */
	public CodeItem getCodeItem(String code) { return items.get(code); }

	public int size() { return items.size(); }

	/** @return the CodeItems */
	public Collection values() { return items.values(); }

	public String getCIValue(String code, String def) {
		CodeItem item = items.get(code);
		return item == null || item.getValue() == null ? def : item.getValue();
	}

	public boolean getCIValueBool(String code, boolean def) {
		String v = getCIValue(code, null);
		// parseBoolean gives false for any text but true, ignoring case, so a value of yes gives
		// false rather than the default.
		return v == null ? def : Boolean.parseBoolean(v.trim());
	}

	public int getCIValueInt(String code, int def) {
		String v = getCIValue(code, null);
		// Non-numeric text throws NumberFormatException instead of returning the default.
		return v == null ? def : Integer.parseInt(v.trim());
	}

	/**
	 * @return the code maps of the file, by name; none when there is no file
	 */
	public static HashMap<String, CodeMap> readCodeMaps(File file) throws Exception {
		Properties p = new Properties();
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				p.load(in);
			}
		}
		return codeMaps(p);
	}

	static HashMap<String, CodeMap> codeMaps(Properties p) {
		HashMap<String, CodeMap> maps = new HashMap<String, CodeMap>();
		for (String key : p.stringPropertyNames()) {
			int dot = key.indexOf('.');
			// A key with no dot, or one starting with a dot, has no map name and is skipped.
			if (dot <= 0)
				continue;
			String mapName = key.substring(0, dot);
			CodeMap map = maps.get(mapName);
			if (map == null)
				maps.put(mapName, map = new CodeMap(mapName));
			if (key.indexOf('@') < 0)
				map.addCodeItem(new CodeItem(key.substring(dot + 1), p.getProperty(key)));
		}
		for (String key : p.stringPropertyNames()) {
			int dot = key.indexOf('.'), at = key.lastIndexOf('@');
			if (dot <= 0 || at < dot)
				continue;
			CodeMap map = maps.get(key.substring(0, dot));
			// For Doc.X@Display this gives map Doc, code X and attribute Display; since the last
			// '@' is used, a code may itself hold '@'.
			String code = key.substring(dot + 1, at), attr = key.substring(at + 1);
			CodeItem item = map.getCodeItem(code);
			// An attribute line with no value line still creates the item, with a null value that
			// getCIValue answers with its default.
			if (item == null)
				map.addCodeItem(item = new CodeItem(code, null));
			if (attr.equals("Display"))
				item.setDisplay(p.getProperty(key));
			else if (attr.equals("Classification"))
				item.setClassification(p.getProperty(key));
			else if (attr.equals("CodeVariable"))
				item.setCodeVariable(p.getProperty(key));
		}
		return maps;
	}

	public String toString() { return name + items.values(); }
}
