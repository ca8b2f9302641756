package com.lanbelor.translog.soap;

import com.lanbelor.translog.log.msg.STLSysOut;

/**
 * A transaction log of SOAP calls written to standard output.
 */
public class STLSoapSysOut extends STLSysOut {
}
