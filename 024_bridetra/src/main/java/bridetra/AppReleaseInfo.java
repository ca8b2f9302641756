/*
 * Supplies fixed release and build metadata by overriding each getter of ReleaseInfo to return a
 * constant held in a private static field. The main method passes this class to a
 * JReleaseInfoViewer, then calls showText when the first argument is exactly "-t" and showInfo
 * otherwise.
 */
package bridetra;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo 
{
    // Build-Date
    private static Date buildDate = new Date(1523564460309L);
    /**
     * Every call returns the same mutable Date object, so a caller that changes it also changes
     * what later calls see.
     */
    @Override
    public Date getBuildDate() { return buildDate; }

    // Application Name
    private static String project = "BrideTra";
    @Override
    public String getProject()  {
        return project;
    } 

    // Build Timestamp of JAR file
    private static String buildTimeStamp = "20180412-2221";
    /**
     * The timestamp is a preformatted string, kept apart from the Date returned by getBuildDate.
     */
    @Override
    public String getBuildTimeStamp()
    {
        return buildTimeStamp;
    }

    // Copyright
    private static String copyright = "Example Vendor GmbH.";
    @Override
    public String getCopyright()
    {
        return copyright;
    }

    // CI-Mailing-List
    private static String mail = "office@vendor.example";
    @Override
    public String getMail()
    {
        return mail;
    }

    // Application Version
    private static String version = "TS-3.3.0-SNAPSHOT";
    @Override
    public String getVersion()
    {
        return version;
    }

    // Build Revision
    private static String buildRevision = "0";
    /**
     * Revision and build number are held as strings such as "0" and "480", not as numbers.
     */
    @Override
    public String getBuildRevision()
    {
        return buildRevision;
    }

    // Company
    private static String company = "Example Vendor GmbH.";
    @Override
    public String getCompany()
    {
        return company;
    }

    // Build Host
    private static String buildHost = "jenkins 10.10.8.68";
    @Override
    public String getBuildHost()
    {
        return buildHost;
    }

    // Build Number
    private static String buildNumber = "480";
    @Override
    public String getBuildNumber()
    {
        return buildNumber;
    }

    // URL to project home
    private static String home = "http://www.vendor.example";
    @Override
    public String getHome()
    {
        return home;
    }

    /**
     * Shows the release info; with "-t" as text.
     */
    public static void main(String[] args) throws Exception
    {
        // The length test runs first, so args[0] is read only when an argument exists. The match
        // is case-sensitive, and extra arguments are ignored.
        if ((args.length != 0) && (args[0].equals("-t"))) {
            // The viewer receives the class itself, not an instance.
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        }
        else {
           // Reached with no arguments or with any other first argument, such as "-T".
           JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
           view.showInfo();                    
        }
    }
}
