/*
 * Supplies fixed release metadata by overriding each ReleaseInfo getter to return a private static
 * constant, and gives a command-line entry point that passes this class to JReleaseInfoViewer for
 * display.
 */
package lorlevel;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {
	/**
	 * The literal is a millisecond count since the epoch, the unit java.util.Date takes.
	 */
	private static Date buildDate = new Date(1523564450727l);//Thu Apr 12 22:20:50 CEST 2018

	@Override
	public Date getBuildDate(){return buildDate;}
	
	private static String project = "LorleVel";

	@Override
	public String getProject(){return project;}
	
	private static String buildTimeStamp = "20180412-2220";

	@Override
	public String getBuildTimeStamp(){return buildTimeStamp;}
	
	private static String copyright = "Example Company GmbH.";

	@Override
	public String getCopyright(){return copyright;}
	
	private static String mail = "office@company.example";

	@Override
	public String getMail(){return mail;}
	
	private static String version = "TS-3.3.0-SNAPSHOT";

	@Override
	public String getVersion(){return version;}
	
	private static String buildRevision = "0";

	@Override
	public String getBuildRevision(){return buildRevision;}
	
	private static String company = "Example Company GmbH.";

	@Override
	public String getCompany(){return company;}
	
	private static String buildHost = "jenkins 203.0.113.68";

	@Override
	public String getBuildHost(){return buildHost;}
	
	private static String buildNumber = "480";

	@Override
	public String getBuildNumber(){return buildNumber;}
	
	private static String home = "http://www.company.example";

	@Override
	public String getHome(){return home;}

	public static void main(String[] args) throws Exception {
		JReleaseInfoViewer viewer;
		// Only a first argument of exactly "-t" selects text output, and any other input falls
		// through to showInfo. The length test runs first so an empty array never reaches args[0].
		if(args.length != 0 && args[0].equals("-t")){
			viewer = new JReleaseInfoViewer(AppReleaseInfo.class);
			viewer.showText();
		}else{
			viewer = new JReleaseInfoViewer(AppReleaseInfo.class);
			viewer.showInfo();
		}
	}

}
