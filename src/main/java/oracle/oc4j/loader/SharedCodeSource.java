package oracle.oc4j.loader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.logging.Level;

import oracle.oc4j.loader.util.ClassLoadLogger;
import oracle.oc4j.loader.util.ClassLoadMonitor;

/**
 * Abstract class for objects representing an external source of
 * resources for a class-loader.  Subclasses define various kinds of
 * sources including jar files, directories, etc.
 *
 *
 */
public abstract class SharedCodeSource implements Sharable
{
  
  public static final int CREATED = 0;

  public static final int CLOSED = 1;

  public static final int OPENED = 2;

  public static final int SUSPENDED = 3;

  public static final int ORPHANED = 4;

  public static final int DESTROYED = 5;
  
  public static final Attributes.Name OC4J_CLASS_PATH = new Attributes.Name("OC4J-Class-Path");
  
  private static final String[] STATE_NAMES = {
    "created", "closed", "opened", "suspended", "orphaned", "destroyed"
  };

  /**
   * Identity of the code source: equals and hashCode depend only on this URL, so sources of
   * different subclasses with the same location are equal.
   */
  private URL location;

  private volatile int state;

  private IOException openFailed;

  private int lastAccessTick;

  private int lastReadTick;

  private long lastModifiedTime;
  
  private long size;
  
  private boolean manifestProcessed;

  private ExtensionDeclaration extensionDeclaration;

  private ExtensionDependency[] extensionDependencies;
  
  private File[] classPathDependencies;

  private SubscriberSet subscribers = new SubscriberSet(this); 

  /**
   * Construct a representation of the specified location.
   */
  protected SharedCodeSource(URL location, long lastModifiedTime, long size)
  {
    this.location = location;
    this.lastModifiedTime = lastModifiedTime;
    this.size = size;
    this.state = CREATED;
    // -1 marks a source that has never been accessed or read.
    this.lastAccessTick = -1;
    this.lastReadTick = -1;
    // Every instance registers itself with SharedCodeSourceSet as it is constructed.
    SharedCodeSourceSet.add(this);
  }

  public synchronized long getLastModifiedTime()
  {
    return lastModifiedTime;
  }
  
  public synchronized long getSize()
  {
    return size;
  }
  
  public int getState()
  {
    return state;
  }

  public static String getStateName(int state)
  {
    // Indexes STATE_NAMES, whose order matches the state constants 0 to 5.
    return STATE_NAMES[state];
  }
      
  public int getLastAccessTick()
  {
    return lastAccessTick;
  }

  public int getLastReadTick()
  {
    return lastReadTick;
  }
  
  public synchronized ExtensionDeclaration getExtensionDeclaration()
  {
    try
    {
      // A manifest read failure is only logged; the field is returned as it stands, possibly null.
      processManifest();
    }
    catch (IOException e) {
      ClassLoadLogger.logException("Could not read manifest of: "+this, e, false);
    }
    return extensionDeclaration;
  }

  public synchronized ExtensionDependency[] getExtensionDependencies()
  {
    try
    {
      processManifest();
    }
    catch (IOException e) {
      ClassLoadLogger.logException("Could not read manifest of: "+this, e, false);
    }
    // Returns a copy, so callers cannot alter the cached array.
    return extensionDependencies == null ? 
        null : extensionDependencies.clone();
  }
      
  public synchronized File[] getClassPathDependencies()
  {
    try
    {
      processManifest();
    }
    catch (IOException e) {
      ClassLoadLogger.logException("Could not read manifest of: "+this, e, false);
    }
    return classPathDependencies == null ? 
        null : classPathDependencies.clone();
  }

  /**
   * Suspend access to the code-source until a corresponding 
   * call to release() is made.
   */
  public synchronized void suspend()
  {
    // An open source is closed before being marked SUSPENDED; any other state is just overwritten.
    if (state == OPENED) {
      close(SUSPENDED);
    } else {
      setState(SUSPENDED);
    }
  }
  
