/*
 * Supplies fixed release metadata for the application by overriding each getter of the imported
 * ReleaseInfo base to return a private static field. The fields are set once when the class loads
 * and never reassigned here, so every instance reports the same values. The main method passes
 * this class to a viewer that shows either a dialog or a text listing.
 */
package torbevia;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo
{
	/** --- BuildDate --- **/
	private  static Date buildDate = new Date(1523564425668l);
  	/**
  	 * Returns the shared mutable Date itself, so a caller that changes it alters what every later
  	 * call returns.
  	 */
  	@Override
  	public Date getBuildDate() {return buildDate;}

	/** --- Project --- **/
	private static  String project = "TorbeVia";
	@Override
	public String getProject() {return project;}

	/** --- BuildTimeStamp --- **/
	private static  String buildTimeStamp = "20180412-2220";
	@Override
	public String getBuildTimeStamp() {return buildTimeStamp;}

	/** --- Copyright --- **/
	private static  String copyright = "Acme Medical Software Ltd.";
	@Override
	public String getCopyright() {return copyright;}

	/** --- Mail --- **/
	private static  String mail = "office@acme-medical.example";
	@Override
	public String getMail() {return mail;}

	/** --- Version --- **/
	private static  String version = "TS-3.3.0-SNAPSHOT";
	@Override
	public String getVersion() {return version;}

	/** --- BuildRevision --- **/
	private static  String buildRevision = "0";
	@Override
	public String getBuildRevision() {return buildRevision;}

	/** --- Company --- **/
	private static  String company = "Acme Medical Software Ltd.";
	@Override
	public String getCompany() {return company;}

	/** --- BuildHost --- **/
	private static  String buildHost = "jenkins 10.10.8.68";
	@Override
	public String getBuildHost() {return buildHost;}

	/** --- BuildNumber --- **/
	private static  String buildNumber = "480";
	@Override
	public String getBuildNumber() {return buildNumber;}

	/** --- Home --- **/
	private static  String home = "http://www.acme-medical.example";
	@Override
	public String getHome() {return home;}

	////////////////////////////////////////////////////////////////////////////
	/// standalone

	public static void main(String[] args) throws Exception
	{
		// The length check runs first, so args[0] is never read from an empty array. Text mode
		// needs exactly "-t"; any other first argument, such as "-T", opens the dialog.
		if(args.length ==0 || !args[0].equals("-t")){
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			// display a dialog box with application 'about' information
			view.showInfo();
		}
		else {
			// Arguments after "-t" are ignored.
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			// to show the complete info in command window
			view.showText();
		}
	}
	////////////////////////////////////////////////////////////////////////////
}
