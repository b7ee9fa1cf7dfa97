/*
 * Unchecked exception carrying no message, optionally wrapping a cause.
 */
package djbo.hlpt;

final class ErrorAlreadyReportedEx extends RuntimeException {

   public ErrorAlreadyReportedEx() {
      super();
   }

   public ErrorAlreadyReportedEx( Throwable cause ) {
      super( cause );
   }

}
