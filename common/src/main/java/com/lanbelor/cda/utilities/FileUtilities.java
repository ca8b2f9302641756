package com.lanbelor.cda.utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads configuration files of the CDA library: the file in the configuration folder when it is
 * there, else the resource of that name on the class path.
 */
public class FileUtilities {

	/**
	 * @return the file, or else the class path resource
	 * @throws FileNotFoundException when neither is there
	 */
	public static InputStream readFile(String strFilePath, String strResourcePath) throws IOException {
		File objFile = new File(strFilePath);
		if( objFile.isFile() )
			return new FileInputStream(objFile);
		InputStream objIn = FileUtilities.class.getClassLoader().getResourceAsStream(strResourcePath);
		if( objIn == null )
			throw new FileNotFoundException(strFilePath + " (nor resource " + strResourcePath + ")");
		return objIn;
	}

	/**
	 * @return the file of the folder, or else the resource of the resource folder
	 */
	public static InputStream readFile(String strDir, String strResourceDir, String strFile) throws IOException {
		return readFile(strDir + File.separator + strFile, strResourceDir + "/" + strFile);
	}

	/**
	 * @return the properties of the file (XML properties when its name ends with .xml)
	 */
	public static Properties loadProperties(String strDir, String strResourceDir, String strFile) throws IOException {
		Properties objProps = new Properties();
		InputStream objIn = readFile(strDir, strResourceDir, strFile);
		try {
			if( strFile.endsWith(".xml") )
				objProps.loadFromXML(objIn);
			else
				objProps.load(objIn);
		}
		finally {
			objIn.close();
		}
		return objProps;
	}
}
