package com.melvitro.dto.base;

import java.util.Date;

/**
 * Helpers of the DTOs.
 */
public class Utilities {

	/** @return now, as the date and time of a row */
	public static Date CreateActDateTime() {
		return new Date();
	}

	/** @return a new globally unique ID for what the object sends or stores */
	public static String generateGUID(Object o) {
		return java.util.UUID.randomUUID().toString();
	}
}
