/*
 * Supplies fixed release metadata by overriding each ReleaseInfo getter to return a static value
 * set when the class loads, and offers a main entry that passes this class to a
 * JReleaseInfoViewer.
 */
package ixtabex;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo
{
	/**
	 * The getter hands out this one Date instance itself, so every caller shares the same object.
	 */
	private static Date buildDate = new Date(1523564427366L);
	@Override
	public Date getBuildDate()
	{
	    return buildDate;
	}

	private static String project = "IxtaBex";
	@Override
	public String getProject()
	{
	    return project;
	}

	private static String buildTimeStamp = "20180412-2220";
	@Override
	public String getBuildTimeStamp()
	{
	    return buildTimeStamp;
	}

	private static String copyright = "Example Vendor GmbH.";
	@Override
	public String getCopyright()
	{
	    return copyright;
	}

	private static String mail = "office@vendor.example";
	@Override
	public String getMail()
	{
	    return mail;
	}

	private static String version = "TS-3.3.0-SNAPSHOT";
	@Override
	public String getVersion()
	{
	    return version;
	}

	private static String buildRevision = "0";
	@Override
	public String getBuildRevision()
	{
	    return buildRevision;
	}

	private static String company = "Example Vendor GmbH.";
	@Override
	public String getCompany()
	{
	    return company;
	}

	private static String buildHost = "jenkins 203.0.113.68";
	@Override
	public String getBuildHost()
	{
	    return buildHost;
	}

	/**
	 * Build number and revision are kept as strings, so callers get them verbatim rather than as
	 * numbers.
	 */
	private static String buildNumber = "480";
	@Override
	public String getBuildNumber()
	{
	    return buildNumber;
	}

	private static String home = "http://www.vendor.example";
	@Override
	public String getHome()
	{
	    return home;
	}

	// shows the release info; "-t" prints it as text
	public static void main( String [] args )
	throws Exception
	{
		// The length check runs first so an empty argument list never reaches args[0], which would
		// throw ArrayIndexOutOfBoundsException; no arguments, or any first argument other than
		// "-t", goes to the else branch.
		if ((args.length != 0) &&
				(args[0].equals("-t"))) {
			// The viewer is given the class object, not an instance.
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
		} else {
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
		}
	}
}
