package com.lanbelor.cda.utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Dates as HL7 v3 time stamps (yyyyMMddHHmmss[.SSSS][+/-ZZZZ], shorter forms allowed) and as text.
 */
public class DateTimeUtilities {

	/**
	 * @return the date in the pattern, local time; null for null
	 */
	public static String getDate(Date datDate, String strPattern) {
		return datDate == null ? null : new SimpleDateFormat(strPattern).format(datDate);
	}

	/**
	 * @return the date in the pattern, UTC; null for null
	 */
	public static String getDateUTC(Date datDate, String strPattern) {
		if( datDate == null )
			return null;
		SimpleDateFormat objFormat = new SimpleDateFormat(strPattern);
		objFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return objFormat.format(datDate);
	}

	/**
	 * @return the time of the HL7 time stamp; without offset it is local time; null for an empty one
	 */
	public static Date getDate(String strHl7TimeStamp) throws ParseException {
		if( strHl7TimeStamp == null || strHl7TimeStamp.trim().equals("") )
			return null;
		String strTs = strHl7TimeStamp.trim();
		String strZone = null;
		int intZone = Math.max(strTs.indexOf('+'), strTs.indexOf('-'));
		if( intZone > 0 ) {
			strZone = strTs.substring(intZone);
			strTs = strTs.substring(0, intZone);
		}
		if( strTs.indexOf('.') > 0 )
			strTs = strTs.substring(0, strTs.indexOf('.'));
		String strPattern = "yyyyMMddHHmmss".substring(0, Math.min(strTs.length(), 14));
		SimpleDateFormat objFormat = new SimpleDateFormat(strPattern);
		objFormat.setLenient(false);
		if( strZone != null )
			objFormat.setTimeZone(TimeZone.getTimeZone("GMT" + strZone.substring(0, 3) + ":" + strZone.substring(3)));
		return objFormat.parse(strTs);
	}

	/**
	 * @return the HL7 time stamp in UTC as yyyyMMddHHmmss, cut to the precision it was given in
	 */
	public static String convertDateTimeToUTC_0(String strHl7TimeStamp) throws ParseException {
		Date datDate = getDate(strHl7TimeStamp);
		if( datDate == null )
			return null;
		String strTs = strHl7TimeStamp.trim().split("[.+-]")[0];
		String strUtc = getDateUTC(datDate, "yyyyMMddHHmmss");
		// A date alone names a day, not a moment: it stays as it is.
		return strTs.length() <= 8 ? strTs : strUtc.substring(0, Math.min(strTs.length(), 14));
	}
}
