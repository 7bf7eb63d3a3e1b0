/*
 * Passes class and resource lookups to the loader's JRE-level methods; a ClassNotFoundException
 * becomes null, so a miss is returned, not thrown.
 */
package oracle.oc4j.loader;

import java.net.URL;

public class JVMSearchPolicy extends SearchPolicy {
	public static final String NAME = "JVM-Native";

	public JVMSearchPolicy() {
		super(NAME);
	}

	public final Class getClass(
		String className,
		PolicyClassLoader loader,
		boolean fromChild) {
		try {
			return loader.jreLoadClass(className);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	public final URL getResource(
		String resourceName,
		PolicyClassLoader loader,
		boolean fromChild) {
		return loader.jreGetResource(resourceName);
	}

	public final void addAllResources(
		String resourceName,
		java.util.List list,
		PolicyClassLoader loader,
		boolean fromChild)
		throws java.io.IOException {
		loader.jreGetResources(resourceName, list);
	}

	public boolean visit(
		ClassLoaderVisitor visitor,
		PolicyClassLoader loader,
		boolean fromChild) {
		// Returns true without visiting the loader.
		return true;
	}
}
