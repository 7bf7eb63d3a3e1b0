package oracle.oc4j.loader;

import oracle.oc4j.loader.util.ClassLoadAsserts;

/**
 * This class represents an immutable configuration policy for OC4J.
 */
public class ConfigurationPolicy {

    /**
     * The default policy for classes on bootstrap.
     */
    public static final ConfigurationPolicy JRE_BOOT = new ConfigurationPolicy(ConfigurationType.JRE_BOOT);

    /**
     * The default policy for classes on extensions.
     */
    public static final ConfigurationPolicy JRE_EXTENSION = new ConfigurationPolicy(ConfigurationType.JRE_EXTENSION);

    /**
     * The default policy for API configurations.
     */
    public static final ConfigurationPolicy API = new ConfigurationPolicy(ConfigurationType.API);

    /**
     * The default policy for shared configurations; loaders are shared.
     */
    public static final ConfigurationPolicy SHARED = new ConfigurationPolicy(ConfigurationType.SHARED, true, false, true);

    /**
     * The default policy for global application configurations.
     */
    public static final ConfigurationPolicy GLOBAL_APPLICATION = new ConfigurationPolicy(ConfigurationType.APPLICATION);

    /**
     * Policy for application configurations that inherit their imports
     * from the parent loader.
     */
    public static final ConfigurationPolicy APPLICATION_INHERIT_IMPORTS
	= new ConfigurationPolicy(ConfigurationType.APPLICATION, false, true, true);

    /**
     * Same settings as GLOBAL_APPLICATION, but a separate instance.
     */
    public static final ConfigurationPolicy APPLICATION_DO_NOT_INHERIT_IMPORTS
	= new ConfigurationPolicy(ConfigurationType.APPLICATION);

    /**
     * The default policy for web configurations.
     */
    public static final ConfigurationPolicy WEB = new ConfigurationPolicy(ConfigurationType.WEB);

    /**
     * The default policy for JSP configurations.
     */
    public static final ConfigurationPolicy JSP = new ConfigurationPolicy(ConfigurationType.JSP);
    
    /**
     * The default policy for main configurations.
     */
    public static final ConfigurationPolicy MAIN = new ConfigurationPolicy(ConfigurationType.MAIN);

    /**
     * Policy for main configurations that compares only the file names of
     * code sources instead of their full paths.
     */
    public static final ConfigurationPolicy MAIN_MATCH_FILE_NAMES = new ConfigurationPolicy(ConfigurationType.MAIN, false, false, false);

    /**
     * Loader name format: the name is taken as-is.
     */
    public static final int AS_IS_NAME = 0;

    /**
     * Loader name format: versioned name.
     */
    public static final int VERSIONED_NAME = 1;

    /**
     * Loader name format: generational name.
     */
    public static final int GENERATIONAL_NAME = 2;

    /**
     * Indicates that boot loaders should commit immediately.
     */
    private static boolean autoCommitBootLoaders = false;

    /**
     * Sets the autoCommitBootLoaders flag. By default the flag is set to false.
     */
    public static void setAutoCommitBootLoaders(boolean autoCommit) {
	autoCommitBootLoaders = autoCommit;
    }
    
    /**
     * Union of the bits of all types in this policy; each type contributes one bit.
     */
    private long mask;
    private ConfigurationType [] types;
    private ClassLoaderScope scope;
    private boolean shared;
    private boolean inheritImports;
    private boolean compareFullPathOfCodeSources;

    /**
     * Constructor creates a ConfigurationPolicy.
     *
     * @param types A unique array of ConfigurationTypes. The types must have
     * the same Scope and must be unique.
     */
    public ConfigurationPolicy(ConfigurationType [] types) {
	// Defaults to not shared, not inheriting imports, and comparing full code source paths.
	this(types, false, false, true);
    }

    /**
     * Constructor creates a ConfigurationPolicy.
     *
     * @param types A unique array of ConfigurationTypes. The types must have
     * the same Scope and must be unique.
     * @param shared True if the loaders instantiated using this policy
     * must be shared; false, otherwise.
     * @param inheritImports True if the loaders instantiated using this
     * policy must inherit imports; false, otherwise.
     * @param compareFullPathOfCodeSources True if the full paths of the
     * code sources are compared; false, otherwise.
     */
    public ConfigurationPolicy(ConfigurationType [] types, 
			       boolean shared, 
			       boolean inheritImports,
			       boolean compareFullPathOfCodeSources) {
	this.types = types;
	this.shared = shared;
	this.inheritImports = inheritImports;
	this.compareFullPathOfCodeSources = compareFullPathOfCodeSources;
	
	// The policy scope comes from the first type; an empty array throws
	// ArrayIndexOutOfBoundsException.
	scope = types[0].getScope();
	for(int i = 0; i < types.length; i++) {
	    ConfigurationType type = types[i];
	    long bit = type.getBit();
	    // A bit already in the mask means a repeated type. For example, bits 1 and 4 give mask 5;
	    // adding 4 again gives 4 & 5 = 4, which is rejected.
	    if((bit & mask) > 0) 
		throw new IllegalArgumentException("All configuration types in the same policy must be unique. Found '" + scope +"' and '" + type.getScope() + "'.");
	    // Adding equals a bitwise OR here, because the bit was just shown to be absent.
	    mask += type.getBit();
	    // Every later type must have the first type's scope.
	    if(i > 0 && !scope.equals(type.getScope()))
		throw new IllegalArgumentException("All configuration types in the same policy must have the same scope! Found '" + scope + "' and '" + type.getScope() + "'.");
	}
	
    }

