/*
 * Supplies fixed build metadata by overriding each ReleaseInfo getter to return a private static
 * value, and offers an entry point that hands this class to JReleaseInfoViewer to display it.
 */
package talvovia;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {
@Override
public Date getBuildDate() { return buildDate; }
/**
 * Held as epoch milliseconds in one shared Date instance that every call to getBuildDate returns.
 */
private static Date buildDate = new java.util.Date(1523564421005L);

@Override
public String getProject() { return project; }
private static String project = "TalvoVia";

@Override
public String getBuildTimeStamp() { return buildTimeStamp; }
/**
 * Kept as its own string, so nothing here ties it to buildDate.
 */
private static String buildTimeStamp = "20180412-2220";

@Override
public String getCopyright() { return copyright; }
private static String copyright = "Example Vendor Ltd.";

@Override
public String getMail() { return mail; }
private static String mail = "office@vendor.example";

@Override
public String getVersion() { return version; }
private static String version = "TS-3.3.0-SNAPSHOT";

@Override
public String getBuildRevision() { return buildRevision; }
private static String buildRevision = "0";

@Override
public String getCompany() { return company; }
private static String company = "Example Vendor Ltd.";

@Override
public String getBuildHost() { return buildHost; }
private static String buildHost = "jenkins 203.0.113.68";

@Override
public String getBuildNumber() { return buildNumber; }
private static String buildNumber = "480";

@Override
public String getHome() { return home; }
private static String home = "http://www.vendor.example";

// "-t" prints the release info as text instead of showing it
public static void main(String[] args) throws Exception {
	// Only the first argument is checked and the match is case-sensitive, so no arguments, "-T" or
	// any other first argument takes this branch, and further arguments are ignored.
	if (args.length == 0 || !args[0].equals("-t")) {
	    JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
	    view.showInfo();
	}
	else {
	    // Both branches build the same viewer from the class object, and only the display call
	    // differs.
	    JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
	    view.showText();
	}
}
}
