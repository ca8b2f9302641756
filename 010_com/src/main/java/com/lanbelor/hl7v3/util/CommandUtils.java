package com.lanbelor.hl7v3.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CommandUtils {

	/**
	 * @return the time now, as log entries are headed
	 */
	public static String currentTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
	}
}
