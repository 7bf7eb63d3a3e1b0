package oracle.oc4j.loader.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.jar.Manifest;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import oracle.oc4j.loader.ClassLoaderQuery;
import oracle.oc4j.loader.ClassSearchListener;
import oracle.oc4j.loader.CodeSourceListener;
import oracle.oc4j.loader.ConfigurationOrigin;
import oracle.oc4j.loader.ConfigurationType;
import oracle.oc4j.loader.EventDispatcher;
import oracle.oc4j.loader.ExtensionDeclaration;
import oracle.oc4j.loader.ExtensionDependencyQuery;
import oracle.oc4j.loader.LoaderLifeCycleListener;
import oracle.oc4j.loader.PolicyClassLoader;
import oracle.oc4j.loader.PolicyClassLoaderSet;
import oracle.oc4j.loader.ResourceSearchListener;
import oracle.oc4j.loader.SharedCodeSource;
import oracle.oc4j.loader.SubscriberSet;
import oracle.oc4j.loader.boot.BootStrap;
import oracle.oc4j.util.ArrayUtils;
import oracle.oc4j.util.LocalizedText;

/**
 * Convenient tracing of the OC4J class loading infrastructure.
 * <p>
 * ClassLoadTracing may be activated in two fundamentally different ways.<tt><ol>
 * <li>At an arbitrary time by calling the activate() method with a set of
 * strings specifying the level of detail and degree of scope.</li>
 * <li>At startup based on a system property named "class.load.trace".</li>
 * </ol></tt>
 * The values of this system are used to set its descriptor in the same manner
 * as the activate() method parameter. In both cases allowable strings are as
 * follows.<tt><ul>
 * <li>all - Same as "boot" combined with "class".</li>
 * <li>boot - Print a tree of all of the class loaders created during the boot
 * process.</li>
 * <li>exit - In concert with "boot", the server exits immediately after the
 * boot tree is printed.</li>
 * <li>loader - Print events for loader lifecycle (creation, commit &
 * destruction).</li>
 * <li>class - Specify general class logging.</li>
 * <li>class:ext - Log as for "class", but filter according to "ext".
 * <ol>
 * <li>If "ext" is prepended with the string "loader.", the value of "ext" is 
 * used to filter by loader name.</li>
 * <li>If "ext" ends with the string ".*" , the value of "ext" is used to 
 * filter by prefix of the name of the package of the class.</li>
 * <li>If none of the above apply, the value of "ext" is used to filter by 
 * exact class name.</li>
 * <li>Multiple filters may be applied, in which case the result set is the 
 * union of all matching filter values.</li>
 * </ol></li>
 * <li>resource - Log as for "class", but for resources instead.</li>
 * <li>resource:ext - Log as for "class:ext", but for resources instead.
 * <ol>
 * <li>If "ext" ends with the string "*" , the value of "ext" is used to 
 * filter by prefix of the resource path.</li>
 * <li>Otherwise, the value of "ext" is used to filter by exact resource path.
 * </li>
 * </ol></li>
 * <li>code-source - Print events for code-source lifecycle.</li>
 * <li>start-time: Print the amount of time elapsed from start of boot 
 * completition.</li>
 * <li>property[ies]: Prints a list of system properties.</li>
 * </ul></tt><p>
 * Note that multiple values may be specified with the "&#43;" character as
 * in "class+boot+loader".
 * <p>
 * The output scope defaults to System.out but is redirected to a file is it is
 * non-null and represents a valid destination to the following system property.
 * <p>
 * <tt>class.load.trace.file</tt>
 */
