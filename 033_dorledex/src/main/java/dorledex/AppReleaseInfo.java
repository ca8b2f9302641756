/*
 * Holds fixed release metadata for the DorleDex build and hands it out through instance getters on
 * a subclass of ReleaseInfo. Every value sits in a private static field, so all instances report
 * identical data. The main method passes this class to JReleaseInfoViewer, which either prints the
 * data or displays it.
 */
package dorledex;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {

    /**
     * The Date is built from a fixed millisecond count since the epoch, so the reported build
     * moment never depends on when the program runs.
     */
    private static Date buildDate = new Date(1523564408321L);
    public Date getBuildDate() {
        return buildDate;
    }
	private static String project = "DorleDex";
	public String getProject() {
		return project;
	}
		
	private static String buildTimeStamp = "20180412-2220";
	public String getBuildTimeStamp() { return buildTimeStamp; }
		
	private static String copyright = "Example Vendor GmbH.";
	public String getCopyright() {
		return copyright;
	}
		
	private static String mail = "office@example-vendor.example";
	public String getMail() {
		return mail;
	}
		
	private static String version = "TS-3.3.0-SNAPSHOT";
	public String getVersion() { return version; }
		
	private static String buildRevision = "0";
	public String getBuildRevision() {
		return buildRevision;
	}
	
	private static String company = "Example Vendor GmbH.";
	public String getCompany() {
		return company;
	}
	
	private static String buildHost = "jenkins 10.10.8.68";
	public String getBuildHost() {
		return buildHost;
	}
	
	private static String buildNumber = "480";
	public String getBuildNumber() {
		return buildNumber;
	}
	
	private static String home = "http://www.example-vendor.example";
	public String getHome() {
		return home;
	}

    public static void main(String[] args) throws Exception{
        // "-t" prints the release info as text instead of showing the viewer
        if ( args.length != 0 && args[0].equals("-t") ) {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText(); 
        } else {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo(); 
        }
    }

}
