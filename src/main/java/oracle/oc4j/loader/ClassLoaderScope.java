package oracle.oc4j.loader;

/**
 * The scopes available to OC4J.
 */
public class ClassLoaderScope implements Comparable {
   
    /**
     * Unique scope instance. The ROOT Scope is the root of all scopes.
     */
    public static final ClassLoaderScope ROOT = new ClassLoaderScope(null,"JRE: Bootstrap");

    /**
     * Unique scope instance. The EXTENSION Scope is the scope for the Java
     * Runtime Environment extensions and is the child of the ROOT Scope.
     */
    public static final ClassLoaderScope EXTENSION
	= new ClassLoaderScope(ROOT, "JRE: Extensions");
    
    /**
     * Unique scope instance.  The GLOBAL Scope is the scope for API and
     * shared configurations and is the child to the EXTENSION Scope.
     */
    public static final ClassLoaderScope GLOBAL
	= new ClassLoaderScope(EXTENSION, "Global: API & Shared");

    /**
     * Unique instance.  The APPLICATION Scope is the parent to all application specific
     * configurations including EJBs and connectors.
     */
    public static final ClassLoaderScope APPLICATION 
	= new ClassLoaderScope(GLOBAL, "Application: EJB, Connectors & Libraries");

    /**
     * Unique instance.  The APPLICATION_WEB Scope is the parent to all application
     * WEB specific configurations.
     */
    public static final ClassLoaderScope APPLICATION_WEB
	= new ClassLoaderScope(APPLICATION, "Application: WEB");

    /**
     * Unique instance.  The APPLICATION_JSP Scope is the parent to all
     * JSP specific configurations.
     */
    public static final ClassLoaderScope APPLICATION_JSP
	= new ClassLoaderScope(APPLICATION_WEB, "Application: JSP");

    /**
     * Unique instance.  The OC4J Scope is the scope for the OC4J
     * implementation and is the child of the APPLICATION_JSP Scope.
     */
    public static final ClassLoaderScope OC4J
	= new ClassLoaderScope(APPLICATION_JSP, "OC4J: Implementation");

    /**
     * Static level control for scopes.  The root level is 0.
     */
    public static final int ROOT_LEVEL = 0;

    /**
     * Instances form one chain, each level one above its parent: ROOT 0, EXTENSION 1, GLOBAL 2,
     * APPLICATION 3, APPLICATION_WEB 4, APPLICATION_JSP 5, OC4J 6.
     */
    private ClassLoaderScope parent;
    private String name;
    private int level;
    
    /**
     * Constructor for use by one of the static runtime instances of scope.
     */
    private ClassLoaderScope(ClassLoaderScope parent, String name) {
	this.parent = parent;
	this.name = name;
	// A level is derived from the parent, so each static instance must be created after its
	// parent.
	this.level = (parent != null) ? parent.getLevel() + 1 : ROOT_LEVEL;
    }
    
    /**
     * Returns the parent of this Scope or null if it is the root Scope.
     *
     * @return The parent Scope.
     */
    public ClassLoaderScope getParent() {
	return parent;
    }
    
    /**
     * Returns the name of this Scope.
     *
     * @return The name.
     */
    public String getName() {
	return name;
    }

    /**
     * True if and only if this Scope is the ROOT Scope.
     *
     * @return True if and only if the Scope is ROOT.
     */
    public boolean isRoot() {
	// Only ROOT is built with a null parent, since the constructor is private.
	return (parent == null && level == ROOT_LEVEL);
    }

    /**
     * True if and only if this Scope is a valid application scope.
     *
     * @return True if and only if the Scope is a valid application scope.
     */
    public boolean isApplication() {
	return (this == APPLICATION || this == APPLICATION_WEB
		|| this == APPLICATION_JSP);
    }

     /**
     * Returns the internal integer level.  
     *
     * @return The level.
     */
    public int getLevel() {
	return level;
    }

    /**
     * Returns the name of this Scope.
     *
     * @return The name.
     */
    public String toString() {
	return name;
    }

    /**
     * Any argument that is not a ClassLoaderScope throws ClassCastException.
     */
    public int compareTo(Object scopeObj) {
	return compareTo((ClassLoaderScope)scopeObj);
    }

    /**
     * Orders by level only; scopes at the same level compare as 0. A null argument throws
     * NullPointerException.
     */
    public int compareTo(ClassLoaderScope scope) {
	if(level < scope.level)
	    return -1;
	else 
	    if(level == scope.level) // same level
		return 0;
	    else 
		return 1;
    }
}
