/*
 * Defines one step of a loader's search for classes, resources and visits, along with built-in
 * steps and the ordered sequences built from them. The fromChild flag marks a request forwarded
 * from a child loader, and CHECK_IMPORTS declines it. Imported loaders are searched with a private
 * sequence that asks a parent only when that parent is shared. Because that sequence contains
 * CHECK_IMPORTS, the search also reaches an import's own imports. The "oc4j" loader is looked up
 * on first use and cached in a static field.
 */
package oracle.oc4j.loader;

import java.io.IOException;
import java.net.URL;
import java.util.List;

/**
 * Allows customization of the way the PolicyClassLoader searches for a 
 * particular class.
 */
public abstract class SearchPolicy {
	public static final SearchPolicy FIND_LOADED_CLASS =
		new SearchPolicy("findLoadedClass") {
		public final Class getClass(
			String className,
			PolicyClassLoader loader,
			boolean fromChild) {
			// Passes fromChild on, so findALoadedClass decides how a child's request is treated.
			return loader.findALoadedClass(className, fromChild);
		}

		public final URL getResource(
			String name,
			PolicyClassLoader loader,
			boolean fromChild) {
			return null;
		}

		public final void addAllResources(
			String name,
			List list,
			PolicyClassLoader loader,
			boolean fromChild)
			throws IOException {
		}

		public boolean visit(
			ClassLoaderVisitor visitor,
			PolicyClassLoader loader,
			boolean fromChild) {
			return true;
		}
	};

	public static final SearchPolicy ASK_PARENT =
		new SearchPolicy("askParent") {
		public final Class getClass(
			String className,
			PolicyClassLoader loader,
			boolean fromChild) {
			// False asks the parent whether or not it is shared; ASK_SHARED_PARENT passes true.
			return loader.askParentForClass(className, false);
		}

		public final URL getResource(
			String name,
			PolicyClassLoader loader,
			boolean fromChild) {
			return loader.askParentForResource(name, false);
		}

		public final void addAllResources(
			String name,
			List list,
			PolicyClassLoader loader,
			boolean fromChild)
			throws IOException {
			loader.askParentForAllResources(name, list, false);
		}

		public boolean visit(
			ClassLoaderVisitor visitor,
			PolicyClassLoader loader,
			boolean fromChild) {
			PolicyClassLoader parent = loader.parent();
			// Only a non-null parent is visited; a loader without one lets the visit continue.
			if (parent != null)
				return parent.visitUsingPolicy(visitor, true);
			return true;
		}
	};

	public static final SearchPolicy ASK_SHARED_PARENT =
		new SearchPolicy("askSharedParent") {
		public final Class getClass(
			String className,
			PolicyClassLoader loader,
			boolean fromChild) {
			return loader.askParentForClass(className, true);
		}

		public final URL getResource(
			String name,
			PolicyClassLoader loader,
			boolean fromChild) {
			return loader.askParentForResource(name, true);
		}

		public final void addAllResources(
			String name,
			List list,
			PolicyClassLoader loader,
			boolean fromChild)
			throws IOException {
			loader.askParentForAllResources(name, list, true);
		}

		public boolean visit(
			ClassLoaderVisitor visitor,
			PolicyClassLoader loader,
			boolean fromChild) {
			PolicyClassLoader parent = loader.parent();
			// Unlike ASK_PARENT, a non-shared parent is skipped and the visit continues.
			if (parent != null && parent.isSharedLoader())
				return parent.visitUsingPolicy(visitor, true);
			return true;
		}
	};

	public static final SearchPolicy FIND_LOCAL =
		new SearchPolicy("findLocal") {
		public final Class getClass(
			String className,
			PolicyClassLoader loader,
			boolean fromChild) {
			return loader.findLocalClass(className);
		}

		public final URL getResource(
			String name,
			PolicyClassLoader loader,
			boolean fromChild) {
			return loader.findLocalResource(name);
		}

		public final void addAllResources(
			String name,
			List list,
			PolicyClassLoader loader,
			boolean fromChild)
			throws IOException {
			loader.addAllLocalResources(name, list);
		}

		public boolean visit(
			ClassLoaderVisitor visitor,
			PolicyClassLoader loader,
			boolean fromChild) {
			// Among the built-in steps, only this one and ASK_OC4J hand a loader to the visitor
			// directly.
			return visitor.visit(loader);
		}
	};
	
