package oracle.oc4j.loader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import oracle.oc4j.loader.util.ClassLoadLogger;

/**
 * The static set of all Shared code source instances.  A configuration consists of a set
 * of code sources.  Each code source is uniquely identified by a code source URL.  This
 * data type globally indexes all the currently active shared code sources.
 */
public class SharedCodeSourceSet {
    /**
     * Keyed by the path of each source's location URL. find, getResourceStream,
     * findExistingByFileName and trimLRU all use that same string as the key. Every access here
     * runs under the class lock.
     */
    private static HashMap          codeSources = new HashMap();
    
    /**
     * Compared with >= in doPeriodicMaintenance. With 2, a source last read at tick 10 is closed
     * at the maintenance call for tick 12.
     */
    private static int              autoCloseIdleTicks = 2;
    /**
     * Must be at least 1, because trimLRU keeps taking the tail while the list size is at least
     * this value. After addToLRU the list holds at most this many entries.
     */
    private static int              maxLRUSize = 10;
    /**
     * The most recently closed source is at the head and the oldest at the tail. Trimming takes
     * from the tail.
     */
    private static LinkedList       lru = new LinkedList();
    

    
    /**
     * Configures how many maintenance ticks must occur without reading a code source
     * before it will be closed automatically.
     *
     * @param   ticks    The new number of idle ticks.
     *
     * @return  The previous number of ticks.
     */
    public static synchronized int setAutoCloseIdleTicks(int ticks) {
        // Nothing is re-checked here. The new value applies from the next doPeriodicMaintenance
        // call.
        int old = autoCloseIdleTicks;
        autoCloseIdleTicks = ticks;
        return old;            
    }
    
    
    /**
     * Configures the maximum number of recently closed code sources to maintain.
     *
     * @param   size    The new maximum size.
     *
     * @return  The prior maximum size.
     */
    public static synchronized int setMaxLRUSize(int size) {
        int old = maxLRUSize;
        maxLRUSize = size;
        // Trims at once, so lowering the size destroys the oldest closed sources now. It leaves
        // one slot free below the new maximum.
        trimLRU();
        return old;            
    }
    

    
    /**
     * Returns the shared code source specified by the designated file.  If the subscriber's
     * policy does not compare full paths, then an existing code source with an identical
     * simple file name and identical size and modification time may be returned.
     *
     * @param   file                        The file whose code source is desired.
     * @param   subscriber                  The subscribing classloader.
     *
     * @return  The SharedCodeSource.  Null if this file doesn't exist.
     */
    public static SharedCodeSource subscribe(String file, ConfigurationOrigin origin, PolicyClassLoader subscriber) throws IOException {
        // Delegates to the File overload, which canonicalizes the path and checks that it exists.
        return subscribe(new File(file), origin, subscriber);
    }
    
    
    /**
     * Returns the shared code source specified by the designated file.  If the subscriber's
     * policy does not compare full paths, then an existing code source with an identical
     * simple file name and identical size and modification time may be returned.
     *
     * @param   file                        The file whose code source is desired.
     * @param   subscriber                  The subscribing classloader.
     *
     * @return  The SharedCodeSource.  Null if this file doesn't exist, or
     *          if the file is probably an empty zip or jar file.
     */
    public static SharedCodeSource subscribe(File file, ConfigurationOrigin origin, PolicyClassLoader subscriber) throws IOException {
        // The canonical form makes different spellings of the same file, through links or "..",
        // map to one key.
        File canonicalFile = file.getCanonicalFile();
        
        if(canonicalFile.exists()) {
            // A zero-length regular file is treated as an empty archive and is not subscribed.
            // Directories never take this branch.
            if(canonicalFile.isFile() && canonicalFile.length() == 0) {
                if(ClassLoadLogger.willLog(Level.CONFIG))
                    ClassLoadLogger.log(Level.CONFIG, "Ignoring zero-length code source: "+file.getPath()+"(from "+origin+")");
            } else {
                URL codeSourceURL = canonicalFile.toURL();
                if(codeSourceURL != null) {
                    return subscribe(codeSourceURL, canonicalFile, origin, subscriber);
                }
            }
        }
            
        // A zero-length file also falls through to here, so it is logged a second time as
        // non-existent.
        if(ClassLoadLogger.willLog(Level.CONFIG)) {
            ClassLoadLogger.log(Level.CONFIG, "Ignoring non-existent code source: "+file.getPath()+"(from "+origin+")");
        }

        return null;
    }


