package oracle.oc4j.loader;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;

import oracle.oc4j.loader.boot.BootStrap;
import oracle.oc4j.loader.util.AnnotatedClassNotFoundException;
import oracle.oc4j.loader.util.ClassLoadLogger;
import oracle.oc4j.loader.util.ClassPreprocessorFactory;
import oracle.oc4j.loader.util.ExecutionStack;
import oracle.oc4j.loader.util.MissingClass;
import oracle.oc4j.util.ArrayUtils;
import oracle.oc4j.util.ClassPreprocessor;
import oracle.oc4j.util.VersionNumber;

/**
 * A named, versioned class loader whose search order is given by a SearchPolicy and whose
 * configuration is checked by a ConfigurationPolicy. It reads classes and resources from shared
 * code sources, and stands over a JVM loader that JVMSearchPolicy asks.
 */
public class PolicyClassLoader extends ClassLoader {
	/**
	 * Set while any loader creates its preprocessor. The preprocessor's own classes may come from
	 * a parent, so they are defined unprocessed and no other loader starts creating its own.
	 */
	private static boolean creatingPreprocessor;

	private String name;
	private VersionNumber version;
	private PolicyClassLoader parent;
	private ConfigurationOrigin origin;
	private ConfigurationPolicy configPolicy;
	private SearchPolicy searchPolicy;
	private SharedCodeSourceList codeSources;
	/**
	 * Only the first count slots of each of these arrays are used.
	 */
	private SharedCodeSource[] nativeSources = new SharedCodeSource[4];
	private int nativeSourcesCount;
	private PolicyClassLoader[] imports;
	private int importsCount;
	private LoaderReference[] children;
	private int childrenCount;
	private boolean committed;
	private StackTraceElement[] creationStack;
	private RecoverableByteBuffer buffer;
	private ClassPreprocessor preprocessor;
	private boolean preprocessorCreated;
	/**
	 * The JVM system loader for the "api" loader, the JVM platform loader for every other one.
	 */
	private ClassLoader jvmLoader;

	public PolicyClassLoader(
		String name,
		VersionNumber version,
		PolicyClassLoader parent,
		ConfigurationOrigin origin,
		ConfigurationPolicy configPolicy,
		SearchPolicy searchPolicy) {
		super(parent);
		this.name = name;
		this.version = version;
		this.parent = parent;
		this.origin = origin;
		this.configPolicy = configPolicy;
		this.searchPolicy = searchPolicy;
		codeSources = new SharedCodeSourceList(this);
		creationStack = new Throwable().getStackTrace();
		buffer = new RecoverableByteBuffer(0);
		jvmLoader = ClassLoader.getPlatformClassLoader();

		// Validates, inherits imports and registers the loader by name.
		configPolicy.configure(this, parent, origin);
		EventDispatcher.loaderCreated(this);
		if (configPolicy.shouldAutoCommit())
			commit();
	}

	/**
	 * Creates the "api" loader over the JVM system class loader, whose parent is jre.extension.
	 * The JVM calls this when this class is named by -Djava.system.class.loader. Whatever the JVM
	 * class path holds is still found, once, through the JVM loader given.
	 */
	public PolicyClassLoader(ClassLoader parent)
		throws IllegalAccessException, NoSuchFieldException {
		this(
			ClassLoaderQuery.API_LOADER_NAME,
			VersionNumber.ZERO,
			BootStrap.createInitialLoaders(parent),
			BootStrap.createOriginFor(
				BootStrap.SYSTEM_CONFIG,
				BootStrap.getConfigurationOrigin()),
			BootStrap.getConfigurationPolicyFor(BootStrap.SYSTEM_CONFIG),
			BootStrap.createSearchPolicyFor(BootStrap.SYSTEM_CONFIG).append(
				"API",
				new JVMSearchPolicy()));
		jvmLoader = parent;
	}

	// ---------------------------------------------------------------------------------------
	// The JVM loader, asked by JVMSearchPolicy.
	// ---------------------------------------------------------------------------------------

	public Class jreLoadClass(String className) throws ClassNotFoundException {
		return jvmLoader.loadClass(className);
	}

	public URL jreGetResource(String resourceName) {
		return jvmLoader.getResource(resourceName);
	}

