package com.lanbelor.susi.core;

import com.lanbelor.codesystem.define.CodeSystemDef;
import com.lanbelor.xds.codes.mapping.GlobalCodeMapper;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * Reads the configuration of a service of the product (SUSI): the file NAME.properties in the
 * folder "susi" of the configuration folder.
 */
public class SUSICfgAccess {

	private final String name;

	public SUSICfgAccess(String name) {
		this.name = name;
	}

	/**
	 * @return whether the configuration of the code system's name is there
	 */
	public static boolean csExists(CodeSystemDef def) throws Exception {
		return file(def.getName()).isFile();
	}

	private static File file(String name) throws Exception {
		return new File(new File(GlobalCodeMapper.instance().getCfgDir(), "susi"), name + ".properties");
	}

	/**
	 * @return the configuration, a {@link SusiCfg}
	 */
	public Object cs() throws Exception {
		File file = file(name);
		Properties properties = new Properties();
		FileInputStream in = new FileInputStream(file);
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		return new SusiCfg(name, properties);
	}
}
