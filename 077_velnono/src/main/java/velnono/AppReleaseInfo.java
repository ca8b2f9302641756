/*
 * Supplies fixed build and release metadata through getters on a ReleaseInfo subclass, each
 * returning a static field whose value is set in the source, and main passes this class itself to
 * a JReleaseInfoViewer.
 */
package velnono;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo
{
    /**
     * Held as epoch milliseconds; being static, one Date is shared by every instance.
     */
    private static Date buildDate = new Date(1523564420209L);
    public Date getBuildDate()
    {
        return buildDate;
    };

    private static String project = "VelnoNo";
    public String getProject()
    {
        return project;
    };

    private static String buildTimeStamp = "20180412-2220";
    public String getBuildTimeStamp()
    {
        return buildTimeStamp;
    };

    private static String copyright = "Example Vendor GmbH.";
    public String getCopyright()
    {
        return copyright;
    };

    private static String mail = "office@vendor.example";
    public String getMail()
    {
        return mail;
    };

    private static String version = "TS-3.3.0-SNAPSHOT";
    public String getVersion()
    {
        return version;
    };

    private static String buildRevision = "0";
    public String getBuildRevision()
    {
        return buildRevision;
    };

    private static String company = "Example Vendor GmbH.";
    public String getCompany()
    {
        return company;
    };

    private static String buildHost = "jenkins 203.0.113.68";
    public String getBuildHost()
    {
        return buildHost;
    };

    private static String buildNumber = "480";
    public String getBuildNumber()
    {
        return buildNumber;
    };

    private static String  home = "http://www.vendor.example";
    public String getHome()
    {
        return home;
    };

    public static void main(String [] args) throws Exception
    {
        JReleaseInfoViewer view;
        // The length check runs first, so args[0] is never read from an empty array; e.g. no
        // arguments or "-x" take showInfo, while "-t" or "-t more" take showText, and the match is
        // exact and case-sensitive.
        if ( args.length == 0 || !args[0].equals("-t") )
        {
            // The viewer is given the Class object, not an instance.
            view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        }
        else
        {
            view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        }
    }
}
