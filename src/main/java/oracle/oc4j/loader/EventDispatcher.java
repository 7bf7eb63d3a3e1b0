package oracle.oc4j.loader;

import java.net.URL;
import java.util.jar.Manifest;

import oracle.oc4j.util.ArrayUtils;

/** This class dispatches OC4J class loading related events to
 *  registered listeners.
 */

public class EventDispatcher {

  /**
   * This is the number of live entries at the front of loaderListeners. The dispatch loops stop at
   * this count, not at the array length, so no slot past it is ever called. The other three counts
   * play the same role for their arrays.
   */
  private static int loaderListenersCount = 0;

  private static Object loaderListenersLock = new Object();

  /**
   * This array is null until the first add. Dispatch never reads it while the count is 0, because
   * every notify method checks the count first.
   */
  private static LoaderLifeCycleListener loaderListeners[] = null;

  private static int codeSourceListenersCount = 0;

  private static Object codeSourceListenersLock = new Object();

  private static CodeSourceListener codeSourceListeners[] = null;

  private static int classSearchListenersCount = 0;

  private static Object classSearchListenersLock = new Object();

  private static ClassSearchListener classSearchListeners[] = null;

  private static int resourceSearchListenersCount = 0;

  private static Object resourceSearchListenersLock = new Object();

  private static ResourceSearchListener resourceSearchListeners[] = null;

  /*--------------------------------------------------------------------------*/

  /** Add a LoaderLifeCycleListener.
   *
   * @param listener The listener to add.
   * @see #addListener(CodeSourceListener)
   * @see #addListener(ClassSearchListener)
   * @see #addListener(ResourceSearchListener)
   */
  public static void addListener(LoaderLifeCycleListener listener) {

    // One lock guards adding, removing and every dispatch loop for this kind of listener. An add
    // from another thread therefore waits until a running notification has finished.
    synchronized (loaderListenersLock) {
      loaderListeners =
        (LoaderLifeCycleListener[])ArrayUtils.append(
                     LoaderLifeCycleListener.class,
                      loaderListeners, loaderListenersCount, listener);
      // The array and the count change together inside the lock, so a dispatch loop on another
      // thread never sees one without the other.
      loaderListenersCount++;
    }
  }

  /** Remove a LoaderLifeCycleListener.
   *
   * @param listener The listener to remove.
   * @see #removeListener(CodeSourceListener)
   * @see #removeListener(ClassSearchListener)
   * @see #removeListener(ResourceSearchListener)
   */
  public static void removeListener(LoaderLifeCycleListener listener) {

    synchronized (loaderListenersLock) {
      // The result of remove becomes the new count, but loaderListeners itself is not reassigned.
      // Any removal therefore takes effect in the existing array, which a reentrant dispatch loop
      // on this thread may be walking.
      loaderListenersCount = ArrayUtils.remove(loaderListeners,
                                               loaderListenersCount, listener);
    }
  }

  /*--------------------------------------------------------------------------*/

  /** Add a CodeSourceListener.
   *
   * @param listener The listener to add.
   * @see #addListener(LoaderLifeCycleListener)
   * @see #addListener(ClassSearchListener)
   * @see #addListener(ResourceSearchListener)
   */
  public static void addListener(CodeSourceListener listener) {

    synchronized (codeSourceListenersLock) {
      codeSourceListeners =
        (CodeSourceListener[])ArrayUtils.append(
                         CodeSourceListener.class,
                          codeSourceListeners, codeSourceListenersCount, listener);
      codeSourceListenersCount++;
    }
  }

  /** Remove a CodeSourceListener.
   *
   * @param listener The listener to remove.
   * @see #removeListener(LoaderLifeCycleListener)
   * @see #removeListener(ClassSearchListener)
   * @see #removeListener(ResourceSearchListener)
   */
  public static void removeListener(CodeSourceListener listener) {

    synchronized (codeSourceListenersLock) {
      codeSourceListenersCount = ArrayUtils.remove(codeSourceListeners,
                                                   codeSourceListenersCount,
                                                   listener);
    }
  }

  /*--------------------------------------------------------------------------*/

  /** Add a ClassSearchListener.
   *
   * @param listener The listener to add.
   * @see #addListener(LoaderLifeCycleListener)
   * @see #addListener(CodeSourceListener)
   * @see #addListener(ResourceSearchListener)
   */
  public static void addListener(ClassSearchListener listener) {


    synchronized (classSearchListenersLock) {
      classSearchListeners =
        (ClassSearchListener[])ArrayUtils.append(
                         ClassSearchListener.class,
                          classSearchListeners, classSearchListenersCount, listener);
      classSearchListenersCount++;
    }
  }

  /** Remove a ClassSearchListener.
   *
   * @param listener The listener to remove.
   * @see #removeListener(LoaderLifeCycleListener)
   * @see #removeListener(CodeSourceListener)
   * @see #removeListener(ResourceSearchListener)
   */
  public static void removeListener(ClassSearchListener listener) {

    synchronized (classSearchListenersLock) {
      classSearchListenersCount = ArrayUtils.remove(classSearchListeners,
                                                    classSearchListenersCount,
                                                    listener);
    }
  }

