package oracle.oc4j.loader;

import java.lang.ref.WeakReference;

import oracle.oc4j.util.ArrayUtils;

/**
 * This type manages a set of subscribers to a single shared object.
 * The subscriber is a PolicyClassLoaderImpl in an applications loader
 * hierarchy who references a shared object.  Each subscriber has a list
 * of ConfigurationOrigin objects corresponding to where the subscriber was
 * mentioned in the configuration.  The shared object may be a PackageSource
 * or a SharedCodeSource.  Subscribers are held by weak reference.
 */
public class SubscriberSet {
    private Sharable shared;
    /**
     * Only the first subscribersCount slots are live. Slots beyond that may hold stale entries.
     */
    private int subscribersCount;
    /**
     * Starts with room for 4 entries.
     */
    private SubscriberEntry[] subscribers = new SubscriberEntry[4];

    /**
     * Constructs a SubscriberSet.
     */
    public SubscriberSet(Sharable shared) {
        this.shared = shared;
    }
    
    
    /**
     * Returns the object that is sharable.
     */
    public Sharable getShared() {
        return shared;
    }
    
    
    
    /**
     * Returns the number of subscribers.
     */
    public synchronized int getSubscriberCount() {
        return subscribersCount;
    }

    
    /**
     * Returns the first subscriber or null if none.  This performs
     * garbage collection.
     * 
     * @return the subscriber or null.
     */    
    public synchronized PolicyClassLoader getFirstSubscriber() {
        while(subscribersCount > 0) {
            // Only entries at the front whose loader was collected are purged. Dead entries
            // further back stay and still count.
            PolicyClassLoader result = subscribers[0].getSubscriber();
            if(result != null)
                return result;

            // Subscriber has been reclaimed.
            subscribersCount = ArrayUtils.remove(subscribers, subscribersCount, 0);
        }
        return null;
    }
    
    /**
     * Returns the minimum scope of the subscribers.  Returns null if
     * there are no subscribers.
     */
    public synchronized ClassLoaderScope getMinimumScope() {
        ClassLoaderScope result = null;

        for(int i=0; i < subscribersCount; i++) {
            // Collected loaders are skipped. The lowest level wins, and on a tie the earlier entry
            // is kept.
            PolicyClassLoader subscriber = (PolicyClassLoader)subscribers[i].get();
            if(subscriber != null) {
                ClassLoaderScope scope = subscriber.getScope();
                if(result == null || scope.getLevel() < result.getLevel())
                    result = scope;
            }
        }
        return result;
    }

    

    /**
     * Tests whether the specified object is referenced.
     *
     * @return true if the specified object is referenced.
     */
    public synchronized boolean containsSubscriber(PolicyClassLoader subscriber) {
        return find(subscriber) != null;
    }

    
    /**
     * Gets all of the current subscribers.
     */
    public synchronized PolicyClassLoader[] getSubscribers() {
        // A collected loader leaves a null slot. The array length is the count including dead
        // entries.
        PolicyClassLoader[] result = new PolicyClassLoader[subscribersCount];
        for(int i=0; i < subscribersCount; i++)
            result[i] = subscribers[i].getSubscriber();
        return result;
    }

    
    /**
     * Returns the first configuration origin for a subscriber.
     */
    public synchronized ConfigurationOrigin getFirstOriginFor(PolicyClassLoader subscriber) {
        SubscriberEntry entry = find(subscriber);
        if(entry != null)
            return entry.getFirstOrigin();
        return null;
    }
    
    
    /**
     * Returns all of the configuration origins for a subscriber.
     */
    public synchronized ConfigurationOrigin[] getOriginsFor(PolicyClassLoader subscriber) {
        SubscriberEntry entry = find(subscriber);
        if(entry != null)
            return entry.copyOrigins();
        // An empty array, never null, for an unknown subscriber.
        return new ConfigurationOrigin[0];
    }


    /**
     * Adds a subscriber to this set.
     *
     * @param   subscriber                  The new subscriber to add.  This subscriber is referenced later in getSubscribers().
     * @param   origin                      Why the subscriber holds a reference to this code source.  Multiple origins 
     * may be registered for the same subscriber.  Null if unknown.
     *
     * @return  null if the subscriber already exists.
     */
    public synchronized Sharable addSubscriber(PolicyClassLoader subscriber, ConfigurationOrigin origin) {
        // Comparison is by identity. A null subscriber matches the first entry whose loader was
        // collected.
        SubscriberEntry entry = find(subscriber);
        if(entry != null) {
            entry.addOrigin(origin);
            // Null tells the caller that the loader was already subscribed. A non-null return
            // marks the first subscription.
            return null;
        } else {
            entry = new SubscriberEntry(subscriber, origin);
            // The count is post-incremented, so append receives the old count as the insert index.
            subscribers = (SubscriberEntry[])ArrayUtils.append(SubscriberEntry.class,subscribers, subscribersCount++, entry);
            return shared;
        }
    }
    
    
    /**
     * Removes a class loader from this set.  Returns the number of subscribers remaining.
     */
    public synchronized int removeSubscriber(PolicyClassLoader subscriber) {
        // Removing a loader that is not present does nothing. The returned count includes dead
        // entries.
        int index = indexOf(subscriber);
        if(index >= 0)
            subscribersCount = ArrayUtils.remove(subscribers, subscribersCount, index);
        return subscribersCount;
    }

    
    
    /**
     * Locates the subscriber entry that references the designated classloader.
     *
     * @param   subscriber      Loader referenced by the entry.
     *
     * @return  The entry or null.
     */
    private SubscriberEntry find(PolicyClassLoader subscriber) {
        for(int i=0; i < subscribersCount; i++) {
            if(subscribers[i].get() == subscriber) {
                return subscribers[i];
            }
        }
        return null;
    }
    
    
    private int indexOf(PolicyClassLoader subscriber) {
        for(int i=0; i < subscribersCount; i++) {
            if(subscribers[i].get() == subscriber) return i;
        }
        
        return -1;
    }

    

    /**
     * A weak reference to a subscriber containing all of the places where
     * it was configured to reference the resource.
     */
    private static class SubscriberEntry extends WeakReference {
        private int originsCount;
        /**
         * Starts with 8 slots. Origins may be null, since the constructor stores whatever it is
         * given.
         */
        private ConfigurationOrigin[] origins = new ConfigurationOrigin[8];

        
        /**
         * Constructor.
         */        
        private SubscriberEntry(PolicyClassLoader subscriber, ConfigurationOrigin origin) {
            super(subscriber);
            origins[originsCount++] = origin;
        }
        
        
        /**
         * Returns the subscriber or null if it has been garbage collected.
         */
        private PolicyClassLoader getSubscriber() {
            return (PolicyClassLoader)get();
        }
        
        
        /**
         * Returns the first origin.
         */
        private ConfigurationOrigin getFirstOrigin() {
            // This is the constructor's origin, which may be null.
            return origins[0];
        }
        
        
        /**
         * Returns a copy of the origins.
         */
        private ConfigurationOrigin[] copyOrigins() {
            return (ConfigurationOrigin[])ArrayUtils.copy(origins, originsCount);
        }
        
        
        /**
         * Adds another origin.
         */
        private void addOrigin(ConfigurationOrigin origin) {
            // The contains check keeps a repeated origin from being stored twice.
            if(!ArrayUtils.contains(origins, originsCount, origin))
                origins = (ConfigurationOrigin[])ArrayUtils.append(ConfigurationOrigin.class,origins, originsCount++, origin);
        }
    }


}