  /**
   * Allow access to a code source that had previously
   * been suspended.
   */
  public synchronized void release()
  {
    if (state == SUSPENDED) {
      setState(CLOSED);
      // Wakes a thread waiting in waitForRelease.
      notify();
    }
  }
  
  /**
   * Called prior to permanently removing from service.  To be overridden
   * by subclasses.
   */
  void destroy()
  {
    // Closing first moves the state to DESTROYED before the extension declaration is destroyed.
    close(DESTROYED);
    if (extensionDeclaration != null) {
      extensionDeclaration.destroy();
    }
  }

  /**
   * Return the URL of this code source.
   */
  public URL getLocation()
  {
    return location;
  }
  
  public SubscriberSet getSubscribers() {
    return subscribers;
  }
  
  public Sharable addSubscriber(PolicyClassLoader subscriber, ConfigurationOrigin origin)
  {
    return subscribers.addSubscriber(subscriber, origin);
  }
  
  public int removeSubscriber(PolicyClassLoader subscriber)
  {
    return subscribers.removeSubscriber(subscriber);
  }
  
  /**
   * Return a hashcode based on the identifier for this code source.
   */
  public int hashCode()
  {
    if (location != null) {
      return location.hashCode();
    } else {
      return 0;
    }
  }

  /**
   * Two code sources (of possibly different subclasses) are equal if and only if
   * they reference the same location.
   */
  public boolean equals(Object other)
  {
    if (other == this) {
      return true;
    } else {
      try {
        SharedCodeSource that = (SharedCodeSource)other;
        
        if (that == null) {
          return false;
        } else if (this.location != null && that.location != null) {
          return this.location.equals(that.location);
        } else {
          return this.location == null && that.location == null;
        }
      } catch (ClassCastException cce) {
        return false;
      }
    }
  }
  
  public String toString() {
    return toString(subscribers.getFirstSubscriber());
  }
  
  public String toString(PolicyClassLoader subscriber) {
    String path = location.getPath();
    int capacity = path.length();

    ConfigurationOrigin[] origins = subscribers.getOriginsFor(subscriber);
    for (int i = 0; i < origins.length; ++i) {
      capacity += origins[i].getMaxToStringLength();
    }

    StringBuffer buf = new StringBuffer(capacity + 16);
    append(path, origins, buf);

    return buf.toString();
  }

  public static void append(String locationPath, ConfigurationOrigin[] origins, StringBuffer buffer) {
    buffer.append(locationPath);

    buffer.append(" (");
    for (int i = 0; i < origins.length; ++i) {
      if (i == 0) {
        buffer.append("from ");
      } else {
        buffer.append(" & ");
      }
      buffer.append(origins[i]);
    }
    buffer.append(')');
  }
  
  synchronized void subscribeManifestClassPath(PolicyClassLoader subscriber, SharedCodeSourceList list)
  {
    try {
      processManifest();

      if (classPathDependencies != null && classPathDependencies.length > 0) {
        // Each Class-Path entry is subscribed under a manifest origin derived from this
        // subscriber's first origin. An entry that fails is logged and skipped, and a null source
        // is not added.
        ConfigurationOrigin origin = subscribers.getFirstOriginFor(subscriber).createManifestOrigin(location);
        for (int i = 0; i < classPathDependencies.length; ++i) {
          File file = classPathDependencies[i];
          try {
            SharedCodeSource source = SharedCodeSourceSet.subscribe(file, origin, subscriber);
            if (source != null) {
              list.addFromManifest(source);
            }
          }
          catch (IOException e) {
            ClassLoadLogger.logException("Ignoring manifest entry: "+file+" from "+origin, e, false);
          }
        }
      }
    }
    catch (IOException e) {
      ClassLoadLogger.logException("Could not read manifest of: "+this, e, false);
    }
  }

