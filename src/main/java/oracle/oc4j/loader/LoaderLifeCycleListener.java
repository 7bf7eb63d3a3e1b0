/*
 * Callbacks for a loader's creation, commit and destruction; destruction gets only the name.
 */
package oracle.oc4j.loader;

public interface LoaderLifeCycleListener {
	public void loaderCreated(PolicyClassLoader loader);

	public void loaderCommitted(PolicyClassLoader loader);

	public void loaderDestroyed(String loaderName);
}
