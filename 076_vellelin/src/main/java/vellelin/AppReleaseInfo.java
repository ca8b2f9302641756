/*
 * Supplies fixed build and release metadata by overriding each ReleaseInfo getter to return a
 * static constant set when the class loads. The main method hands this class to JReleaseInfoViewer
 * and picks the display mode from the first command-line argument.
 */
package vellelin;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {

    @Override
    public Date getBuildDate() {
        return buildDate;
    }
    /**
     * Created once when the class loads, so getBuildDate returns this same mutable Date instance
     * on every call.
     */
    private static Date buildDate = new Date(1523564493129L);

    @Override
    public String getProject() {
        return project;
    }
    private static String project = "VelleLin";

    @Override
    public String getBuildTimeStamp() {
        return buildTimeStamp;
    }
    private static String buildTimeStamp = "20180412-2221";

    @Override
    public String getCopyright() {
        return copyright;
    }
    private static String copyright = "Example Vendor GmbH.";

    @Override
    public String getMail() {
        return mail;
    }
    private static String mail = "office@vendor.example";

    @Override
    public String getVersion() {
        return version;
    }
    private static String version = "TS-3.3.0-SNAPSHOT";

    @Override
    public String getBuildRevision() {
        return buildRevision;
    }
    /**
     * Revision and build number are kept as strings, so callers get text rather than numeric
     * values.
     */
    private static String buildRevision = "0";

    @Override
    public String getCompany() {
        return company;
    }
    private static String company = "Example Vendor GmbH.";

    @Override
    public String getBuildHost() {
        return buildHost;
    }
    private static String buildHost = "jenkins 10.10.8.68";

    @Override
    public String getBuildNumber() {
        return buildNumber;
    }
    private static String buildNumber = "480";

    @Override
    public String getHome() {
        return home;
    }
    private static String home = "http://www.vendor.example";

    public static void main(String[] args) throws Exception {
      // The length check runs first so args[0] is read only when it exists; no arguments or "-x"
      // leads to showInfo, and only "-t" leads to showText.
      if (args.length == 0 || !args[0].equals("-t")) {
        JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
        view.showInfo();
      } else {
        JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
        view.showText();
      }
    }
}