  private void processManifest()
    throws IOException
  {
    // Must run before the manifestProcessed check, because opening can reset that flag when the
    // underlying content has changed.
    ensureOpen();
    
    if (!manifestProcessed) {
      Manifest manifest = doGetManifest();
      if (manifest != null) {
        Attributes attributes = manifest.getMainAttributes();
        classPathDependencies = getManifestClassPath(attributes);
        extensionDeclaration = ExtensionDeclaration.getDeclaration(this, attributes);
        extensionDependencies = ExtensionDependency.getDependencies(this, attributes);
      }
      manifestProcessed = true;

      // dispatch event after Extension set up
      EventDispatcher.codeSourceManifestProcessed(this, manifest);
    }
  }

  private File[] getManifestClassPath(Attributes attributes)
  {
    if (attributes != null) {
      // first check for OC4J Class-Path
      String s = attributes.getValue(OC4J_CLASS_PATH);
      if (s != null) {
        return parseManifestPath(s);
      }
      
      // now check for Java Class-Path
      s = attributes.getValue(Attributes.Name.CLASS_PATH);
      if (s != null) {
        return parseManifestPath(s);
      }
    }
    
    return null;
  }
  
  private File[] parseManifestPath(String manifestPath)
  {
    // entries are resolved relative to the directory containing this code source
    File base = new File(getLocation().getPath()).getParentFile();
    // Entries are whitespace-separated and resolved against the parent directory; e.g. "lib/a.jar
    // lib/b.jar" for /apps/x/main.jar gives /apps/x/lib/a.jar and /apps/x/lib/b.jar. An empty
    // value gives a zero-length array.
    StringTokenizer st = new StringTokenizer(manifestPath);

    File[] paths = new File[st.countTokens()];
    
    int index = 0;
    while (st.hasMoreTokens()) {
      String path = st.nextToken();
      paths[index++] = new File(base, path);
    }
    
    return paths;
  }
  
  public void unsubscribe(PolicyClassLoader subscriber)
  {
    // Synchronized on class-object
    synchronized (SharedCodeSource.class) {
      // now remove subscriber
      int count = removeSubscriber(subscriber);
      if (count==0) {
	      if (count < 0) {
          ClassLoadLogger.log(Level.WARNING, "SharedCodeSource for "+getLocation()+" unsubscribed, but count < 0!");
        }
        close(SharedCodeSource.ORPHANED);
      }
    }
  }

  public byte[] getSHADigest()
    throws NoSuchAlgorithmException, IOException
  {
    return getDigest("SHA");
  }
  
  public synchronized byte[] getDigest(String algorithm)
    throws NoSuchAlgorithmException, IOException 
  {
    if (state == SUSPENDED) {
      waitForRelease();
    }
    
    // Leaves the source CLOSED before the digest reads its content.
    close();
    
    MessageDigest digest = MessageDigest.getInstance(algorithm);
    doUpdateDigest(digest);
    return digest.digest();
  }

  /**
   * Keeps the LRU in SharedCodeSourceSet in step with the ORPHANED state: leaving ORPHANED removes
   * this source from it, entering ORPHANED adds it. No event fires when the state does not change.
   */
  void setState(int newState) {
    if (newState != state) {
      // need to make sure ORPHANED code-sources are in the LRU on
      // the SharedCodeSourceSet.  all orphaned code-sources are there.
      switch (state) {
        case ORPHANED:
          SharedCodeSourceSet.removeFromLRU(this);
          break;

        default:
          if (newState == ORPHANED) {
            SharedCodeSourceSet.addToLRU(this);
          }
          break;
      }

      state = newState;
      
      EventDispatcher.codeSourceStateChanged(this, newState);
    }
  }