	/**
	 * The loader argument is ignored. Every request goes to the latest "oc4j" loader, looked up
	 * when the request is made.
	 */
	public static final SearchPolicy ASK_OC4J = new SearchPolicy("askOC4J") {
		public final Class getClass(
			String className,
			PolicyClassLoader loader,
			boolean fromChild) {
			return getInternalLoader().lockAndLoadClassUsingPolicy(className, false);
		}

		public final URL getResource(
			String name,
			PolicyClassLoader loader,
			boolean fromChild) {
			// Uses the oc4j loader's full getResource, while addAllResources adds only its local
			// resources.
			return getInternalLoader().getResource(name);
		}

		public final void addAllResources(
			String name,
			List list,
			PolicyClassLoader loader,
			boolean fromChild)
			throws IOException {
			getInternalLoader().addAllLocalResources(name, list);
		}

		public boolean visit(
			ClassLoaderVisitor visitor,
			PolicyClassLoader loader,
			boolean fromChild) {
			return visitor.visit(getInternalLoader());
		}
	};

	public static final SearchPolicy CHECK_IMPORTS =
		new SearchPolicy("checkImportedLoaders") {
		public final Class getClass(
			String className,
			PolicyClassLoader loader,
			boolean fromChild) {
			// A child's request skips imports, so imports are consulted only for a loader's own
			// lookups.
			if (!fromChild) {
				int count = loader.getImportedLoadersCount();
				if (count > 0) {
					// Only the first count entries of the returned array are searched.
					PolicyClassLoader[] loaders = loader.getImportedLoaders();
					for (int i = 0; i < count; i++) {
						// Each import is searched with IMPORTED_LOADERS in array order and the
						// first non-null class wins: if imports 0 and 1 both define X, import 0's
						// X is returned.
						Class c =
							loaders[i].lockAndLoadClassUsingPolicy(
								className,
								IMPORTED_LOADERS,
								false);
						if (c != null)
							return c;
					}
				}
			}
			return null;
		}

		public final URL getResource(
			String name,
			PolicyClassLoader loader,
			boolean fromChild) {
			if (!fromChild) {
				int count = loader.getImportedLoadersCount();
				if (count > 0) {
					PolicyClassLoader[] loaders = loader.getImportedLoaders();
					for (int i = 0; i < count; i++) {
						// Resources call IMPORTED_LOADERS directly, without going through the
						// import's lockAndLoadClassUsingPolicy as classes do.
						URL url =
							IMPORTED_LOADERS.getResource(
								name,
								loaders[i],
								false);
						if (url != null)
							return url;
					}
				}
			}
			return null;
		}

		public final void addAllResources(
			String name,
			List list,
			PolicyClassLoader loader,
			boolean fromChild)
			throws IOException {
			if (!fromChild) {
				int count = loader.getImportedLoadersCount();
				if (count > 0) {
					PolicyClassLoader[] loaders = loader.getImportedLoaders();
					// Every import adds to the same list in array order; nothing stops after a
					// match.
					for (int i = 0; i < count; i++)
						IMPORTED_LOADERS.addAllResources(
							name,
							list,
							loaders[i],
							false);
				}
			}
		}

		public boolean visit(
			ClassLoaderVisitor visitor,
			PolicyClassLoader loader,
			boolean fromChild) {
			if (!fromChild) {
				int count = loader.getImportedLoadersCount();
				if (count > 0) {
					PolicyClassLoader[] loaders = loader.getImportedLoaders();
					for (int i = 0; i < count; i++) {
						PolicyClassLoader importedLoader = loaders[i];
						// Visited with IMPORTED_LOADERS, as they are searched. A false from any
						// imported loader stops the whole visit.
						if (!IMPORTED_LOADERS.visit(visitor, importedLoader, false))
							return false;
					}
				}
			}
			return true;
		}
	};