  /*--------------------------------------------------------------------------*/

  /** Add a ResourceSearchListener.
   *
   * @param listener The listener to add.
   * @see #addListener(LoaderLifeCycleListener)
   * @see #addListener(CodeSourceListener)
   * @see #addListener(ClassSearchListener)
   */
  public static void addListener(ResourceSearchListener listener) {

    synchronized (resourceSearchListenersLock) {
      resourceSearchListeners =
        (ResourceSearchListener[])ArrayUtils.append(
                            ResourceSearchListener.class,
                             resourceSearchListeners, resourceSearchListenersCount,
                             listener);
      resourceSearchListenersCount++;
    }
  }

  /** Remove a ResourceSearchListener.
   *
   * @param listener The listener to remove.
   * @see #removeListener(LoaderLifeCycleListener)
   * @see #removeListener(CodeSourceListener)
   * @see #removeListener(ClassSearchListener)
   */
  public static void removeListener(ResourceSearchListener listener) {

    synchronized (resourceSearchListenersLock) {
      resourceSearchListenersCount = ArrayUtils.remove(resourceSearchListeners,
                                                       resourceSearchListenersCount,
                                                       listener);
    }

  }

  /*--------------------------------------------------------------------------*/

  /** Notify listeners of a loader's creation.
   *
   * @param loader The newly created loader.
   * @see LoaderLifeCycleListener#loaderCreated
   */
  public static void loaderCreated(PolicyClassLoader loader) {

    // The count is read without the lock, so a notification with no listeners costs no locking;
    // the loop re-reads the count under the lock. A listener being added by another thread at that
    // moment may not receive this event.
    if (loaderListenersCount > 0) {
      synchronized (loaderListenersLock) {
        // Listeners run while the lock is held. Java monitors are reentrant, so a listener that
        // adds or removes a listener of the same kind from inside its callback changes the array
        // and count this loop is walking. An exception from a listener propagates to the caller,
        // and the listeners after it are not notified. The same holds for every dispatch loop
        // below.
        for (int i=0; i < loaderListenersCount; i++) {
          loaderListeners[i].loaderCreated(loader);
        }
      }
    }
  }

  /** Notify listeners of a loader's commital.
   *
   * @param loader The committed loader.
   * @see LoaderLifeCycleListener#loaderCommitted
   */
  public static void loaderCommitted(PolicyClassLoader loader) {

    if (loaderListenersCount > 0) {
      synchronized (loaderListenersLock) {
        for (int i=0; i < loaderListenersCount; i++) {
          loaderListeners[i].loaderCommitted(loader);
        }
      }
    }
  }

  /** Notify listeners of a loader's demise.
   *
   * @param loaderName The name of the destroyed loader.
   * @see LoaderLifeCycleListener#loaderDestroyed
   */
  public static void loaderDestroyed(String loaderName) {

    if (loaderListenersCount > 0) {
      synchronized (loaderListenersLock) {
        for (int i=0; i < loaderListenersCount; i++) {
          loaderListeners[i].loaderDestroyed(loaderName);
        }
      }
    }
  }


  /*--------------------------------------------------------------------------*/

  /** Notify listeners of a code source's creation.
   *
   * @param codeSource The newly created code source.
   * @param origin The context responsible for manufacturing the code source.
   * @see CodeSourceListener#codeSourceCreated
   */
  public static void codeSourceCreated(SharedCodeSource codeSource,
                                       ConfigurationOrigin origin) {

    if (codeSourceListenersCount > 0) {
      synchronized (codeSourceListenersLock) {
        for (int i=0; i < codeSourceListenersCount; i++) {
          codeSourceListeners[i].codeSourceCreated(codeSource, origin);
        }
      }
    }
  }

  /** Notify listeners of a code source's change of state.
   *
   * @param codeSource The code source whose state has changed.
   * @param newState The new state for the code source.
   * @see CodeSourceListener#codeSourceStateChanged
   */
  public static void codeSourceStateChanged(SharedCodeSource codeSource,
                                            int newState) {

    if (codeSourceListenersCount > 0) {
      synchronized (codeSourceListenersLock) {
        for (int i=0; i < codeSourceListenersCount; i++) {
          codeSourceListeners[i].codeSourceStateChanged(codeSource, newState);
        }
      }
    }
  }

  /** Notify listeners that a code source's extension dependency is
   *  satisfied.
   *
   * @param dependency The satisfied dependency.
   * @param satisfiedBy The declaration that resolves the dependency.
   * @param importedLoader The loader in which the resolving dependency is
   *  installed; may be null.
   * @see CodeSourceListener#codeSourceExtensionDependencySatisfied
   */
  public static void codeSourceExtensionDependencySatisfied(
                                               ExtensionDeclaration dependency,
                                               ExtensionDeclaration satisfiedBy,
                                               PolicyClassLoader importedLoader) {

    // importedLoader is passed on unchanged and may be null, so listeners must accept a null
    // loader here.
    if (codeSourceListenersCount > 0) {
      synchronized (codeSourceListenersLock) {
        for (int i=0; i < codeSourceListenersCount; i++) {
          codeSourceListeners[i].codeSourceExtensionDependencySatisfied(dependency, satisfiedBy, importedLoader);
        }
      }
    }
  }

