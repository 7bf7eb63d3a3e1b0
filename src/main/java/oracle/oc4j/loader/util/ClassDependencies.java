package oracle.oc4j.loader.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 *  Lists the classes that a class file refers to, as read from its
 *  constant pool.
 */
public class ClassDependencies
{
  private static final int MAGIC = 0xCAFEBABE;

  // Constant pool tags.
  private static final int UTF8 = 1;
  private static final int INTEGER = 3;
  private static final int FLOAT = 4;
  private static final int LONG = 5;
  private static final int DOUBLE = 6;
  private static final int CLASS = 7;
  private static final int STRING = 8;
  private static final int FIELD_REF = 9;
  private static final int METHOD_REF = 10;
  private static final int INTERFACE_METHOD_REF = 11;
  private static final int NAME_AND_TYPE = 12;
  private static final int METHOD_HANDLE = 15;
  private static final int METHOD_TYPE = 16;
  private static final int DYNAMIC = 17;
  private static final int INVOKE_DYNAMIC = 18;
  private static final int MODULE = 19;
  private static final int PACKAGE = 20;


  /**
   *  Returns the dependencies of the given class, read from the resource
   *  "a/b/C.class" of its own loader, or of the system resources when it
   *  has none.
   */
  public static List getDependancies (Class clz) throws IOException
  {
    String      resource = clz.getName().replace('.', '/') + ".class";
    ClassLoader loader = clz.getClassLoader();
    InputStream in = loader == null ?
      ClassLoader.getSystemResourceAsStream(resource) :
      loader.getResourceAsStream(resource);

    if (in == null)
      throw new IOException(resource + " not found.");
    try
    {
      return getDependancies(in);
    }
    finally
    {
      in.close();
    }
  }


  /**
   *  Returns the dotted names of the classes the class file refers to, in
   *  constant pool order, without duplicates and without the class itself.
   *  An array type gives its element class; a primitive array gives
   *  nothing.
   *
   *  @throws IOException if the stream does not hold a class file
   */
  public static List getDependancies (InputStream classFile)
    throws IOException
  {
    DataInputStream in = new DataInputStream(classFile);

    if (in.readInt() != MAGIC)
      throw new IOException("Not a class file: bad magic number.");
    in.readUnsignedShort();   // minor version
    in.readUnsignedShort();   // major version

    // Slot 0 is unused; long and double entries take two slots.
    int         count = in.readUnsignedShort();
    String[]    utf8 = new String[count];
    int[]       classNameIndex = new int[count];

    for (int i = 1; i < count; i++)
    {
      int       tag = in.readUnsignedByte();
      switch (tag)
      {
        case UTF8:
          utf8[i] = in.readUTF();
          break;
        case CLASS:
          classNameIndex[i] = in.readUnsignedShort();
          break;
        case STRING:
        case METHOD_TYPE:
        case MODULE:
        case PACKAGE:
          in.readUnsignedShort();
          break;
        case METHOD_HANDLE:
          in.readUnsignedByte();
          in.readUnsignedShort();
          break;
        case INTEGER:
        case FLOAT:
        case FIELD_REF:
        case METHOD_REF:
        case INTERFACE_METHOD_REF:
        case NAME_AND_TYPE:
        case DYNAMIC:
        case INVOKE_DYNAMIC:
          in.readInt();
          break;
        case LONG:
        case DOUBLE:
          in.readLong();
          i++;
          break;
        default:
          throw new IOException("Unknown constant pool tag " + tag + " at entry " + i + ".");
      }
    }

    in.readUnsignedShort();   // access flags
    String      thisName = utf8[classNameIndex[in.readUnsignedShort()]].replace('/', '.');

    List        result = new ArrayList();
    for (int i = 1; i < count; i++)
    {
      if (classNameIndex[i] == 0)
        continue;

      // Array descriptors look like "[[La/b/C;" or "[I".
      String    name = utf8[classNameIndex[i]];
      if (name.startsWith("["))
      {
        name = name.substring(name.lastIndexOf('[') + 1);
        if (!name.startsWith("L"))
          continue;
        name = name.substring(1, name.length() - 1);
      }
      name = name.replace('/', '.');
      if (!name.equals(thisName) && !result.contains(name))
        result.add(name);
    }
    return result;
  }
}
