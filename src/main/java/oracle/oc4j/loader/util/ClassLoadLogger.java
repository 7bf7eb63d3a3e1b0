package oracle.oc4j.loader.util;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *  OC4J Logging facilities used by classes within oracle.oc4j.loader.
 *  It provides a single place to enable and retrieve the class loading
 *  Logger used for logging purposes within oracle.oc4j.loader.
 */
public class ClassLoadLogger
{
  public static final String  LOG_NAME = "class.load";
  public static final String  LOG_LEVEL_PROPERTY = "class.load.log.level";
  private static final String CONTACT_KEY = "contact.message";
  private static final int    offValue = Level.OFF.intValue();
  private static Logger       logger;
  /**
   * Starts as OFF, so willLog() is false until a logger has been set or created.
   */
  private static int          logLevel = offValue;
  

  /**
   *  Enable logging by specifying the Logger to use.  Class loading code 
   *  calls <code>getLogger()</code> to retrieve this instance.
   */
  public static void setLogger (Logger logger) 
  {
    ClassLoadLogger.logger = logger;
    // The level is read only here; later changes to the logger's level are not seen by willLog().
    logLevel = logger.getLevel().intValue();
  }


  /**
   *  Retrieves the logger used by <code>willLog()</code> and 
   *  <code>log()</code>.  A Logger is created using the properties 
   *  specified within this class and returned if one was not provided 
   *  via <code>setLogger()</code>.
   *
   *  @see  #LOG_LEVEL_PROPERTY 
   *  @see  #setLogger(Logger)
   *  @see  ClassLoadTracing#createHandler(java.io.PrintStream)
   *  @see  ClassLoadTracing#createLogger(Handler, String, String)
   */
  public static Logger getLogger ()
  {
    if (logger == null)
    {
      // Created on first use, writing to standard output, when no logger was set.
      Handler   handler = ClassLoadTracing.createHandler(System.out);

      Logger log = ClassLoadTracing.createLogger(handler,LOG_NAME,
        LOG_LEVEL_PROPERTY);
      setLogger(log);
    }
    return logger;
  }


  /**
   *  Returns true if a message at the specified level would be logged.
   */
  public static boolean willLog (Level level)
  {
    // OFF is the largest level value, so a logger set to OFF never logs. For a logger at INFO
    // (800), WARNING (900) is logged and FINE (500) is not.
    if (level.intValue() >= logLevel && logLevel != offValue)
      return true;
    else
      return false;
  }


  /**
   *  Issues a simple message with the specified level.
   */
  public static void log (Level level, String msgId)
  {
    getLogger().log(level, msgId);
  }


  /**
   *  Issues a message with the specified level.
   */
  public static void log (Level level, String msgId, Object param)
  {
    getLogger().log(level, msgId, param);
  }


  /**
   *  Issues a message with the specified level.
   */
  public static void log (Level level, String msgId, Object[] params)
  {
    getLogger().log(level, msgId, params);
  }


  /**
   *  Issues an exception message and cause.
   */
  public static void logException (String msgId, Throwable t,
    boolean printStack)
  {
    // Mapped first, so that a missing-class error carries its expanded description.
    t = AnnotationUtils.mapError(t);

    if (printStack)
      getLogger().log(Level.SEVERE, msgId, t);
    else
    {
      StringBuffer message = new StringBuffer();
      // Without a stack the output is a single line, for example "msgId Caught
      // java.lang.NoClassDefFoundError: ...".
      message.append(msgId).append(" Caught ").append(t.toString());
      getLogger().log(Level.SEVERE, message.toString());
    }
  }


  /**
   *  Logs a standard contact-support message for the specified message.
   *
   *  @param  message message to report.
   */
  public static void logContactMessage (String message)
  {
    log(Level.SEVERE, CONTACT_KEY, message);
  }
}
