package oracle.oc4j.loader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.net.URL;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import oracle.oc4j.loader.util.ClassDependencies;
import oracle.oc4j.loader.util.ClassLoadTracing;
import oracle.oc4j.util.VersionNumber;

/**
 * This class represents a query manager capable of answering questions about
 * loaders; such questions as "what is the classpath of a loader?" "what loader
 * defined a particular Class?", "what loaders are defined in an application?",
 * etc.
 */
public abstract class ClassLoaderQuery {

    /**
     * Name for the single Root loader.
     */
    public static final String ROOT_LOADER_NAME      = "jre.bootstrap";
    
    /**
     * Name for the single Extensions loader, child of Root.
     */
    public static final String EXTENSION_LOADER_NAME = "jre.extension";

    /**
     * Name for the "api" loader.
     */
    public static final String API_LOADER_NAME	     = "api";

    /**
     * Name for the "oc4j" loader.
     */
    public static final String OC4J_LOADER_NAME	     = "oc4j";

    /**
     * Looked up on first use and cached. A null result is not cached, so calls before the root
     * loader is registered keep searching.
     */
    private static PolicyClassLoader rootLoader;
    /**
     * Reflective handles to private ClassLoader fields, resolved on first use and reused.
     */
    private static VarHandle packagesField;
    private static VarHandle classesField;

    /**
     * Returns the root (bootstrap) loader, looked up lazily by name.
     *
     * @return The root (bootstrap) loader.
     */
    public static PolicyClassLoader getRootLoader() {
	if(rootLoader == null)
	    rootLoader = findLatestLoader(ROOT_LOADER_NAME);
	return rootLoader;
    }
	
    /**
     * Returns the list of all registered loaders.
     *
     * @return The list of all registered loaders, as an Iterator.
     */
    public static Iterator getAllLoaders() {
	return PolicyClassLoaderSet.getAllLoaders().iterator();
    }

    /**
     * Returns the latest configuration of the named loader.
     *
     * @param name The unique, JLS, name of the desired loader.
     * @return A loader by that name; null is returned if no such 
     * loader was found.
     */
    public static PolicyClassLoader findLatestLoader(String name) {
	// Null for both bounds leaves the version range open on either side.
	return PolicyClassLoaderSet.find(name, null, null);
    }

    /**
     * Returns all configurations of the named loader.
     * Modules must not rely on a particular ordering of the returned loaders.
     * @param name The unique, JLS, name of the desired loader.
     * @return An array of all configurations of the named loader.
     */
    public static PolicyClassLoader[] findLoaders(String name) {
	return PolicyClassLoaderSet.findAll(name);
    }

    /**
     * Returns a configuration of the named loader falling into the
     * specified range.
     *
     * @param name      The unique, JLS, name of the desired loader.
     * @param minVersion The minimum version that the desired loader
     *			must fall into. Can be null.
     * @param maxVersion The maximum version that the desired loader
     *			must fall into. Can be null.
     * @return A loader by that name falling in the desired range; null is
     *		returned if no such loader was found.
     */
    public static PolicyClassLoader findLoader(String name,
					       VersionNumber minVersion, 
					       VersionNumber maxVersion) {
	return PolicyClassLoaderSet.find(name, minVersion, maxVersion);
    }

    /**
     * Returns a configuration of the named loader falling into the
     * specified range, that must be a shared loader.
     *
     * @param name      The unique, JLS, name of the desired loader.
     * @param minVersion The minimum version that the desired loader
     *			must have. Can be null.
     * @param maxVersion The maximum version that the desired loader
     *			must have. Can be null.
     * @return A shared loader by that name falling in the desired range; null is
     *		returned if no such loader was found or, the loader found
     *		was not shared.
     */
    public static PolicyClassLoader findSharedLoader(String name,
						     VersionNumber minVersion, 
						     VersionNumber maxVersion) {
	PolicyClassLoader result = PolicyClassLoaderSet.find(name, minVersion, maxVersion);
	// A loader that matches name and range but is not shared is reported as null, the same as no
	// match.
	if(result != null && !result.isSharedLoader())
	    result = null;
	return result;
    }

    /**
     * Returns the list of all registered codes sources.
     *
     * @return All registered code sources.
     */
    public static Iterator getAllCodeSources() {
	return SharedCodeSourceSet.getAllCodeSources().iterator();
    }

    /**
     * Returns the list of all declared extensions.
     *
     * @return The map of all declared extensions.
     */
    public static Map getAllExtensionDeclarations() {
	return ExtensionDeclaration.getDeclarations();
    }
	
    /**
     * Executes a method from this provider.
     *
     * @param parameters A particular signature of parameters for the method;
     * can be null.
     */
    public abstract Object execute(String[] parameters);

