/*
 * Supplies fixed release metadata by overriding the inherited release-info getters, each returning
 * a private static field, so every instance reports the same values. The main method lets the
 * class run on its own: it hands its own class object to a viewer and picks one of two output
 * calls from the command-line arguments.
 */
package gartetec;

public class AppReleaseInfo extends com.lanbelor.releaseinfo.ReleaseInfo
{
    /**
     * Built from a count of milliseconds since the Unix epoch, as the Date(long) constructor takes
     * it.
     */
    private static java.util.Date buildDate = new java.util.Date(1523564486257L);

    @Override
    public java.util.Date getBuildDate()
    {
        return buildDate;
    }
    
    private static java.lang.String project = "ArchiveHL7V2Srv";

    @Override
    public java.lang.String getProject()
    {
        return project;
    }
    
    /**
     * Kept apart from buildDate and not derived from it, so changing one does not update the
     * other.
     */
    private static java.lang.String buildTimeStamp = "20180412-2221";

    @Override
    public java.lang.String getBuildTimeStamp()
    {
        return buildTimeStamp;
    }
    
    private static java.lang.String copyright = "Example Medical Ltd.";

    @Override
    public java.lang.String getCopyright()
    {
        return copyright;
    }
    
    private static java.lang.String mail = "office@vendor.example";

    @Override
    public java.lang.String getMail()
    {
        return mail;
    }
    
    private static java.lang.String version = "TS-3.3.0-SNAPSHOT";

    @Override
    public java.lang.String getVersion()
    {
        return version;
    }
    
    /**
     * Held as text, like buildNumber, so callers get a string rather than a number.
     */
    private static java.lang.String buildRevision = "0";

    @Override
    public java.lang.String getBuildRevision()
    {
        return buildRevision;
    }
    
    private static java.lang.String company = "Example Medical Ltd.";

    @Override
    public java.lang.String getCompany()
    {
        return company;
    }
    
    private static java.lang.String buildHost = "jenkins 10.10.8.68";

    @Override
    public java.lang.String getBuildHost()
    {
        return buildHost;
    }
    
    private static java.lang.String buildNumber = "480";

    @Override
    public java.lang.String getBuildNumber()
    {
        return buildNumber;
    }
    
    private static java.lang.String home = "http://www.vendor.example";

    @Override
    public java.lang.String getHome()
    {
        return home;
    }
    
    public static void main(java.lang.String[] args) throws Exception
    {
        // The length check runs first so args[0] is never read when no arguments are given; any
        // first argument other than exactly "-t" falls to showInfo.
        if (args.length == 0 || !args[0].equals("-t"))
        {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        }
        else
        {
            // Built the same way as in the other branch; only the show call differs.
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        }
    }
}