	/**
	 * Already-loaded classes first, then the parent, then imports, and the loader's own sources
	 * last.
	 */
	public static final SearchSequence STANDARD =
		new SearchSequence(
			"Standard",
			new SearchPolicy[] {
				FIND_LOADED_CLASS,
				ASK_PARENT,
				CHECK_IMPORTS,
				FIND_LOCAL });

	/**
	 * Puts FIND_LOCAL ahead of the parent, so a loader's own copy of a class wins over the
	 * parent's.
	 */
	public static final SearchSequence LOCAL_FIRST =
		new SearchSequence(
			"Local-First",
			new SearchPolicy[] {
				FIND_LOADED_CLASS,
				FIND_LOCAL,
				ASK_PARENT,
				CHECK_IMPORTS });

	/**
	 * Never asks the parent or imports; only loaded classes and the loader's own sources.
	 */
	public static final SearchSequence LOCAL_ONLY =
		new SearchSequence(
			"Local-Only",
			new SearchPolicy[] { FIND_LOADED_CLASS, FIND_LOCAL });

	/**
	 * Puts the oc4j loader before the parent, so a class it supplies wins over the parent's.
	 */
	public static final SearchSequence OC4J_AND_STANDARD =
		new SearchSequence(
			"OC4J-and-Standard",
			new SearchPolicy[] { 
				FIND_LOADED_CLASS,
				ASK_OC4J,
				ASK_PARENT,
				CHECK_IMPORTS,
				FIND_LOCAL });

	/**
	 * Used only by CHECK_IMPORTS. ASK_SHARED_PARENT takes the place of ASK_PARENT, and
	 * CHECK_IMPORTS repeats the search inside each import's own imports.
	 */
	private static final SearchSequence IMPORTED_LOADERS =
		new SearchSequence(
			"Imported-Loaders",
			new SearchPolicy[] {
				FIND_LOADED_CLASS,
				ASK_SHARED_PARENT,
				CHECK_IMPORTS,
				FIND_LOCAL });

	/**
	 * Set on the first getInternalLoader call that finds a loader and never refreshed after that.
	 */
	private static PolicyClassLoader oc4jLoader;

	private String name;

	protected SearchPolicy(String name) {
		this.name = name;
	}

	public static PolicyClassLoader getInternalLoader() {
		// A null lookup result is retried on the next call. The check is unsynchronized, so
		// concurrent first calls may each do the lookup.
		if (oc4jLoader == null) oc4jLoader =
			ClassLoaderQuery.findLatestLoader(ClassLoaderQuery.OC4J_LOADER_NAME);
		return oc4jLoader;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return name;
	}

	/**
	 * A single policy is one step, named by its own name.
	 */
	public String[] getSearchStepNames() {
		return new String[] { name };
	}

	public SearchPolicy append(String newName, SearchPolicy policy) {
		// Builds a new two-step sequence with this policy first; the receiver is left unchanged.
		return new SearchSequence(newName, new SearchPolicy[] { this, policy });
	}

	/**
	 * fromChild is true when a child loader forwards the request; ExternalsSearchPolicy and
	 * CHECK_IMPORTS return null for such requests.
	 */
	public abstract Class getClass(
		String className,
		PolicyClassLoader loader,
		boolean fromChild);

	public abstract URL getResource(
		String name,
		PolicyClassLoader loader,
		boolean fromChild);

	public abstract void addAllResources(
		String resourceName,
		List list,
		PolicyClassLoader loader,
		boolean fromChild)
		throws IOException;

	/**
	 * Returning false stops the visit, as CHECK_IMPORTS does when an import's visit fails; true
	 * lets it continue.
	 */
	public abstract boolean visit(
		ClassLoaderVisitor visitor,
		PolicyClassLoader loader,
		boolean fromChild);
}
