package oracle.oc4j.loader.util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.URL;

import oracle.oc4j.loader.ClassLoaderQuery;
import oracle.oc4j.loader.PolicyClassLoader;
import oracle.oc4j.loader.SharedCodeSource;

/**
 * A class that captures and formats the Java execution stack
 * of the current thread.
 * The classes of the stack frames are taken from the security
 * manager's class context; the frame details come from a stack trace.
 * 
 */
public class ExecutionStack 
{
  private static final String LOAD_CLASS_INTERNAL_NAME =
    "loadClassInternal";
  private static final String CLASS_FOR_NAME_NAME =
    "forName";

  /**
   * Holds the superclass chain of PolicyClassLoader below Object, then Class, SearchPolicy and
   * SearchSequence. A chain longer than 13 classes overflows the 16 slots and fails class
   * initialization.
   */
  private static final String [] LOADER_CLASS_NAMES =
    new String [16];
  private static final int LOADER_NAMES_COUNT;

  /**
   * Position of java.lang.ClassLoader in LOADER_CLASS_NAMES, or -1 when it is not in the
   * PolicyClassLoader chain; with -1 no loader frame is ever recorded.
   */
  private static final int CLASS_LOADER_INDEX;
  private static final int CLASS_INDEX;

  /**
   * True when ClassLoader declares loadClassInternal(String). When false, any ClassLoader frame
   * counts as the loader frame in getCallerClass().
   */
  private static final boolean loadClassInternalExists;

  private static final OurManager sm;

  // cached class references used by the static initializer
  static Class policyLoaderClass;
  static Class objectClass;
  static Class classLoaderClass;
  static Class classClass;
  static Class searchPolicyClass;
  static Class searchSequenceClass;
  static Class stringClass;

  static {
    //
    // lookup/cache some information for performance purposes:
    // this static initializer block records the names of all
    // the classes that are used in the execution stack for
    // filtering caller classes.
    //
    int index = 0;
    // Stays -1 unless java.lang.ClassLoader is met while walking up from PolicyClassLoader.
    int index1 = -1;

    Class cls = policyLoaderClass == null ?
      (policyLoaderClass = loadClassByName ("oracle.oc4j.loader.PolicyClassLoader"))
      : policyLoaderClass;

    // Walks up from PolicyClassLoader and stops before Object, so Object is never in the table and
    // frames of its methods count as application frames.
    while (cls !=
           (objectClass == null ?
            (objectClass = loadClassByName ("java.lang.Object")) :
            objectClass)) {
      if (cls ==
          (classLoaderClass == null ?
           (classLoaderClass = loadClassByName ("java.lang.ClassLoader")) :
           classLoaderClass))
        index1 = index;
      LOADER_CLASS_NAMES[index] = cls.getName();
      cls = cls.getSuperclass();
      index++;
    }

    // Class follows the loader chain directly; CLASS_INDEX marks it so that Class.forName frames
    // can be recognized.
    CLASS_INDEX = index;
    LOADER_CLASS_NAMES[index++] =
      (classClass == null ?
       (classClass = loadClassByName ("java.lang.Class")) :
       classClass).getName();

    LOADER_CLASS_NAMES[index++] =
      (searchPolicyClass == null ?
       (searchPolicyClass = loadClassByName ("oracle.oc4j.loader.SearchPolicy")) :
       searchPolicyClass).getName();

    LOADER_CLASS_NAMES[index++] =
      (searchSequenceClass == null ?
       (searchSequenceClass = loadClassByName ("oracle.oc4j.loader.SearchSequence")) :
       searchSequenceClass).getName();

    // Number of filled slots; only the first LOADER_NAMES_COUNT entries are searched.
    LOADER_NAMES_COUNT = index;
    CLASS_LOADER_INDEX = index1;

    boolean flag = false;
    // Only NoSuchMethodException is absorbed; the flag stays false when the method is absent.
    try {
      (classLoaderClass == null ?
       (classLoaderClass = loadClassByName ("java.lang.ClassLoader")) :
        classLoaderClass).
       getDeclaredMethod (LOAD_CLASS_INTERNAL_NAME,
                          (stringClass == null ?
                           (stringClass = loadClassByName ("java.lang.String"))
                           : stringClass));
      flag = true;
    } catch (NoSuchMethodException ex) {
    }
    loadClassInternalExists = flag;

    //
    // create the security manager used to access the class context;
    // it is never installed as the system security manager
    //
    sm = new OurManager();
  }

