/*
 * Supplies fixed build and release metadata by overriding getters inherited from ReleaseInfo, each
 * returning a static field set when the class loads. A command-line entry point hands this class
 * to a JReleaseInfoViewer to display it.
 */
package branevel;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo
{
	/**
	 * Built from a fixed epoch-millisecond value, so the reported date does not depend on when the
	 * class is loaded.
	 */
	private static Date buildDate = new java.util.Date(1523564443630L);
	@Override
	public Date getBuildDate()
	{
		return buildDate;
	}
	
	private static String project = "BraneVel";
	@Override
	public String getProject()
	{
		return project;
	}
	
	/**
	 * Held as its own string, not derived from buildDate, so the two values are never checked
	 * against each other.
	 */
	private static String buildTimeStamp = "20180412-2220";
	@Override
	public String getBuildTimeStamp()
	{
		return buildTimeStamp;
	}
	
	private static String copyright = "Acme Imaging Ltd.";
	@Override
	public String getCopyright()
	{
		return copyright;
	}
	
	private static String mail = "office@acme-imaging.example";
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
	
	private static String company = "Acme Imaging Ltd.";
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
	
	private static String buildNumber = "480";
	@Override
	public String getBuildNumber()
	{
		return buildNumber;
	}
	
	private static String home = "http://www.acme-imaging.example";
	@Override
	public String getHome()
	{
		return home;
	}
	
	public static void main(String[] args) throws Exception{
		// The length test comes first so args[0] is never read from an empty array. Only an exact
		// "-t" first argument selects showText, and any further arguments are ignored.
		if(args.length!=0 && args[0].equals("-t")) {
			// The viewer is given the Class object rather than an instance.
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
		}else {
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
		}
	}
}