	public void jreGetResources(String resourceName, List list) throws IOException {
		for (Enumeration e = jvmLoader.getResources(resourceName); e.hasMoreElements();) {
			Object url = e.nextElement();
			// The JVM loader asks the JRE loaders again; jre.bootstrap has listed those already.
			if (!list.contains(url))
				list.add(url);
		}
	}

	// ---------------------------------------------------------------------------------------
	// Identity and configuration.
	// ---------------------------------------------------------------------------------------

	public String getName() {
		return name;
	}

	/**
	 * The name and version, for example "jre.extension:0.0.0".
	 */
	public String getUniqueName() {
		return name + ":" + version;
	}

	public VersionNumber getVersionNumber() {
		return version;
	}

	public ConfigurationOrigin getOrigin() {
		return origin;
	}

	public ConfigurationPolicy getConfigurationPolicy() {
		return configPolicy;
	}

	public ClassLoaderScope getScope() {
		return configPolicy.getScope();
	}

	public boolean isSharedLoader() {
		return configPolicy.isShared();
	}

	public boolean isApplicationLoader() {
		return configPolicy.isApplicationScope();
	}

	public PolicyClassLoader parent() {
		return parent;
	}

	public SearchPolicy getSearchPolicy() {
		return searchPolicy;
	}

	public void setSearchPolicy(SearchPolicy policy, ConfigurationOrigin origin) {
		searchPolicy = policy;
	}

	public StackTraceElement[] getCreationStack() {
		return creationStack;
	}

	public int getBufferSize() {
		return buffer.getArray().length;
	}

	public String toString() {
		return getUniqueName();
	}

	// ---------------------------------------------------------------------------------------
	// Lifecycle.
	// ---------------------------------------------------------------------------------------

	/**
	 * Resolves the extension dependencies of every code source, once. A second call does nothing.
	 */
	public synchronized void commit() {
		if (!committed) {
			codeSources.resolveExtensionDependencies();
			committed = true;
			EventDispatcher.loaderCommitted(this);
		}
	}

	public boolean isCommitted() {
		return committed;
	}

	public void destroy() {
		codeSources.unsubscribe();
		for (int i = 0; i < nativeSourcesCount; i++)
			nativeSources[i].unsubscribe(this);
		PolicyClassLoaderSet.remove(this, true);
		EventDispatcher.loaderDestroyed(name);
	}

	public void recover(int tick, boolean force) {
		buffer.recover(tick, force);
	}

	public synchronized void addChildReference(LoaderReference ref) {
		children =
			(LoaderReference[]) ArrayUtils.append(
				LoaderReference.class,
				children,
				childrenCount++,
				ref);
	}

	public synchronized void removeChildReference(LoaderReference ref) {
		childrenCount = ArrayUtils.remove(children, childrenCount, ref);
	}

	/**
	 * The live children; collected ones are left out.
	 */
	public synchronized PolicyClassLoader[] getChildren() {
		PolicyClassLoader[] result = new PolicyClassLoader[childrenCount];
		for (int i = 0; i < childrenCount; i++)
			result[i] = children[i].getLoader();
		return (PolicyClassLoader[]) ArrayUtils.copyAndCompress(result, childrenCount);
	}

	// ---------------------------------------------------------------------------------------
	// Code sources.
	// ---------------------------------------------------------------------------------------

	public void addCodeSource(String path, ConfigurationOrigin origin) throws IOException {
		addCodeSource(new File(path), origin);
	}

	/**
	 * A missing file, an empty jar or a source this loader already holds adds nothing.
	 */
	public void addCodeSource(File file, ConfigurationOrigin origin) throws IOException {
		configPolicy.assertAccepted(name, this.origin, origin);
		SharedCodeSource source = SharedCodeSourceSet.subscribe(file, origin, this);
		if (source != null) {
			int known = committed ? codeSources.getCodeSources(true).length : 0;
			// Also adds the sources named by its manifest Class-Path, after it.
			codeSources.add(source);
			if (committed) {
				SharedCodeSource[] sources = codeSources.getCodeSources(true);
				for (int i = known; i < sources.length; i++)
					ExtensionDependency.resolveAll(sources[i], this);
			} else if (configPolicy.shouldAutoCommit())
				commit();
		}
	}

