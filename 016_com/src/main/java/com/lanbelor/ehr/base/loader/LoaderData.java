package com.lanbelor.ehr.base.loader;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A request to the loader servlet, as its executers see it.
 */
public interface LoaderData {

	String getParameter(String name);

	OutputStream getOutStream() throws IOException;

	void onSetContentType(String contentType);

	void onSetFileName(String fileName);
}