  /** Notify listeners that a code source's extension dependency is not
   * satisfied.
   *
   * @param dependency The unsatisfied dependency.
   * @param reason The reason the dependency is not satisfied.
   * @see CodeSourceListener#codeSourceExtensionDependencyNotSatisfied
   */
  public static void codeSourceExtensionDependencyNotSatisfied(
                                               ExtensionDeclaration dependency,
                                               int reason) {

    if (codeSourceListenersCount > 0) {
      synchronized (codeSourceListenersLock) {
        for (int i=0; i < codeSourceListenersCount; i++) {
          codeSourceListeners[i].codeSourceExtensionDependencyNotSatisfied(dependency, reason);
        }
      }
    }
  }

  /** Notify listeners of a code source's processed manifest.
   *
   * @param codeSource The code source that has been processed.
   * @param manifest The code source's manifest.
   * @see CodeSourceListener#codeSourceManifestProcessed
   */
  public static void codeSourceManifestProcessed(SharedCodeSource codeSource,
                                                 Manifest manifest) {

    if (codeSourceListenersCount > 0) {
      synchronized (codeSourceListenersLock) {
        for (int i=0; i < codeSourceListenersCount; i++) {
          codeSourceListeners[i].codeSourceManifestProcessed(codeSource, manifest);
        }
      }
    }
  }


  /** Notify listeners of a code source's demise.
   *
   * @param codeSourceLocation The location of the code source.
   * @see CodeSourceListener#codeSourceDestroyed
   */
  public static void codeSourceDestroyed(URL codeSourceLocation) {

    if (codeSourceListenersCount > 0) {
     synchronized (codeSourceListenersLock) {
       for (int i=0; i < codeSourceListenersCount; i++) {
         codeSourceListeners[i].codeSourceDestroyed(codeSourceLocation);
        }
      }
    }
  }

  /*--------------------------------------------------------------------------*/

  /** Notify listeners of a Class's definition.
   *
   * @param theClass The defined Class.
   * @param loader The loader that defined the Class.
   * @param codeSource The code source from which the Class was defined.
   * @see ClassSearchListener#classDefined
   */
  public static void classDefined(Class theClass, PolicyClassLoader loader,
                                  SharedCodeSource codeSource) {

    if (classSearchListenersCount > 0) {
      synchronized (classSearchListenersLock) {
        for (int i=0; i < classSearchListenersCount; i++) {
          classSearchListeners[i].classDefined(theClass, loader, codeSource);
        }
      }
    }
  }

  /** Notify listeners of a Class's found state.
   *
   * @param theClass The found Class.
   * @param loader The loader that returned the Class.
   * @see ClassSearchListener#classFound
   */
  public static void classFound(Class theClass, PolicyClassLoader loader) {

    if (classSearchListenersCount > 0) {
      synchronized (classSearchListenersLock) {
        for (int i=0; i < classSearchListenersCount; i++) {
          classSearchListeners[i].classFound(theClass, loader);
        }
      }
    }
  }

  /** Notify listeners of a Class's unfound state.
   *
   * @param className The dot-delimitted name of the class that was not found.
   * @param loader The loader that attempted to find the Class.
   * @see ClassSearchListener#classNotFound
   */
  public static void classNotFound(String className, PolicyClassLoader loader) {

    if (classSearchListenersCount > 0) {
      synchronized (classSearchListenersLock) {
        for (int i=0; i < classSearchListenersCount; i++) {
          classSearchListeners[i].classNotFound(className, loader);
        }
      }
    }
  }

  /*--------------------------------------------------------------------------*/

  /** Notify listeners of a resource's found state.
   *
   * @param resourcePath The path of the resource that was found.
   * @param loader The loader from which the resource was found.
   * @param codeSource The code source from which the resource was found.
   * @see ResourceSearchListener#resourceFound
   */
  public static void resourceFound(String resourcePath,
                                   PolicyClassLoader loader,
                                   SharedCodeSource codeSource) {

    if (resourceSearchListenersCount > 0) {
      synchronized (resourceSearchListenersLock) {
        for (int i=0; i < resourceSearchListenersCount; i++) {
          resourceSearchListeners[i].resourceFound(resourcePath, loader,
                                                   codeSource);
        }
      }
    }
  }

  /** Notify listeners of a resource's unfound state.
   *
   * @param resourcePath The path of the resource that was not found.
   * @param loader The loader that attempted to find of the resource.
   * @see ResourceSearchListener#resourceNotFound
   */
  public static void resourceNotFound(String resourcePath,
                                      PolicyClassLoader loader) {

    if (resourceSearchListenersCount > 0) {
      synchronized (resourceSearchListenersLock) {
        for (int i=0; i < resourceSearchListenersCount; i++) {
          resourceSearchListeners[i].resourceNotFound(resourcePath, loader);
        }
      }
    }
  }
}