	public void addNativeCodeSource(String path, ConfigurationOrigin origin) throws IOException {
		configPolicy.assertAccepted(name, this.origin, origin);
		SharedCodeSource source = SharedCodeSourceSet.subscribe(path, origin, this);
		if (source != null)
			nativeSources =
				(SharedCodeSource[]) ArrayUtils.append(
					SharedCodeSource.class,
					nativeSources,
					nativeSourcesCount++,
					source);
	}

	public SharedCodeSource[] getNativeSources() {
		return (SharedCodeSource[]) ArrayUtils.copy(nativeSources, nativeSourcesCount);
	}

	public SharedCodeSource[] getCodeSources(boolean withManifest) {
		return codeSources.getCodeSources(withManifest);
	}

	public boolean visitCodeSources(CodeSourceVisitor visitor, boolean withManifest) {
		return codeSources.visitCodeSources(visitor, withManifest);
	}

	/**
	 * The first native code source holding the mapped library name, else the parent's answer.
	 */
	protected String findLibrary(String libName) {
		String fileName = System.mapLibraryName(libName);
		for (int i = 0; i < nativeSourcesCount; i++) {
			try {
				File file = nativeSources[i].getFile(fileName);
				if (file != null)
					return file.getPath();
			} catch (IOException e) {
				ClassLoadLogger.log(Level.WARNING, "Caught " + e + " reading " + nativeSources[i] + ".");
			}
		}
		return parent == null ? null : parent.findLibrary(libName);
	}

	// ---------------------------------------------------------------------------------------
	// Imports.
	// ---------------------------------------------------------------------------------------

	/**
	 * Adds the loader once; a loader never imports itself.
	 */
	public synchronized void importLoader(PolicyClassLoader loader, ConfigurationOrigin origin) {
		if (loader != this && !ArrayUtils.contains(imports, importsCount, loader))
			imports =
				(PolicyClassLoader[]) ArrayUtils.append(
					PolicyClassLoader.class,
					imports,
					importsCount++,
					loader);
	}

	public int getImportedLoadersCount() {
		return importsCount;
	}

	/**
	 * The array itself; only the first getImportedLoadersCount() slots are used.
	 */
	public PolicyClassLoader[] getImportedLoaders() {
		return imports;
	}

	/**
	 * A trimmed copy, or null when there are no imports.
	 */
	public synchronized PolicyClassLoader[] getImports() {
		if (importsCount == 0)
			return null;
		return (PolicyClassLoader[]) ArrayUtils.copy(imports, importsCount);
	}

	// ---------------------------------------------------------------------------------------
	// Search, as called by the search policies.
	// ---------------------------------------------------------------------------------------

	public Class lockAndLoadClassUsingPolicy(String className, boolean fromChild) {
		return lockAndLoadClassUsingPolicy(className, searchPolicy, fromChild);
	}

	/**
	 * Null when the policy does not find the class.
	 */
	public Class lockAndLoadClassUsingPolicy(
		String className,
		SearchPolicy policy,
		boolean fromChild) {
		synchronized (getClassLoadingLock(className)) {
			return policy.getClass(className, this, fromChild);
		}
	}

	public Class findALoadedClass(String className, boolean fromChild) {
		return findLoadedClass(className);
	}

	/**
	 * Null when there is no parent, or when sharedOnly is set and the parent is not shared.
	 */
	public Class askParentForClass(String className, boolean sharedOnly) {
		if (parent == null || (sharedOnly && !parent.isSharedLoader()))
			return null;
		return parent.lockAndLoadClassUsingPolicy(className, true);
	}

	public URL askParentForResource(String resourceName, boolean sharedOnly) {
		if (parent == null || (sharedOnly && !parent.isSharedLoader()))
			return null;
		return parent.searchPolicy.getResource(resourceName, parent, true);
	}

	public void askParentForAllResources(String resourceName, List list, boolean sharedOnly)
		throws IOException {
		if (parent != null && !(sharedOnly && !parent.isSharedLoader()))
			parent.searchPolicy.addAllResources(resourceName, list, parent, true);
	}

