/*
 * Command-line entry point that points the inherited repository URLs at fixed HTTP and HTTPS
 * addresses and calls the base class submit once with the "dsub" label, a fixed patient identifier
 * and 1.pdf.
 */
package com.lanbelor.xds.source.junit;

import com.lanbelor.xds.source.junit.base.XdsSourceWsdlTestBase;

public class DSUBNotify extends XdsSourceWsdlTestBase
{
	public static void main(String[] args) throws Exception
	{
		new DSUBNotify().submit();
	}
	
	public DSUBNotify()
	{
		repository_url = "http://xds-repository.example:8081/XDS3/repository";
		repository_ssl_url = "https://xds-repository.example:8443/XDS3/repository";
	}
	
	private void submit() throws Exception
	{
		submit("dsub", "BLUE5507^^^&1.3.6.1.4.1.21367.13.20.3000&ISO", "1.pdf", null, null, null, null, true, null);
	}
}