  /**
   * Polls every 5 s while suspended; wait releases this object's monitor so release() can run.
   * From 30 s a warning is logged on each pass (30, 35 ... 115 s); at 120 s the state is forced to
   * CLOSED and the loop ends.
   */
  private void waitForRelease()
  {
    final int WAIT_TIME = 5000;
    final int WARN_LIMIT = 30000;
    final int EXIT_LIMIT = 120000;

    int duration = 0;
    while (state==SUSPENDED) {
      if (duration >= EXIT_LIMIT) {
        ClassLoadLogger.log(Level.WARNING, "Code-source "+this+" suspended for too long. Unblocking!");
        setState(CLOSED);
        break;
      } else if (duration >= WARN_LIMIT) {
        ClassLoadLogger.log(Level.WARNING, "Code-source "+this+" suspended for suspiciously long time ("+duration+").");
      }
      try {
        wait(WAIT_TIME);
      } catch (InterruptedException ie) {
      }
      duration += WAIT_TIME;
    }
  }

  public final synchronized Manifest getManifest()
    throws IOException
  {
    ensureOpen();
    return doGetManifest();
  }

  private void ensureOpen() 
    throws IOException
  {
    if (state != OPENED) {
      open();
    }

    // Records the current maintenance tick on every access, even when the source was already open.
    this.lastAccessTick = ClassLoadMonitor.getLastMaintenanceTick();
  }

  /**
   * Read in all the bytes necessary  to load the resource with
   * the provided name in this  SharedCodeSource.
   */
  public final synchronized RecoverableByteBuffer getResourceBytes(String res, RecoverableByteBuffer rBuf)
    throws IOException
  {
    ensureOpen();
    // The buffer records the current tick; the read tick changes only when the resource is found.
    RecoverableByteBuffer result = doGetResourceBytes(lastAccessTick, res, rBuf);
    if (result != null) {
      lastReadTick = lastAccessTick;
    }
    return result;
  }
  
  /**
   * Return a URL referring to the resource with the given relative name
   * if it exists in this SharedCodeSource, otherwise return null.
   */
  public final synchronized URL getResource(String res)
    throws IOException
  {
    ensureOpen();
    URL result = doGetResource(res);
    if (result != null) {
      lastReadTick = lastAccessTick;
    }
    return result;
  }

  /**
   * Return a InputStream referring to the resource with the given relative name
   * if it exists in this SharedCodeSource, otherwise return null.
   */
  public final synchronized InputStream getStream(String res)
    throws IOException
  {
    ensureOpen();
    InputStream result = doGetStream(res);
    if (result != null) {
      lastReadTick = lastAccessTick;
    }
    return result;
  }

  /**
   * Return a File referring to the resource with the given relative name
   * if it exists in this SharedCodeSource, otherwise return null.
   */
  public final synchronized File getFile(String res)
    throws IOException
  {
    ensureOpen();
    File result = doGetFile(res);
    if (result != null) {
      lastReadTick = lastAccessTick;
    }
    return result;
  }

  /** 
   * Return the fully-qualified names of all resources this code source
   * contains, including their directories when the subclass reports them.
   */
  public final synchronized String[] list()
    throws IOException
  {
    ensureOpen();

    ArrayList list = new ArrayList(256);
    boolean expandPathList = addPaths(list);

    return pathListToArray(list, expandPathList);
  }

  public final void close() 
  {
    close(CLOSED);
  }

  //-----------------------------------------------------------------
  // private methods
  //-----------------------------------------------------------------

  private final synchronized void close(int newState)
  {
    // doClose is skipped when already CLOSED, but the new state is set either way; a failure to
    // close is only logged.
    if (state != CLOSED) {
      try {
        doClose();
      } catch (IOException ioe) {
        if (ClassLoadLogger.willLog(Level.WARNING)) {
          ClassLoadLogger.log(Level.WARNING, "Caught "+ioe+" trying to close "+this+".");
        }
      }
    }

    setState(newState);
  } 

