package miveno;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

/**
 * The Class AppReleaseInfo.
 */
public class AppReleaseInfo extends ReleaseInfo {
    /** The build date field. */
    private static Date buildDate = new Date(1523564452702L);
    
    /* (non-Javadoc)
     * @see com.lanbelor.releaseinfo.ReleaseInfo#getBuildDate()
     */
    @Override
    public Date getBuildDate() { return buildDate; }
    
    /** The project field. */
    private static String project = "MiveNo";
    
    /* (non-Javadoc)
     * @see com.lanbelor.releaseinfo.ReleaseInfo#getProject()
     */
    @Override
    public String getProject() { return project; }
    
    /** The build time stamp field. */
    private static String buildTimeStamp = "20180412-2220";
    
    /* (non-Javadoc)
     * @see com.lanbelor.releaseinfo.ReleaseInfo#getBuildTimeStamp()
     */
    @Override
    public String getBuildTimeStamp() { return buildTimeStamp; }
    
    /** The copyright field. */
    private static String copyright = "Acme Imaging Corp.";
    
    /* (non-Javadoc)
     * @see com.lanbelor.releaseinfo.ReleaseInfo#getCopyright()
     */
    @Override
    public String getCopyright() { return copyright; }
    
    /** The mail field. */
    private static String mail = "office@acme-imaging.example";
    
    /* (non-Javadoc)
     * @see com.lanbelor.releaseinfo.ReleaseInfo#getMail()
     */
    @Override
    public String getMail() { return mail; }
    
    /** The version field. */
    private static String version = "TS-3.3.0-SNAPSHOT";
    
    /* (non-Javadoc)
     * @see com.lanbelor.releaseinfo.ReleaseInfo#getVersion()
     */
    @Override
    public String getVersion() { return version; }
    
    /** The build revision field. */
    private static String buildRevision = "0";
    
    /* (non-Javadoc)
     * @see com.lanbelor.releaseinfo.ReleaseInfo#getBuildRevision()
     */
    @Override
    public String getBuildRevision() { return buildRevision; }
    
    /** The company field. */
    private static String company = "Acme Imaging Corp.";
    
    /* (non-Javadoc)
     * @see com.lanbelor.releaseinfo.ReleaseInfo#getCompany()
     */
    @Override
    public String getCompany() { return company; }
    
    /** The build host field. */
    private static String buildHost = "jenkins 10.10.8.68";
    
    /* (non-Javadoc)
     * @see com.lanbelor.releaseinfo.ReleaseInfo#getBuildHost()
     */
    @Override
    public String getBuildHost() { return buildHost; }
    
    /** The build number field. */
    private static String buildNumber = "480";
    
    /* (non-Javadoc)
     * @see com.lanbelor.releaseinfo.ReleaseInfo#getBuildNumber()
     */
    @Override
    public String getBuildNumber() { return buildNumber; }
    
    /** The home field. */
    private static String home = "http://www.acme-imaging.example";
    
    /* (non-Javadoc)
     * @see com.lanbelor.releaseinfo.ReleaseInfo#getHome()
     */
    @Override
    public String getHome() { return home; }
    
    /**
     * The main method.
     *
     * @param args the args
     * @throws Exception the exception
     */
    public static void main(String[] args) throws Exception {
        // The length test must come first so that a run with no arguments never reaches args[0],
        // which would throw ArrayIndexOutOfBoundsException. The match is exact and case-sensitive:
        // only "-t" as the first argument selects this branch.
        if (args.length != 0 && args[0].equals("-t")) {
            // Both branches build the viewer from the same class literal, so they differ only in
            // which display call follows.
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        } else {
            // This branch runs with no arguments, or when the first argument is anything other
            // than exactly "-t", such as "-T" or "--t". Arguments after the first are never read
            // in either branch.
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        }
    }
    
}