    /**
     * Returns the shared code source specified by the designated URL.  If the subscriber's
     * policy does not compare full paths, then an existing code source with an identical
     * simple file name and identical size and modification time may be returned.
     *
     * @param   codeSourceURL               The URL whose code source is desired.
     * @param   subscriber                  The subscribing classloader.
     *
     * @return  The shared code source.  
     */
    public static SharedCodeSource subscribe(URL codeSourceURL, ConfigurationOrigin origin, PolicyClassLoader subscriber) throws IOException {
        // For a code-source URL, the file is built from the URL path as given, with no
        // canonicalization or existence check. A file URL goes through the File overload. Any
        // other protocol gets a null file, so it always matches on full path and is never checked
        // for changes.
        if(codeSourceURL.getProtocol().equals(SharedCodeSourceURL.PROTOCOL)) {
            File codeSourceFile = new File(codeSourceURL.getPath());
            return subscribe(codeSourceURL,codeSourceFile,origin,subscriber);
        } else if(codeSourceURL.getProtocol().equals("file")) {
            return subscribe(codeSourceURL.getFile(),origin,subscriber);
        }
        
        return subscribe(codeSourceURL, null, origin, subscriber);
    }


    
    /**
     * Returns the shared code source specified by the designated URL and file.  If the
     * subscriber's policy does not compare full paths and the file is a regular file, then
     * an existing code source with an identical simple file name and identical size and
     * modification time may be returned.
     *
     * @param   codeSourceURL               The URL whose code source is desired.
     * @param   codeSourceFile              The canonical file of the code source, or null if none.
     * @param   subscriber                  The subscribing classloader.
     *
     * @return  The SharedCodeSource.  Null if it could not be created.
     */
    private static synchronized SharedCodeSource subscribe(URL codeSourceURL, File codeSourceFile, ConfigurationOrigin origin, PolicyClassLoader subscriber) throws IOException {
        // Loose matching on name, size and time applies only to regular files when the policy
        // allows it. Directories and non-file URLs always match on full path.
        boolean matchFullPath = true;
        
        if(!subscriber.getConfigurationPolicy().compareFullPathOfCodeSources() && codeSourceFile != null && codeSourceFile.isFile()) {
            // If File doesn't match but name and length and lastModifiedTime do, then re-use this one.           
            matchFullPath = false;
        }
        
        // getExistingCodeSource does not lock, so it relies on this method's class lock.
        SharedCodeSource result = getExistingCodeSource(codeSourceURL,matchFullPath,codeSourceFile,subscriber,origin);
        if(result != null) {
            // An ORPHANED source is put back to CLOSED before it is handed out again.
            if(result.getState() == SharedCodeSource.ORPHANED)
                result.setState(SharedCodeSource.CLOSED);
            // The same object is still returned after close. A name-substituted match already has
            // equal time and size, so only an exact-path hit can trigger this.
            if(result.getState() == SharedCodeSource.OPENED && codeSourceFile != null && 
                (codeSourceFile.lastModified() != result.getLastModifiedTime() || codeSourceFile.length() != result.getSize())) {
                // File has changed, therefore we must destroy the open stuff and switch to the new one.
                result.close();
            }
        } else {
            // The factory may return null, and then nothing is subscribed.
            result = SharedCodeSourceFactory.create(codeSourceURL,codeSourceFile);
            if(result == null)
                return null;

            // Fired only when a source is created, not when an existing one is reused.
            EventDispatcher.codeSourceCreated(result, origin);
        }

        return (SharedCodeSource)result.addSubscriber(subscriber,origin);
    }
        

    
    /**
     * Adds a shared code source to the global collection set.
     */
    static synchronized void add(SharedCodeSource c) {
        // A second source with the same location path replaces the first in the index.
        codeSources.put(c.getLocation().getPath(), c);
    }
    
    
    /**
     * Returns the set of globally shared code source objects.
     */
    static synchronized List getAllCodeSources() {
        // Returns a copy, so callers can iterate without holding the class lock.
        ArrayList result = new ArrayList();
        result.addAll(codeSources.values());
        return result;
    }
    
    

    /**
     * Returns an InputStream to the designated code-source resource URL.
     *
     * @param   codeSourceURL     A URL to a resource within a code source.
     *
     * @return  The resource stream.
     * @throws  IOException if the code source no longer exists or the URL names no path.
     */
    static synchronized InputStream getResourceStream(URL codeSourceURL) throws IOException {
        // getPath excludes the "#" fragment. For code-source:/a/b.jar#x/Y.class the lookup key is
        // /a/b.jar.
        SharedCodeSource codeSource = (SharedCodeSource)codeSources.get(codeSourceURL.getPath());
        if(codeSource == null)
            throw new IOException(codeSourceURL+" no longer exists.");
            
        String resourcePath = codeSourceURL.getRef(); // Get path after the # symbol.
        if(resourcePath == null)
            throw new IOException(codeSourceURL+" has no \"#<path>\" suffix so does not name a path within the code-source.");
        
        return codeSource.getStream(resourcePath);
    }
        

    
    
    /**
     * Returns the shared code source whose code source URL equals location.getPath().
     */
    static SharedCodeSource find(URL location) {
        return find(location.getPath());
    }
    
    
    
