package oracle.oc4j.loader.boot;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;

import oracle.oc4j.loader.ClassLoaderQuery;
import oracle.oc4j.loader.ConfigurationOrigin;
import oracle.oc4j.loader.ConfigurationPolicy;
import oracle.oc4j.loader.ConfigurationType;
import oracle.oc4j.loader.JVMSearchPolicy;
import oracle.oc4j.loader.MappedSearchPolicy;
import oracle.oc4j.loader.PolicyClassLoader;
import oracle.oc4j.loader.SearchPolicy;
import oracle.oc4j.loader.SearchSequence;
import oracle.oc4j.loader.SharedCodeSourceURL;
import oracle.oc4j.loader.util.ClassLoadLogger;
import oracle.oc4j.util.VersionNumber;

/**
 * Static manager that initializes the OC4J classloading system and invokes
 * the application main class. The bootstrap process has the following steps.
 *
 * <ol><li>
 * A <code>BootConfiguration</code> object is created from the command line.
 * </li><li>
 * The jre.bootstrap and jre.extension PolicyClassLoaders are created and
 * the JRE code sources from the sun.boot.class.path, java.library.path and
 * java.ext.dirs system properties are added to them.
 * </li><li>
 * The configuration is parsed and, if requested, the system class loader
 * is replaced.
 * </li></ol>
 */
public class BootStrap
{
	/**
	 * The time at the start of the bootstrap.
	 */
	public static final long BOOT_START_TIME = System.currentTimeMillis();

	/**
	 * If true, the oc4j loader is installed as the system loader when the
	 * system loader is replaced; otherwise the api loader is used.
	 */
	public static final boolean SET_OC4J_AS_SYSTEM_LOADER = getBooleanProperty("set.oc4j.as.system.loader", true);

	/**
	 * If true, this instance was asked to replace the system loader.
	 */
	private static boolean replaceSystemLoader = true;

	/**
	 * This is the PolicyClassLoader that loads the JRE bootstrap code sources.
	 */
	private static PolicyClassLoader bootLoader;

	/**
	 * This is the PolicyClassLoader that loads the JRE extensions.
	 */
	private static PolicyClassLoader extensionLoader;

	/**
	 * This is the PolicyClassLoader created over the JVM system class loader.
	 */
	private static PolicyClassLoader apiLoader;

	/**
	 * This is the active boot configuration.
	 */
	private static BootConfiguration config;

	/**
	 * This is the name of the configuration for the jre bootstrap loader.
	 */
	public static final String BOOT_CONFIG = "boot";

	/**
	 * This is the name of the configuration for the jre extension loader.
	 */
	public static final String EXTENSION_CONFIG = "extension";

	/**
	 * This is the name of the configuration for the system loader.
	 */
	public static final String SYSTEM_CONFIG = "system";

	/**
	 * This is the name of the configuration for the shared loader.
	 */
	public static final String SHARED_CONFIG = "shared";

	/**
	 * This is the name of the configuration for the main loader.
	 */
	public static final String MAIN_CONFIG = "main";

	/**
	 * Construct the bootstrap environment, commit the oc4j loader and then
	 * launch the OC4J application. Any failure is logged.
	 *
	 * @param args The command line essentially passed to the "java" virtual
	 *  machine.
	 */
	public static void main(final String[] args)
	{
		try
		{
			final MainClass main = createBootEnvironment(
				new BootConfiguration(args, true));
			// The oc4j loader is committed after the environment is built and before the main
			// class runs.
			ClassLoaderQuery.findLatestLoader(ClassLoaderQuery.OC4J_LOADER_NAME).commit();
			
			main.invoke();
		}
		catch (final Throwable err)
		{
			// Catching Throwable also logs an Error, such as the NoClassDefFoundError of a missing
			// class.
			ClassLoadLogger.logException("OC4J startup failed.", err, true);
		}
	}

