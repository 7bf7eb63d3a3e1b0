package oracle.oc4j.loader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import oracle.oc4j.loader.util.ClassLoadAsserts;
import oracle.oc4j.util.ArrayUtils;
import oracle.oc4j.util.VersionNumber;

/**
 * Maintains a set of weak references to all existing PolicyClassLoaders.
 */
public class PolicyClassLoaderSet {
	/**
	 * Loader name to LoaderList: weak references to every loader of that name, highest version
	 * first.
	 */
	private static HashMap loaders = new HashMap();

	/**
	 * Returns a list of all live PolicyClassLoaders in the system.
	 */
	static synchronized List getAllLoaders() {
		// Expunging first keeps collected loaders out of the result and drops lists that became
		// empty.
		LoaderReference.expungeStaleReferences();

		ArrayList list = new ArrayList();
		Iterator iter = loaders.values().iterator();
		while (iter.hasNext()) {
			LoaderList loaderList = (LoaderList) iter.next();
			loaderList.addAll(list);
		}

		return list;
	}

	/**
	 * Locates the PolicyClassLoaders specified.
	 */
	static synchronized PolicyClassLoader find(
		String name,
		VersionNumber min,
		VersionNumber max) {
		PolicyClassLoader loader = null;

		LoaderReference.expungeStaleReferences();
		LoaderList list = (LoaderList) loaders.get(name);
		if (list != null)
			loader = list.find(min, max);

		return loader;
	}

	static synchronized PolicyClassLoader[] findAll(String name) {
		LoaderReference.expungeStaleReferences();
		LoaderList list = (LoaderList) loaders.get(name);
		if (list != null)
			return list.list();
		return null;
	}

	/**
	 * Adds a PolicyClassLoader to the system loader set.
	 */
	static void add(PolicyClassLoader loader) {
		String name = loader.getName();
		// The loader name serves as the unique name here.
		LoaderReference ref = new LoaderReference(name, loader);

		LoaderList list = (LoaderList) loaders.get(name);
		// The first loader of a name fixes the ConfigurationPolicy for that name. Later loaders go
		// through insert, which checks duplicates and version order.
		if (list == null)
			loaders.put(
				name,
				new LoaderList(ref, loader.getConfigurationPolicy()));
		else
			list.insert(ref, loader);

		// Add the loader to the list of children held by the parent.
		PolicyClassLoader parent = (PolicyClassLoader) loader.getParent();
		// The parent holds the same reference object, so a later remove can take it out of both
		// places.
		if (parent != null)
			parent.addChildReference(ref);
	}

	/**
	 * Removes the given loader from the system loader set.
	 */
	static synchronized void remove(
		PolicyClassLoader loader,
		boolean fromParentsList) {
		LoaderList list = (LoaderList) loaders.get(loader.getName());
		if (list != null) {
			// Matching is by identity, so only this exact loader is removed.
			LoaderReference ref = list.findReference(loader);
			if (ref != null)
				remove(ref, list, fromParentsList);
		}
	}

	static void remove(
		LoaderReference ref,
		LoaderList list,
		boolean fromParentsList) {
		String name = ref.getLoaderName();
		if (list == null)
			list = (LoaderList) loaders.get(name);

		// If the loader is removed from the list of loaders with the same 
		// name, then that list may become empty.  In that case, the list can
		// safely be removed from the system loader set.
		if (list != null)
			if (list.remove(ref))
				loaders.remove(name);

		// Optionally remove the reference from the parent's list of children.
		if (fromParentsList) {
			PolicyClassLoader parent = ref.getParent();
			if (parent != null)
				parent.removeChildReference(ref);
		}
	}

	/**
	 * Expunges collected loaders, then lets every live loader recover resources for this tick.
	 */
	public static synchronized void doPeriodicMaintenance(
		int currentMaintenanceTick) {
		LoaderReference.expungeStaleReferences();
		Iterator iter = loaders.values().iterator();
		while (iter.hasNext()) {
			LoaderList loaderList = (LoaderList) iter.next();
			loaderList.doPeriodicMaintenance(currentMaintenanceTick);
		}
	}