    //
    // Actual Implementation
    //
	
    /**
     * Returns all the class names that are outside
     * the boot and extension domains.
     *
     * @return The list of all externals class names, as a Set.
     */
    public static Set getExternalClassNames() {
	return ExternalsSearchPolicy.getExternalClassNames();
    }

    /**
     * Returns a representation of the loader hierarchy.
     *
     * @param includeManifestCodeSources
     *          <code>true</code> if manifest code sources are to be included
     *          in the resulting report.
     *
     * @return A textual representation of the loader hierarchy.
     */
    public static String getLoaderTreeAsString(boolean includeManifestCodeSources) throws Exception {
	return ClassLoadTracing.getLoaderTreeAsString(includeManifestCodeSources);
    }

    /**
     * Returns a human readable name that describes the code source for a given class.
     *
     * @param clz The class in question.
     *
     * @return A human readable String describing the code source of the given class.
     */
    public static String getFirstOriginDescriptionFor(Class clz) {
	// Stays "unknown" for a null class, a caught NullPointerException, or a class with a loader
	// but no code source.
	String result = "unknown";
	if(clz != null) {
	    try {
		// A null protection domain or a null location throws NullPointerException, which the catch
		// below turns into "unknown".
		CodeSource cs = clz.getProtectionDomain().getCodeSource();
		// No code source and no defining loader means a bootstrap class.
		if(cs == null) {
		    if(clz.getClassLoader() == null)
			result = "jre bootstrap"; // Fake the description
		}
		else {
		    // Only the path part of the location URL is used as the lookup key.
		    String path = cs.getLocation().getPath();
		    SharedCodeSource scs = SharedCodeSourceSet.find(path);
		    if(scs != null) {
			// Now try to find the loader for this class:
			PolicyClassLoader loader = getLoaderFor(clz);
			// A null origin makes toString throw; the catch below then leaves "unknown".
			result = getFirstOrigin(scs, loader).toString();
		    }
		    else {
			// The location is not registered as a shared code source, so the raw path is the
			// description.
			result = path;
		    }
		}
	    }
	    catch(NullPointerException n) {
		// Null context; cannot determine result:
	    }
	}
	return result;
    }

    /**
     * Returns the shared code source that defined a given Class.
     *
     * @param clz A Class.
     * @return The SharedCodeSource that defined this Class or, null if one could
     * not be found.
     */
    public static SharedCodeSource getCodeSourceFor(Class clz) {
	SharedCodeSource result = null;
	if(clz != null) {
	    try {
		CodeSource cs = clz.getProtectionDomain().getCodeSource();
		if(cs == null) {
		    result = null;
		}
		else {
		    String path = cs.getLocation().getPath();
		    result = SharedCodeSourceSet.find(path);
		}
	    }
	    catch(NullPointerException n) {
		// Null context; cannot determine result:
		result = null;
	    }
	}
	return result;
    }

    /**
     * Returns the location of the code source that defined a given Class.
     *
     * @param clz A Class.
     * @return The URL of the code source that defined this Class or, null if one could
     * not be found.
     */
    public static URL getCodeSourceLocationFor(Class clz) {
	URL result = null;
	if(clz != null) {
	    try {
		CodeSource cs = clz.getProtectionDomain().getCodeSource();
		if(cs == null) {
		    result = null;
		}
		else {
		    result = cs.getLocation();
		}
	    }
	    catch(NullPointerException n) {
		// Null context; cannot determine result:
		result = null;
	    }
	}
	return result;
    }

    /**
     * Returns the code source path that defined a given Class.
     *
     * @param clz A Class.
     * @return The code source path that defined this Class or unknown if one could not
     * be found.
     */
    public static String getCodeSourcePathFor(Class clz) {
	// Unlike the description methods, bootstrap classes also yield "unknown" here.
	String result = "unknown";
	if(clz != null) {
	    try {
		CodeSource cs = clz.getProtectionDomain().getCodeSource();
		if(cs == null) 
		    result = "unknown";
		else
		    result = cs.getLocation().getPath();
	    }
	    catch(NullPointerException n) {
		// Null context; cannot determine result:
		result = "unknown";
	    }
	}
	return result;
    }

    /**
     * Returns a human readable name that describes the code source for a given class.
     *
     * @param clz The class in question.
     *
     * @return A human readable String describing the code source of the given class.
     */
    public static String getCodeSourceDescriptionFor(Class clz) {
	String result = "unknown";
	if(clz != null) {
	    try {
		CodeSource cs = clz.getProtectionDomain().getCodeSource();
		if(cs == null) {
		    if(clz.getClassLoader() == null)
			result = "jre bootstrap"; // Fake the description
		}
		else {
		    String path = cs.getLocation().getPath();
		    SharedCodeSource scs = SharedCodeSourceSet.find(path);
		    // Describes the code source itself, not the origin through which this class's loader
		    // subscribed to it.
		    if(scs != null) 
			result = scs.toString();
		    else
			result = path;
		}
	    }
	    catch(NullPointerException n) {
		// Null context; cannot determine result:
	    }
	}
	return result;
    }