public class ClassLoadTracing {


public static final long BOOT_START_TIME =
    BootStrap.BOOT_START_TIME;

public static final String EOL =
    BootStrap.getProperty("line.separator");


/**
 * Specifies that loading of this property's value should be used to set the 
 * value of the descriptor for this class.
 */
public static final String TRACE_PROPERTY = "class.load.trace";

/**
 * Specifies that the value of this property is the file to which log 
 * information should be written.
 */
public static final String TRACE_FILE = "class.load.trace.file";

private static boolean BOOT_FLAGS_SET = false;

private static boolean TRACE_BOOT;

private static boolean EXIT_AFTER_TRACE_BOOT;

private static boolean TRACE_SERVER_START_TIME;


private static final String RESOURCE_BUNDLE_NAME;


/** Handler writing to the trace stream. */
private static Handler handler;

/** Logger used for all trace output. */
private static Logger logger;


private static final LocalizedText TEXT;

/** Number of milliseconds per second. */
private static final int MILLIS_PER_SECOND = 1000;

/** Number of milliseconds per minute. */
private static final int MILLIS_PER_MINUTE = MILLIS_PER_SECOND * 60;

/** Number of milliseconds per hour. */
private static final int MILLIS_PER_HOUR = MILLIS_PER_MINUTE * 60;

/** Number of milliseconds per day. */
private static final int MILLIS_PER_DAY = MILLIS_PER_HOUR * 24;


private static LoaderLifeCycleListener loaderLifecycleTracing;

private static ClassSearchListener classSearchTracing;

private static ResourceSearchListener resourceSearchTracing;

private static CodeSourceListener codeSourceLifecycleTracing;


/** Array of characters whose index is SharedCodeSource.getState(); created shows as closed. */
private static char[] CODE_SOURCE_STATES = {'-', '-', '+', '*', '!'};

static {
    // The bundle name is the package name plus ".class-load", giving
    // "oracle.oc4j.loader.util.class-load". It must be set before createLogger runs below, which
    // passes it to Logger.getLogger.
    RESOURCE_BUNDLE_NAME = ClassLoadTracing.class.getPackage().getName() + ".class-load";
    // Order matters here. The handler needs the trace stream, and the logger needs both the
    // handler and the bundle name. TEXT reuses the logger's bundle, and activate logs through the
    // logger, so activate has to come last.
    handler = createHandler(getTraceStream());
    logger = createLogger(handler, TRACE_PROPERTY, null);
    TEXT = new LocalizedText(RESOURCE_BUNDLE_NAME, logger.getResourceBundle());
    String descriptor = BootStrap.getProperty(TRACE_PROPERTY);
    activate(descriptor);
}


/**
 * Uses the specified selectors to set the scope of logging reported by
 * this class. Note that the activation <tt>and</tt> the specific flags
 * which control BOOT, EXIT, START_TME logging are only considered at startup 
 * time and all subsequent calls are dedicated to more specific levels of
 * logging.
 *
 * @param selectors maybe all or any combination of "[boot+]class[:ext]+
 * [boot+]resource[:ext]+loader+code-source", where the ":ext" suffix to
 * resource and class is used to filter the scope.
 */
public static synchronized void activate(String selectors) {

boolean traceLoaderLifecycle = false;
boolean traceCodeSource = false;
boolean traceBoot = false;
boolean exitAfterBoot = false;
boolean traceSystemProperties = false;
boolean traceServerStartTime = false;
boolean traceClassSearch = false;
HashSet classNameFilters = null;
ArrayList classPackageFilters = null;
HashSet classLoaderNameFilters = null;
boolean traceResourceSearch = false;
HashSet resourcePathFilters = null;
ArrayList resourcePrefixFilters = null;
HashSet resourceLoaderNameFilters = null;

// Removing the earlier listeners first keeps repeated calls from stacking duplicate listeners on
// the dispatcher, so the new selectors replace the old scope entirely.
deactivate();
if (selectors != null) {

  StringTokenizer st = new StringTokenizer(selectors, "+");
  while (st.hasMoreTokens()) {
      String token = st.nextToken();
      // Usage help is honoured only during the first activation. "trace.usage" is a key resolved
      // from the logger's resource bundle. The JVM then exits with status 0 without processing the
      // remaining tokens.
      if (!BOOT_FLAGS_SET && (token.equals("?") || token.equals("help"))) {
          logger.severe("trace.usage");
          System.exit(0);
      }
      else if (token.equals("all") || token.equals("true")) {
          //Certain aspects of "boot" behavior are activated too.
          traceBoot = true;
          traceClassSearch = true;
      }
      else if (token.equals("boot")) {
          traceBoot = true;
      }
      else if (token.startsWith("prop")) {
          traceSystemProperties = true;
      }
      else if (token.equals("start-time")) {
          traceServerStartTime = true;
      }
      else if (token.equals("exit")) {
          exitAfterBoot = true;
      }
      else if (token.equals("class")) {
          traceClassSearch = true;
      }
      else if (token.startsWith("class:")) {
          traceClassSearch = true;
          String filter = token.substring(6);
          // The ".*" test comes before the "loader." test, so "class:loader.x.*" becomes package
          // filter "loader.x". Only the two trailing characters are cut: "class:java.util.*"
          // yields "java.util", which as a prefix also matches "java.util.jar" and "java.utilx".
          // "class:.*" yields the empty prefix, which matches every class.
          if (filter.endsWith(".*")) {
              //Mark this as a package filter - key string is truncated at the period
              if (classPackageFilters == null){
                classPackageFilters = new ArrayList();
              }
              filter = filter.substring(0, filter.length() - 2);
              classPackageFilters.add(filter);
          }
          else if (filter.startsWith("loader.")) {
              //Mark this as a loader filter - the "loader." prefix is removed
              if (classLoaderNameFilters == null){
                classLoaderNameFilters = new HashSet();
              }
              // Drops the 7-character "loader." prefix, so "class:loader.app" filters on loader
              // name "app". That name is compared against getName(), not the unique name.
              filter = filter.substring(7);
              classLoaderNameFilters.add(filter);
          }
          else {
              //Mark this as a generic filter
              if (classNameFilters == null){
                classNameFilters = new HashSet();
              }
              classNameFilters.add(filter);
          }
      }
      else if (token.equals("resource")) {
          traceResourceSearch = true;
      }
      else if (token.startsWith("resource:")) {
          traceResourceSearch = true;
          String filter = token.substring(9);
          if (filter.endsWith("*")) {
              //Mark this as a prefix filter - key string is truncated at the asterisk
              if (resourcePrefixFilters == null){
                resourcePrefixFilters = new ArrayList();
              }
              filter = filter.substring(0, filter.length() - 1);
              resourcePrefixFilters.add(filter);
          }
          else if (filter.startsWith("loader.")) {
              //Mark this as a loader filter - the "loader." prefix is removed
              if (resourceLoaderNameFilters == null){
                resourceLoaderNameFilters = new HashSet();
              }
              filter = filter.substring(7);
              resourceLoaderNameFilters.add(filter);
          }
          else {
              //Mark this as a generic filter
              if (resourcePathFilters == null){
                resourcePathFilters = new HashSet();
              }
              resourcePathFilters.add(filter);
          }
      }
      else if (token.equals("loader")) {
          traceLoaderLifecycle = true;
      }
      else if (token.equals("code-source")) {
          traceCodeSource = true;
      }
      else {
          // An unknown token is reported and skipped, and the remaining tokens are still
          // processed.
          logger.severe("Unknown value for " + TRACE_PROPERTY);
      }
  }

}
// Boot-related flags are latched by the first call only, which is the one made from the static
// initializer. Later calls ignore the boot, exit, start-time and property tokens, and "help" no
// longer exits.
if (!BOOT_FLAGS_SET) {
  BOOT_FLAGS_SET = true;

  TRACE_BOOT = traceBoot;
  EXIT_AFTER_TRACE_BOOT = exitAfterBoot;
  TRACE_SERVER_START_TIME = traceServerStartTime;

  if (traceSystemProperties) {
      traceSystemProperties();
  }
}

if (traceLoaderLifecycle) {
    loaderLifecycleTracing = createLoaderListener();
    EventDispatcher.addListener(loaderLifecycleTracing);
}

if (traceClassSearch) {
    classSearchTracing = createClassListener(classNameFilters, 
                                             classPackageFilters, 
                                             classLoaderNameFilters);
    EventDispatcher.addListener(classSearchTracing);
}

if (traceResourceSearch) {
    resourceSearchTracing = createResourceListener(resourcePathFilters, 
                                            resourcePrefixFilters,
                                            resourceLoaderNameFilters);
    EventDispatcher.addListener(resourceSearchTracing);
}

if (traceCodeSource) {
    codeSourceLifecycleTracing = createCodeSourceListener();
    EventDispatcher.addListener(codeSourceLifecycleTracing);
}

}


/**
 * Deactivate all activated logging.
 */
public static synchronized void deactivate() {
if (loaderLifecycleTracing != null) {
    EventDispatcher.removeListener(loaderLifecycleTracing);
}
if (classSearchTracing != null) {
    EventDispatcher.removeListener(classSearchTracing);
}
if (resourceSearchTracing != null) {
    EventDispatcher.removeListener(resourceSearchTracing);
}
if (codeSourceLifecycleTracing != null) {
    EventDispatcher.removeListener(codeSourceLifecycleTracing);
}
}


/**
 * Create and return a listener that logs loader lifecycle events. It is
 * registered by calling:
 *
 * <pre><code>
 *   EventDispatcher.addListener(ClassLoadTracing.createLoaderListener());
 * </code></pre>
 *
 * @return the LoaderLifeCycleListener implementation.
 */
public static LoaderLifeCycleListener createLoaderListener() {
    return new LoaderListener();
}

/**
 * Create and return a listener that logs class search events matching the
 * specified filters. A null filter set is ignored; if all are null, every
 * event is logged.
 *
 * @return the ClassSearchListener implementation.
 */
public static ClassSearchListener createClassListener(
                                                   HashSet nameFilters,
                                                   ArrayList packageFilters,
                                                   HashSet loaderNameFilters) {
    Filter filter = new Filter(nameFilters, packageFilters, loaderNameFilters);
    return new ClassListener(filter);
}

/**
 * Create and return a listener that logs resource search events matching the
 * specified filters. A null filter set is ignored; if all are null, every
 * event is logged.
 *
 * @return the ResourceSearchListener implementation.
 */
public static ResourceSearchListener createResourceListener(
                                                   HashSet nameFilters,
                                                   ArrayList packageFilters,
                                                   HashSet loaderNameFilters) {
    Filter filter = new Filter(nameFilters, packageFilters, loaderNameFilters);
    return new ResourceListener(filter);
}

/**
 * Create and return a listener that logs code-source lifecycle events. It is
 * registered by calling:
 *
 * <pre><code>
 *   EventDispatcher.addListener(ClassLoadTracing.createCodeSourceListener());
 * </code></pre>
 *
 * @return the CodeSourceListener implementation.
 */
public static CodeSourceListener createCodeSourceListener() {
    return new SourceListener();
}

public static LocalizedText getText() {
    return TEXT;
}

public static Logger getLogger() {
    return logger;
}


/**
 * Return the number of milliseconds that the server has been up.
 *
 * @return the number of milliseconds that the server has been up.
 * @see #traceUpTime
 */
public static long getUpTime() {
    return System.currentTimeMillis() - BOOT_START_TIME;
}


/**
 * Log the amount of time that the server has been up.
 *
 * @see #getUpTime
 */
public static void traceUpTime(String prefix) {

    StringBuffer buffer = new StringBuffer();
    if (prefix != null){
        buffer.append(prefix);
    }
    else {
        buffer.append("Server uptime: ");
    }

    long uptime = getUpTime();
    // Output reads days:hours:minutes:seconds followed by milliseconds. For example, an uptime of
    // 3,723,456 ms gives "00:01:02:03 456ms". Each call returns the remainder below its unit for
    // the next, smaller unit.
    long millis = appendElapsed(uptime, MILLIS_PER_DAY, buffer, null);
    millis = appendElapsed(millis, MILLIS_PER_HOUR, buffer, ":");
    millis = appendElapsed(millis, MILLIS_PER_MINUTE, buffer, ":");
    millis = appendElapsed(millis, MILLIS_PER_SECOND, buffer, ":");
    appendElapsed(millis, 1, buffer, " ");
    buffer.append("ms");

    logger.log(Level.INFO, buffer.toString());
}


/**
 * Log all of the System properties.
 */
private static void traceSystemProperties() {
    StringBuffer buf = new StringBuffer();
    Properties props = System.getProperties();
    int max = props.size() - 1;
    Iterator it = props.entrySet().iterator();
    buf.append("System properties {").append(EOL);
    // Iterates by property count and writes tab-indented "key = value" lines between braces, all
    // logged as one record.
    for (int i = 0; i <= max; i++) {
        Map.Entry e = (Map.Entry)it.next();
        Object key = e.getKey();
        Object value = e.getValue();

        buf.append('\t').
            append(key).
            append(" = ").
            append(value).
            append(EOL);
    }
    buf.append("}");
    logger.log(Level.INFO, buf.toString());
}


/**
 * Append the lowest order <tt>millisInUnit</tt> ms elapsed time of the 
 * specified <tt>millis</tt> into <tt>buffer</tt>.
 */
private static long appendElapsed(
                                 long millis, 
                                 int millisInUnit, 
                                 StringBuffer buffer, 
                                 String prefix) {
    if (prefix != null) {
        buffer.append(prefix);
    }
    // Values below 10 get a leading zero. When millis is below the unit, "00" is written and
    // millis is returned unchanged for the next unit.
    if (millis >= millisInUnit){
        int units = (int)(millis / millisInUnit);
        millis = millis - (units * millisInUnit);
        if (units < 10) {
            buffer.append('0');
        }
        buffer.append(Integer.toString(units));
    }
    else {
        buffer.append("00");
    }
    return millis;
}


public static Handler createHandler(OutputStream out) {

Formatter form = new Formatter() {
    public String format(LogRecord record) {
        StringBuffer sb = new StringBuffer();
        String message = formatMessage(record);
        int level = record.getLevel().intValue();
        // Only levels above INFO, such as WARNING and SEVERE, are prefixed with their localized
        // level name. INFO and below print the bare message.
        if (level > Level.INFO.intValue()){
            sb.append(record.getLevel().getLocalizedName());
            sb.append(": ");
        }
        sb.append(message);
        sb.append(ClassLoadTracing.EOL);
        Throwable thrown = record.getThrown();
        if (thrown != null){
            try {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                thrown.printStackTrace(pw);
                pw.close();
                sb.append(sw.toString());
            }
            catch (Exception e){
                System.out.println(" CAUGHT: " + e);
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
};
// StreamHandler buffers its output, so this one flushes after each record: both loggers may share
// System.out, and the first handler closed at exit closes it. Level ALL leaves filtering to the
// logger's own level.
Handler handler = new StreamHandler(out, form) {
    public synchronized void publish(LogRecord record) {
        super.publish(record);
        flush();
    }
};
handler.setLevel(Level.ALL);
return handler;
}




public static Logger createLogger(Handler handler, 
                                  String name,
                                  String levelProperty) {
// Loggers are shared per name. Calling this twice with the same name adds a second handler to the
// same logger, and each record is then printed twice.
// The bundle is loaded through this class's own loader, since the default lookup asks for the
// system class loader, which may be the one being constructed.
Logger logger = Logger.getLogger(name);
if (logger.getResourceBundle() == null) {
    logger.setResourceBundle(ResourceBundle.getBundle(RESOURCE_BUNDLE_NAME, Locale.getDefault(),
        ClassLoadTracing.class.getClassLoader(), 
        ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES)));
}
// With a null levelProperty the level stays at INFO.
logger.setLevel(getLogLevel(levelProperty, Level.INFO));
// Keeps records away from parent handlers, so trace lines are not also written by the root
// logger's console handler.
logger.setUseParentHandlers(false);
logger.addHandler(handler);
return logger;
}


private static Level getLogLevel(String systemPropertyName, 
                                 Level defaultLevel){

    Level result = defaultLevel;
    if (systemPropertyName != null) {
        String levelName = BootStrap.getProperty(systemPropertyName);
        if (levelName != null) {
            if (levelName.equalsIgnoreCase("off")) {
                result = Level.OFF;
            }
            else if (levelName.equalsIgnoreCase("severe")) {
                result = Level.SEVERE;
            }
            else if (levelName.equalsIgnoreCase("warning")) {
                result = Level.WARNING;
            }
            else if (levelName.equalsIgnoreCase("info")) {
                result = Level.INFO;
            }
            else if (levelName.equalsIgnoreCase("config")) {
                result = Level.CONFIG;
            }
            else if (levelName.equalsIgnoreCase("fine")) {
                result = Level.FINE;
            }
            else if (levelName.equalsIgnoreCase("finer")) {
                result = Level.FINER;
            }
            else if (levelName.equalsIgnoreCase("finest")) {
                result = Level.FINEST;
            }
            else if (levelName.equalsIgnoreCase("all")) {
                result = Level.ALL;
            }
            else {
                // An unrecognized name is reported on System.out and the default level is kept.
                // Names are matched case-insensitively.
                System.out.println("Unknown log level name: " + levelName + 
                                           ". Using default.");
            }
        }
    }
    return result;
}


/**
 * Return the current stream for trace output
 *
 */
private static PrintStream getTraceStream() {
    PrintStream result = System.out;

    String logFile = BootStrap.getProperty(TRACE_FILE);
    if (logFile != null) {
        try {
            // FileOutputStream truncates an existing file, so each start replaces the previous
            // trace. If the file cannot be opened, output falls back to System.out.
            OutputStream out = new FileOutputStream(logFile);
            result = new PrintStream(out);
        }
        catch (FileNotFoundException e) {
            System.err.println("Log file not found: " + logFile + ". Using System.out.");
        }
    }
    return result;
}


/**
 * Log the loader tree.
 */
public static void traceLoaderTree(boolean includeManifestCodeSources) {
    // Precondition: the system class loader must be a PolicyClassLoader, or this cast throws
    // ClassCastException.
    PolicyClassLoader systemLoader = 
                 (PolicyClassLoader)ClassLoader.getSystemClassLoader();
    logger.log(Level.INFO, "System loader: " + systemLoader.getUniqueName());
    logger.log(Level.INFO, getLoaderTreeAsString(includeManifestCodeSources));
}


public static void traceServerStartTime(String message) {
// Stays silent unless "start-time" was given at the first activation. The flush makes the line
// appear immediately.
if (TRACE_SERVER_START_TIME) {
    traceUpTime(message);
    handler.flush();
}
}


public static boolean traceBootTransfer(String mainClassName) {
    // Flushes first so that buffered trace output comes before the tree dump and the transfer.
    handler.flush();
    if (TRACE_BOOT) {
      logger.log(Level.INFO, "Generating tree dump...");
      traceLoaderTree(true);
      // The transfer message is left out when the caller is expected to exit instead.
      if (!EXIT_AFTER_TRACE_BOOT) {
          logger.log(Level.INFO, "Transferring to " + mainClassName + ".main().");
      }
      handler.flush();
    }
    // The exit flag is returned even when boot tracing is off, and the caller decides whether to
    // exit. Only the first activation sets this flag.
    return EXIT_AFTER_TRACE_BOOT;
}


/**
 * Return a string describing the loader tree.
 */
public static String getLoaderTreeAsString(boolean includeManifestCodeSources) {

// An initial capacity of 65,534 characters avoids repeatedly growing the buffer for large trees.
StringBuffer buffer = new StringBuffer( 1024 * 64 - 2);
// Maintenance runs before the tree is read, so the dump reflects its result.
PolicyClassLoaderSet.doPeriodicMaintenance(ClassLoadMonitor.getLastMaintenanceTick());
appendLoaderInfo(buffer, 
                 ClassLoaderQuery.getRootLoader(), 
                 0, 
                 includeManifestCodeSources);
return buffer.toString();
}


/**
 * Append a textual description of the specified loader to *buffer*. Iterate 
 * recursively over each child contained by the loader, increasing by three the 
 * specified *depth* parameter for each level of recursion. The
 * <tt>includeManifestCodeSources</tt> parameter specifies whether manifest 
 * code sources should be appended or instead ignored.
 */
private static void appendLoaderInfo(
                                StringBuffer buffer, 
                                PolicyClassLoader loader, 
                                int depth, 
                                boolean includeManifestCodeSources){

// newLine writes depth+1 indents of four spaces. At depth 0 the loader name gets 4 spaces, its
// headings 8 and their values 12. Children recurse at depth+3, which puts a child's name at 16
// spaces, one step inside its parent's values.
newLine(buffer, depth);
buffer.append(loader.getUniqueName());

newLine(buffer, depth + 1);
buffer.append("Scope: ");
newLine(buffer, depth + 2);
buffer.append(loader.getScope());

newLine(buffer, depth + 1);
buffer.append("Creator: ");
StackTraceElement[] trace = loader.getCreationStack();
for(int i = 0; i < trace.length; i++){
    newLine(buffer, depth + 2);
    buffer.append(trace[i].toString());
}

newLine(buffer, depth + 1);
buffer.append("Search-Policy: ");
newLine(buffer, depth + 2);
buffer.append(loader.getSearchPolicy());

newLine(buffer, depth + 1);
buffer.append("Supported-Configurations: ");
ConfigurationType[] configs = loader.getConfigurationPolicy().getTypes();
for (int i = 0; i < configs.length; i++) {
    newLine(buffer, depth + 2);
    buffer.append(configs[i].toString());
}

newLine(buffer, depth + 1);
buffer.append("Buffer-Size: ");
newLine(buffer, depth + 2);
buffer.append(loader.getBufferSize());

newLine(buffer, depth + 1);
buffer.append("Code-Sources:");
appendCodeSources(buffer, 
                  depth, 
                  loader.getCodeSources(includeManifestCodeSources), 
                  loader);

newLine(buffer, depth + 1);
buffer.append("Native-Code-Sources:");
appendCodeSources(buffer, depth, loader.getNativeSources(), loader);


newLine(buffer, depth + 1);
buffer.append("Loaded-Packages: ");
// A failure to read loaded packages or classes is written into the dump instead of aborting it.
try {
    appendCollection(buffer, depth, ClassLoaderQuery.getLoadedPackages(loader).keySet());
}
catch (Exception e){
    buffer.append("Cannot access. Caught " + e.toString());
}

newLine(buffer, depth + 1);
buffer.append("Loaded-Classes: ");
try {
    appendCollection(buffer, depth, ClassLoaderQuery.getLoadedClasses(loader));
}
catch (Exception e){
    buffer.append("Cannot access. Caught " + e.toString());
}

newLine(buffer, depth + 1);
buffer.append("Children:");

PolicyClassLoader[] children = loader.getChildren();
for(int i = 0; i < children.length; i++) {
    PolicyClassLoader child = children[i];
    appendLoaderInfo(buffer, child, depth + 3, includeManifestCodeSources);
}

}


/**
 * Entries are numbered from 1, whereas appendCodeSources numbers from 0.
 */
private static void appendCollection(StringBuffer buffer, int depth, Collection c){
int index = 0;
for(Iterator iterator = c.iterator(); iterator.hasNext();) {
    Object o = iterator.next();
    newLine(buffer, depth + 2);
    buffer.append(++index).append(". ").append(o.toString());
}
}


/**
 * Append a textual list of the contents of <tt>sources<tt> to the specified
 * <tt>StringBuffer</tt> at the specified <tt>depth</tt>.
 */
private static void appendCodeSources(
                                  StringBuffer buffer, 
                                  int depth, 
                                  SharedCodeSource[] sources, 
                                  PolicyClassLoader loader) {
buffer.append(" (# of subscribers) '-' = closed, '+' = open, '*' = suspended, '!' = orphaned");
for(int i = 0; i < sources.length; i++){
    SharedCodeSource source = sources[i];
    SubscriberSet subscribers = source.getSubscribers();
    newLine(buffer, depth + 2);
    // getState() must return 0 (created) to 4 (orphaned), or indexing CODE_SOURCE_STATES throws
    // ArrayIndexOutOfBoundsException. Each entry reads, for example, "0. (2)+ " followed by the
    // path and its origins.
    buffer.append(i).append(". ").
           append('(').
           append(subscribers.getSubscriberCount()).
           append(')').
           append(CODE_SOURCE_STATES[source.getState()]).
           append(' ');
    String path = source.getLocation().getPath();
    SharedCodeSource.append(path, subscribers.getOriginsFor(loader), buffer);
}
}


/**
 * Append a line separator and the specified amount of indentation to the 
 * specified <tt>StringBuffer</tt>.
 */
private static void newLine(StringBuffer buffer, int depth){
buffer.append(EOL);
// The loop runs depth+1 times, so even depth 0 indents by four spaces.
for(; depth >= 0; depth--){
    buffer.append("    ");
}
}




/**
 * Listener which logs code-source lifecycle transitions.
 */
private static class SourceListener
    implements CodeSourceListener {

public void codeSourceCreated(
                          SharedCodeSource codeSource, 
                          ConfigurationOrigin origin) {

    logger.log(Level.INFO, "Code-source created: " + 
                       codeSource.getLocation().getPath() + 
                       "(from " + origin + ").");
}

public void codeSourceStateChanged(SharedCodeSource codeSource, int newState) {
    String state = SharedCodeSource.getStateName(newState);
    logger.log(Level.INFO, 
                       "Code-source " + state + ": " + codeSource + ".");
}

public void codeSourceExtensionDependencySatisfied(
                                      ExtensionDeclaration dependency,
                                      ExtensionDeclaration satisfiedBy,
                                      PolicyClassLoader importedLoader) {

    StringBuffer buf = new StringBuffer();
    buf.append("Code-source extension dependency satisfied: ");
    buf.append(dependency.getCodeSource()).append(EOL);
    buf.append("\t   Dependency: ").
        append(dependency.toString(false));
    buf.append(EOL).
        append("\t Satisfied by: ").
        append(satisfiedBy.toString());
    // The auto-import line appears only when a loader was imported to satisfy the dependency.
    if (importedLoader != null){
        buf.append(EOL).
            append("\tAuto-imported: ").
            append(importedLoader.getUniqueName());
    }
    logger.log(Level.INFO, buf.toString());
}

public void codeSourceExtensionDependencyNotSatisfied(ExtensionDeclaration dependency, int reason) {

    StringBuffer buf = new StringBuffer();
    buf.append("Code-source extension dependency NOT satisfied: ");
    buf.append(dependency.getCodeSource()).append(EOL);
    buf.append("\t   Dependency: ").
        append(dependency.toString(false));
    buf.append(EOL).
        append("\t       Reason: ").
        append(ExtensionDependencyQuery.getCompatibilityString(reason));
    logger.log(Level.INFO, buf.toString());  
}

public void codeSourceManifestProcessed(
                             SharedCodeSource codeSource, 
                             Manifest manifest) {

    String message;
    if (manifest == null) {
        message = "No manifest.";
    }
    else {
        StringBuffer buf = null;

        // Only Class-Path, Extension-Name and Extension-List are reported, each only when present.
        // A manifest with none of them yields "No relevant entries.".
        File[] classPath = codeSource.getClassPathDependencies();
        if (classPath != null){
            buf = new StringBuffer();
            buf.append(EOL).append("\tClass-Path: ").
                append(ArrayUtils.toString(classPath));
        }

        ExtensionDeclaration info = codeSource.getExtensionDeclaration();
        if (info != null){
            if (buf == null){
                buf = new StringBuffer();
            }
            buf.append(EOL).append("\tExtension-Name: ").
                append(ArrayUtils.toString(info));
        }

        ExtensionDeclaration[] list = codeSource.getExtensionDependencies();
        if (list != null){
            if (buf == null){
                buf = new StringBuffer();
            }
            buf.append(EOL).append("\tExtension-List: ").
                append(ArrayUtils.toString(list));
        }

        if (buf != null){
            message = buf.toString();
        }
        else{
            message = "No relevant entries.";
        }
    }
    logger.log(Level.INFO, 
                          "Code-source manifest processed: " + codeSource +
                          ": " + message);
    }

public void codeSourceDestroyed(URL codeSourceLocation) {
    logger.log(Level.INFO, 
                       "Code-source destroyed: " + codeSourceLocation + ".");
    }
}




/**
 * Listener which logs resource search events.
 */
private static class ResourceListener implements ResourceSearchListener {

private Filter filter;

public ResourceListener (Filter filter){
    this.filter = filter;
}


public void resourceFound(
                         String resourcePath, 
                         PolicyClassLoader loader, 
                         SharedCodeSource codeSource) {
if (filter.matchesResourcePath(resourcePath, loader)){
    logger.log(Level.INFO, 
                       "Resource found: " +  resourcePath + ". Loader: " +
                       loader.getUniqueName() + ". Source: " + codeSource);
}
}

public void resourceNotFound(
				String resourcePath, 
				PolicyClassLoader loader){
if (filter.matchesResourcePath(resourcePath, loader)){
    logger.log(Level.INFO, 
                       "Resource not found: " +  resourcePath + ". Loader: " +
                       loader.getUniqueName());
}
}

}




/**
 * Listener which logs class search events.
 */
private static class ClassListener implements ClassSearchListener {

private Filter filter;

public ClassListener(Filter filter) {
    this.filter = filter;
}

public void classDefined(
                        Class theClass, 
                        PolicyClassLoader loader, 
                        SharedCodeSource codeSource) {
if (filter.matchesClassName(theClass.getName(), loader)){
  logger.log(Level.INFO, 
                       "Class defined: " +  theClass.getName() + ". Loader: " +
                       loader.getUniqueName() + ". Source: " + codeSource);
}
}

public void classFound(Class theClass, PolicyClassLoader loader){
if (filter.matchesClassName(theClass.getName(), loader)){
    // The code-source description is looked up only after the filter has matched.
    String source = ClassLoaderQuery.getCodeSourceDescriptionFor(theClass);
    logger.log(Level.INFO, 
                       "Class found: " +  theClass.getName() + ". Loader: " +
                       loader.getUniqueName() + ". Source: " + source);
}
}

public void classNotFound(String className, PolicyClassLoader loader){
if (filter.matchesClassName(className, loader)){
    logger.log(Level.INFO, 
                       "Class not found: " +  className + ". Loader:" +
                       loader.getUniqueName());
}
}

}




/**
 * Listener which logs lifecycle changes of a loader.
 */
private static class LoaderListener implements LoaderLifeCycleListener {


public void loaderCreated(PolicyClassLoader loader) {
    logger.log(Level.INFO, 
                       "ClassLoader created: " + loader.getUniqueName());
}

public void loaderCommitted(PolicyClassLoader loader) {
    logger.log(Level.INFO, 
                       "ClassLoader committed: " + loader.getUniqueName());
}

public void loaderDestroyed(String loaderName) {
    logger.log(Level.INFO, 
                       "ClassLoader destroyed: " + loaderName);
}

}

private static class Filter {

    //Used for exact-match filtering
    private HashSet names;

    //Used for exact-match loader name filtering
    private HashSet loaderNames;

    //Used for prefix filtering
    private ArrayList prefixNames;

    private boolean filter;
    
    Filter(HashSet nameFilters, ArrayList packageFilters, 
                                     HashSet loaderNameFilters) {
        names = nameFilters;
        prefixNames = packageFilters;
        loaderNames = loaderNameFilters;
        // The filter is active if any of the three sets is non-null. An empty but non-null set
        // still activates it, yet matches nothing by itself. With all three null, every event
        // matches.
        filter = (nameFilters != null || loaderNameFilters != null || packageFilters != null);
    }

    private boolean matchPrefix(String key) {
        int count = prefixNames.size();
        for (int i = 0; i < count; i++) {
            String prefix = (String)prefixNames.get(i);
            if (key.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The criteria are combined as a union: a match on exact name, package prefix or loader name
     * is enough.
     */
    boolean matchesClassName(String className, PolicyClassLoader loader) {
        if (!filter) {
            return true;
        }
        if (names != null && names.contains(className)) {
            return true;
        }
        if (prefixNames != null) {
            String packageName;
            // The package is the text before the last dot. A class in the default package has
            // package "" and matches only an empty prefix filter.
            int lastDot = className.lastIndexOf('.');
            if (lastDot >= 0){
                packageName = className.substring(0, lastDot);
            }
            else {
                packageName = "";
            }
            if (matchPrefix(packageName)) {
                return true;
            }
        }
        // Loader filters compare getName(), not the getUniqueName() used in the log text.
        if (loaderNames != null && loaderNames.contains(loader.getName())) {
            return true;
        }
        return false;
    }

    boolean matchesResourcePath(String resourcePath, PolicyClassLoader loader) {
        if (!filter) {
            return true;
        }
        if (names != null && names.contains(resourcePath)) {
            return true;
        }
        // Unlike class names, resource paths are compared whole against the prefixes.
        if (prefixNames != null && matchPrefix(resourcePath)) {
            return true;
        }
        if (loaderNames != null && loaderNames.contains(loader.getName())) {
            return true;
        }
        return false;
    }
}

}
