package com.lanbelor.translog.log.msg;

/**
 * A transaction log written to standard output.
 */
public class STLSysOut {

	public void info(String text) {
		System.out.println(text);
	}
}
