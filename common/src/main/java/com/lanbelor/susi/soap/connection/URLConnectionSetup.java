package com.lanbelor.susi.soap.connection;

import com.lanbelor.cfgmapper.CfgMapper;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.translog.log.msg.STLSysOut;

import java.net.URL;

/**
 * The address of a web service endpoint, ready to connect to (https through the default TLS set-up
 * of the JVM). The options argument is not used.
 */
public class URLConnectionSetup {

	public URL setup(WSE wse, STLSysOut log, Object options) throws Exception {
		URL url = new URL(CfgMapper.rplc(wse.url()));
		log.info("endpoint " + wse.cfgKey() + ": " + url);
		return url;
	}
}
