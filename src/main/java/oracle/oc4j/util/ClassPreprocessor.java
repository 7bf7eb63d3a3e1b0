package oracle.oc4j.util;

import java.security.ProtectionDomain;

/**
 * Implemented by plug-ins that may change the bytes of a class before a
 * loader defines it.
 */
public interface ClassPreprocessor
{
  /**
   * Called once by the owner of the preprocessor. The instance returned is
   * the one to use, and may be another one.
   *
   * @param loader the loader that will own the preprocessor
   */
  public ClassPreprocessor initialize (ClassLoader loader);

  /**
   * Returns the bytes to define. Returning classBytes itself means the class
   * is unchanged, and offset and length still apply; any other array is
   * defined whole.
   */
  public byte[] processClass (String className, byte[] classBytes,
                              int offset, int length,
                              ProtectionDomain protectionDomain,
                              ClassLoader loader);
}
