/*
 * Answers class lookups from a caller-supplied map of class name to Class, ignoring the loader and
 * fromChild. It supplies no resources and visits nothing.
 */
package oracle.oc4j.loader;

import java.net.URL;
import java.util.HashMap;

/**
 * This SearchPolicy maps class names to specific class objects.
 */
public class MappedSearchPolicy extends SearchPolicy {
	public static final String NAME = "mappedClasses";

	private HashMap classes;

	public MappedSearchPolicy(HashMap mappedClasses) {
		super(NAME);
		// The map is stored, not copied, so later changes made by the caller are seen by lookups.
		classes = mappedClasses;
	}

	public final Class getClass(
		String className,
		PolicyClassLoader loader,
		boolean fromChild) {
		// Unmapped names give null; a null map throws NullPointerException here.
		return (Class) classes.get(className);
	}

	public final URL getResource(
		String resourceName,
		PolicyClassLoader loader,
		boolean fromChild) {
		return null;
	}

	public final void addAllResources(
		String resourceName,
		java.util.List list,
		PolicyClassLoader loader,
		boolean fromChild)
		throws java.io.IOException {
	}

	public boolean visit(
		ClassLoaderVisitor visitor,
		PolicyClassLoader loader,
		boolean fromChild) {
		return true;
	}
}
