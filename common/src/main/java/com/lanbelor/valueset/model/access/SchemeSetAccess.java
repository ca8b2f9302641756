/*
 * Locates the folder of one code system's value sets and reads a set file when asked for it. cs()
 * checks the folder and returns an inner system bound to it. schemeSetNN picks the language file
 * or the plain one and loads its lines in file order. It wraps them in a ValueSet whose codes read
 * their display, coding scheme and attributes back from that same map. The language given to the
 * constructor applies to every set the system reads.
 */
package com.lanbelor.valueset.model.access;

import com.lanbelor.codesystem.access.SpiritCodeSystem;
import com.lanbelor.codesystem.define.CodeSystemDef;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.IteratorCOB;
import com.lanbelor.codesystem.model.IteratorCOBImpl;
import com.lanbelor.valueset.model.interfaces.Code;
import com.lanbelor.valueset.model.interfaces.SchemeSet;
import com.lanbelor.valueset.model.interfaces.SchemeSetDefinition;
import com.lanbelor.valueset.model.interfaces.SchemeSetSystem;
import com.lanbelor.xds.codes.mapping.CodeItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

/**
 * Reads the value sets of a code system from the folder "valueset/CODESYSTEM" of the configuration
 * folder (-DspiritCfgDir, default spiritCfg). A value set is the file SET.properties, or
 * SET_LANGUAGE.properties for a language, with lines CODE=DISPLAY in the order of the set; a line
 * CODE@ATTRIBUTE=VALUE gives a code an attribute and the line @codingScheme=OID the set's coding
 * scheme.
 */
public class SchemeSetAccess {

	private final CodeSystemDef def;
	private final String language;

	public SchemeSetAccess(CodeSystemDef def, String language) {
		this.def = def;
		this.language = language;
	}

	public SpiritCodeSystem cs() throws CodeSystemException {
		final File dir = new File(new File(System.getProperty("spiritCfgDir", "spiritCfg"), "valueset"), def.getName());
		// Checked only here; a folder removed after cs() shows up later as a missing value set.
		if (!dir.isDirectory())
			throw new CodeSystemException("No code system " + def.getName() + " in " + dir.getParentFile());
		return new ValueSetSystem(dir);
	}

	private class ValueSetSystem implements SpiritCodeSystem, SchemeSetSystem {

		private final File dir;

		ValueSetSystem(File dir) {
			this.dir = dir;
		}

		public String getName() {
			return def.getName();
		}

		/** A code system of value sets holds no code map items. */
		public CodeItem getCI(String code) {
			return null;
		}

		public SchemeSet schemeSetNN(SchemeSetDefinition set) throws Exception {
			// For Gender with language de this tries Gender_de.properties, then Gender.properties.
			// A null language would build Gender_null.properties, so the null test below sends
			// that case to the plain file whatever lies on disk.
			File file = new File(dir, set.name() + "_" + language + ".properties");
			if (language == null || !file.isFile())
				file = new File(dir, set.name() + ".properties");
			if (!file.isFile())
				throw new CodeSystemException("No value set " + set + " in code system " + def.getName());
			final LinkedHashMap<String, String> lines = new LinkedHashMap<String, String>();
			// Each pair the loader parses goes into the LinkedHashMap, which keeps file order; a
			// plain Properties is a hash table and would lose it. A duplicate key keeps its first
			// position but takes its last value.
			Properties reader = new Properties() {
				private static final long serialVersionUID = 1L;

				public synchronized Object put(Object key, Object value) {
					lines.put((String) key, (String) value);
					return null;
				}
			};
			InputStream in = new FileInputStream(file);
			try {
				reader.load(in);
			} finally {
				in.close();
			}
			return new ValueSet(set, lines);
		}
	}

	private static class ValueSet implements SchemeSet {

		private final SchemeSetDefinition set;
		private final LinkedHashMap<String, String> lines;

		ValueSet(SchemeSetDefinition set, LinkedHashMap<String, String> lines) {
			this.set = set;
			this.lines = lines;
		}

		public Code getCode(String code) {
			// Keys holding '@' are attribute or coding-scheme lines, not codes, so they are
			// refused even though they are keys of the map.
			if (code == null || code.indexOf('@') >= 0 || !lines.containsKey(code))
				return null;
			return new ValueSetCode(code);
		}

		public Code getCodeNN(String code) throws Exception {
			Code c = getCode(code);
			if (c == null)
				throw new CodeSystemException("No code '" + code + "' in value set " + set);
			return c;
		}

		public List<Code> getCodes() {
			List<Code> codes = new ArrayList<Code>();
			for (String key : lines.keySet()) {
				// Codes come out in file order, with attribute and coding-scheme lines left out.
				if (key.indexOf('@') < 0)
					codes.add(new ValueSetCode(key));
			}
			return codes;
		}

		public IteratorCOB getChilds() {
			return new IteratorCOBImpl(getCodes());
		}

		private class ValueSetCode implements Code {

			private final String code;

			ValueSetCode(String code) {
				this.code = code;
			}

			public String getCode() {
				return code;
			}

			public String getDisplay() {
				return lines.get(code);
			}

			public String getValue() {
				return code;
			}

			public String getCodingScheme() {
				// The coding scheme is one line for the whole set, so every code of a set returns
				// the same value.
				return lines.get("@codingScheme");
			}

			public String getAttrVal(String attribute) {
				// For code M and attribute rank this reads the line M@rank=VALUE.
				return lines.get(code + "@" + attribute);
			}

			public String toString() {
				return code + "=" + getDisplay();
			}
		}
	}
}
