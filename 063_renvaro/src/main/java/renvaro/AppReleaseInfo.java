/*
 * Supplies fixed build metadata through getters of a release-info subclass, plus an entry point
 * that shows it in a viewer. Each getter returns a private static value set at class load, and
 * main passes this class to the viewer.
 */
package renvaro;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo
{
/**
 * The getter hands out this one shared Date instance, so changing it through any caller affects
 * every later call.
 */
private static Date buildDate = new Date(1523564434993L);
public Date getBuildDate(){ return buildDate; }

private static String project = "RenvaRo";
public String getProject(){ return project; }

private static String buildTimeStamp = "20180412-2220";
public String getBuildTimeStamp(){ return buildTimeStamp; }

private static String copyright = "Acme Imaging GmbH.";
public String getCopyright(){ return copyright; }

private static String mail = "office@acme-imaging.example";
public String getMail(){ return mail; }

private static String version = "TS-3.3.0-SNAPSHOT";
public String getVersion(){ return version; }

private static String buildRevision = "0";
public String getBuildRevision(){ return buildRevision; }

private static String company = "Acme Imaging GmbH.";
public String getCompany(){ return company; }

private static String buildHost = "jenkins 10.10.8.68";
public String getBuildHost(){ return buildHost; }

private static String buildNumber = "480";
public String getBuildNumber(){ return buildNumber; }

private static String home = "http://www.acme-imaging.example";
public String getHome(){ return home; }

public static void main(String[] args) throws Exception
{
	// Checking the length first keeps args[0] from being read on an empty array; the "-t" match is
	// exact and case-sensitive.
	if (args.length != 0 && args[0].equals("-t"))
	{
		JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
		view.showText();
	}
	else
	{
		JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
		// Any run without a leading "-t", including one with no arguments, shows the info view
		// instead of text.
		view.showInfo();
	}
}
}
