/*
 * Holds the debugger cleanup messages that debugger looks up by code; the success text formats the
 * cutoff date as {0}.
 */
package pub.prt;

import java.util.ListResourceBundle;

public class DebuggerMessages extends ListResourceBundle {
   public static final String CLEANUP_SUCCESS = "0";
   public static final String CLEANUP_FAILURE = "1";
   /**
    * Keys are the CLEANUP_* codes, each mapped to its message pattern.
    */
   static final Object[][] contents = {
      {CLEANUP_SUCCESS, "Database tables were deleted before date {0}"},
      {CLEANUP_FAILURE, "Parameters supplied could not be formed into a date for deletion."},
   };

   //
   // The message table of this bundle
   //
   protected Object[][] getContents() {
      return contents;
   }

}
