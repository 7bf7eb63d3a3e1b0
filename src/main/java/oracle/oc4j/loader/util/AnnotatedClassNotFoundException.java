/*
 * Reports a missing class through a MissingClass record. Both message getters return the record's
 * description. Each printStackTrace overload hands printing to the record when it holds an
 * execution stack, and otherwise uses the standard trace. The record must be non-null, since every
 * override dereferences it.
 */
package oracle.oc4j.loader.util;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 *  Extends ClassNotFoundException to provide additional diagnostic
 *  information.
 */
public class AnnotatedClassNotFoundException
  extends ClassNotFoundException
  implements AnnotatedThrowable
{
  private MissingClass missingClass;


  public AnnotatedClassNotFoundException (MissingClass missingClass)
  {
    // No message is passed to the superclass; getMessage supplies it from the record.
    super();
    this.missingClass = missingClass;
  }


  public String getMessage ()
  {
    return missingClass.getDescription();
  }


  public String getLocalizedMessage ()
  {
    return missingClass.getDescription();
  }


  public void printStackTrace ()
  {
    if (missingClass.hasExecutionStack())
      missingClass.printStackTrace(this, System.err);
    else
      super.printStackTrace();
  }


  public void printStackTrace (PrintStream s)
  {
    if (missingClass.hasExecutionStack())
      missingClass.printStackTrace(this, s);
    else
      super.printStackTrace(s);
  }


  public void printStackTrace (PrintWriter s)
  {
    if (missingClass.hasExecutionStack())
      missingClass.printStackTrace(this, s);
    else
      super.printStackTrace(s);
  }
}
