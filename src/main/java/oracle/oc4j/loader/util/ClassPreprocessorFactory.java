package oracle.oc4j.loader.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.StringTokenizer;

import oracle.oc4j.loader.ClassLoaderQuery;
import oracle.oc4j.loader.PolicyClassLoader;
import oracle.oc4j.loader.SearchPolicy;
import oracle.oc4j.loader.boot.BootStrap;
import oracle.oc4j.util.ClassPreprocessor;

/**
 *  Factory for specified or default class preprocessors.
 *
 */
public abstract class ClassPreprocessorFactory
{
  public static String SYSTEM_PROPERTY_NAME = 
    "oracle.oc4j.system.class.preprocessor";

  private static String PROPERTY_RESOURCE_PREFIX = "META-INF/services/";
  /**
   * Defaults to true; when false, create() always returns null.
   */
  private static final boolean shouldCreate = BootStrap.getBooleanProperty(
    "oracle.oc4j.allow.local.class.preprocessor", true);
  private static boolean      systemInitialized;
  private static Class[]      systemProcessorClasses;


  /**
   *  Returns a class preprocessor initialized according to the rules 
   *  implemented in getClassesFromProperty(String, PolicyClassLoader),
   *  or null if creation is disabled, no classes are specified or the
   *  preprocessor could not be created.
   *
   *  @param  ownerLoader   commit-ordered PolicyClassLoader that will own 
   *                        the preprocessor 
   *
   *  @see  #getClassesFromProperty(String, PolicyClassLoader)
   */
  public static ClassPreprocessor create (PolicyClassLoader ownerLoader)
  {
    if (shouldCreate)
      try
      {
        // Null means that no preprocessor is configured for this loader.
        Class[]         processorClasses = getProcessorClasses(ownerLoader);

        return processorClasses == null ? null : createInstanceFor(
          processorClasses, ownerLoader);
      }
      catch (Exception e)
      {
        // Any failure, including a class that cannot be loaded or instantiated, is logged without
        // a stack and gives no preprocessor.
        ClassLoadLogger.logException("Could not create preprocessor.", e, false);
        return null;
      }
    else
      return null;
  }


  /**
   *  Specifies whether the system preprocessor classes have been
   *  initialized.
   *
   *  @param  systemInitialized  true if already initialized
   */
  public static void setSystemInitialized (boolean systemInitialized)
  {
    ClassPreprocessorFactory.systemInitialized = systemInitialized;
  }


  /**
   *  Returns the specified processor classes.  If no application
   *  preprocessor has been explicitly specified, the system preprocessor 
   *  is returned instead.  Returns null if no classes are specified.
   *
   *  @see  #getClassesFromProperty(String, PolicyClassLoader)
   */
  private static Class[] getProcessorClasses (PolicyClassLoader ownerLoader)
    throws Exception
  {
    if (ownerLoader.isApplicationLoader())
    {
      //  Class preprocessors are specified for each application as the 
      //  "oracle.oc4j.class.preprocessor" property, read through its own loader.

      Class[]         applicationProcessorClasses = getClassesFromProperty(
        "oracle.oc4j.class.preprocessor", ownerLoader);
      // An application with no preprocessor of its own falls back to the system classes, which may
      // still be null.
      if (applicationProcessorClasses == null)
        return systemProcessorClasses;
      else
        return applicationProcessorClasses;
    }
    else
    {
      if (!systemInitialized)
      {
        String name = ownerLoader.getName();
  
        // The system classes must be read first through the loader named "oc4j"; any other
        // non-application loader that arrives first fails this assertion.
        ClassLoadAsserts.assertTrue(name.equals(ClassLoaderQuery.OC4J_LOADER_NAME), "loader.commit.order", 
          name);
        systemProcessorClasses = getClassesFromProperty(SYSTEM_PROPERTY_NAME, 
          ownerLoader);
        systemInitialized = true;
      }
      return systemProcessorClasses;
    }
  }


  /**
   *  Returns an initialized class preprocessor for the specified classes,
   *  or null if no classes are specified.  A single class is instantiated
   *  directly; several classes are instantiated in order and combined
   *  into a ClassPreprocessorSequence.
   *
   *  @see  #getClassesFromProperty(String, PolicyClassLoader)
   */
  private static ClassPreprocessor createInstanceFor (Class[] processorClasses,
    PolicyClassLoader ownerLoader) throws Exception
  {
    if (processorClasses != null)
    {
      int         count = processorClasses.length;
      ClassPreprocessor result;

      // A single class needs no sequence wrapper. An empty property value gives zero classes and
      // an empty sequence, which returns class bytes unchanged.
      if (count == 1)
        result = (ClassPreprocessor) processorClasses[0].newInstance();
      else
      {
        ClassPreprocessor[] list = new ClassPreprocessor[count];
  
        for (int i = 0 ; i < count ; i++)
          list[i] = (ClassPreprocessor) processorClasses[i].newInstance();
  
        result = new ClassPreprocessorSequence(list, count);
      }
      // initialize() may return a different instance, and that instance is the one handed back.
      return result.initialize(ownerLoader);
    }
    return null;
  }


  /**
   *  Returns an array of classes specified by the property of the named
   *  line to be created as ClassPreprocessor instances.
   *  <p>
   *  The property is read from the property of the specified name (if the 
   *  property is defined as a system property for the VM), or the first
   *  line of a resource found locally in the loader by prefixing the
   *  property name by &quot;META-INF/services/&quot;.  The contents of the
   *  property are tokenized using the ':' and ';' delimiters, and each
   *  token is loaded as a class by the specified loader.
   *
   *  @param  property    property name
   *  @return             array of classes or null if no classes were 
   *                      specified
   *  @see    #create(PolicyClassLoader)
   */
  private static Class[] getClassesFromProperty (String property,
    PolicyClassLoader loader) throws ClassNotFoundException, IOException
  {
    Class[]         result = null;
    String          value = getProperty(property, loader);

    if (value != null)
    {
      //  Assume one or more class names delimited by ';' or ':'...

      StringTokenizer tokenizer = new StringTokenizer(value, ";:");
      // "a.B;c.D:e.F" gives three tokens and three classes, loaded by the owner loader in that
      // order. A class that cannot be found makes the whole call fail.
      int         count = tokenizer.countTokens();

      result = new Class[count];

      for (int i = 0 ; tokenizer.hasMoreTokens() ; i++)
        result[i] = loader.loadClass(tokenizer.nextToken());
    }
    return result;
  }


  /**
   *  Returns the contents of the named property or resource, depending
   *  on which is specified.
   *
   *  @param  property    property name
   *  @return             property value or null if none was found
   *  @see    #create(PolicyClassLoader)
   */
  private static String getProperty (String property, PolicyClassLoader loader)
    throws IOException
  {
    String          result = null;

    if (property != null)
    {
      //  First check to see if there is a property defined for the VM...

      result = BootStrap.getProperty(property);

      if (result == null)
      {
        //  Second, check to see if there is a configuration resource for
        //  the property in the loader itself.

        String      resource = PROPERTY_RESOURCE_PREFIX + property;
        // Only the loader's own resources are searched, so a resource visible through a parent
        // loader is not used.
        URL         url = SearchPolicy.FIND_LOCAL.getResource(resource, loader, 
                      false);
        if (url != null)
        {
          InputStream inputStream = url.openStream();
          BufferedReader reader = new BufferedReader(
            new InputStreamReader(inputStream, "UTF-8"));

          // Only the first line is read; an empty file gives null, which means no classes.
          result = reader.readLine();
          reader.close();
        }
      }
    }
    return result;
  }
}
