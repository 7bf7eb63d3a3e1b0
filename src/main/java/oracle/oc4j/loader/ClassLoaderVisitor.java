package oracle.oc4j.loader;

/**
 * Visitor pattern for ClassLoader visitation
 */
public interface ClassLoaderVisitor {
    /**
     * Visits a loader in the set. The order of visitation depends on the
     * PolicyClassLoaderSet to be traversed.
     *
     * @param loader The loader.
     */
    boolean visit(PolicyClassLoader loader);
}
