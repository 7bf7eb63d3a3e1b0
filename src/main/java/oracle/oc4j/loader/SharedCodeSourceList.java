package oracle.oc4j.loader;

import java.util.ArrayList;

/**
 * List of SharedCodeSources that preserves the original order specified
 * and includes the ones specified in the Java class-path header of the
 * Manifest by recursively resolving.
 *
 *
 */
public class SharedCodeSourceList
{
  class Entry
  {
    private boolean fromManifest;
    private SharedCodeSource source;
    private Entry next;
    
    Entry(SharedCodeSource source, boolean fromManifest)
    {
      this.source = source;
      this.fromManifest = fromManifest;

      // Each Entry appends itself to the enclosing list as it is constructed.
      if (head == null) {
        head = this;
        tail = this;
      } else {
        tail.next = this;
        tail = this;
      }
    }

    boolean shouldCheckManifest() {
      // the manifest is checked only if every origin of this source allows it
      ConfigurationOrigin[] origins = source.getSubscribers().getOriginsFor(loader);
      for (int i = 0; i < origins.length; ++i) {
        ConfigurationOrigin origin = origins[i];

        if (!origin.getType().shouldManifestBeChecked()) {
          return false;
        }
      }

      return true;
    }

    public SharedCodeSource getSource()
    {
      return source;
    }

    public boolean isFromManifest()
    {
      return fromManifest;
    }

    public Entry getNext(boolean includeManifest)
    {
      Entry result = next;

      // Manifest entries are skipped when includeManifest is false.
      if (!includeManifest) {
        while (result != null && result.fromManifest) {
          result = result.next;
        }
      }

      return result;
    }
  }

  private PolicyClassLoader loader;

  private Entry head;

  private Entry tail;

  public SharedCodeSourceList(PolicyClassLoader loader)
  {
    this.loader = loader;
  }

  //False indicates not in Manifest
  public void add(SharedCodeSource source)
  {
    // May recurse through subscribeManifestClassPath into addFromManifest, so a source's manifest
    // entries follow it in the list, depth-first.
    Entry entry = new Entry(source, false);
    if (entry.shouldCheckManifest()) {
      source.subscribeManifestClassPath(loader, this);
    }
  }

  //True indicates it is in Manifest
  public void addFromManifest(SharedCodeSource source)
  {
    Entry entry = new Entry(source, true);
    if (entry.shouldCheckManifest()) {
      source.subscribeManifestClassPath(loader, this);
    }
  }

  public Entry getFirst()
  {
    return head;
  }
 
  public void resolveExtensionDependencies()
  {
    // resolve in list order, including manifest entries
    for (Entry entry = head; entry != null; entry = entry.next) {
      ExtensionDependency.resolveAll(entry.source, loader);
    }
  }
    
  public SharedCodeSource[] getCodeSources(boolean withManifest)
  {
    ArrayList<SharedCodeSource> al = new ArrayList<SharedCodeSource>();
    Entry entry = getFirst();
    while (entry != null) {
      if (withManifest || !entry.isFromManifest()) {
        al.add(entry.getSource());
      }
      entry = entry.getNext(withManifest);
    }

    SharedCodeSource[] sources = new SharedCodeSource[al.size()];
    al.toArray(sources);
    return sources;
  }

  /**
   * Stops and returns false as soon as the visitor returns false.
   */
  public boolean visitCodeSources(CodeSourceVisitor visitor, boolean withManifest)
  {
    Entry entry = getFirst();
    while (entry != null) {
      if ((withManifest || !entry.isFromManifest()) &&
          (!visitor.visit(entry.getSource(), loader))) {
        return false; // stop visiting
      } else {
        entry = entry.getNext(withManifest);
      }
    }

    return true;
  }

  /**
   * Manifest entries included, as the loader subscribed to them too.
   */
  public void unsubscribe()
  {
    Entry entry = getFirst();
    while (entry != null) {
      entry.getSource().unsubscribe(loader);
      entry = entry.getNext(true);
    }
  }
}