    /**
     * Returns the loader that defined a Class.
     * @param clz A Class.
     * @return The PolicyClassLoader that defined this Class, or null if the
     *	       defining loader is the bootstrap loader or not a PolicyClassLoader.
     */
    public static PolicyClassLoader getLoaderFor(Class clz) {
	// Stays null for bootstrap classes and for loaders that are not PolicyClassLoader instances.
	PolicyClassLoader result = null;
	if(clz != null) {
	    ClassLoader loader = clz.getClassLoader();
	    if(loader == null)
		loader = getRootLoader(); // surrogate for the bootstrap loader
	    else {
		try {
		    // A loader of any other type fails this cast and is reported as null.
		    result = (PolicyClassLoader) loader;
		}
		catch(ClassCastException cc) {
		    // Not a PolicyClassLoader
		    result = null;
		}
	    }
	}
	return result;
    }

    /**
     * Checks whether a loader is an ancestor of (or the same as) another loader.
     *
     * @param potentialAncestor the loader that should be the ancestore to the loader.
     * @param loader the loader whose ancestry is being checked.
     * @return true if and only if potentialAncestor is a true ancestor.
     */
    public static boolean isAncestor(ClassLoader potentialAncestor, ClassLoader loader) {
       // The walk starts at the loader itself, so a loader counts as its own ancestor. A null
       // potentialAncestor never matches because the loop stops on null, so the bootstrap loader
       // is never reported.
       ClassLoader current = loader;
       while(current != null) {
           if(current == potentialAncestor)
               return true;
           current = current.getParent();
       }
       return false;
    }

    /**
     * Returns the description of the loader that defined a class.
     *
     * @param clz A Class.
     * @return The unique name of the PolicyClassLoader that defined this Class,
     * or a string representation of the non-OC4J class loader.
     */
    public static String getLoaderNameFor(Class clz) {
	if(clz != null) {
	    PolicyClassLoader policyLoader = getLoaderFor(clz);
	    if(policyLoader == null) {
		// The identity hash tells apart instances of the same loader class, giving "<class
		// name>@<identity hash>".
		ClassLoader loader = clz.getClassLoader();
		if(loader == null)
		    return "jre bootstrap";
		else
		    return loader.getClass().getName() 
		             + "@" + System.identityHashCode(loader);
	    } 
	    else 
		return policyLoader.getUniqueName();
	}
	else 
	    return "unknown";
    }

    /**
     * Returns all the origins a loader registered to a particular code source.
     * A loader could register once, or multiple times, to the same code source.
     *
     * @param source The code source to query the origins for.
     * @param loader The loader registered to the code source.
     *
     * @return The array of ConfigurationOrigin objects used by the loader
     *	       to subscribe to the particular code source.
     */
    public static ConfigurationOrigin [] getOrigins(SharedCodeSource source,
						    PolicyClassLoader loader) {
	// Source must be non-null; a loader may appear under several origins.
	SubscriberSet set = source.getSubscribers();
	return set.getOriginsFor(loader);
    }
    
    /**
     * Returns the first origin a loader registered to a particular code source.
     *
     * @param source The code source to query the origins for.
     * @param loader The loader registered to the code source.
     *
     * @return The first ConfigurationOrigin registered by the
     *	       loader to the code source.
     */
    public static ConfigurationOrigin getFirstOrigin(SharedCodeSource source,
						     PolicyClassLoader loader) {
	SubscriberSet set = source.getSubscribers();
	return set.getFirstOriginFor(loader);
    }

    /**
     * Returns the description of the first origin a loader registered to a particular
     * code source.
     *
     * @param source The code source to query the origins for.
     * @param loader The loader registered to the code source.
     *
     * @return The String description of the first ConfigurationOrigin registered by
     * the loader to the code source. The string returned is determined using
     * the ConfigurationOrigin's toString() method.
     */
    public static String getFirstOriginDescription(SharedCodeSource source,
						   PolicyClassLoader loader) {
	ConfigurationOrigin origin = getFirstOrigin(source, loader);
	// Null when the loader never subscribed to this code source.
	if(origin != null)
	    return origin.toString();
	else
	    return "unknown";
    }
    
