package oracle.oc4j.loader;

/**
 * Listens for class search events.
 */
public interface ClassSearchListener {
    void classDefined(Class clz, PolicyClassLoader definingLoader, SharedCodeSource codeSource);

    /**
     * Unlike classDefined, no code source is reported.
     */
    void classFound(Class clz, PolicyClassLoader definingLoader);

    /**
     * Class not found during search
     */
    void classNotFound(String clzName, PolicyClassLoader searchedLoader);
}