	/**
	 * Allow code not using BootStrap but mimicking it to determine whether
	 * or not to use the same configurations.
	 *
	 * @return The name or full path to the boot configuration file, or
	 *  boot.xml if no configuration has been set.
	 */
	public static String getConfigurationOrigin()
	{
		if (config == null)
			return BootConfiguration.CONFIG_FILE_NAME;
		else
			return config.getOrigin();
	}

	/**
	 * Construct the boot environment and prepare to launch OC4J.
	 *
	 * @param config The configuration.
	 * @return The main class to invoke.
	 */
	public static MainClass createBootEnvironment(final BootConfiguration config)
		throws Exception
	{
		// Stored first, so getConfigurationOrigin returns this origin even if a later step throws.
		BootStrap.config = config;
		// Read before initLoaders, because populateLoaders consults replaceSystemLoader.
		replaceSystemLoader = config.shouldReplaceSystemLoader();

		SharedCodeSourceURL.register();

		final MainClass main = initLoaders(config);
		// The thread context loader is set only after every loader has been populated.
		main.setThreadContextLoader();
		
		return main;
	}
	
	/**
	 * Create the api loader if needed, enable auto-commit of the boot
	 * loaders and populate the loaders.
	 */
	private static synchronized MainClass initLoaders(
		final BootConfiguration config)
		throws Exception
	{
		// The api loader is created only while createInitialLoaders has not yet run. Otherwise
		// apiLoader keeps whatever value it already had.
		if (bootLoader == null)
			apiLoader = new PolicyClassLoader(ClassLoader.getSystemClassLoader());

		// Auto-commit of the boot loaders is switched on before any code source is added.
		ConfigurationPolicy.setAutoCommitBootLoaders(true);
		return populateLoaders(config);
	}

	/**
	 * Replace the system classloader. Note that this method can throw one or
	 * more exceptions. It is indication that the bootstrap process has lost
	 * integrity. Exception is thrown to the caller so that this fact can be
	 * highlighted, and there is no point to continue processing.  
	 *
	 * @throws IllegalAccessException
	 * @throws NoSuchFieldException
	 */
	private static void setSystemClassLoader()
		throws Exception
	{
		// Only an exact PolicyClassLoader class matches, not a subclass. If the system loader
		// already has that class, nothing is replaced, so a second call changes nothing.
		if (ClassLoader.getSystemClassLoader().getClass() ==
			PolicyClassLoader.class)
			return;

		// The api loader is looked up even when the oc4j loader replaces it on the next line.
		ClassLoader newLoader = ClassLoaderQuery.findLatestLoader(ClassLoaderQuery.API_LOADER_NAME);

		if (SET_OC4J_AS_SYSTEM_LOADER)
			newLoader = ClassLoaderQuery.findLatestLoader(ClassLoaderQuery.OC4J_LOADER_NAME);
		
		try
		{
			// The scl and sclSet fields are set together while holding
			// the ClassLoader class lock.
			synchronized(ClassLoader.class)
			{
				final Field sclField = ClassLoader.class.getDeclaredField("scl");
				sclField.setAccessible(true);
				// The loader is stored before the flag is raised, so within this block sclSet
				// never reads true while scl still holds the previous loader.
				sclField.set(null, newLoader);

				final Field sclSetField = ClassLoader.class.getDeclaredField("sclSet");
				sclSetField.setAccessible(true);
				sclSetField.setBoolean(null, true);
			}
		} 
		catch (final NoSuchFieldException nse)
		{
			// These are private VM fields, which are not guaranteed to exist.
			ClassLoadLogger.log(Level.SEVERE, "loader.replace",
				PolicyClassLoader.class.getName());
			// Logged and rethrown, so a missing field ends the bootstrap through the catch in main
			// instead of leaving a half-replaced system loader.
			throw nse;
		}
	}
	
