/*
 * Supplies fixed release metadata by overriding each ReleaseInfo getter to return a static
 * constant, so every instance reports the same values. The main method lets the class be run
 * directly and hands itself to JReleaseInfoViewer, which shows those values.
 */
package jalrenix;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo
{
	/**
	 * The trailing l makes this a long literal, which is required because the millisecond count
	 * exceeds the int range.
	 */
	private static Date buildDate = new Date(1523564416813l);

	@Override
    public Date getBuildDate()
	{
		return buildDate;
	}

	private static String project = "JalreNix";

	@Override
    public String getProject()
	{
		return project;
	}

	private static String buildTimeStamp = "20180412-2220";

	@Override
    public String getBuildTimeStamp()
	{
		return buildTimeStamp;
	}

	private static String copyright = "Example Vendor Ltd.";

	@Override
    public String getCopyright()
	{
		return copyright;
	}

	private static String mail = "office@vendor.example";

	@Override
    public String getMail()
	{
		return mail;
	}

	private static String version = "TS-3.3.0-SNAPSHOT";

	@Override
    public String getVersion()
	{
		return version;
	}

	private static String buildRevision = "0";

	@Override
    public String getBuildRevision()
	{
		return buildRevision;
	}

	private static String company = "Example Vendor Ltd.";

	@Override
    public String getCompany()
	{
		return company;
	}

	private static String buildHost = "jenkins 10.10.8.68";

	@Override
    public String getBuildHost()
	{
		return buildHost;
	}

	private static String buildNumber = "480";

	@Override
    public String getBuildNumber()
	{
		return buildNumber;
	}

	private static String home = "http://www.vendor.example";

	@Override
    public String getHome()
	{
		return home;
	}

	public static void main (String[] args) throws Exception
	{
		// The length test comes first so a run with no arguments shows info instead of throwing;
		// only an exact first argument of -t selects text output.
		if (args.length!=0 && args[0].equals("-t"))
		{
			// The viewer receives the class object rather than an instance.
			JReleaseInfoViewer view = new JReleaseInfoViewer (AppReleaseInfo.class);
			view.showText ();
		}
		else
		{
			JReleaseInfoViewer view = new JReleaseInfoViewer (AppReleaseInfo.class);
			view.showInfo ();
		}
	}
}
