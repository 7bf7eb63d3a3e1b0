/*
 * Told the outcome of each resource lookup: found with its code source, or not found.
 */
package oracle.oc4j.loader;

public interface ResourceSearchListener {
	public void resourceFound(String name, PolicyClassLoader loader, SharedCodeSource source);

	public void resourceNotFound(String name, PolicyClassLoader loader);
}
