package com.lanbelor.xds.query.junit.base;

import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.io.XdsB12Endpoint;
import com.lanbelor.xds.query.stored.XdsStoredQuery;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base class of the XDS.b JUnit tests that query a registry (registry_url) with stored queries.
 */
public class XdsStoredQueryWsdlTestBase extends XdsStoredQueryTestBase
{
	protected static String registry_url = null;

	protected static String registry_ssl_url = null;

	protected XdsB12Endpoint endpoint = null;

	/**
	 * @param test_id names the log file when xds_log is "file" (query<test_id>.txt)
	 * @return a stored query client of the registry at registry_url
	 */
	protected XdsStoredQuery getXdsQuery(String test_id) throws FileNotFoundException
	{
		XdsStoredQuery query = new XdsStoredQuery(new XdsB12Endpoint(registry_url, null));
		if (xds_log != null && xds_log.equals("file"))
			query.setLogOutputStream(new FileOutputStream("query" + test_id + ".txt"));
		else
			query.setLogOutputStream(System.out);
		return query;
	}

	protected XdsAuditParameter createAuditParameter(String patientId)
	{
		return new XdsAuditParameter("JUnitTest", "JUnitTest", "JUnitTest", patientId);
	}

	protected byte[] getBytes(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[65536];
		int bytes;
		while ((bytes = in.read(buffer)) != -1)
			out.write(buffer, 0, bytes);
		in.close();
		return out.toByteArray();
	}
}