  //
  // the security manager subclass that gives access to
  // the class context and the stack trace
  //
  private static class OurManager extends SecurityManager {
    /**
     * getClassContext() is protected in SecurityManager, and this subclass exposes it. Frame 0 is
     * OurManager and frame 1 the ExecutionStack constructor.
     */
    public Class[] getCallers () {
      return getClassContext();
    }

    /**
     * The trace starts at this method. It may list frames, such as reflection frames, that the
     * class context lacks, so the two arrays can differ in length; see fixClassArray().
     */
    public StackTraceElement[] getTrace () {
      return new Error().getStackTrace();
    }
  }

  //
  // the number of frames in the stack that are skipped;
  // this is used to skip the frames that are generated by
  // the execution stack infra-structure itself
  //
  private static final int START_INDEX = 2;

  // the index of the first frame in the stack
  private int frameZeroIndex;
  // the debugging stack entries
  private Class[] classes;
  private StackTraceElement[] elements;
  //
  // the caller class in case it is deep enough in the stack to be in
  // application code
  //
  private Class callerClass;
  // the index of the frame of the method loadClassInternal(),
  private int loadClassInternalIndex;
  // the index of the frame of the Class.forName() method,
  private int forNameIndex;


  /**
   * the stack class constructor that indicates the first frame that
   * needs to be accessible in the state of the Java stack.
   */
  public ExecutionStack()
  {
    // get a snapshot of the current stack
    this.frameZeroIndex = START_INDEX;
    // Both snapshots are taken at the same depth inside this constructor, so with START_INDEX 2,
    // index 0 is the code that created this object.
    this.classes = sm.getCallers();
    this.elements = sm.getTrace();
  }

  /**
   * The argument is added to START_INDEX; for example, 1 makes index 0 the caller of the code that
   * created this object.
   */
  public ExecutionStack(int frameZeroIndex)
  {
    // get a snapshot of the current stack
    this.frameZeroIndex = START_INDEX + frameZeroIndex;
    this.classes = sm.getCallers();
    this.elements = sm.getTrace();
  }

  /**
   * Returns the number of stacks frames that are represented
   * in this stack object.
   */
  public int getFrameCount()
  {
    // Uses the trace length, which the class array matches only once fixClassArray() has run.
    return elements.length - this.frameZeroIndex;
  }

  /**
   * Returns an instance of the class that corresponds to the
   * associated code source at the given stack frame index.
   *
   * @param index   the index of the stack frame at which the code source
   *                is looked to be found; 0 is the index of the
   *                frame at which this object was created
   *
   * @throws IndexOutOfBoundsException if the index is invalid
   */
  public Class getClassInstance (int index)
  {
    // Aligns the class array with the trace on first access; afterwards the lengths are equal and
    // this check no longer fires. Entries for native and reflection frames are then null.
    if (classes.length < elements.length)
      fixClassArray();
    // access the class array with an index and return the value
    return classes[index + this.frameZeroIndex];
  }

  /**
   * Returns the code source that corresponds to the
   * code source at the given stack frame index.
   *
   * @param index   the index of the stack frame at which the code source
   *                is looked to be found; 0 is the index of the
   *                frame at which this object was created
   *
   * @throws IndexOutOfBoundsException if the index is invalid
   */
  public SharedCodeSource getCodeSource (int index)
  {
    return ClassLoaderQuery.getCodeSourceFor (getClassInstance(index));
  }

