/*
 * Supplies fixed release metadata by overriding each getter of the ReleaseInfo base class with a
 * value held in a private static field, so every instance reports the same values. The main method
 * opens a viewer on this class, either in text form or as the info display.
 */
package drarolia;

public class AppReleaseInfo extends com.lanbelor.releaseinfo.ReleaseInfo {

       @Override
       public java.util.Date getBuildDate() {
           return buildDate;
       }

       /**
        * The build time is kept as epoch milliseconds. The getter returns this one shared mutable
        * Date, so a caller that changes it changes what every later call sees.
        */
       private static java.util.Date buildDate = new java.util.Date(1523564409297L);

       @Override
       public String getProject() {
           return project;
       }

       private static String project = "DraroLia";

       @Override
       public String getBuildTimeStamp() {
           return buildTimeStamp;
       }

       /**
        * This string is held separately from buildDate, and nothing here keeps the two consistent.
        */
       private static String buildTimeStamp = "20180412-2220";

       @Override
       public String getCopyright() {
           return copyright;
       }

       private static String copyright = "Example Vendor GmbH.";

       @Override
       public String getMail() {
           return mail;
       }

       private static String mail = "office@vendor.example";

       @Override
       public String getVersion() {
           return version;
       }

       private static String version = "TS-3.3.0-SNAPSHOT";

       @Override
       public String getBuildRevision() {
           return buildRevision;
       }

       private static String buildRevision = "0";

       @Override
       public String getCompany() {
           return company;
       }

       private static String company = "Example Vendor GmbH.";

       @Override
       public String getBuildHost() {
           return buildHost;
       }

       private static String buildHost = "jenkins 10.10.8.68";

       @Override
       public String getBuildNumber() {
           return buildNumber;
       }

       private static String buildNumber = "480";

       @Override
       public String getHome() {
           return home;
       }

       private static String home = "http://www.vendor.example";

       /**
        * The viewer gets the class itself, not an instance.
        */
       public static void main(String[] args) throws Exception {
           JReleaseInfoViewer view;

           // The length test runs first so empty arguments never index args[0]. Only an exact "-t"
           // selects text: {"-t","x"} shows text, while {"-T"} or no arguments show info.
           if ((args.length != 0) && (args[0].equals("-t"))) {
              view = new JReleaseInfoViewer(AppReleaseInfo.class);
              view.showText();
           } else {
              view = new JReleaseInfoViewer(AppReleaseInfo.class);
              view.showInfo();
           } // if
        } // main
}
