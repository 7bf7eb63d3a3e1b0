/*
 * Error whose message is built once, at construction, from the failed query's
 * getNotSatisfiedMessage(); getQuery() returns that query.
 */
package oracle.oc4j.loader;

public class ExtensionDependencyNotSatisfiedError extends java.lang.Error {

    private ExtensionDependencyQuery query;

    public ExtensionDependencyNotSatisfiedError (ExtensionDependencyQuery query) {
        super(query.getNotSatisfiedMessage());
        this.query = query;
    }

    public ExtensionDependencyQuery getQuery () {
        return query;
    }

}
