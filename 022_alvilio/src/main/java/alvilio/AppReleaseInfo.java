/*
 * Supplies fixed release metadata to the ReleaseInfo base type by overriding each getter to return
 * a private static constant, so every instance reports the same values. The main method passes
 * this class to JReleaseInfoViewer, which displays the information in one of two forms chosen by
 * the first argument.
 */
package alvilio;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {
    /**
     * Built from a fixed millisecond count, so getBuildDate returns the same instant on every run.
     */
    private static Date buildDate = new Date(1523564418822L);

    @Override
    public Date getBuildDate() {
        return buildDate;
    }

    private static String project = "AlviLio";

    @Override
    public String getProject() {
        return project;
    }

    private static String buildTimeStamp = "20180412-2220";

    @Override
    public String getBuildTimeStamp() {
        return buildTimeStamp;
    }

    private static String copyright = "Example Vendor GmbH.";

    @Override
    public String getCopyright() {
        return copyright;
    }

    private static String mail = "office@example-vendor.example";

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

    private static String buildHost = "jenkins 203.0.113.68";

    @Override
    public String getBuildHost() {
        return buildHost;
    }

    private static String buildNumber = "480";

    @Override
    public String getBuildNumber() {
        return buildNumber;
    }

    private static String home = "http://www.example-vendor.example";

    @Override
    public String getHome() {
        return home;
    }

    /**
     * Main application.
     */
    public static void main(String[] args) throws Exception {
        // The length test comes first so args[0] is never read from an empty array. Only an exact
        // "-t" first argument selects showText. Anything else, or no arguments, selects showInfo,
        // and later arguments are ignored.
        if ((args.length == 0) || !args[0].equals("-t")) {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        } else {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        }
    }
}
