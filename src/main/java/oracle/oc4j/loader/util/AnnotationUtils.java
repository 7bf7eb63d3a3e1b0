package oracle.oc4j.loader.util;

/**
 *  Utility methods for working with Annotated throwables.
 */
public class        AnnotationUtils
{

  /**
   *  Map a throwable into another throwable that may
   *  contain more information.
   */
  public static Throwable mapError (Throwable error)
  {
    // An error that is already annotated is returned as it is, so mapping twice never wraps it
    // again.
    if (!(error instanceof AnnotatedNoClassDefFoundError))
    {
      String      message = error.getMessage();
      if (message != null)
      {
        // NoClassDefFoundError messages give the class in internal form, so "com/x/Y" becomes
        // "com.x.Y" before the lookup.
        String    missingClassName = message.replace('/', '.');
        MissingClass missingClass = MissingClass.remove(missingClassName);

        // With no MissingClass recorded for the name, the original error is returned.
        if (missingClass != null)
          error = new AnnotatedNoClassDefFoundError(missingClass);
      }
    }
    return error;
  }


  /**
   *  Get the message for the specified throwable.  In most cases, this
   *  simply returns the message as returned by the throwable.getMessage()
   *  method, but in some cases the message may be expanded for diagnostic
   *  and usability purposes.
   */
  public static String getMessageFor (Throwable error)
  {
    String      result = error.getMessage();

    // Annotated throwables already expand their own message, so they are not expanded a second
    // time.
    if (!(error instanceof AnnotatedThrowable))
    {
      if (error instanceof NoClassDefFoundError)
        result = getMessageForUnresolvedDependency((NoClassDefFoundError) error);
    }
    return result;
  }


  /**
   *  Expand the message for a NoClassDefFoundError that may have
   *  resulted from an unresolvable class dependency.
   */
  public static String getMessageForUnresolvedDependency
    (NoClassDefFoundError error)
  {
    String      message = error.getMessage();

    // A null message stays null, because there is no name to look up.
    if (message == null)
      return null;

    String      missingClassName = message.replace('/', '.');
    MissingClass missingClass = MissingClass.remove(missingClassName);

    if (missingClass != null)
      return missingClass.getDescription();
    else
      return error.getMessage();
  }
}
