/*
 * Supplies fixed build and release metadata by overriding the ReleaseInfo getters, each returning
 * a static value set when the class loads. main hands this class to JReleaseInfoViewer, which
 * shows a text form when the first argument is -t and the info display otherwise.
 */
package selnerio;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {

	/**
	 * Milliseconds since the epoch; every call returns this same mutable Date, so a caller that
	 * changes it alters what later calls see.
	 */
	private static Date				buildDate				= new Date( 1523564483349L );
	@Override
	public Date getBuildDate() {
		return buildDate;
	}
	
	private static String 			project					= "SelneRio";
	@Override
	public String getProject() {
		return project;
	}

	private static String 			buildTimeStamp			= "20180412-2221";
	@Override
	public String getBuildTimeStamp() {
		return buildTimeStamp;
	}

	private static String 			copyright				= "Example Vendor";
	@Override
	public String getCopyright() {
		return copyright;
	}

	private static String 			mail					= "office@vendor.example";
	@Override
	public String getMail() {
		return mail;
	}

	private static String 			version					= "TS-3.3.0-SNAPSHOT";
	@Override
	public String getVersion() {
		return version;
	}

	private static String 			buildRevision			= "0";
	@Override
	public String getBuildRevision() {
		return buildRevision;
	}

	private static String 			company					= "Example Vendor";
	@Override
	public String getCompany() {
		return company;
	}

	private static String 			buildHost				= "jenkins 10.10.8.68";
	@Override
	public String getBuildHost() {
		return buildHost;
	}

	/**
	 * Build number and revision are kept as strings, matching the String return types of the
	 * getters they back.
	 */
	private static String 			buildNumber				= "480";
	@Override
	public String getBuildNumber() {
		return buildNumber;
	}

	private static String 			home					= "http://www.vendor.example";
	@Override
	public String getHome() {
		return home;
	}

    // Main
	
	public static void main( String[] args ) throws Exception {

	    // The length check runs first so an empty argument array never reaches args[0]; any other
	    // first argument falls to the else branch.
	    if( args.length != 0 && args[0].equals("-t") )
	    {
            JReleaseInfoViewer view = new JReleaseInfoViewer( AppReleaseInfo.class );
            view.showText();
	    }
	    else
	    {
	        // Built the same way as in the text branch; only the display method called differs.
	        JReleaseInfoViewer view = new JReleaseInfoViewer( AppReleaseInfo.class );
	        view.showInfo();
	    }
	}
}
