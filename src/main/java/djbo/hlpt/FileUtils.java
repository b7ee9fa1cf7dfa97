package djbo.hlpt;

import java.io.File;

/** File system helpers. */
final class FileUtils {

   private FileUtils() {
      // prevent any instances from being made
   }

   /**
    * The application directory, the folder .hlpt in the user's home, created when missing. The
    * path ends with a file separator, so a file name can be appended directly.
    */
   static String getAppDir() {

      File dir = new File( System.getProperty( "user.home" ), ".hlpt" );
      // An existing directory is reused; it is only created when missing.
      if ( !dir.isDirectory() ) {
         dir.mkdirs();
      }
      return dir.getAbsolutePath() + File.separator;
   }
}
