package oracle.oc4j.loader.util;

import oracle.oc4j.util.LocalizedText;

/**
 *  A consolidation of assertion methods and related utilities for use
 *  within the implementation of the OC4J class loading code.  Because 
 *  many classes are bootstrapped prior to logging and other facilities
 *  being available, assertions throw IllegalStateExceptions.  For example:
 *  <pre>
 *    assertFalse(i &gt; 1, "i.gt.1");
 *  </pre><ul>
 *  <li> The assert guards against the condition &quot;i &gt; 1&quot;.
 *  <li> Messages are always obtained by calling TEXT.getText().
 *  <li> Alternative phrases include assertTrue and fail.
 *</ul>
 *
 */
public class ClassLoadAsserts
{
  /**
   * Every assertion message is looked up by key in this text; the optional parameters fill in the
   * message.
   */
  private static final LocalizedText TEXT = ClassLoadTracing.getText();


  /**
   * Throws when the guarded condition holds, with the text of the given key.
   */
  public static void assertFalse (boolean test, String key)
  {
    if (test)
      throw new IllegalStateException(TEXT.getText(key));
  }


  public static void assertFalse (boolean test, String key, Object p1)
  {
    if (test)
      throw new IllegalStateException(TEXT.getText(key, p1));
  }


  public static void assertFalse (boolean test, String key, Object p1,
    Object p2)
  {
    if (test)
      throw new IllegalStateException(TEXT.getText(key, p1, p2));
  }


  public static void assertFalse (boolean test, String key, Object p1,
    Object p2, Object p3)
  {
    if (test)
      throw new IllegalStateException(TEXT.getText(key, p1, p2, p3));
  }


  /**
   * Throws when the expected condition does not hold, with the text of the given key.
   */
  public static void assertTrue (boolean test, String key)
  {
    if (!test)
      throw new IllegalStateException(TEXT.getText(key));
  }


  public static void assertTrue (boolean test, String key, Object p1)
  {
    if (!test)
      throw new IllegalStateException(TEXT.getText(key, p1));
  }


  public static void assertTrue (boolean test, String key, Object p1,
    Object p2)
  {
    if (!test)
      throw new IllegalStateException(TEXT.getText(key, p1, p2));
  }


  public static void assertTrue (boolean test, String key, Object p1,
    Object p2, Object p3)
  {
    if (!test)
      throw new IllegalStateException(TEXT.getText(key, p1, p2, p3));
  }


  /**
   * Always throws; these overloads are for branches that must never be reached.
   */
  public static void fail (String key, Object p1)
  {
    throw new IllegalStateException(TEXT.getText(key, p1));
  }


  public static void fail (String key, Object p1, Object p2)
  {
    throw new IllegalStateException(TEXT.getText(key, p1, p2));
  }


  public static void fail (String key, Object p1, Object p2, Object p3)
  {
    throw new IllegalStateException(TEXT.getText(key, p1, p2, p3));
  }


  public static void fail (String key, Object p1, Object p2, Object p3,
    Object p4)
  {
    throw new IllegalStateException(TEXT.getText(key, p1, p2, p3, p4));
  }
}