	/**
	 * Slots 0..count-1 hold the entries, sorted highest version first. Capacity starts at 4.
	 */
	private static class LoaderList {
		private ConfigurationPolicy policy;
		private int count;
		private LoaderReference[] list;

		public LoaderList(LoaderReference entry, ConfigurationPolicy policy) {
			this.policy = policy;
			list = new LoaderReference[4];
			list[0] = entry;
			count = 1;
		}

		/**
		 * Collected loaders are skipped, and the array is compacted when any were. For example,
		 * count 3 with one collected gives an array of 2.
		 */
		public PolicyClassLoader[] list() {
			PolicyClassLoader[] array = new PolicyClassLoader[count];
			int liveCount = 0;
			for (int i = 0; i < count; i++) {
				LoaderReference ref = list[i];
				if (ref != null) {
					PolicyClassLoader loader = ref.getLoader();
					if (loader != null)
						array[liveCount++] = loader;
				}
			}
			if (liveCount != count) {
				array =
					(PolicyClassLoader[]) ArrayUtils.copyAndCompress(
						array,
						liveCount);
			}
			return array;
		}

		/**
		 * Because of the sort order, the first loader in range is the highest version in range.
		 */
		public PolicyClassLoader find(VersionNumber min, VersionNumber max) {
			for (int i = 0; i < count; i++) {
				LoaderReference ref = list[i];
				if (ref != null) {
					PolicyClassLoader loader =
						ref.getLoader();
					if (loader != null) {
						VersionNumber version = loader.getVersionNumber();
						if (version.inRange(min, max))
							return loader;
					}
				}
			}
			return null;
		}

		public LoaderReference findReference(PolicyClassLoader loader) {
			for (int i = 0; i < count; i++) {
				LoaderReference ref = list[i];
				if (ref.getLoader() == loader)
					return ref;
			}
			return null;
		}

		public void insert(LoaderReference entry, PolicyClassLoader loader) {
			// Runs before anything is modified.
			policy.assertDuplicateAllowed(loader);

			// Usually this will simply append a new loader to the list.  In
			// order to optimize that operation, we pre-initialize the 
			// insertion point to the end of the list and only override
			// that value if we find a point when we want to insert based 
			// on the sort order.
			int at = count;

			// Maintain sort order as loaders are added:  the highest version
			// goes first.  If an exception occurs, there is no need to fix
			// the state of anything here as nothing has changed yet.
			VersionNumber version = loader.getVersionNumber();
			for (int i = 0; i < count; i++) {
				PolicyClassLoader older =
					list[i].getLoader();
				if (older != null) {
					VersionNumber olderVersion = older.getVersionNumber();
					int comp = version.compare(olderVersion);
					// An equal version counts as the same loader loaded twice and is reported with
					// both origins.
					if (comp == 0)
						ClassLoadAsserts.fail(
							"loader.already.exists",
							entry.getLoaderUniqueName(),
							loader.getOrigin(),
							older.getOrigin());
					else if (comp > 0) {
						// Goes before the first live loader with a lower version. For example,
						// versions [3,1] plus 2 gives [3,2,1]. Collected entries are skipped in
						// the comparison.
						at = i;
						break;
					}
				}
			}

			// The old count is passed as the used length, then count grows by one.
			list =
				(LoaderReference[]) ArrayUtils.insert(
					LoaderReference.class,
					list,
					count++,
					entry,
					at);
			return;
		}

		public boolean remove(LoaderReference ref) {
			// True means the list is empty and the caller drops the name from the set.
			count = ArrayUtils.remove(list, count, ref);
			return count == 0;
		}

		public void addAll(List l) {
			for (int i = 0; i < count; i++) {
				PolicyClassLoader loader =
					list[i].getLoader();
				if (loader != null)
					l.add(loader);
			}
		}

		/**
		 * Lets every live loader of this name recover unused resources.
		 */
		public void doPeriodicMaintenance(int currentMaintenanceTick) {
			for (int i = 0; i < count; i++) {
				PolicyClassLoader loader =
					list[i].getLoader();
				if (loader != null)
					loader.recover(currentMaintenanceTick, false);
			}
		}
	}
}
