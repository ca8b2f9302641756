/*
 * Supplies fixed build and project metadata by overriding each getter of the inherited
 * release-info type to return a value held in a static field. A command-line entry point passes
 * this class to a viewer and picks a display mode from the first argument.
 */
package dravovo;

public class AppReleaseInfo extends com.lanbelor.releaseinfo.ReleaseInfo {

   
    /**
     * The Date is built once, at class load, from a millisecond epoch count, and getBuildDate
     * returns that same shared instance, so a caller that changes it changes what later calls
     * return.
     */
    private static java.util.Date buildDate = new java.util.Date(1523564448825L);
    @Override public java.util.Date getBuildDate() { return buildDate; }
    
    private static String project = "DravoVo";
    @Override public String getProject() { return project; }
    
    private static String buildTimeStamp = "20180412-2220";
    @Override public String getBuildTimeStamp() { return buildTimeStamp; }
    
    private static String copyright = "Example Vendor Ltd.";
    @Override public String getCopyright() { return copyright; }
    
    private static String mail = "office@example-vendor.example";
    @Override public String getMail() { return mail; }
    
    private static String version = "TS-3.3.0-SNAPSHOT";
    @Override public String getVersion() { return version; }
    
    private static String buildRevision = "0";
    @Override public String getBuildRevision() { return buildRevision; }
    
    private static String company = "Example Vendor Ltd.";
    @Override public String getCompany() { return company; }
    
    private static String buildHost = "jenkins 10.10.8.68";
    @Override public String getBuildHost() { return buildHost; }
    
    private static String buildNumber = "480";
    @Override public String getBuildNumber() { return buildNumber; }
    
    private static String home = "http://www.example-vendor.example";
    @Override public String getHome() { return home; }
    
    /**
     * With no arguments, or a first argument other than exactly "-t" (a case-sensitive equals),
     * the showInfo path runs. Only "-t" selects showText, and any later arguments are ignored.
     */
    public static void main(String[] args) throws Exception { 
        if (args.length == 0 || (! args[0].equals("-t")) ) {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        } else  {
            // Both branches build the same viewer from the class object; only the display method
            // called differs.
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        }
    }
}