  /**
   * Returns the URL of the code source that corresponds to the
   * code source at the given stack frame index.
   *
   * @param index   the index of the stack frame at which the code source
   *                is looked to be found; 0 is the index of the
   *                frame at which this object was created
   *
   * @throws IndexOutOfBoundsException if the index is invalid
   */
  public URL getCodeSourceLocation (int index)
  {
    return ClassLoaderQuery.getCodeSourceLocationFor (getClassInstance(index));
  }

  /**
   * Returns the descrpition of the code source that corresponds to the
   * code source at the given stack frame index.
   *
   * @param index   the index of the stack frame at which the code source
   *                is looked to be found; 0 is the index of the
   *                frame at which this object was created
   *
   * @throws IndexOutOfBoundsException if the index is invalid
   */
  public String getCodeSourceDescription (int index)
  {
    return ClassLoaderQuery.getCodeSourceDescriptionFor (getClassInstance(index));
  }

  public PolicyClassLoader getClassLoader (int index)
  {
    return ClassLoaderQuery.getLoaderFor (getClassInstance(index));
  }

  public String getClassLoaderName (int index)
  {
    return ClassLoaderQuery.getLoaderNameFor (getClassInstance(index));
  }

  /**
   * Returns the file name of the class at the given index.
   *
   * @param index   the index of the stack frame for which the
   *                file name is looked for; 0 is the index of the
   *                frame at which this object was created
   *
   * @throws IndexOutOfBoundsException if the index is invalid
   */
  public String getFileName (int index)
  {
    // The trace-based accessors read elements directly and never trigger fixClassArray().
    return elements[index + this.frameZeroIndex].getFileName();
  }

  /**
   * Returns the line number associated with the class at the
   * given index.
   *
   * @param index   the index of the stack frame for which the
   *                line number is looked for; 0 is the index of the
   *                frame at which this object was created
   *
   * @throws IndexOutOfBoundsException if the index is invalid
   */
  public int getLineNumber (int index)
  {
    return elements[index + this.frameZeroIndex].getLineNumber();
  }

  /**
   * Returns the class name associated with the class at the
   * given index.
   *
   * @param index   the index of the stack frame for which the
   *                name is looked for; 0 is the index of the
   *                frame at which this object was created
   *
   * @throws IndexOutOfBoundsException if the index is invalid
   */
  public String getClassName (int index)
  {
    return elements[index + this.frameZeroIndex].getClassName();
  }

  /**
   * Returns the name of the method of the class at the
   * given index.
   *
   * @param index   the index of the stack frame for which the
   *                method name is looked for; 0 is the index of the
   *                frame at which this object was created
   *
   * @throws IndexOutOfBoundsException if the index is invalid
   */
  public String getMethodName (int index)
  {
    return elements[index + this.frameZeroIndex].getMethodName();
  }

