/*
 * Supplies fixed release metadata by overriding each ReleaseInfo getter to return a private static
 * field set when the class is initialized. Its main method passes this class to
 * JReleaseInfoViewer, which either prints the info as text or shows it, depending on the first
 * argument.
 */
package jalrefen;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo
        extends ReleaseInfo
{


        @Override
        public Date getBuildDate()
        {
                // Static fields are initialized when the class loads, before any instance exists,
                // so every getter returns its set value no matter where the field is declared.
                return buildDate;
        }
        /**
         * The value counts milliseconds since the epoch. Every call returns the same mutable Date
         * object, so a caller that changes it also changes what later calls see.
         */
        private static Date buildDate = new Date( 1523564432296L );

        


        @Override
        public String getProject()
        {
                return project;
        }
        private static String project = "JalreFen";

        


        @Override
        public String getBuildTimeStamp()
        {
                return buildTimeStamp;
        }
        
        /**
         * This is a separate string. Nothing in the code derives it from buildDate or keeps the
         * two in step.
         */
        private static String buildTimeStamp = "20180412-2220";

        


        @Override
        public String getCopyright()
        {
                return copyright;
        }
        private static String copyright = "Example Vendor GmbH.";

        


        @Override
        public String getMail()
        {
                return mail;
        }
        private static String mail = "office@vendor.example";

        


        @Override
        public String getVersion()
        {
                return version;
        }
        private static String version = "TS-3.3.0-SNAPSHOT";

        


        @Override
        public String getBuildRevision()
        {
                return buildRevision;
        }
        /**
         * Kept as a string, like buildNumber, so callers get text rather than a number.
         */
        private static String buildRevision = "0";


        


        @Override
        public String getCompany()
        {
                return company;
        }
        private static String company = "Example Vendor GmbH.";

        


        @Override
        public String getBuildHost()
        {
                return buildHost;
        }
        private static String buildHost = "jenkins 10.10.8.68";

        


        @Override
        public String getBuildNumber()
        {
                return buildNumber;
        }
        private static String buildNumber = "480";

        


        @Override
        public String getHome()
        {
                return home;
        }
        private static String home = "http://www.vendor.example";

        


        /**
         * Main entry point.
         * <br>If there is a "-t" option the raw info is printed,
         * otherwise the info is shown by the viewer.
         * @param args command line parameters
         * @throws Exception if an error occurred
         */
        public static void main( String[] args )
                throws Exception
        {
                // The length check runs first, so no arguments means args[0] is never read. The
                // match is exact and case-sensitive: "-t" takes the text branch, while "-T" or "-t
                // " fall to the else branch.
                if( (args.length != 0) && args[0].equals( "-t" ) )
                {
                        JReleaseInfoViewer view = new JReleaseInfoViewer( AppReleaseInfo.class );
                        view.showText();
                }
                else
                {
                        // The viewer gets the class object, not an instance, so it must create or
                        // reach the info itself.
                        JReleaseInfoViewer view = new JReleaseInfoViewer( AppReleaseInfo.class );
                        view.showInfo();
                }
        }

}
