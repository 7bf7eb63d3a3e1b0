package oracle.oc4j.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Utility class for encapsulating text resources.
 */
public class LocalizedText
{
  private String name;
  private ResourceBundle resources;
  
  /**
   * Creates a {@code LocalizedText} instance which uses 
   * the supplied {@code ResourceBundle} instance.
   *
   * @param resourceBundleName the resource {@code ResourceBundle} name
   * @param bundle the {@code ResourceBundle} instance, or null to load it by name
   */
  public LocalizedText(String resourceBundleName, ResourceBundle bundle)
  {
    // The name is kept only for error messages.
    name = resourceBundleName;
    
    if (bundle == null) 
    {
      // getBundle throws MissingResourceException when no bundle of that name exists, so
      // construction fails instead of a later lookup.
      bundle = ResourceBundle.getBundle(resourceBundleName);
    }    
    
    resources = bundle;
  }
  
  /**
   * Gets the string for the given key from the resource bundle.
   * If the string can't be found, this method throws an exception.
   * 
   * @param key the key for the desired string 
   * @exception IllegalStateException if the key can't be found
   * @return the string for the given key
   */
  public String getText(String key)
  {
    String message = getResourceString(key);
    if (message == null)
    {
      // Unlike getResourceString, a missing key is an error here, never a null result.
      throw new IllegalStateException("No text found for: \"" + key + "\" in " + name);
    }
    return message;
  }
  
  /**
   * Get a format string, replace {0} with an int, and return it.
   * 
   * @param key key to find format string
   * @param sub0 int to substitute for {0} in output
   * @return result of key with {0} substituted by sub0
   */
  public String getText(String key, int sub0)
  {
    // The int is turned into text first, so MessageFormat inserts 1234 as "1234" rather than
    // formatting it as a number with grouping.
    return getText(key, Integer.toString(sub0), null, null, null, null);
  }
  
  /**
   * Get a format string, replace {0} with an Object, and return it.
   * 
   * Note the substitution only uses the toString() value of the object, nothing
   * more fancy.
   * 
   * @param key key to find format string
   * @param sub0 Object to substitute for {0} in output
   * @return result of key with {0} substituted by sub0
   */
  public String getText(String key, Object sub0)
  {
    return getText(key, sub0, null, null, null, null);
  }
  
  /**
   * Get a format string, replace {0}, {1}, and return it.
   * 
   * Note the substitution only uses the toString() value of the object, nothing
   * more fancy.
   * 
   * @param key key to find format string
   * @param sub0 Object to substitute for {0} in output
   * @param sub1 Object to substitute for {1} in output
   * @return result of key with {0} substituted by sub0, {1} substituted by sub1
   */
  public String getText(String key, Object sub0, Object sub1)
  {
    return getText(key, sub0, sub1, null, null, null);
  }
  
  /**
   * Get a format string, replace {0}, {1}, {2}, and return it.
   * 
   * @param key key to find format string
   * @param sub0 Object to substitute for {0} in output
   * @param sub1 Object to substitute for {1} in output
   * @param sub2 Object to substitute for {2} in output
   * @return result of key with {0} substituted by sub0, {1} substituted by sub1, {2} substituted by sub2
   */
  public String getText(String key, Object sub0, Object sub1, Object sub2)
  {
    return getText(key, sub0, sub1, sub2, null, null);
  }
  
  /**
   * Get a format string, replace {0}, {1}, {2}, {3}, and return it.
   * 
   * @param key key to find format string
   * @param sub0 Object to substitute for {0} in output
   * @param sub1 Object to substitute for {1} in output
   * @param sub2 Object to substitute for {2} in output
   * @param sub3 Object to substitute for {3} in output
   * @return result of key with {0} substituted by sub0, {1} substituted by sub1, {2} substituted by sub2, {3} substituted by sub3
   */
  public String getText(String key, Object sub0, Object sub1, Object sub2, Object sub3)
  {
    return getText(key, sub0, sub1, sub2, sub3, null);
  }
  
  /**
   * Get a format string, replace {0}, {1}, {2}, {3}, {4} and return it.
   * A null argument is substituted by the text "null".
   * 
   * @param key key to find format string
   * @param sub0 Object to substitute for {0} in output
   * @param sub1 Object to substitute for {1} in output
   * @param sub2 Object to substitute for {2} in output
   * @param sub3 Object to substitute for {3} in output
   * @param sub4 Object to substitute for {4} in output
   * @return result of key with {0} substituted by sub0, {1} substituted by sub1, {2} substituted by sub2, {3} substituted by sub3, {4} substituted by sub4
   */
  public String getText(String key, Object sub0, Object sub1, Object sub2, Object sub3, Object sub4)
  {
    String format = getResourceString(key);
    if (format == null)
    {
      throw new IllegalStateException("No text found: key = \"" + key + "\", " +
                                      "arguuments = \"{0}\", \"{1}\", \"{2}\", \"{3}\", \"{4}\" in " + name);
    }
    // Every argument is passed as a String, so MessageFormat inserts it unchanged. Placeholders
    // the format does not use are ignored, and null arguments appear as the text "null".
    String[] subs = new String[5];
    subs[0] = (sub0 != null) ? sub0.toString() : "null";
    subs[1] = (sub1 != null) ? sub1.toString() : "null";
    subs[2] = (sub2 != null) ? sub2.toString() : "null";
    subs[3] = (sub3 != null) ? sub3.toString() : "null";
    subs[4] = (sub4 != null) ? sub4.toString() : "null";
    // The format follows MessageFormat rules, so a single quote in the resource text quotes the
    // characters after it.
    return MessageFormat.format(format, subs);
  }
  
  /**
   * Returns the string for a specified key.  This is used if the method
   * desires the text not to exist to be an error condition or has some other
   * mechanism to handle the absence.
   * 
   * @param resourceKey key for which to look up text
   * @return text associated with the key, or null if not found
   */
  public synchronized String getResourceString(String resourceKey)
  {
    try
    {
      return resources.getString(resourceKey);
    }
    catch (MissingResourceException me)
    {
      // A missing key yields null. Callers that need the text use getText, which throws instead.
      return null;
    }
  }
}