    public void assertAccepted(String loaderName,
			       ConfigurationOrigin loaderOrigin,
			       ConfigurationOrigin origin) {
	// Rejects an origin whose type is not one of this policy's types.
	ClassLoadAsserts.assertFalse((origin.getType().getBit() & mask) == 0, 
				     "loader.invalid.config", 
				     loaderName, 
				     loaderOrigin, 
				     origin);
    }

    /**
     * True if and only if loaders created with this policy must be shared.
     *
     * @return True if and only if loaders must be shared.
     */
    public boolean isShared() {
	return shared;
    }

    /**
     * True if and only if the scope of this policy is an application scope.
     */
    public boolean isApplicationScope() {
	return scope.isApplication();
    }

    /**
     * True if and only if loaders created with this policy inherit the
     * imports of their parent loader.
     */
    public boolean shouldInheritImports() {
	return inheritImports;
    }

    public void assertDuplicateAllowed(PolicyClassLoader loader) {
	// Only the scope level must match, as compareTo ignores everything else.
	if(scope.compareTo(loader.getScope()) != 0)
	    ClassLoadAsserts.fail("loader.wrong.scope",
				  loader.getUniqueName(),
				  loader.getOrigin(),
				  getScope(),
				  loader.getScope());
    }

    public boolean compareFullPathOfCodeSources() {
	return compareFullPathOfCodeSources;
    }
    
    /**
     * Returns a copy of the array of ConfigurationTypes for this policy.
     */
    public ConfigurationType [] getTypes() {
	return types.clone();
    }
	    
    public ClassLoaderScope getScope() {
	return scope;
    }
	
    void configure(PolicyClassLoader loader,
		   PolicyClassLoader parent,
		   ConfigurationOrigin o) {
	String name = loader.getName();
	// Loader names must not contain ':'.
	ClassLoadAsserts.assertTrue(name.indexOf(':') < 0, 
				    "loader.name.invalid",
				    name, 
				    o);
	// Locking the class object serialises configure calls with each other and with any static
	// synchronized methods of PolicyClassLoaderSet. Validation and import copying run before the
	// loader is added to the set.
	synchronized(PolicyClassLoaderSet.class) {
	    assertValid(loader, parent, o);
	    if(shouldInheritImports())
		copyImportsFrom(parent, loader, o);
	    PolicyClassLoaderSet.add(loader);
	}
    }

    protected void assertValid(PolicyClassLoader loader, PolicyClassLoader parent, ConfigurationOrigin o) {
	// Without a parent, only the root loader name is accepted, unless the origin is a test origin.
	if(parent == null) {
	    if(!o.isTest())
		ClassLoadAsserts.assertTrue(loader.getName() == ClassLoaderQuery.ROOT_LOADER_NAME, 
					    "loader.parent.null",
					    loader.getName(), 
					    o);
	}
	else {
	    int loaderLevel = getScope().getLevel();
	    int parentLevel = parent.getScope().getLevel();
	    
	    // A loader's scope may not sit below its parent's. For example, a WEB loader (4) under an
	    // APPLICATION parent (3) passes, and the reverse fails.
	    ClassLoadAsserts.assertTrue((loaderLevel >= parentLevel), 
					"loader.parent.lower.scope",
					loader.getName(), 
					o, 
					parent.getUniqueName());
	    
	    boolean parentIsShared = parent.isSharedLoader();
	    boolean loaderIsShared = loader.isSharedLoader();
	    
	    // Every child of a shared loader must itself be shared.
	    ClassLoadAsserts.assertFalse((parentIsShared && !loaderIsShared), 
					 "loader.parent.shared",
					 loader.getName(), 
					 o, 
					 parent.getUniqueName());
	    
	    // A shared loader may have a non-shared parent only at GLOBAL level (2) or below: ROOT,
	    // EXTENSION or GLOBAL.
	    if(loaderIsShared && !parentIsShared)
		ClassLoadAsserts.assertTrue((parentLevel <= ClassLoaderScope.GLOBAL.getLevel()), 
					    "loader.parent.non.shared",
					    loader.getName(),
					    o, 
					    parent.getUniqueName());
	}
	
	// The origin's scope must be this policy's scope instance.
	ClassLoadAsserts.assertTrue(o.getScope() == getScope(),
				    "loader.invalid.config",
				    loader.getName(),
				    o,
				    o.getScope());
    }
    
    protected void copyImportsFrom(PolicyClassLoader parent,
				   PolicyClassLoader child,
				   ConfigurationOrigin origin) {
	if(parent == null)
	    return;

	// The parent must be committed before its imports are copied.
	ClassLoadAsserts.assertTrue(parent.isCommitted(),
				    "loader.import.parent.not.committed",
				    child.getUniqueName(),
				    origin,
				    parent.getUniqueName());

	// Add each visible loader as an import:
	PolicyClassLoader [] imports = parent.getImports();
	if(imports != null) {
	    // Copied imports are recorded under a synthetic origin that names the parent loader.
	    ConfigurationOrigin pseudoOrigin 
		= new ConfigurationOrigin(ConfigurationType.INHERITED_SHARED_LIBRARIES, "Parent loader: " + parent.getUniqueName());
	    for(int i = 0; i < imports.length; i++)
		child.importLoader(imports[i], pseudoOrigin);
	}
    }

    boolean shouldAutoCommit() {
	// When set, this flag makes every policy auto-commit.
	if(autoCommitBootLoaders) {
	    return true;
	}

	// Application-scope and shared policies always auto-commit; all others do so only when the
	// flag above is set.
	if(scope.isApplication() || shared)
	    return true;

	// Boot loaders are not auto-committed.
	return false;
    }
}
