package oracle.oc4j.loader;

import java.io.IOException;
import java.net.URL;
import java.util.List;

/**
 * A search policy composed of a sequence of other policies.
 */
public class SearchSequence extends SearchPolicy
{
  private SearchPolicy[] policies;
    
  /**
   * Construct a search policy composed of a sequence of
   * constituent policies.  The given policies are consulted
   * in the order given.
   * @param name  name to attach to this search policy
   * @param policies an array of policies to be consulted in the
   *                 given order during resource search
   */
  public SearchSequence(String name, SearchPolicy[] policies)
  {
    super(name);
    
    this.policies = policies;
  }
  
  /**
   * Returns a new sequence with the policy added last; this sequence is left unchanged.
   */
  public SearchPolicy append(String name, SearchPolicy policy) {
    int count = policies.length;
    SearchPolicy[] newPolicies = new SearchPolicy[count + 1];
    System.arraycopy(policies, 0, newPolicies, 0, count);
    newPolicies[count] = policy;
    return new SearchSequence(name, newPolicies);
  }
  
  /**
   * The first policy returning a non-null class wins; later policies are not consulted.
   */
  public Class getClass(String name, PolicyClassLoader loader, boolean fromChild) {
    for (int i = 0; i < policies.length; ++i) {
      Class c = policies[i].getClass(name, loader, fromChild);
      if (c != null) {
        return c;
      }
    }
    return null;
  }

  public URL getResource(String name, PolicyClassLoader loader, boolean fromChild)
  {
    for (int i = 0; i < policies.length; ++i) {
      URL result = policies[i].getResource(name, loader, fromChild);
      if (result != null) {
        return result;
      }
    }
    
    return null;
  }

  /**
   * Unlike the lookups, every policy contributes, in order, to the same list.
   */
  public void addAllResources(String name, List resources, PolicyClassLoader loader, boolean fromChild)
    throws IOException {

    for (int i = 0; i < policies.length; ++i) {
      policies[i].addAllResources(name, resources, loader, fromChild);
    }
  }

  /**
   * Stops at the first policy returning false and reports false.
   */
  public boolean visit(ClassLoaderVisitor visitor, PolicyClassLoader loader, boolean fromChild) {
    for (int i = 0; i < policies.length; ++i) {
      if (!policies[i].visit(visitor, loader, fromChild)) {
        return false;
      }
    }

    return true;
  }

  /**
   * Return an array of the constituent search policies.
   */
  public SearchPolicy[] getPolicies()
  {
    // Array copy, so callers cannot reorder this sequence's policies.
    return policies.clone();
  }

  public String[] getSearchStepNames() {
    String[] names = new String[policies.length];

    for (int i = 0; i < policies.length; ++i) {
      names[i] = policies[i].getName();
    }

    return names;
  }
  
  /**
   * Example output: "app[shared -> local]".
   */
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append(getName());
    buf.append("[");
    for (int i = 0; i < policies.length; ++i) {
      if (i > 0) {
        buf.append(" -> ");
      }
      buf.append(policies[i].getName());
    }
    buf.append("]");

    return buf.toString();
  }
}
