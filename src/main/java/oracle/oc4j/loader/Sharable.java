package oracle.oc4j.loader;

/**
 * Implemented by objects that can be shared between several subscribers.
 */
public interface Sharable
{
  /**
   * Return a reference to the SubscriberSet for this sharable object.
   */
  public SubscriberSet getSubscribers();

}
