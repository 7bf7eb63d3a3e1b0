/*
 * Sends loads of registered external classes and packages to the "oc4j" loader and declines
 * everything else. Static registration fills shared sets that every instance's getClass reads;
 * these are plain HashSets with no synchronization. Resources are never supplied here: getResource
 * returns null, addAllResources adds nothing and visit returns true without visiting.
 */
package oracle.oc4j.loader;

import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ExternalsSearchPolicy extends SearchPolicy {
	public static final String NAME = "externals";

	/**
	 * Exact class names, matched whole against the requested name.
	 */
	private static Set externalClassNames;
	/**
	 * Package prefixes kept with their trailing dot: "com.foo.*" is stored as "com.foo.".
	 */
	private static Set externalPackageNames;
	/**
	 * Every accepted name as registered, ".*" form included; it is non-null exactly when at least
	 * one name has been accepted.
	 */
	private static Set allNames;

	/**
	 * Looked up once, when the instance is built, so each instance keeps the loader found at that
	 * moment.
	 */
	private PolicyClassLoader oc4jLoader =
		ClassLoaderQuery.findLatestLoader(ClassLoaderQuery.OC4J_LOADER_NAME);

	public static void registerExternalClass(String className) {
		// Names that are empty or don't begin with a Java identifier start are ignored, e.g. "*"
		// or ".x"; a null name throws NullPointerException.
		if (className.length() > 0
			&& Character.isJavaIdentifierStart(className.charAt(0))) {
			if (allNames == null) allNames = new HashSet();
			allNames.add(className);

			if (className.endsWith(".*")) {
				// Drops only the '*', keeping the dot, so "com.foo.*" becomes "com.foo." and
				// matches the prefix built in getClass.
				className = className.substring(0, className.length() - 1);
				if (externalPackageNames == null)
					externalPackageNames = new HashSet();
				externalPackageNames.add(className);
			} else {
				if (externalClassNames == null)
					externalClassNames = new HashSet();
				externalClassNames.add(className);
			}
		}
	}

	public static boolean hasExternalClasses() {
		return allNames != null;
	}

	public static Set getExternalClassNames() {
		if (allNames != null)
			return Collections.unmodifiableSet(allNames);
		// Returns null, not an empty set, when nothing was registered.
		return null;
	}

	public ExternalsSearchPolicy() {
		super(NAME);
	}

	public final Class getClass(
		String className,
		PolicyClassLoader loader,
		boolean fromChild) {
		// A request from a child is left to the child, which searches its own sources next; the
		// "oc4j" loader asks its parent with fromChild set.
		if (fromChild)
			return null;

		// Exact names are checked before package prefixes.
		if (externalClassNames != null
			&& externalClassNames.contains(className))
			return oc4jLoader.lockAndLoadClassUsingPolicy(className, false);

		if (externalPackageNames != null) {
			// For "com.foo.Bar" the prefix is "com.foo.", which matches only that package;
			// "com.foo.sub.Baz" gives "com.foo.sub." and does not match. A class with no dot never
			// matches a package entry.
			int pos = className.lastIndexOf('.');
			if (pos >= 0)
				if (externalPackageNames.contains(
					className.substring(0, pos + 1)))
					return oc4jLoader.lockAndLoadClassUsingPolicy(
						className,
						false);
		}

		return null;
	}

	public final URL getResource(
		String name,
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
