/*
 * Supplies fixed release metadata (project, version, build number and timestamp, vendor contact
 * details) by overriding the ReleaseInfo getters, each returning a private static value set when
 * the class loads. main is a small launcher: with "-t" as its first argument it has
 * JReleaseInfoViewer print the info as text, and otherwise it opens the viewer's info display.
 * Both branches give the viewer the class object rather than an instance.
 */
package brineza;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

/**
 * 
 * <p>Title: AppReleaseInfo</p>
 * <p>Description: Application release info f&uuml;r BrineZa</p>
 */

public class AppReleaseInfo extends ReleaseInfo {
	
	/**
	 * Milliseconds since the epoch; the l suffix is required because the value is too large for an
	 * int literal.
	 */
	static private Date buildDate = new Date(1523564441989l);  // 20180412-2220
    @Override public Date getBuildDate() {return buildDate;}

    static private String project = "BrineZa";
    @Override public String getProject() {return project;}

    static private String buildTimeStamp = "20180412-2220";
    @Override public String getBuildTimeStamp() {return buildTimeStamp;}

    static private String copyright = "Example Vendor Ltd.";
    @Override public String getCopyright() {return copyright;}

    static private String mail = "office@vendor.example";
    @Override public String getMail() {return mail;}

    static private String version = "TS-3.3.0-SNAPSHOT";
    @Override public String getVersion() {return version;}

    static private String buildRevision = "0";
    @Override public String getBuildRevision() {return buildRevision;}

    static private String company = "Example Vendor Ltd.";
    @Override public String getCompany() {return company;}

    static private String buildHost = "jenkins 10.10.8.68";
    @Override public String getBuildHost() {return buildHost;}

    static private String buildNumber = "480";
    @Override public String getBuildNumber() {return buildNumber;}

    static private String home = "http://www.vendor.example";
    @Override public String getHome() {return home;}

    public static void main( String[] args ) throws Exception {
    	// The length check runs first so that a call with no arguments takes the viewer branch
    	// instead of throwing ArrayIndexOutOfBoundsException. Any argument other than exactly "-t"
    	// (case-sensitive) also opens the viewer.
    	if ( (args.length != 0) && args[0].equals("-t") ) {
	        // print release info as text
    	    JReleaseInfoViewer view = new JReleaseInfoViewer( AppReleaseInfo.class );
    	    view.showText();
    	} else {
	        // open release info view
    	    JReleaseInfoViewer view = new JReleaseInfoViewer( AppReleaseInfo.class );
    	    view.showInfo();
	    }
    }
}
