/*
 * Supplies fixed build and release metadata by overriding each ReleaseInfo getter to return a
 * private static value. The main method passes this class to JReleaseInfoViewer and calls either
 * showText or showInfo on it, depending on the command-line arguments.
 */
package beldenia;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {
    
    private static Date buildDate = new Date(1523564463017L); //Thu Apr 12 22:21:03 CEST 2018
    /**
     * No code here reassigns the static fields, so every instance reports the same values.
     */
    @Override
    public Date getBuildDate() {
        // The same Date object is returned on every call.
        return buildDate;
    }
        
    private static String project = "SpiritHL7Client";
    @Override
    public String getProject() {
        return project;
    }

    private static String buildTimeStamp = "20180412-2221";
    @Override
    public String getBuildTimeStamp() {
        return buildTimeStamp;
    }

    private static String copyright = "Example Vendor GmbH.";
    @Override
    public String getCopyright() {
        return copyright;
    }

    private static String mail = "office@vendor.example";
    @Override
    public String getMail() {
        return mail;
    }

    private static String version = "TS-3.3.0-SNAPSHOT";
    @Override
    public String getVersion() {
        return version;
    }

    private static String buildRevision = "0";
    @Override
    public String getBuildRevision() {
        return buildRevision;
    }

    private static String company = "Example Vendor GmbH.";
    @Override
    public String getCompany() {
        return company;
    }

    private static String buildHost = "jenkins 10.10.8.68";
    @Override
    public String getBuildHost() {
        return buildHost;
    }

    private static String buildNumber = "480";
    @Override
    public String getBuildNumber() {
        return buildNumber;
    }

    private static String home = "http://www.vendor.example";
    @Override
    public String getHome() {
        return home;
    }

    public static void main(String[] args) throws Exception {
        // Because && short-circuits, args[0] is read only when at least one argument exists. With
        // no arguments, or with any other first argument such as "-x", control goes to showInfo,
        // and arguments after the first are ignored.
        if (args.length != 0 && args[0].equals("-t")) {
            // The viewer receives the class object, not an instance of it.
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        } else {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        }
    }
}