    /**
     * Returns the shared code source whose full path matches.
     */
    static synchronized SharedCodeSource find(String path) {
        return (SharedCodeSource)codeSources.get(path);
    }
        
    
    /**
     * Returns the shared code source for the designated URL.
     *
     * @param   location                    The code-source URL.
     * @param   matchFullPath               Whether to find existing code sources that match the complete canonical file name (vs it's absolute path).
     * @param   existingCanonicalFile       If it specifies a file, then a shared code source will also match on lastModifiedTime and file size.
     * @param   subscriber                  If non-null, then the matched shared code source must also have the same file simple and canonical name AND subscribe to the classloader.
     *
     * @return  The SharedCodeSource found.  Null if not.
     */
    static SharedCodeSource getExistingCodeSource(URL location, boolean matchFullPath, File existingCanonicalFile, PolicyClassLoader subscriber, ConfigurationOrigin origin) {
        // Reads codeSources without locking, so callers need to hold the class lock.
        String path = location.getPath();
        
        // An exact-path hit is returned without comparing time or size. subscribe does that check.
        SharedCodeSource existingCodeSource = (SharedCodeSource)codeSources.get(path);
        if(existingCodeSource == null) {
            // Not present.  See if older code source is present.
            if(!matchFullPath) {
                // If the same jar file with different absolute name exists, then reuse it even if it has a different canonical name.
                existingCodeSource = findExistingByFileName(path, existingCanonicalFile, subscriber);
                if(existingCodeSource != null && ClassLoadLogger.willLog(Level.CONFIG)) {
                    ClassLoadLogger.log(Level.CONFIG, "Substituting "+existingCodeSource.getLocation().getPath()+" for "+path+". From: "+origin);
                }
            }
        } 
        
        return existingCodeSource;
    }

        
   
    /**
     * Finds an existing code source whose simple file name, file size, and last modified time matches.
     *
     * @param   path                    URL path.
     * @param   existingCanonicalFile   Canonical code source file.
     * @param   subscriber              Owning classloader.  If non-null then must be subscribed to.
     *
     * @return  The matching SharedCodeSource, possibly null.
     */
    private static SharedCodeSource findExistingByFileName(String path, File existingCanonicalFile, PolicyClassLoader subscriber) {
        // The slash is kept in cmpPath. "/lib/a.jar" gives "/a.jar", which matches keys ending in
        // "/a.jar" but not "/xa.jar". A path whose only slash is at index 0 never name-matches.
        int lastSlash = path.lastIndexOf('/');
        if(lastSlash > 0) {
            String cmpPath = path.substring(lastSlash);
            Iterator iterator = codeSources.entrySet().iterator();
            while(iterator.hasNext()) {
                Map.Entry entry = (Map.Entry)iterator.next();
                String loc = (String)entry.getKey();
                if(loc.endsWith(cmpPath)) {
                    SharedCodeSource cs = (SharedCodeSource)entry.getValue();
                    // With a subscriber, only sources that loader already references qualify.
                    if(subscriber != null && !cs.getSubscribers().containsSubscriber(subscriber))
                        continue;
                        
                    long modTime = cs.getLastModifiedTime();
                    long size = cs.getSize();
                    // Never null here, because subscribe clears matchFullPath only when it has a
                    // regular file.
                    long existingModTime = existingCanonicalFile.lastModified();
                    long existingSize = existingCanonicalFile.length();
                    // When several sources qualify, the first in HashMap iteration order wins, and
                    // that order is unspecified.
                    if(modTime == existingModTime && size == existingSize)
                        return cs;
                }
            }
        }
        return null;
    }        
        


    /**
     * Maintains LRU of closed code sources.  Frees the oldest ones.
     */
    private static void trimLRU() {
        // Nothing in this loop removes the tail from lru. It ends only if destroying the tail, or
        // the destroyed event, takes it off through removeFromLRU.
        while(lru.size() >= maxLRUSize) {
            SharedCodeSource tail = (SharedCodeSource)lru.getLast();
            // Dropped from the index, so a later subscribe for this path creates a new source.
            codeSources.remove(tail.getLocation().getPath());
            tail.destroy();
            EventDispatcher.codeSourceDestroyed(tail.getLocation());
        }
    }

    /**
     * Trimming before the insert keeps the list at no more than maxLRUSize entries.
     */
    static synchronized void addToLRU(SharedCodeSource cs) {
        // Make sure we have only the N most recently closed.
        trimLRU();
        lru.addFirst(cs);
    }
    
    static synchronized void removeFromLRU(SharedCodeSource cs) {
        // LinkedList.remove(Object) does nothing if cs is not in the list.
        lru.remove(cs);
    }
    
    
    /**
     * Do open/close maintenance.
     */
    public static synchronized void doPeriodicMaintenance(int ticks) {
        // Only OPENED sources are checked. For example, at tick 15 with last read at 13 and a
        // threshold of 2, idleTicks is 2 and the source is closed.
        Iterator iterator = codeSources.values().iterator();
        while(iterator.hasNext()) {
            SharedCodeSource cs = (SharedCodeSource)iterator.next();
            if(cs.getState() != SharedCodeSource.OPENED)
                continue;
                
            int idleTicks = ticks - cs.getLastReadTick();
            if(idleTicks >= autoCloseIdleTicks) {
                // Has not been used for a while.  Close all resources.
                cs.close();
            }
        }
    }    
}
