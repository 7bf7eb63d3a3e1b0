package oracle.oc4j.loader.util;

import oracle.oc4j.loader.PolicyClassLoaderSet;
import oracle.oc4j.loader.SharedCodeSourceSet;

/**
 *  Class to monitor any area of class loading for which (1) an update should 
 *  happen at most once a minute and (2) may be doing some amount of work
 *  even if nothing changes.
 *
 */
public class        ClassLoadMonitor
{
  /**
   * One minute. This class does not enforce it; callers decide when to call.
   */
  public static final int MINIMUM_MILLIS_BETWEEN_UPDATES = 60000;
  private static int  lastMaintenanceTick;


  /**
   *  Performs class loading maintenance operations that should occur 
   *  periodically.
   */
  public static synchronized void doPeriodicMaintenance ()
  {
    // Incremented before the sets are told, so the first tick passed is 1.
    lastMaintenanceTick++;
    // Policy loaders are maintained before shared code sources, and both see the same tick.
    PolicyClassLoaderSet.doPeriodicMaintenance(lastMaintenanceTick);
    SharedCodeSourceSet.doPeriodicMaintenance(lastMaintenanceTick);
  }


  /**
   *  Returns the &quot;tick number&quot;, or the number of periodic 
   *  maintenance operations performed.
   */
  public static int getLastMaintenanceTick ()
  {
    return lastMaintenanceTick;
  }
}
