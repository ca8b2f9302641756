/*
 * Supplies fixed release metadata for the project: each ReleaseInfo getter is overridden to return
 * a private static constant, and main hands this class to a viewer that displays it.
 */
package altatec;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {
/**
 * The build time is stored as epoch milliseconds in one shared Date, and every call returns that
 * same instance. A caller that mutates it therefore changes what later callers see.
 */
private static Date buildDate=new Date(1528797967871L);
	@Override
	public Date getBuildDate() {
		return buildDate;
	}
private static String mail="office@acme-health.example";
	@Override
	public String getMail() {
		return mail;
	}
private static String home="http://www.acme-health.example";
	@Override
	public String getHome() {
		return home;
	}
private static String buildNumber="Y";
	@Override
	public String getBuildNumber() {
		return buildNumber;
	}
private static String company="Acme Health GmbH.";
	@Override
	public String getCompany() {
		return company;
	}
private static String buildTimeStamp="20180612-1106";
	@Override
	public String getBuildTimeStamp() {
		return buildTimeStamp;
	}
private static String project="AltaTec";
	@Override
	public String getProject() {
		return project;
	}
private static String copyright="Acme Health GmbH.";
	@Override
	public String getCopyright() {
		return copyright;
	}
private static String version="TS-INTERNAL_HEAD";
	@Override
	public String getVersion() {
		return version;
	}
private static String buildHost="build-host.example 203.0.113.10";
	@Override
	public String getBuildHost() {
		return buildHost;
	}
private static String buildRevision="norevision";
	@Override
	public String getBuildRevision() {
		return buildRevision;
	}

    public static void main(String[] args) throws Exception {
        // With "-t" as the first argument, the viewer's text output is used; any other argument,
        // or none, shows the info view. The length check runs first, so args[0] is never read from
        // an empty array.
        if ((args.length!=0) && (args[0].equals("-t"))) {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        } else {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        }
    }

}
