/*
 * Supplies fixed build and release metadata by overriding each ReleaseInfo getter to return a
 * static constant, and offers a main entry point that hands this class to a JReleaseInfoViewer.
 * All instances return the same values because they live in static fields set when the class
 * initializes.
 */
package garvonix;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo
{

	@Override
	public Date getBuildDate()
	{
		return buildDate;
	}
	
	/**
	 * getBuildDate hands back this one shared Date object on every call rather than a fresh copy.
	 */
	private static Date buildDate = new Date(1523564419137L);
	
	@Override
	public String getProject()
	{
		return project;
	}
	
	private static String project = "GarvoNix";
	
	@Override
	public String getBuildTimeStamp()
	{
		return buildTimeStamp;
	}
	
	private static String buildTimeStamp = "20180412-2220";
	
	@Override
	public String getCopyright()
	{
		return copyright;
	}
	
	private static String copyright = "Acme Medical Systems";
	
	@Override
	public String getMail()
	{
		return mail;
	}
	
	private static String mail = "office@acme-medical.example";
	
	@Override
	public String getVersion()
	{
		return version;
	}
	
	private static String version = "TS-3.3.0-SNAPSHOT";
	
	@Override
	public String getBuildRevision()
	{
		return buildRevision;
	}
	
	private static String buildRevision = "0";
	
	@Override
	public String getCompany()
	{
		return company;
	}
	
	private static String company = "Acme Medical Systems";
	
	@Override
	public String getBuildHost()
	{
		return buildHost;
	}
	
	private static String buildHost = "jenkins 10.10.8.68";
	
	@Override
	public String getBuildNumber()
	{
		return buildNumber;
	}
	
	private static String buildNumber = "480";
	
	@Override
	public String getHome()
	{
		return home;
	}
	
	private static String home = "http://www.acme-medical.example";
	
	public static void main(String[] args) throws Exception
	{
		// The length check keeps args[0] from throwing on an empty array. Only an exact "-t"
		// selects showText, so no arguments or something like "-T" falls through to showInfo.
		if (args.length != 0 && args[0].equals("-t"))
		{
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
		}
		else
		{
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
		}
	}

}