    /**
     * Gets the packages that have been loaded by the classloader, read
     * reflectively from the private "packages" field of ClassLoader.
     */
    public static Map getLoadedPackages(ClassLoader loader)
				 throws IllegalAccessException,
				 NoSuchFieldException {
	if(packagesField == null) {
	    Class c = ClassLoader.class;
	    // No field by this name in the running JRE raises NoSuchFieldException to the caller; the
	    // handle stays null and the lookup is retried next call.
	    packagesField = MethodHandles.privateLookupIn(c, MethodHandles.lookup())
		.findVarHandle(c, "packages", ConcurrentHashMap.class);
	}
	// Locks the loader only while reading the field. The unmodifiable wrapper does not copy, so
	// later changes made by the loader show through it without this lock.
	synchronized(loader) {
	    Map map = (Map) packagesField.get(loader);
	    return Collections.unmodifiableMap(map);
	}
    }

    /**
     * Gets the classes that have been loaded by the classloader, read
     * reflectively from the private "classes" field of ClassLoader.
     */
    public static List getLoadedClasses(ClassLoader loader)
			throws IllegalAccessException,
			NoSuchFieldException {
	if(classesField == null) {
	    Class c = ClassLoader.class;
	    classesField = MethodHandles.privateLookupIn(c, MethodHandles.lookup())
		.findVarHandle(c, "classes", ArrayList.class);
	}
	synchronized(loader) {
	    // As with packages, the returned list is a live read-only view, not a snapshot.
	    List list = (List) classesField.get(loader);
	    return Collections.unmodifiableList(list);
	}
    }

    /**
     * Returns the dependancies of a class
     *
     * @param clz A Class.
     *
     * @return The list of class dependencies.
     */
    public static List getDependencies(Class clz) throws IOException {
	return ClassDependencies.getDependancies(clz);
    }

    /**
     * Reads the class bytes through the loader's resources, for example "a.b.C" becomes
     * "a/b/C.class". Nested classes must be named with '$'. Returns null, not an empty list, when
     * the resource is not found.
     */
    public static List getDependencies(
	String className,
	PolicyClassLoader clsLoader)
	throws IOException
    {
	List list = null;
	String classResource =
	    className.replace('.', '/') + ".class";
	InputStream cis =
	    clsLoader.getResourceAsStream(classResource);
	if (cis != null) {
	    try {
		list = 
		    ClassDependencies.getDependancies(cis);
	    } finally {
		// Closed even when parsing throws.
		cis.close();
	    }
	}

	return list;
    }

    /**
     * Visits all loaders in their search order. The visit
     * policy is determined based on the initialLoader passed in.
     *
     * @param initialLoader The initialLoader; its search order will determine
     * the visitation order.
     * @param visitor A visitor for the loaders.
     */
    public static void visitLoadersInSearchOrder(PolicyClassLoader initialLoader,
						 ClassLoaderVisitor visitor) {
	initialLoader.visitUsingPolicy(visitor, false);
    }

    /**
     * Visits all code sources in their search order. The visit
     * policy is determined based on the initialLoader passed in.
     *
     * @param initialLoader The initialLoader; its search order will determine
     * the visitation order.
     * @param visitor A visitor for the code sources.
     */
    public static void visitCodeSourcesInSearchOrder(PolicyClassLoader initialLoader,
						     final CodeSourceVisitor visitor,
                                                     final boolean includeManifestSources) {
	// Each loader in the initial loader's search order walks its own code sources; the wrapper
	// returns whatever visitCodeSources returns.
	initialLoader.visitUsingPolicy(new ClassLoaderVisitor() {
	    public boolean visit(PolicyClassLoader loader) {
		return loader.visitCodeSources(visitor,includeManifestSources);
	    }
	}, false);
    }

    /**
     * Gets the classpath for the loader, based on the search order.
     *
     * @param initialLoader The initialLoader; its search order will determine
     * the visitation order.
     *
     * @return A classpath-like string containing the path to all the code
     * sources visible for this loader.
     */
    public static String getClassPath(PolicyClassLoader initialLoader) {
	// Initial capacity only; the buffer grows for longer class paths.
	final StringBuffer buffer = new StringBuffer(4096);
	visitCodeSourcesInSearchOrder(initialLoader, new CodeSourceVisitor() {
	    private boolean started = false;
	    public boolean visit(SharedCodeSource codeSource,
				 PolicyClassLoader subscriber) {
		if(started)
		    buffer.append(File.pathSeparatorChar);
		else
		    started = true; // No separator before the first entry
		// Entries are joined with the platform separator, for example "/a.jar:/b.jar" on Unix.
		buffer.append(codeSource.getLocation().getPath());
		return true;
	    }
        }, false);
	return buffer.toString();
    }
}
