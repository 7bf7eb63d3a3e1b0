/*
 * Weak reference to a PolicyClassLoader that copies its name, shared flag and parent, and stores a
 * unique name, so an entry can still be found and unlinked after the loader is collected.
 * References to collected loaders land on a static queue. expungeStaleReferences drains that queue
 * and removes each entry from PolicyClassLoaderSet and from its parent's children.
 */
package oracle.oc4j.loader;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

public class LoaderReference extends WeakReference {
	// Collects references to expired PolicyClassLoaders.
	private static ReferenceQueue referenceQueue = new ReferenceQueue();

	private String name;
	private String uniqueName;
	private boolean shared;
	private PolicyClassLoader parent;

	LoaderReference(String uniqueName, PolicyClassLoader loader) {
		super(loader, referenceQueue);
		this.name = loader.getName();
		this.uniqueName = uniqueName;
		this.shared = loader.isSharedLoader();
		this.parent = loader.parent();
	}

	PolicyClassLoader getLoader() {
		// Null once the loader has been collected.
		return (PolicyClassLoader) get();
	}

	String getLoaderName() {
		return name;
	}

	String getLoaderUniqueName() {
		return uniqueName;
	}

	boolean isShared() {
		return shared;
	}

	PolicyClassLoader getParent() {
		return parent;
	}

	static void expungeStaleReferences() {
		Reference ref;
		while ((ref = referenceQueue.poll()) != null) {
			// A null list makes remove find it by the stored name; true also unlinks it from the
			// parent.
			PolicyClassLoaderSet.remove(
				(LoaderReference) ref,
				null,
				true);
		}
	}
}
