/*
 * Supplies fixed release metadata by overriding ReleaseInfo's getters, each returning a private
 * static field of this class, and offers a command-line entry point that passes this class to a
 * viewer for display. No setters exist, so every instance reports the same values.
 */
package landania;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

/**
 * Release information of this project.
 * 
 * @see ReleaseInfo
 * 
 */
public class AppReleaseInfo extends ReleaseInfo
{
    /**
     * Created once when the class loads from a millisecond count since the epoch, and getBuildDate
     * hands out this same Date object on each call.
     */
    static private Date buildDate = new Date(1523564411081L);

    @Override
    public Date getBuildDate()
    {
        return buildDate;
    }

    static private String project = "LandaNia";

    @Override
    public String getProject()
    {
        return project;
    }

    static private String buildTimeStamp = "20180412-2220";

    @Override
    public String getBuildTimeStamp()
    {
        return buildTimeStamp;
    }

    static private String copyright = "Example Vendor GmbH.";

    @Override
    public String getCopyright()
    {
        return copyright;
    }

    static private String mail = "office@vendor.example";

    @Override
    public String getMail()
    {
        return mail;
    }

    static private String version = "TS-3.3.0-SNAPSHOT";

    @Override
    public String getVersion()
    {
        return version;
    }

    static private String buildRevision = "0";

    @Override
    public String getBuildRevision()
    {
        return buildRevision;
    }

    static private String company = "Example Vendor GmbH.";

    @Override
    public String getCompany()
    {
        return company;
    }

    static private String buildHost = "jenkins.example 203.0.113.68";

    @Override
    public String getBuildHost()
    {
        return buildHost;
    }

    static private String buildNumber = "480";

    @Override
    public String getBuildNumber()
    {
        return buildNumber;
    }

    static private String home = "http://www.vendor.example";

    @Override
    public String getHome()
    {
        return home;
    }

    /**
     * Shows the release information; with "-t" as text, otherwise in the viewer.
     */
    public static void main(String[] args) throws Exception
    {
        // The length check runs first so that starting with no arguments goes to the viewer
        // instead of failing on args[0]. Only an exact "-t" as the first argument selects text
        // output, and any later arguments are ignored.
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
