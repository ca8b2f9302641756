/*
 * Supplies fixed release metadata for the application by overriding each ReleaseInfo getter to
 * return a private static field, so every instance reports the same values. Its main method
 * displays that metadata either as text or in a viewer, chosen by the first command-line argument.
 */
package telvemex;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo
{

	/**
	 * Built once from epoch milliseconds and shared by all instances.
	 */
	private static Date buildDate = new Date(1523564499047L);
	@Override
	public Date getBuildDate()
	{
		return buildDate;
	}

	private static String project = "TelveMex";
	@Override
	public String getProject()
	{
		return project;
	}

	private static String buildTimeStamp = "20180412-2221";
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

	private static String buildHost = "build.example 203.0.113.68";
	@Override
	public String getBuildHost()
	{
		return buildHost;
	}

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

	/** Shows the release info as text with "-t", otherwise in the viewer. */
	public static void main(String[] args) throws Exception
	{
		// Checking the length first keeps args[0] from throwing when no arguments are given. The
		// match is exact and case-sensitive, so "-T" or "-t2" fall through to the viewer.
		if (args.length!=0 && args[0].equals("-t"))
		{
			// The viewer receives the class itself rather than an instance.
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
		}
		else
		{
			// Reached with no arguments or with any first argument other than "-t".
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
		}
	}
}
