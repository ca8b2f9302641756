package com.lanbelor.exchange;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.data.FileFormat;

/**
 * Runs a part's main in its own JVM in a given working directory, where the fixed file names the
 * mains use resolve, and runs dcmtk's tools.
 */
public class Mains {

	public static String java(File dir, Class<?> main, String... extra_class_path) throws Exception {
		String cp = System.getProperty("java.class.path");
		for (String entry : extra_class_path) {
			cp += File.pathSeparator + entry;
		}
		return run(dir, 0, Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", cp,
				main.getName()));
	}

	/** Runs a command to its end and returns what it printed; the exit code must be the given one. */
	public static String run(File dir, int exit_code, List<String> command) throws Exception {
		Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(command + ": " + out, exit_code, p.waitFor());
		return out;
	}

	public static String tool(File dir, String... command) throws Exception {
		return run(dir, 0, new ArrayList<String>(Arrays.asList(command)));
	}

	public static Dataset read(File f) throws IOException {
		Dataset ds = DcmObjectFactory.getInstance().newDataset();
		InputStream in = new FileInputStream(f);
		ds.readFile(in, FileFormat.DICOM_FILE, -1);
		in.close();
		return ds;
	}
}