  /**
   * Indicates whether the method at the
   * given index is a native method or not.
   *
   * @param index   the index of the stack frame for which the
   *                the native method flag is looked for; 0 is the
   *                index of the
   *                frame at which this object was created
   *
   * @throws IndexOutOfBoundsException if the index is invalid
   */
  public boolean isNativeMethod (int index)
  {
    return elements[index + this.frameZeroIndex].isNativeMethod();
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
    // synchronize the stream before printing the callstack
    synchronized (stream) {
      // Holding the stream's lock keeps the header and frame lines together when other writers
      // lock the same stream.
      stream.println (error);
      int count = getFrameCount();
      for (int i = 0; i < count; i++) {
        stream.println ("\tat " + toString (i));
      }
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
    // synchronize the stream before printing the callstack
    synchronized (stream) {
      stream.println (error);
      int count = getFrameCount();
      for (int i = 0; i < count; i++) {
        stream.println ("\tat " + toString (i));
      }
    }
  }

  /**
   * Returns the entire execution stack as a string.
   */
  public String toString ()
  {
    StringBuffer buf = new StringBuffer();
    int count = getFrameCount();
    for (int i = 0; i < count; i++) {
      // Frames are joined with no line separator, only the "\tat " prefix.
      buf.append ("\tat ");
      buf.append (toString (i));
    }
    return buf.toString();
  }

  /**
   * Returns a string that represents the entry at the given
   * index.
   */
  public String toString (int index)
  {
    // Produces for example "a.B.m (B.java:12) [source, by  loader]", with two spaces after "by". A
    // negative line number is left out, and "Unknown source file" stands in for a null file name.
    StringBuffer buf = new StringBuffer();
    buf.append (getClassName(index));
    buf.append ('.');
    buf.append (getMethodName(index));
    buf.append (" (");
    if (isNativeMethod(index)) {
      buf.append ("Native method");
    }
    else {
      String filename = getFileName (index);
      if (filename != null) {
        buf.append (filename);
        int line = getLineNumber(index);
        if (line >= 0) {
          buf.append (':');
          buf.append (line);
        }
      }
      else {
        buf.append ("Unknown source file");
      }
    }
    buf.append (") [");
    // Both calls go through getClassInstance(), so they may align the class array and may pass a
    // null class for native or reflection frames.
    buf.append (getCodeSourceDescription(index));
    buf.append (", by  ");
    buf.append (getClassLoaderName(index));
    buf.append (']');
    return buf.toString();
  }

  /**
   * Returns the index of a stack frame in which both
   * the class name and the method name match the given
   * parameters.
   */
  public int indexOfMethod (String className, String methodName)
  {
    return indexOfMethod (className, methodName, 0);
  }

  /**
   * Returns the index of a stack frame in which both
   * the class name and the method name match the given
   * parameters.
   * The search for a match starts at the given index.
   *
   * @param className   a name of a class for which
   *                    the first occurrence in the
   *                    stack should be found
   *
   * @param methodName  a name of a method for which
   *                    the first occurrence in the
   *                    stack should be found
   *
   * @param startIndex  the index at which the search
   *                    in the stack trace should start
   *
   */
  public int indexOfMethod (String className,
                            String methodName,
                            int startIndex)
  {
    // Returns an index relative to frameZeroIndex, or -1 when no frame matches; both names are
    // compared with equals().
    int count = elements.length;
    for (int i = this.frameZeroIndex + startIndex; i < count; i++) {
      if (elements[i].getClassName().equals (className) &&
          elements[i].getMethodName().equals (methodName))
        return i - this.frameZeroIndex;
    }
    return -1;
  }

  /**
   * Uses the execution stack and returns the class
   * that is the closest to the Class.forName() method.
   */
  public Class getCallerClass ()
  {
    // The result is cached. When no application frame is found it stays null, and the whole scan,
    // including resetting both indices, repeats on the next call.
    if (this.callerClass == null) {
      this.loadClassInternalIndex = -1;
      this.forNameIndex = -1;
      for (int i = this.frameZeroIndex; i < elements.length; i++) {
        //
        // check if the stack frame is for an application class;
        // we can rule out application classes by comparing the
        // pointers in the frame with the class names in our
        // table
        String name = elements[i].getClassName();
        boolean done = true;
        int j = 0;
        // Names are compared by reference (==), not with equals(), so a frame matches only when
        // its class name string is the same instance as the table entry.
        while (j < LOADER_NAMES_COUNT) {
          if (name == LOADER_CLASS_NAMES[j++])
          {
            // Undo the increment so j is the index of the matched table entry.
            j--;
            // we found a match, check whether it is the
            // loadClassInternal that we need to record
            if (j == CLASS_LOADER_INDEX) {
              // Only the first matching frame from the top is kept; lower indices are nearer the
              // top of the stack.
              if (this.loadClassInternalIndex < 0 &&
                  (!loadClassInternalExists ||
                  elements[i].getMethodName() == LOAD_CLASS_INTERNAL_NAME)) {
                this.loadClassInternalIndex = i;
              }
            }
            else if (j == CLASS_INDEX) {
              if (this.forNameIndex < 0 &&
                  elements[i].getMethodName() == CLASS_FOR_NAME_NAME) {
                this.forNameIndex = i;
              }
            }
            done = false;
            break;
          }
        }
        // The search policies are subclasses of SearchPolicy, most of them anonymous, which the
        // table does not name; their frames are loader frames too.
        if (done) {
          Class frameClass = getClassInstance(i - this.frameZeroIndex);
          done = frameClass == null || !searchPolicyClass.isAssignableFrom(frameClass);
        }
        // The first frame of any other class is taken as the caller. Every frame
        // above it has already been checked for the loader and forName indices.
        if (done) {
          //
          // we found an application class in our stack that is closest to
          // the Class.forName() call. We record it for performance purposes
          // and stop searching the stack
          this.callerClass = getClassInstance(i - this.frameZeroIndex);
          break;
        }
      }
    }
    return this.callerClass;
  }

  /**
   *  determines whether a class had been loaded by the
   *  caller application class or not.
   */
  boolean wasLoadClassInitiatedByCallerClass () {
    // Runs the scan if needed so that both indices are set.
    if (this.callerClass == null)
      getCallerClass();

    // Indices grow toward outer frames, so forNameIndex > loadClassInternalIndex means
    // Class.forName lies below the loader frame and led to it. With a loader frame but no forName
    // frame (-1) this is false; with no loader frame it is true.
    if (this.loadClassInternalIndex >= 0)
    {
      return forNameIndex > loadClassInternalIndex;
    }
    else {
      return true;
    }
  }

  /*
   * Replaces this ExecutionStack's array of Class objects
   * with one that is aligned with the stack trace elements.
   * Native methods and reflection frames get a null Class entry;
   * the remaining entries are taken in order from the original
   * class array. Called from getClassInstance() when the class
   * array is shorter than the stack trace.
   */
  private void fixClassArray()
  {
    boolean arrayTooShort = false;
    // the new array is as long as the trace
    int saneLength = elements.length;
    Class[] newClasses = new Class[saneLength];

    int classIndex = 0;
    // Non-null entries are taken from the old array in order; leftover classes are dropped, and a
    // shortage leaves null slots.
    for (int traceIndex = 0; traceIndex < elements.length; traceIndex++) {
      StackTraceElement element = elements[traceIndex];
      if (element.isNativeMethod()) {
        // Null element in class array for native method
        newClasses[traceIndex] = null;
      }
      else {
        // Null element in class array for reflection frames
        String className = elements[traceIndex].getClassName();
        // Reflection frames are recognized by package prefix only, under java.lang.reflect.,
        // sun.reflect. and jdk.internal.reflect.
        if (className.startsWith("java.lang.reflect.") ||
          className.startsWith("sun.reflect.") ||
          className.startsWith("jdk.internal.reflect.")) {
          newClasses[traceIndex] = null;
        }
        else {

          // check if we have more elements in classes to add to
          // the new array
          if (classIndex == classes.length) {
            // we have not enough classes for our list!!
            // this is a programming error that needs to be noticed
            arrayTooShort = true;
          }
          else {
            // copy the element for proper alignment
            newClasses[traceIndex] = classes[classIndex++];
          }
        }
      }
    }
    // swap the classes with the patched ones
    classes = newClasses;

    // The array is swapped before logging, so toString() here sees equal lengths and does not
    // re-enter fixClassArray().
    if (arrayTooShort) {
      // the class array could not be aligned with the stack trace,
      // so log a message about it
      ClassLoadLogger.
        logContactMessage
        ("Classes array too short! " + toString());
    }
  }

  /**
   * A ClassNotFoundException is rethrown as NoClassDefFoundError, which inside the static
   * initializer fails initialization of ExecutionStack.
   */
  static Class loadClassByName (String name) {
    try {
      return Class.forName (name);
    }
    catch (ClassNotFoundException ex) {
      // will never happen
      throw new NoClassDefFoundError (ex.getMessage());
    }
  }
}
