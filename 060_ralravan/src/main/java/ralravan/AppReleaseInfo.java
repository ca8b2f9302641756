/*
 * Supplies fixed release metadata by overriding each ReleaseInfo getter to return a private static
 * constant set in this class. Its main method hands the class object to JReleaseInfoViewer, which
 * displays those values either through showText or through showInfo, depending on the first
 * argument.
 */
package ralravan;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {
    /**
     * The long is milliseconds since the epoch, as Date(long) takes it; every getBuildDate call
     * returns this one shared Date object, so a caller that changes it changes what later calls
     * see.
     */
    private static Date buildDate = new Date(1523564471269L);

    @Override
    public Date getBuildDate() {
        return buildDate;
    }

    private static String project = "SpiritHL7Consumer";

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
        // The length check runs first so an empty argument array never reaches args[0]; no
        // arguments, or any first argument other than exactly -t, leads to showInfo.
        if (args.length != 0 && args[0].equals("-t")) {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        } else {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        }
    }
}
