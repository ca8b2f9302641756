/*
 * Supplies fixed build and release metadata by overriding each ReleaseInfo getter to return a
 * private static field set when the class loads. Because the values are static constants, every
 * instance reports the same data. main passes the class itself, not an instance, to a
 * JReleaseInfoViewer and picks text or info display from the first argument.
 */
package renmetra;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {
    /**
     * Created once from a millisecond count at class load; getBuildDate returns this same object
     * rather than a new one.
     */
    private static Date buildDate = new Date(1523564410434l);

    @Override
    public Date getBuildDate() {
        return buildDate;
    }

    private static String project = "RenmeTra";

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
        // Only an exact first argument of -t selects text output. The length check keeps args[0]
        // from throwing on an empty array. Any other argument, or none, goes to showInfo.
        if ((args.length != 0) && args[0].equals("-t")) {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        }
        else {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        }
    }
}
