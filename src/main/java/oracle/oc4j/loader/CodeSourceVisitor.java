package oracle.oc4j.loader;

/**
 * Visitor pattern for code source visitation
 */
public interface CodeSourceVisitor {
    /**
     * Visits a code source in the set. The order of visitation depends on the
     * caller; however, for traversals of a ClassLoader order, use the
     * PolicyClassLoader.visitCodeSources method.
     * 
     * @see PolicyClassLoader.visitCodeSources
     * @param codeSource The code source.
     * @param loader The loader visiting the code source. This is not always
     * the same as the loader visibly using the code source.
     */
    boolean visit(SharedCodeSource codeSource, PolicyClassLoader loader);
}
