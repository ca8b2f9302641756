package com.lanbelor.junit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Base class of the JUnit tests: reads their test data and settings from the class path.
 */
public class TestTools {

	/**
	 * @param path the path of the test data below the class path root, such as "testData/a.xml"
	 * @return the data, or null when the class path holds no such file
	 */
	public static InputStream getInputStream(String path) {
		return TestTools.class.getClassLoader().getResourceAsStream(path);
	}

	/**
	 * @param path a properties file below the class path root, such as "junit.properties"
	 * @return its settings; empty when the class path holds no such file
	 */
	public static Properties readJUnitProperties(String path) throws IOException {
		Properties properties = new Properties();
		InputStream in = getInputStream(path);
		if (in != null) {
			try {
				properties.load(in);
			} finally {
				in.close();
			}
		}
		return properties;
	}

	/**
	 * Deletes a directory (relative to the working directory) with all it holds; nothing happens
	 * when there is none.
	 */
	public static void deleteDirectory(String path) {
		delete(new File(path));
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/**
	 * @return true when the value equals at least one of the objects
	 */
	public static boolean assertObjectAtLeastOneOfEquals(String[] objects, String value) {
		for (String object : objects) {
			if (object == null ? value == null : object.equals(value)) {
				return true;
			}
		}
		return false;
	}
}
