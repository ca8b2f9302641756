package calvovan;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

/**
 *  Implementation of ReleaseInfo class.<p>
 *
 *  It is used to store the release information in a convenient way.
 *
 */
public class AppReleaseInfo extends ReleaseInfo
{
	/** Returns the <code>buildDate</code>.*/
	private static Date buildDate = new Date(1523564489815L);
	/**
	 * The value is a millisecond count since the Unix epoch, as Date(long) expects. Every instance
	 * returns the same shared static Date object.
	 */
	public Date getBuildDate() { return buildDate; }
	/** Returns the <code>project</code>.*/
	private static String project = "calvoVan";
	public String getProject() { return project; }
	/** Returns the <code>buildTimeStamp</code>.*/
	private static String buildTimeStamp = "20180412-2221";
	public String getBuildTimeStamp() { return buildTimeStamp; }
	/** Returns the <code>copyright</code>.*/
	private static String copyright = "Example Vendor GmbH.";
	public String getCopyright() { return copyright; }
	/** Returns the <code>mail</code>.*/
	private static String mail = "office@vendor.example";
	public String getMail() { return mail; }
	/** Returns the <code>version</code>.*/
	private static String version = "TS-3.3.0-SNAPSHOT";
	public String getVersion() { return version; }
	/** Returns the <code>buildRevision</code>.*/
	private static String buildRevision = "0";
	public String getBuildRevision() { return buildRevision; }
	/** Returns the <code>company</code>.*/
	private static String company = "Example Vendor GmbH.";
	public String getCompany() { return company; }
	/** Returns the <code>buildHost</code>.*/
	private static String buildHost = "jenkins 10.10.8.68";
	public String getBuildHost() { return buildHost; }
	/** Returns the <code>buildNumber</code>.*/
	private static String buildNumber = "480";
	public String getBuildNumber() { return buildNumber; }
	/** Returns the <code>home</code>.*/
	private static String home = "http://www.vendor.example";
	public String getHome() { return home; }


	public static void main(String[] args) throws Exception
	{
		// The length check must come first so that running with no arguments does not throw
		// ArrayIndexOutOfBoundsException on args[0]. Only the first argument is read, and only an
		// exact "-t" picks showText.
		if(args.length != 0 && args[0].equals("-t")) {
			JReleaseInfoViewer view = new JReleaseInfoViewer(calvovan.AppReleaseInfo.class);
			view.showText();
		} else {
			// Any other first argument, or none, falls back to showInfo.
			JReleaseInfoViewer view = new JReleaseInfoViewer(calvovan.AppReleaseInfo.class);
			view.showInfo();
		}
	}

}