	/**
	 * Create the JRE bootstrap loader and the JRE extension loader. The
	 * jre.bootstrap loader has no parent and is the parent of the
	 * jre.extension loader. If the system loader is to be replaced, the
	 * original JRE loaders are cleaned up.
	 *
	 * @param originalSystemLoader The loader that loaded this class.
	 * @return The jre.extension loader.
	 * @throws IllegalStateException if the loaders were already created or
	 *  the given loader is not the loader of this class.
	 */
	public static synchronized PolicyClassLoader createInitialLoaders(
		final ClassLoader originalSystemLoader)
		throws IllegalAccessException, NoSuchFieldException
	{
		// bootLoader is assigned only in this method, so a non-null value means the JRE loaders
		// already exist.
		if (bootLoader != null)
			throw new IllegalStateException("Attempted to create jre.extension more than once.");

		// Only the loader that defined BootStrap is accepted, because its parent chain is taken to
		// be the original JRE extension and bootstrap loaders.
		if (originalSystemLoader != BootStrap.class.getClassLoader())
			throw new IllegalStateException(
				"Expected loader " + BootStrap.class.getClassLoader() + ", got " +
					originalSystemLoader);

		final ClassLoader origExtLoader = originalSystemLoader.getParent();
		// The given loader must have a parent. A null parent here throws NullPointerException.
		final ClassLoader origBootLoader = origExtLoader.getParent();

		// A non-null grandparent is logged but does not stop the bootstrap. jre.bootstrap is still
		// created with no parent.
		if (origBootLoader != null)
			ClassLoadLogger.log(Level.SEVERE, 
				"The original JRE extension loader has a non-null parent. " + 
					"This instance is being ignored:\n         " + 
					origBootLoader.getClass().getName() + "(" + origBootLoader + ")");

		final String javaHome = getProperty("java.home");
		final VersionNumber jreVersion = new VersionNumber(getProperty("java.version"));

		// jre.bootstrap carries the JRE version when java.version parses. Otherwise it falls back
		// to VersionNumber.ZERO, which jre.extension always uses.
		bootLoader = new PolicyClassLoader(ClassLoaderQuery.ROOT_LOADER_NAME, 
			jreVersion.isValid() ? jreVersion : VersionNumber.ZERO, null,
			createOriginFor(BOOT_CONFIG, javaHome), 
			getConfigurationPolicyFor(BOOT_CONFIG), 
			createSearchPolicyFor(BOOT_CONFIG));

		extensionLoader = new PolicyClassLoader(ClassLoaderQuery.EXTENSION_LOADER_NAME, 
			VersionNumber.ZERO, bootLoader, createOriginFor(EXTENSION_CONFIG, javaHome),
			getConfigurationPolicyFor(EXTENSION_CONFIG), 
			createSearchPolicyFor(EXTENSION_CONFIG));

    // replaceSystemLoader starts as true and is overwritten in createBootEnvironment. A call made
    // before that uses true.
    if (replaceSystemLoader)
      cleanUpJRELoaders(originalSystemLoader);
    
		return extensionLoader;
	}

	/**
	 * Populate the loader space. This is done in two steps, first with the
	 * JRE code sources, and then for the loaders specified in the
	 * configuration.
	 *
	 * @throws IOException
	 */
	private static MainClass populateLoaders(final BootConfiguration config)
		throws Exception
	{
		// JRE code sources go in before the configuration is parsed, so the loaders defined by
		// parse already see the populated JRE loaders.
		addBootCodeSources(bootLoader);
		addExtensionCodeSources(extensionLoader);
		final MainClass result = config.parse(); 

    // The system loader is replaced only after parse, so the loaders it looks up by name reflect
    // the parsed configuration.
    if (replaceSystemLoader)
		  setSystemClassLoader();
      
		return result;
	}