  private void open() 
    throws IOException
  {
    // a suspended code source is not re-opened until it is released

    if (state == SUSPENDED) {
      waitForRelease();
    }
    
    // A failed open is remembered: every later open rethrows that same exception without calling
    // doOpen again.
    if (openFailed != null) {
      throw openFailed;
    }

    try {
      doOpen();

      // set the lastModified Time
      long newSize = doGetSize();
      long newLastModifiedTime = doGetLastModifiedTime();
      // A change in size or modification time means the manifest-derived data is stale; clearing
      // it makes the next processManifest read the manifest again.
      if (size != newSize || lastModifiedTime != newLastModifiedTime) {
        size = newSize;
        lastModifiedTime = newLastModifiedTime;
        
        // stale content
        extensionDeclaration = null;
        extensionDependencies = null;
        classPathDependencies = null;
        manifestProcessed = false;
      }

      setState(OPENED);
    } catch (IOException ioe) {
      setState(CLOSED);
      openFailed = ioe;
      throw ioe;
    }
  }

  /**
   * Produce an array of Strings corresponding to the array list passed in.
   * If needed, create additional string entries for directories -- package
   * directories are listed, but the directories containing them must be
   * reported here.
   */
  private static String[] pathListToArray(ArrayList list, final boolean expandDirectories)
  {
    int count = list.size();
    String[] result = new String[count];
    list.toArray(result);

    if (expandDirectories) {
      HashMap dirMap = new HashMap(count * 2);

      // put all the directories into our map to test whether a given directory exists
      // in a single step
      for (int i = 0; i < result.length; i++) {
        String name = result[i];
        if (name.endsWith("/")) {
          dirMap.put(name, null);
        }
      }

      // test each entry, and if it's not a directory, be sure to add the parent directory
      // name to the list of entries.  Accomplish this in a single operation.
      boolean addedDirs = false;
      for (int i = 0; i < result.length; i++) {
        String name = result[i];
        if (!name.endsWith("/")) {
          // a trailing '/' was not found, so we need to add the
          // parent directory name for this file
          int lastSlash = name.lastIndexOf('/');
          if (lastSlash >= 0) {
            // include trailing '/' in relative path of directory
            name = name.substring(0, lastSlash + 1);
            // if we haven't seen this directory, add it to the list
            if (!dirMap.containsKey(name)) {
              list.add(name);
              // record that we added this directory
              dirMap.put(name, null);
              addedDirs = true;
            }
          }
        }
      }

      // if we added directories, we need to convert the list to our string array again.
      if (addedDirs) {
        count = list.size();
        result = new String[count];
        list.toArray(result);
      }
    }

    return result;
  }

  //-----------------------------------------------------------------
  // abstract methods
  //-----------------------------------------------------------------

  protected abstract void doOpen()
    throws IOException;

  protected abstract long doGetLastModifiedTime()
    throws IOException;

  protected abstract long doGetSize()
    throws IOException;
  
  /** 
   * Subclasses implement to return the manifest of this code source, or null.
   */
  protected abstract  Manifest doGetManifest()
    throws IOException;

  /** 
   * Subclasses implement to read the bytes of the named resource.
   */
  protected abstract RecoverableByteBuffer doGetResourceBytes(int tick, String res, RecoverableByteBuffer rBuf)
    throws IOException;

  /**
   * Return a URL referring to the resource with the given relative name
   * if it exists in this SharedCodeSource, otherwise return null.
   */
  protected abstract URL doGetResource(String res)
    throws IOException;

  /**
   * Return a InputStream referring to the resource with the given relative name
   * if it exists in this SharedCodeSource, otherwise return null.
   */
  protected abstract InputStream doGetStream(String res)
    throws IOException;

  /**
   * Return a File referring to the resource with the given relative name
   * if it exists in this SharedCodeSource, otherwise return null.
   */
  protected abstract File doGetFile(String res);

  /**
   * Add all the file paths relative to the root of the code source
   * refered to by this instance, returning true if directories must
   * be added for them.
   */
  protected abstract boolean addPaths(ArrayList list);

  /**
   * Compute the digest for this instance using the given algorithm.
   */
  protected abstract void doUpdateDigest(MessageDigest digest)
    throws IOException;
 
  protected abstract void doClose()
    throws IOException;
}
