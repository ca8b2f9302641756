package com.lanbelor.junit;

import java.io.InputStream;

/**
 * Base class of the JUnit tests: reads their test data from the class path.
 */
public class TestTools {

	/**
	 * @param path the path of the test data below the class path root, such as "testData/a.xml"
	 * @return the data, or null when the class path holds no such file
	 */
	public InputStream getInputStream(String path) {
		return getClass().getClassLoader().getResourceAsStream(path);
	}
}
