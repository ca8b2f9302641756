/*
 * Holds fixed build and release metadata in static fields, each read through a matching getter on
 * a ReleaseInfo subclass. Running the class passes the class itself to JReleaseInfoViewer, which
 * shows that metadata in its info view by default or as text when asked.
 */
package calvotor;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {
	/* Constructor */
	public AppReleaseInfo() {
		// Only the base constructor runs, because every value here lives in static fields set at
		// class load.
		super();
	}

	/**
	 * Milliseconds since the epoch; getBuildDate returns this same Date object on every call.
	 */
	static private Date buildDate = new Date(1523564463783L);	
	public Date	getBuildDate() {return buildDate;}
	static private String project = "SpiritHL7V3Client";
	public String getProject() {return project;}
	static private String buildTimeStamp = "20180412-2221";
	public String getBuildTimeStamp() {return buildTimeStamp;}
	static private String copyright = "Vendor Software Ltd.";
	public String getCopyright() {return copyright;}
	static private String mail = "office@vendor.example";
	public String getMail(){return mail;}
	static private String version = "TS-3.3.0-SNAPSHOT";
	public String getVersion() {return version;}
	static private String buildRevision = "0";
	public String getBuildRevision() {return buildRevision;}
	static private String company = "Vendor Software Ltd.";
	public String getCompany() {return company;}
	static private String buildHost = "jenkins 10.10.8.68";
	public String getBuildHost() {return buildHost;}
	static private String buildNumber = "480";
	public String getBuildNumber() {return buildNumber;}
	static private String home = "http://www.vendor.example";
	public String getHome() {return home;}

    /* Main */
	static public void main(String [] args) throws Exception{
		// Only the first argument is checked, case-sensitively: no arguments or "-x" lead to
		// showInfo, while "-t" leads to showText and ignores any later arguments.
		if (args.length == 0 || ! args[0].equals("-t")) {
		   		JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
		   		view.showInfo();    			
		} else {
	   		JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
	   		view.showText();    			
		}
    }
}