	/**
	 * Defines the class from the first code source that holds it, manifest entries included,
	 * after passing its bytes through the preprocessor. Null when no source holds it.
	 */
	public Class findLocalClass(String className) {
		String path = className.replace('.', '/') + ".class";
		for (SharedCodeSourceList.Entry entry = codeSources.getFirst();
			entry != null;
			entry = entry.getNext(true)) {
			SharedCodeSource source = entry.getSource();
			RecoverableByteBuffer bytes;
			try {
				bytes = source.getResourceBytes(path, buffer);
				// The first loader to define a class, normally the main loader, creates its
				// preprocessor first. Its own classes may be read into the same buffer, so the
				// bytes are read again after it.
				if (bytes != null && !preprocessorCreated && !creatingPreprocessor) {
					creatingPreprocessor = true;
					try {
						preprocessor = ClassPreprocessorFactory.create(this);
					} finally {
						creatingPreprocessor = false;
						preprocessorCreated = true;
					}
					bytes = source.getResourceBytes(path, buffer);
				}
			} catch (IOException e) {
				ClassLoadLogger.log(Level.WARNING, "Caught " + e + " reading " + path + " from " + source + ".");
				continue;
			}
			if (bytes == null)
				continue;

			ProtectionDomain domain =
				new ProtectionDomain(
					new CodeSource(source.getLocation(), (java.security.cert.Certificate[]) null),
					null);
			byte[] classBytes = bytes.getArray();
			int length = bytes.getBytesUsed();
			if (preprocessor != null && !creatingPreprocessor) {
				byte[] result =
					preprocessor.processClass(className, classBytes, 0, length, domain, this);
				if (result != classBytes) {
					classBytes = result;
					length = result.length;
				}
			}

			int dot = className.lastIndexOf('.');
			if (dot > 0 && getDefinedPackage(className.substring(0, dot)) == null)
				definePackage(className.substring(0, dot), null, null, null, null, null, null, null);
			Class c = defineClass(className, classBytes, 0, length, domain);
			EventDispatcher.classDefined(c, this, source);
			return c;
		}
		return null;
	}

	/**
	 * The first code source's resource URL, a "code-source:" URL.
	 */
	public URL findLocalResource(String resourceName) {
		for (SharedCodeSourceList.Entry entry = codeSources.getFirst();
			entry != null;
			entry = entry.getNext(true)) {
			SharedCodeSource source = entry.getSource();
			try {
				URL url = source.getResource(resourceName);
				if (url != null) {
					EventDispatcher.resourceFound(resourceName, this, source);
					return url;
				}
			} catch (IOException e) {
				ClassLoadLogger.log(Level.WARNING, "Caught " + e + " reading " + resourceName + " from " + source + ".");
			}
		}
		return null;
	}

	public void addAllLocalResources(String resourceName, List list) throws IOException {
		for (SharedCodeSourceList.Entry entry = codeSources.getFirst();
			entry != null;
			entry = entry.getNext(true)) {
			URL url = entry.getSource().getResource(resourceName);
			if (url != null)
				list.add(url);
		}
	}

	public boolean visitUsingPolicy(ClassLoaderVisitor visitor, boolean fromChild) {
		return searchPolicy.visit(visitor, this, fromChild);
	}

	// ---------------------------------------------------------------------------------------
	// java.lang.ClassLoader.
	// ---------------------------------------------------------------------------------------

	/**
	 * A class that is not found is recorded as a MissingClass: thrown as an annotated exception
	 * when the dependent class asked for it itself, otherwise stored so that the
	 * NoClassDefFoundError the JVM raises can be annotated.
	 */
	protected Class loadClass(String className, boolean resolve) throws ClassNotFoundException {
		Class c = lockAndLoadClassUsingPolicy(className, false);
		if (c == null) {
			EventDispatcher.classNotFound(className, this);
			MissingClass missing = new MissingClass(className, new ExecutionStack());
			if (missing.wasLoadClassInitiatedByDependentClass())
				throw new AnnotatedClassNotFoundException(missing);
			missing.store();
			throw new ClassNotFoundException(className);
		}
		EventDispatcher.classFound(c, this);
		if (resolve)
			resolveClass(c);
		return c;
	}

	public URL getResource(String resourceName) {
		URL url = searchPolicy.getResource(resourceName, this, false);
		if (url == null)
			EventDispatcher.resourceNotFound(resourceName, this);
		return url;
	}

	public Enumeration getResources(String resourceName) throws IOException {
		List list = new ArrayList();
		searchPolicy.addAllResources(resourceName, list, this, false);
		return Collections.enumeration(list);
	}
}
