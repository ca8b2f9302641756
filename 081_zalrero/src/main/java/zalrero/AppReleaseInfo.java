/*
 * Supplies fixed release metadata by overriding each getter of the imported release-info base
 * class with a value held in a private static field. The main method passes this class to a viewer
 * that either prints the metadata as text or shows it its default way.
 */
package zalrero;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {

    /**
     * Held as milliseconds since the epoch; the same mutable Date instance is returned on every
     * call, so changing it alters later results.
     */
    private static Date buildDate = new Date(1523564417120l);
    @Override
    public Date getBuildDate() {
        return buildDate;
    }

    private static String project = "ZalreRo";

    @Override
    public String getProject() {
        return project;
    }

    /**
     * Kept as its own preformatted string; nothing here derives it from buildDate.
     */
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

    /**
     * Revision and number are strings, so callers get them verbatim rather than parsed.
     */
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
     * @param args If the first argument is "-t", the release info is shown as text.
     */
    public static void main(String[] args) throws Exception {
        // Checking the length first sends an empty argument array to the else branch instead of
        // throwing ArrayIndexOutOfBoundsException; any first argument other than exactly "-t" also
        // falls through.
        if (args.length != 0 && args[0].equals("-t"))
        {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        }
        else
        {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        }

    }

}