	/**
	 * Load the JRE bootstrap code sources into the PCL: the
	 * sun.boot.class.path elements as code sources and the
	 * java.library.path elements as native code sources.
	 *
	 * @param loader The PCL to load.
	 * @throws IOException if a code source cannot be added.
	 */
	private static void addBootCodeSources(final PolicyClassLoader loader)
		throws IOException
	{
		final ConfigurationOrigin sunBootOrigin = new ConfigurationOrigin(
			ConfigurationType.JRE_BOOT_SUN_BOOT_CLASS_PATH_PROPERTY, "sun.boot.class.path");
		// Class path elements are ordinary code sources, while java.library.path elements are
		// native code sources.
		addCodeSourcesForProperty(loader, sunBootOrigin, false);
		
		final ConfigurationOrigin javaLibOrigin = new ConfigurationOrigin(
			ConfigurationType.JRE_BOOT_JAVA_LIBRARY_PATH_PROPERTY, "java.library.path");
		addCodeSourcesForProperty(loader, javaLibOrigin, true);
	}

	/**
	 * Load the JRE extension code sources into the PECL. Each directory in
	 * java.ext.dirs is added as a native code source, and each entry in
	 * those directories is added as a code source.
	 *
	 * @param loader The PECL to load.
	 * @throws IOException if a code source cannot be added or a canonical
	 *  path cannot be resolved.
	 */
	private static void addExtensionCodeSources(final PolicyClassLoader loader)
		throws IOException
	{
		final ConfigurationOrigin origin = new ConfigurationOrigin(
			ConfigurationType.JRE_EXTENSION_JAVA_EXT_DIRS_PROPERTY, "java.ext.dirs");
		// Each java.ext.dirs directory becomes a native code source, and its entries become
		// ordinary code sources. For example, /jre/lib/ext holding a.jar yields the native source
		// /jre/lib/ext and the code source for a.jar.
		final List extensionDirs = addCodeSourcesForProperty(loader, origin, true);
		final ArrayList paths = new ArrayList();
		addFilePaths(extensionDirs, paths);
		addCodeSources(loader, paths, origin, false);
	}

	/**
	 * Process the code sources for one VM property.
	 *
	 * @param loader The loader to add the code sources to.
	 * @param origin The origin, naming the property, e.g. sun.boot.class.path.
	 * @param isNativeCode Whether we should treat the elements as containing
	 *  native code resources.
	 * @return The list of paths found.
	 * @throws IOException if a code source cannot be added.
	 */
	private static List addCodeSourcesForProperty(final PolicyClassLoader loader,
		final ConfigurationOrigin origin, final boolean isNativeCode)
		throws IOException
	{
		final List paths = getPathsFromProperty(origin.getOrigin());
		addCodeSources(loader, paths, origin, isNativeCode);
		return paths;
	}

	/**
	 * Add each path as a code source to the loader.
	 *
	 * @param loader The loader to add the code sources to.
	 * @param paths The list of paths.
	 * @param origin The origin of the paths.
	 * @param isNativeCode Whether we should treat the elements as containing
	 *  native code resources.
	 * @throws IOException if a code source cannot be added.
	 */
	private static void addCodeSources(final PolicyClassLoader loader,
		final List paths, final ConfigurationOrigin origin, final boolean isNativeCode)
		throws IOException
	{
		final Iterator iterator = paths.iterator();

		while (iterator.hasNext())
		{
			// Normalize backslash separators to forward slashes.
			final String path = ((String)iterator.next()).replace('\\', '/');
			if (isNativeCode)
				loader.addNativeCodeSource(path, origin);
			else
				loader.addCodeSource(path, origin);
		}
	}

	/**
	 * Get path elements from a property.
	 *
	 * @param propertyName The name of the property.
	 * @return The list of elements.
	 */
	private static List getPathsFromProperty(final String propertyName)
	{
		final ArrayList list = new ArrayList();
		final String path = getProperty(propertyName);

		if (path != null)
		{
			// Empty tokens are skipped, so "a::b" gives [a, b]. An unset property gives an empty
			// list.
			final StringTokenizer st = new StringTokenizer(path, File.pathSeparator);

			while (st.hasMoreTokens())
				list.add(st.nextToken());
		}

		return list;
	}

