/*
 * File chooser filter that accepts directories and any file whose lower-cased extension is in its
 * list. It builds a description such as "Images (.png, .gif)" from the description text and the
 * extensions.
 */
package djbo.hlpt;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.filechooser.FileFilter;

final class FileFilterImpl
      extends FileFilter {

   // Used to filter file types.

   /////////	attributes

   private List extensions = null;
   private String description = null;
   /**
    * Built lazily by getDescription and cleared whenever an extension or the description changes.
    */
   private String cachedDescription = null;
   private boolean showExtensions = true;

   ////////	constructor

   public FileFilterImpl() {
      extensions = new LinkedList();
   }

   ////////	method

   // implementation inherited from FileFilter:

   @Override
   public final boolean accept( File f ) {
      if ( f != null ) {
         if ( f.isDirectory() ) {
            // Directories pass regardless of extension.
            return true;
         }
         String extension = getExtension( f );

         if ( extension != null && extensions.contains( extension.toLowerCase() ) ) {
            return true;
         }
      }
      return false;
   }

   private static String getExtension( File f ) {
      String ext = null;
      if ( f != null ) {
         String s = f.getName();
         int i = s.lastIndexOf( '.' );
         // Needs a dot that is neither first nor last: "photo.JPG" yields "jpg", while ".png" and
         // "file." yield null.
         if ( i > 0 && i < s.length() - 1 ) {
            ext = s.substring( i + 1 ).toLowerCase();
         }
      }
      return ext;
   }

   // own implementation:

   public final void addExtension( String extension ) {

      if ( extensions == null ) {
         extensions = new LinkedList();
      }
      // Stored lower-cased, to match how getExtension lowercases names; duplicates are kept.
      extensions.add( extension.toLowerCase() );
      cachedDescription = null;
   }

   public final String getExtensionAt( int index ) {
       String s = null;
       // An index outside the list makes List.get throw IndexOutOfBoundsException.
       if (extensions != null)  s = (String) extensions.get(index);
       return s;
   }

   // implementation inherited from FileFilter:

   @Override
   public final String getDescription() {
      if ( cachedDescription == null ) {
         // Extensions are listed when showExtensions is set or there is no description; a null
         // description gives just "(.png, .gif)".
         if ( description == null || showExtensions ) {
            cachedDescription = ( description == null ? "(" : description + " (" );
            Iterator iter;
            if ( ( iter = extensions.iterator() ) != null ) {
               cachedDescription += ( "." + (String) iter.next() );
               while ( iter.hasNext() ) {
                  cachedDescription += ( ", ." + (String) iter.next() );
               }
            }
            cachedDescription += ")";
         } else {
            cachedDescription = description;
         }
      }
      return cachedDescription;
   }

   // own implementation:

   public final void setDescription( String description ) {
      this.description = description;
      cachedDescription = null;
   }
}
