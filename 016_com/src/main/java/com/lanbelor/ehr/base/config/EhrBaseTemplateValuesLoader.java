package com.lanbelor.ehr.base.config;

import com.lanbelor.configuration.abstrac.MultiValueClass;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * A configuration value list ({label, value} rows) of the template files of a configuration
 * folder.
 */
@SuppressWarnings("serial")
public abstract class EhrBaseTemplateValuesLoader extends MultiValueClass implements Serializable {

	private static final Logger logger = Logger.getLogger(EhrBaseTemplateValuesLoader.class.getName());

	public abstract String[][] getLabeledMultiValues();

	/**
	 * @param dir the folder of the templates
	 * @param label what the templates are, for the log
	 * @param extensions the file extensions of the templates
	 * @param recursive whether the templates of sub folders (named by their relative path) count
	 * @param cutExtension whether a row's label and value lack the extension
	 * @return one row per template file, sorted by name; none when the folder is missing
	 */
	protected String[][] getLabeledMultiValues(String dir, String label, String[] extensions, boolean recursive, boolean cutExtension) {
		ArrayList<String> names = new ArrayList<String>();
		list(new File(dir), "", extensions, recursive, cutExtension, names);
		String[] sorted = names.toArray(new String[0]);
		Arrays.sort(sorted);
		String[][] rows = new String[sorted.length][];
		for (int i = 0; i < rows.length; i++)
			rows[i] = new String[] { sorted[i], sorted[i] };
		logger.debug(label + " templates in " + dir + ": " + Arrays.toString(sorted));
		return rows;
	}

	private static void list(File dir, String prefix, String[] extensions, boolean recursive, boolean cutExtension, ArrayList<String> names) {
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			String name = files[i].getName();
			if (files[i].isDirectory()) {
				if (recursive)
					list(files[i], prefix + name + "/", extensions, true, cutExtension, names);
				continue;
			}
			for (String ext : extensions) {
				if (name.toLowerCase().endsWith("." + ext.toLowerCase())) {
					names.add(prefix + (cutExtension ? name.substring(0, name.length() - ext.length() - 1) : name));
					break;
				}
			}
		}
	}
}
