/*
 * Supplies fixed release metadata by overriding each getter of ReleaseInfo to return a static
 * field set when the class loads, so every instance reports the same values. main passes this
 * class to a JReleaseInfoViewer and chooses one of two display calls from its arguments.
 */
package altavex;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo
{
    /**
     * getBuildDate hands out this one shared Date instance rather than a copy, built from a fixed
     * millisecond count.
     */
    private static Date buildDate = new Date (1523564442805L);
    @Override
    public Date getBuildDate () {return buildDate;}

    private static String project = "AltaVex";
    @Override
    public String getProject () {return project;}

    private static String buildTimeStamp = "20180412-2220";
    @Override
    public String getBuildTimeStamp () {return buildTimeStamp;}

    private static String copyright = "Example Company Ltd.";
    @Override
    public String getCopyright () {return copyright;}

    private static String mail = "office@examplecompany.example";
    @Override
    public String getMail () {return mail;}

    private static String version = "TS-3.3.0-SNAPSHOT";
    @Override
    public String getVersion () {return version;}

    private static String buildRevision = "0";
    @Override
    public String getBuildRevision () {return buildRevision;}

    private static String company = "Example Company Ltd.";
    @Override
    public String getCompany () {return company;}

    private static String buildHost = "jenkins 10.10.8.68";
    @Override
    public String getBuildHost () {return buildHost;}

    private static String buildNumber = "480";
    @Override
    public String getBuildNumber () {return buildNumber;}

    private static String home = "http://www.examplecompany.example";
    @Override
    public String getHome () {return home;}

    static public void main (String args[])
	throws Exception
    {
	// The length check runs first so args[0] is read only when an argument exists; equals is
	// case-sensitive, so "-t" calls showText while no arguments or "-T" fall through to showInfo.
	if (args.length !=0 && args[0].equals("-t")) {
	    JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
	    view.showText();
	} else {
	    JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
	}
    }
}
