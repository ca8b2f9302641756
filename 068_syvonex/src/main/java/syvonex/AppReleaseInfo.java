/*
 * Holds fixed release metadata for the application in static fields, each returned by an instance
 * getter, so every instance reports the same values. The main method passes this class to a viewer
 * that shows the data as text when the first argument is "-t" and through its info display
 * otherwise.
 */
package syvonex;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {

	/**
	 * Release information of application.
	 */


    private static Date buildDate = new Date(1523564462126L);
    /**
     * The date is built once at class load from a millisecond count since the epoch, and this one
     * shared Date object is returned to every caller.
     */
    public Date getBuildDate() {return buildDate;}

    private static String project = "SyvoNex";
    public String getProject() {return project;}

    private static String buildTimeStamp = "20180412-2221";
    public String getBuildTimeStamp() {return buildTimeStamp;}

    private static String copyright = "Example Vendor Inc.";
    public String getCopyright() {return copyright;}

    private static String mail = "office@vendor.example";
    public String getMail() {return mail;}

    private static String version = "TS-3.3.0-SNAPSHOT";
    public String getVersion() {return version;}

    private static String buildRevision = "0";
    public String getBuildRevision() {return buildRevision;}

    private static String company = "Example Vendor Inc.";
    public String getCompany() {return company;}

    private static String buildHost = "jenkins 10.10.8.68";
    public String getBuildHost() {return buildHost;}

    private static String buildNumber = "480";
    public String getBuildNumber() {return buildNumber;}

    private static String home = "http://www.vendor.example";
    public String getHome() {return home;}



    public static void main( final String[] args ) throws Exception {
        // The length check comes first, so a run with no arguments never reads args[0] and cannot
        // throw ArrayIndexOutOfBoundsException.
        if( args.length != 0 && args[0].equals( "-t" ) ) {
            JReleaseInfoViewer view = new JReleaseInfoViewer( AppReleaseInfo.class );
            view.showText();
        }
        else {
            // Any first argument other than "-t", or none at all, reaches this branch; it builds
            // the same viewer and differs only in the display call.
            JReleaseInfoViewer view = new JReleaseInfoViewer( AppReleaseInfo.class );
            view.showInfo();
        }
    }
}
