/*
 * Appends timestamped error text, usually a stack trace, to HeliosPaint_errorLog.txt in the
 * application directory. If the file cannot be written, the text goes to standard error instead.
 * Both log methods turn a Throwable into text and pass it to writeToFile.
 */
package djbo.hlpt;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Date;

final class ErrorLogger {

   private ErrorLogger() {
      // prevent any instances from being made
   }

   static void log( String msg, Throwable cause ) {

      // The stack trace is appended only when msg is non-null. With a null msg nothing is written,
      // and with a null cause msg is logged alone.
      if ( cause != null ) {
         StringWriter stringWriter = new StringWriter();
         PrintWriter printWriter = new PrintWriter( stringWriter );
         cause.printStackTrace( printWriter );
         printWriter.flush();
         String causeMsg = stringWriter.toString();
         printWriter.close();
         if ( msg != null ) {
            msg =
               msg +
               HFrm.lineSeparator + "Caused by: " + HFrm.lineSeparator +
               causeMsg;
         }
      }
      writeToFile( msg );
   }

   static void log( Throwable err ) {

      // A null err logs nothing.
      if ( err != null ) {
         StringWriter stringWriter = new StringWriter();
         PrintWriter printWriter = new PrintWriter( stringWriter );
         err.printStackTrace( printWriter );
         printWriter.flush();
         String msg = stringWriter.toString();
         printWriter.close();
         writeToFile( msg );
      }
   }

   static void writeToFile( String msg ) {

      // Null or empty messages are ignored.
      if (
         msg != null && msg.length() > 0
      ) {
         String timestamp;
         FileWriter fw;
         boolean error = false;
         DateFormat dateDf = DateFormat.getDateTimeInstance();
         timestamp = dateDf.format( new Date() ) + ": ";
         // Java interns string literals, so every writer in this JVM shares one lock, and entries
         // are not interleaved.
         synchronized ( "HeliosPaint_errorLog.txt" ) {

            fw = null;
            try {

               // The second argument opens the file for appending, so earlier entries are kept.
               fw = new FileWriter( getLogFile(), true );
               fw.write( timestamp );
               fw.write( msg );
               fw.write( HFrm.lineSeparator );
            }
            catch ( IOException ioe ) {

               error = true;
            }
            finally {

               if ( fw != null ) {
                  try {
                     // A failure while closing is ignored and does not trigger the console
                     // fallback.
                     fw.close();
                  }
                  catch ( Exception e ) {
                     ;
                  }
               }
            }
         }

         if ( error ) {
            // the log file could not be written, so fall back to the console
            System.err.print( timestamp );
            System.err.println( msg );
         }
      }
   }

   private static File getLogFile() {

      String directory = FileUtils.getAppDir();
      // The file name is joined directly to getAppDir's string, with no separator added.
      File logFile =
         new File(
            directory + "HeliosPaint_errorLog.txt"
         );
      return logFile;
   }
}