	/**
	 * Add the canonical path of every entry in the given directories.
	 *
	 * @param dirs The list of directory names.
	 * @param paths The list the canonical paths are added to.
	 * @throws IOException if a canonical path cannot be resolved.
	 */
	private static void addFilePaths(final List dirs, final List paths)
		throws IOException
	{
		final Iterator iterator = dirs.iterator();

		while (iterator.hasNext())
		{
			// Set the pointer to the current path element.
			final File dir = new File((String)iterator.next());

			// Skip elements that are not readable directories.
			final String [] files = dir.list();

			// dir.list returns null when the directory is missing or is not a directory.
			if (files == null)
				continue;

			for (int j = 0; j < files.length; j++)
			{
				// Put each directory element on the list of codesources.
				final File file = new File(dir, files[j]);
				// A failure to resolve any entry aborts the whole extension scan with IOException.
				paths.add(file.getCanonicalPath());
			}
		}
	}

	/**
	 * Fabricate the right type of origin from a configuration source.
	 *
	 * @param configurationName Boot, extension, system, shared, or main.
	 * @param origin The source name or code.
	 */
	public static ConfigurationOrigin createOriginFor(
		final String configurationName, final String origin)
	{
		// Names are compared case-sensitively. An unknown name returns null, and a null name
		// throws NullPointerException.
		if (configurationName.equals(BOOT_CONFIG))
			return new ConfigurationOrigin(ConfigurationType.JRE_BOOT_LOADER, origin);
		else if (configurationName.equals(EXTENSION_CONFIG))
			return new ConfigurationOrigin(ConfigurationType.JRE_EXTENSION_LOADER, origin);
		else if (configurationName.equals(SYSTEM_CONFIG))
			return new ConfigurationOrigin(ConfigurationType.BOOT_SYSTEM_CLASS_LOADER_ELEMENT, origin);
		else if (configurationName.equals(SHARED_CONFIG))
			return new ConfigurationOrigin(ConfigurationType.BOOT_SHARED_CLASS_LOADER_ELEMENT, origin);
		else if (configurationName.equals(MAIN_CONFIG))
			return new ConfigurationOrigin(ConfigurationType.BOOT_MAIN_CLASS_LOADER_ELEMENT, origin);
		else
			return null;
	}

	/**
	 * Fabricate the right type of search policy for a configuration
	 * element source.
	 *
	 * @param configurationName Boot, extension, system, shared, or main.
	 */
	public static SearchPolicy createSearchPolicyFor(
		final String configurationName)
		throws IllegalAccessException, NoSuchFieldException
	{
		// An unknown name returns null. Boot gets a fresh JVMSearchPolicy on each call, while the
		// other names share static policies.
		if (configurationName.equals(BOOT_CONFIG))
			return new JVMSearchPolicy();
		else if (configurationName.equals(EXTENSION_CONFIG))
			return SearchPolicy.STANDARD;
		else if (configurationName.equals(SYSTEM_CONFIG))
			return SearchSequence.STANDARD;
		else if (configurationName.equals(SHARED_CONFIG))
			return SearchSequence.STANDARD;
		else if (configurationName.equals(MAIN_CONFIG))
			return createMainSearchPolicy();
		else
			return null;
	}

	/**
	 * Get the right configuration policy for a configuration
	 * element source.
	 *
	 * @param configurationName Boot, extension, system, shared, or main.
	 */
	public static ConfigurationPolicy getConfigurationPolicyFor(
		final String configurationName)
	{
		// An unknown name returns null.
		if (configurationName.equals(BOOT_CONFIG))
			return ConfigurationPolicy.JRE_BOOT;
		else if (configurationName.equals(EXTENSION_CONFIG))
			return ConfigurationPolicy.JRE_EXTENSION;
		else if (configurationName.equals(SYSTEM_CONFIG))
			return ConfigurationPolicy.API;
		else if (configurationName.equals(SHARED_CONFIG))
			return ConfigurationPolicy.SHARED;
		else if (configurationName.equals(MAIN_CONFIG))
			return ConfigurationPolicy.MAIN;
		else
			return null;
	}

