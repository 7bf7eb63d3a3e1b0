package oracle.oc4j.loader.util;

import java.security.ProtectionDomain;

import oracle.oc4j.util.ClassPreprocessor;

/**
 *  Implements class definition processing using two or more class
 *  preprocessors in the order given.
 */
public class        ClassPreprocessorSequence
  implements        ClassPreprocessor
{
  private int       count;
  private ClassPreprocessor[] list;


  /**
   *  Constructs an preprocessor based on a linked collection of 
   *  ClassPreprocessor instances.
   */
  public ClassPreprocessorSequence (ClassPreprocessor[] sequence, 
    int sequenceCount)
  {
    list = sequence;
    count = sequenceCount;
  }


  /** 
   *  Initializes each preprocessor.  Sets unnecessary references
   *  to null and returns this instance.
   *
   *  @param        loader  loader that will own this sequence
   */
  public ClassPreprocessor initialize (ClassLoader loader)
  {
    // Each entry is replaced by the instance that initialize() returns, so duplicates are checked
    // after initialization.
    for (int i = 0 ; i < count ; i++)
      list[i] = list[i].initialize(loader);

    //  Set duplicates to null.

    for (int i = 0 ; i < count ; i++)
      for (int j = 0 ; j < count ; j++)
        if (j != i && list[i] == list[j])
          list[j] = null;

    return this;
  }


  /**
   *  Each class preprocessor in the sequence is called in order, each
   *  receiving the bytes returned by the previous one.  The final bytes
   *  are returned.
   */
  public byte[]       processClass(String className, byte[] classBytes,
                      int offset, int length, 
                      ProtectionDomain protectionDomain, ClassLoader loader)
  {
    for (int i = 0 ; i < count ; i++)
    {
      //  Duplicates were set to null during initialization.

      if (list[i] != null)
      {
        byte[]        result = list[i].processClass(className, classBytes,
                                offset, length, protectionDomain, loader);
        // When a new array is returned, later processors see all of it from offset 0. When the
        // same array comes back, offset and length are kept.
        if (result != classBytes)
        {
          offset   = 0;
          length   = result.length;
          classBytes  = result;
        }
      }
    }
    return classBytes;
  }
}
