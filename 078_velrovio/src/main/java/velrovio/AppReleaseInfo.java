/*
 * Supplies fixed build and release metadata by overriding each ReleaseInfo getter to return a
 * private static constant, and offers a main entry that passes this class to a JReleaseInfoViewer.
 */
package velrovio;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo{

	/**
	 * The build date is stored as epoch milliseconds, and the trailing l makes the literal a long,
	 * which it must be because the value is beyond int range.
	 */
	private static Date buildDate = new Date(1523564415167l);

	@Override
	public Date getBuildDate()
	{
		return buildDate;
	}

	private static String project = "VelroVio";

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

	private static String copyright = "Example Vendor GmbH.";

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

	private static String company = "Example Vendor GmbH.";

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

	public static void main(String[] args) throws Exception
	{
		// args.length is tested first, so args[0] is never read when there are no arguments, and
		// that case takes the showInfo branch.
		if (args.length == 0 || !args[0].equals("-t"))
		{
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
		}
		else
		{
			// Only an exact first argument of -t reaches this branch, which builds the same viewer
			// but calls showText.
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
		}
	}
}