	/**
	 * Get the search policy for the main application loader. The parent is
	 * always asked.
	 */
	private static SearchPolicy createMainSearchPolicy()
		throws IllegalAccessException, NoSuchFieldException
	{
		final HashMap map = new HashMap();

		// Classes of this package are excluded from the map.
		String packageName = BootStrap.class.getPackage().getName();
		
		// Map the classes already loaded by the loader of this class so that
		// they are found instead of being loaded again.
		final List loadedClasses = ClassLoaderQuery.getLoadedClasses(
				BootStrap.class.getClassLoader());
		final Iterator iterator = loadedClasses.iterator();
		
		while (iterator.hasNext())
		{
			final Class clz = (Class)iterator.next();
			final String className = clz.getName();
			
			// startsWith also drops names that merely share the prefix. For
			// "oracle.oc4j.loader.boot", a class named oracle.oc4j.loader.bootx.A would be left
			// out as well.
			if (!className.startsWith(packageName))
				map.put(className, clz);
		}
		
		// The map is consulted last, after the loaded-class check, the parent, imports and local
		// code sources.
		return new SearchSequence("OC4J", 
			new SearchPolicy [] {SearchPolicy.FIND_LOADED_CLASS,
				SearchPolicy.ASK_PARENT,
				SearchPolicy.CHECK_IMPORTS,
				SearchPolicy.FIND_LOCAL,
				new MappedSearchPolicy(map)});
	}

  /**
   * Determine whether a system property is true or false value. An empty
   * value counts as true.
   *
   * @param key The keyword to look up. It is looked up exactly once.
   * @param defaultValue The value to use if the keyword is not present.
   * @return The resultant value.
   */
  public static boolean getBooleanProperty(final String key, final boolean defaultValue)
  {
    final String value = getProperty(key);
		// An empty value and any case of "true" count as true, so "TRUE" gives true and "yes"
		// gives false. The default applies only when the property is absent.
		if (value == null)
			return defaultValue;
		else
	  	return value.equals("") || value.equalsIgnoreCase("true");
	}

  /**
   * Get a system property, given a default.
   *
   * @param key The property key.
   * @param defaultValue The value to return if the key is not found.
   * @return The value of the property, or the default if it is not set.
   */
  public static String getProperty(final String key, final String defaultValue)
  {
    String result = getProperty(key);
		if (result == null)
	  	result = defaultValue;

    return result;
  }

  /**
   * Get a system property.
   *
   * @param key The property key.
   * @return The value of the property, or null if it is not set.
   */
  public static String getProperty(final String key)
  {
    return System.getProperty(key);
  }
  
  /**
   * Release the original JRE loaders by clearing the ucp field of the
   * original extension loader and the parent field of the original
   * system loader.
   *
   * @param systemLoader The system classloader we have now.
   */
  private static void cleanUpJRELoaders(final ClassLoader systemLoader)
    throws IllegalAccessException
  {
    try
    {
      final Field ucpField = URLClassLoader.class.getDeclaredField("ucp");
      ucpField.setAccessible(true);
      // The ucp field is cleared on the parent of the given loader, reached through its parent
      // field. This step must stay ahead of the parent reset below, which sets that field to null.
      ucpField.set(systemLoader.getParent(), null);
    } catch (final NoSuchFieldException | java.lang.reflect.InaccessibleObjectException nse)
    {
      // Log a warning and continue.
      ClassLoadLogger.log(Level.WARNING, 
          "BootStrap: Unable to free 'ucp' field. Ignoring.");
    }
    
    // Set the parent pointer to null.
    try
    {
      final Field parentField = ClassLoader.class.getDeclaredField("parent");
      parentField.setAccessible(true);
      parentField.set(systemLoader, null);
    } catch (final NoSuchFieldException nse)
    {
      // Log a warning and continue.
      ClassLoadLogger.log(Level.WARNING, 
          "BootStrap: Unable to free 'parent' field. Ignoring.");
    }
  }
  
  /**
   * Return whether this installation can throw
   * java.lang.NoClassDefFoundError.
   *
   * @return Always true.
   */
  public static boolean canThrowNoClassDefFoundError()
  {
    return true;
  }
}
