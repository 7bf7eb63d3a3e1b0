package oracle.oc4j.loader;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.logging.Level;

import oracle.oc4j.loader.util.ClassLoadLogger;

/**
 * Factory for constructing code-source objects, with one registered
 * factory per URL protocol.
 *
 *
 */
public abstract class SharedCodeSourceFactory
{
  // synchronized operations on 'factories' should be used to manipulate
  // this set so it should not need to be synchronized app-wide.
  private static HashMap factories = new HashMap();

  static {
    // Only the "file" protocol has a factory unless others are registered.
    SharedCodeSourceFactory.register("file", new FileSystem());
  }

  /**
   * Create a code-source object based on the given URL.
   */
  public static synchronized SharedCodeSource create(URL location, File existingCanonicalFile)
    throws IOException
  {
    SharedCodeSource result = null;
    String protocol = location.getProtocol();
    SharedCodeSourceFactory factory =
      (SharedCodeSourceFactory)factories.get(protocol);
    
    if (factory != null) {
      result = factory.createCodeSource(location, existingCanonicalFile);
      if (result != null) {
        return result;
      } else {
        ClassLoadLogger.log(Level.WARNING, "Could not create code-source for "+location);
        return null;
      }
    } else {
      throw new IOException("Unsupported URL protocol for code source creation: "+location);
    }
  }

  /**
   * Register a factory which can create code-sources for the given protocol.
   */
  public static synchronized SharedCodeSourceFactory register(String protocol, SharedCodeSourceFactory factory)
  {
    // Returns the factory previously registered for the protocol, or null; a new registration
    // replaces it.
    return (SharedCodeSourceFactory)factories.put(protocol, factory);
  }

  protected abstract SharedCodeSource createCodeSource(URL location, File existingCanonicalFile)
    throws IOException;

  //-----------------------------------------------------------------
  // FileSystem factory for jar files & directories
  //-----------------------------------------------------------------

  static class FileSystem extends SharedCodeSourceFactory
  {
    /**
     * Without a canonical file nothing is created, so create logs a warning. A regular file
     * becomes a jar; anything else that exists becomes a directory.
     */
    protected SharedCodeSource createCodeSource(URL url, File existingCanonicalFile)
      throws IOException
    {
      if (existingCanonicalFile != null) {
        File file = existingCanonicalFile;
        if (file.exists()) {
          if (file.isFile()) {
            return new SharedJar(file, url);
          } else {
            return new SharedDirectory(file, url);
          }
        } else {
          throw new IOException("File does not exist: "+url);
        }
      } else {
        return null;
      }
    }
  }
}
