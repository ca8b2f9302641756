/*
 * Supplies fixed build and vendor metadata by overriding the ReleaseInfo getters, each returning a
 * private static value set at class load. The main method hands this class to a viewer that
 * displays the metadata either as plain text or through showInfo.
 */
package mivitix;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends  ReleaseInfo {

    /**
     * Build time held as a fixed millisecond value; getBuildDate returns this same Date object on
     * every call.
     */
    private static Date buildDate = new Date(1523564437224L);

    @Override
    public Date getBuildDate() {
        return buildDate;
    }

    private static String project = "MiviTix";

    @Override
    public String getProject() {
        return project;
    }

    private static String buildTimeStamp = "20180412-2220";

    @Override
    public String getBuildTimeStamp() {
        return buildTimeStamp;
    }

    private static String copyright = "Example Vendor Ltd.";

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

    private static String company = "Example Vendor Ltd.";

    @Override
    public String getCompany() {
        return company;
    }

    private static String buildHost = "build.example 10.10.8.68";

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


    /**
     * Both branches create the viewer with this class, so it reads the values from the overridden
     * getters.
     */
    public static void main(String[] args) throws Exception {

        // The length check comes first, so running with no arguments takes showInfo instead of
        // indexing an empty array; only an exact "-t" as the first argument selects showText.
        if (args.length != 0 && args[0].equals("-t")) {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        } else {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        }
    }
}
