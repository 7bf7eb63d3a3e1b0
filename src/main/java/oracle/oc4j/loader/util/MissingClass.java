package oracle.oc4j.loader.util;

import java.io.PrintStream;
import java.io.PrintWriter;

import oracle.oc4j.loader.ClassLoaderQuery;
import oracle.oc4j.util.LocalizedText;

/**
 * A class that encapsulates all the information needed
 * on class load issues such as a missing class. 
 *  
 */

public class MissingClass 
{
  /**
   * Holds the head of a per-thread singly linked list chained through next; each thread sees only
   * its own entries.
   */
  private static ThreadLocal list = new ThreadLocal();

  // retrieve the localized text object 
  private static final LocalizedText TEXT = 
      ClassLoadTracing.getText();

  // Encapsulates details about the missing class
  // The name of the missing class
  private String missingClassName;

  // The name of the class that needs the missing class
  private String dependentClassName;
  // The code source of the class that needs the missing class
  private String dependentClassCodeSource;
  // The origin of the class that needs the missing class
  private String dependentClassOrigin;
  // The name of the class loader of the class that needs the missing class
  private String dependentClassLoaderName;
 
  // The description of this instance
  private String description;

  // An optional stack trace object that includes the entire
  // call stack
  private ExecutionStack stack;

  // The next missing class object in the per-thread list
  private MissingClass next;

  /**
   *  Constructor that determines the dependent class from the
   *  given execution stack
   * 
   * @param missingClassName  the name of the missing class 
   * @param stack             the callstack at which the class was missing
   */
  public MissingClass (String missingClassName,
                       ExecutionStack stack) 
  {
    // The stack must be non-null, and getCallerClass() must find an application frame; otherwise
    // getName() below throws NullPointerException.
    this.missingClassName = missingClassName;
    this.stack = stack;

    // Set the dependent classes, code source, origin and class loader name
    Class dependentClass =  stack.getCallerClass();
    this.dependentClassName = dependentClass.getName();
     this.dependentClassLoaderName = 
         ClassLoaderQuery.getLoaderNameFor (dependentClass);
    this.dependentClassCodeSource = 
          ClassLoaderQuery.getCodeSourcePathFor (dependentClass);
    this.dependentClassOrigin = 
          ClassLoaderQuery.getFirstOriginDescriptionFor(dependentClass);
  }

  /**
   *  Constructor with explicit details of the dependent class
   * 
   * @param missingClassName              the name of the missing class 
   * @param dependentClassName            the name of the dependent class 
   * @param dependentClassCodeSource      the code source path of the dependent class 
   * @param dependentClassOrigin          the origin of the dependent class 
   * @param dependentClassLoaderName      the name of the class loader
   *                                      that loads the dependent class
   * @param stack                         the callstack at which the class was missing
   */
  public  MissingClass (String missingClassName,
                        String dependentClassName,
                        String dependentClassCodeSource,
                        String dependentClassOrigin,
                        String dependentClassLoaderName,
                        ExecutionStack stack) {
    this.missingClassName = missingClassName;
    this.dependentClassName = dependentClassName;
    this.dependentClassCodeSource = dependentClassCodeSource;
    this.dependentClassOrigin = dependentClassOrigin;
    this.dependentClassLoaderName = dependentClassLoaderName;
    this.stack = stack;
  }

  // Deternines whether the class had been loaded by
  // the the caller application class on not.
  public boolean wasLoadClassInitiatedByDependentClass ()
  {
    // Throws NullPointerException when this object was built without a stack.
    return stack.wasLoadClassInitiatedByCallerClass ();
  }

  // Returns the execution stack associated with this
  // object.
  public ExecutionStack getExecutionStack()
  {
    return stack;
  }

  // Retrurns true, if there is an execution stack
  // associated with this object.
  public boolean hasExecutionStack()
  {
    return stack != null;
  }

  /**
   * Built once and cached; no shown code changes the fields it uses after construction, so the
   * cached text stays current.
   */
  public String getDescription()
  {
    // If the description wasn't created, create it and return the
    // description text.
    if (description == null)
      description =
          TEXT.getText("missing.class",
                        missingClassName,
                        dependentClassName,
                        dependentClassLoaderName,
                        dependentClassCodeSource,
                        dependentClassOrigin);
    return description;
  }

  /**
   * Prints the stack trace of the given exception to
   * the given stream.
   *
   * @param error    the exception to print out
   * @param stream   the stream to which to print out the exception
   *                 and callstack
   */
  public void printStackTrace (Throwable error, PrintStream stream) 
  {
    // if this object has no execution stack, print the exception
    // with its own callstack, otherwise print the exception
    // with the stack of this object
    if (stack == null)
      error.printStackTrace (stream);
    else {
      stack.printStackTrace (error, stream);
    }
  }

  /**
   * Prints the stack trace of the given exception to
   * the given stream.
   *
   * @param error    the exception to print out
   * @param stream   the stream to which to print out the exception
   *                 and callstack
   */
  public void printStackTrace (Throwable error, PrintWriter stream)
  {
    // if this object has no execution stack, print the exception
    // with its own callstack, otherwise print the exception
    // with the stack of this object
    if (stack == null)
      error.printStackTrace (stream);
    else {
      stack.printStackTrace (error, stream);
    }
  }

  /**
   * Appends this object to the end of the current thread's list
   */
  public void store ()
  {
    // Appending walks the whole list, so each store costs time proportional to the entries this
    // thread has already stored.
    MissingClass current = (MissingClass) list.get();

    if (current == null) {
      list.set(this);
    }
    else {
      while (current.next != null) {
        current = current.next;
      }
      current.next = this;
    }
  }

  /**
   * Removes and returns the first entry of the current thread's list
   * whose missing class name matches the passed in class name
   */
  public static MissingClass remove(String className)
  {
    // Only the first entry with a matching name is unlinked, and later entries with the same name
    // stay. An unmatched name returns null and leaves the list unchanged.
    MissingClass prev = null;
    MissingClass current = (MissingClass) list.get();
    MissingClass next;

    while (current != null) {
      // Set the pointer to next
      next = current.next;
      if (current.missingClassName.equals(className)) {
        if (prev == null) {
          // Removing the head moves this thread's list start to its successor, which is null when
          // the list becomes empty.
          list.set(next);
        }
        else {
          prev.next = next;
        }
        return current;
      }
      else {
        prev = current;
      }

      current = next;
    }

    return null;
  }

}
