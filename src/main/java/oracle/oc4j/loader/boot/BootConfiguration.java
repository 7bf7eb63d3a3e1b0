/*
 * Reads a boot XML file with SAX and builds the class loaders it describes: shared libraries, the
 * existing API loader (system-class-loader), and one main loader, each filled with code sources,
 * shared-library imports and external-class registrations. A constructor finds the file (system
 * property, then the config directory, then a resource packaged with BootStrap), and init prepares
 * the parser and the ConfigurationOrigin tags. parse() drives startElement and endElement, which
 * track one level of scope in enclosingElementType and the loader being filled in currentLoader.
 * When the main loader's element closes, registered external classes are wired into the API
 * loader's search policy. parse() then returns a MainClass for the chosen loader and class.
 */
package oracle.oc4j.loader.boot;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import oracle.oc4j.loader.ClassLoaderQuery;
import oracle.oc4j.loader.ConfigurationOrigin;
import oracle.oc4j.loader.ConfigurationPolicy;
import oracle.oc4j.loader.ConfigurationType;
import oracle.oc4j.loader.ExternalsSearchPolicy;
import oracle.oc4j.loader.PolicyClassLoader;
import oracle.oc4j.loader.SearchPolicy;
import oracle.oc4j.loader.util.ClassLoadLogger;
import oracle.oc4j.util.VersionNumber;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Boot configuration file is processed via this class.
 * Class loaders and search policies are created for them.
 */
public class BootConfiguration
  extends DefaultHandler
{
  /**
   * Getting boot configuration file name via system property.
   */
  public static final String BOOT_XML_FILE_KEY = "boot.xml.file";

  /**
   * Boot configuration file name.
   */
  public static final String CONFIG_FILE_NAME  = "boot.xml";

  /**
   * External classes file name.
   * It is read from code sources marked with external-classes="true" and
   * from the configuration directory; each line names an external class.
   */
  public final static String EXTERNAL_CLASSES_FILE_NAME = "external.classes";

  /**
   * Subdirectory of the bootstrap directory that serves as the configuration directory when no
   * -config option is given.
   */
  private static final String RELATIVE_CONFIG_PATH = "config";

  /**
   * Each name's position is its attribute index, used both as the slot in the fill-in array and as
   * the bit number in the masks below, so the order must match the *_ATTRIBUTE constants; nine
   * entries fit easily in an int mask.
   */
  private static final String[] ATTRIBUTES = new String[]
  {
    "name",             // NAME_ATTRIBUTE
    "path",             // PATH_ATTRIBUTE
    "manifest-dependencies",
                        // MANIFEST_DEPENDENCIES_ATTRIBUTE
                        // whether to add jar file defined Class-Path within manifest.
                        // This option is valid only for <code-source> element
                        // So, "include" or "exclude" are valid for it.
    "defaults",         // DEFAULTS_ATTRIBUTE
    "parent",           // PARENT_ATTRIBUTE
    "main-class",       // MAIN_CLASS_ATTRIBUTE
    "code-source-equality",
                        // CODE_SOURCE_EQUALITY_ATTRIBUTE
                        // possible values are "full-path" or "filename"
                        // default is "full-path".
                        // For main classloader, if "filename", then code sources
                        // are matched by file name only.
    "external-classes", // EXTERNAL_CLASSES_ATTRIBUTE
    "version"           // VERSION_ATTRIBUTE
  };

  /**
   * Indices into ATTRIBUTES and into the per-element scratch array.
   */
  private static final int NAME_ATTRIBUTE                      = 0;
  private static final int PATH_ATTRIBUTE                      = 1;
  private static final int MANIFEST_DEPENDENCIES_ATTRIBUTE     = 2;
  private static final int DEFAULTS_ATTRIBUTE                  = 3;
  private static final int PARENT_ATTRIBUTE                    = 4;
  private static final int MAIN_CLASS_ATTRIBUTE                = 5;
  private static final int CODE_SOURCE_EQUALITY_ATTRIBUTE      = 6;
  private static final int EXTERNAL_CLASSES_ATTRIBUTE          = 7;
  private static final int VERSION_ATTRIBUTE                   = 8;
  /**
   * Bit i set means attribute i is present, e.g. PARENT_MASK is 1<<4 = 16 and VERSION_MASK is 1<<8
   * = 256.
   */
  private static final int EMPTY_MASK                          = 0;
  private static final int NAME_MASK                           = 1<<NAME_ATTRIBUTE;
  private static final int PATH_MASK                           = 1<<PATH_ATTRIBUTE;
  private static final int MANIFEST_DEPENDENCIES_MASK          = 1<<MANIFEST_DEPENDENCIES_ATTRIBUTE;
  private static final int DEFAULTS_MASK                       = 1<<DEFAULTS_ATTRIBUTE;
  private static final int PARENT_MASK                         = 1<<PARENT_ATTRIBUTE;
  private static final int MAIN_CLASS_MASK                     = 1<<MAIN_CLASS_ATTRIBUTE;
  private static final int CODE_SOURCE_EQUALITY_MASK           = 1<<CODE_SOURCE_EQUALITY_ATTRIBUTE;
  private static final int EXTERNAL_CLASSES_MASK               = 1<<EXTERNAL_CLASSES_ATTRIBUTE;
  private static final int VERSION_MASK                        = 1<<VERSION_ATTRIBUTE;

  /**
   * The index returned by getElementIndex is compared with the *_ELEMENT constants below, so this
   * order must match them.
   */
  private static final String[] ELEMENTS = new String[]
  {
    "boot",                   // BOOT_ELEMENT
    "directory-property",     // DIRECTORY_PROPERTY_ELEMENT
    "shared-library",         // SHARED_LIBRARY_ELEMENT
    "system-class-loader",    // SYSTEM_CLASS_LOADER_ELEMENT
    "main-class-loader",      // MAIN_CLASS_LOADER_ELEMENT
    "code-source",            // CODE_SOURCE_ELEMENT
    "import-shared-library",  // IMPORT_SHARED_LIBRARY_ELEMENT
    "external-classes",       // EXTERNAL_CLASSES_ELEMENT
    "class"                   // CLASS_ELEMENT
  };
  /**
   * Scope value before the root element opens; it is not an index into ELEMENTS.
   */
  private static final int UNKNOWN_ELEMENT            = -1;
  private static final int BOOT_ELEMENT               = 0;
  private static final int DIRECTORY_PROPERTY_ELEMENT = 1;
  private static final int SHARED_LIBRARY_ELEMENT     = 2;
  private static final int SYSTEM_CLASS_LOADER_ELEMENT= 3;
  private static final int MAIN_CLASS_LOADER_ELEMENT  = 4;
  private static final int CODE_SOURCE_ELEMENT        = 5;
  private static final int IMPORT_SHARED_LIBRARY_ELEMENT = 6;
  private static final int EXTERNAL_CLASSES_ELEMENT   = 7;
  private static final int CLASS_ELEMENT              = 8;

  /**
   * Exact attribute sets: assertExpectedAttributes demands equality, so every listed attribute is
   * mandatory unless startElement fills a default first. For example shared-library needs name,
   * parent and version, 1|16|256 = 273, and boot takes none.
   */
  private static final int BOOT_ATTRIBUTES                = EMPTY_MASK;
  private static final int DIRECTORY_PROPERTY_ATTRIBUTES  = (1<<NAME_ATTRIBUTE) |
                                                            (1<<DEFAULTS_ATTRIBUTE);
  private static final int SHARED_LIBRARY_ATTRIBUTES      = (1<<NAME_ATTRIBUTE) |
                                                            (1<<PARENT_ATTRIBUTE) |
                                                            (1<<VERSION_ATTRIBUTE);
  private static final int SYSTEM_CLASS_LOADER_ATTRIBUTES = (1<<NAME_ATTRIBUTE) |
                                                            (1<<PARENT_ATTRIBUTE);
  private static final int MAIN_CLASS_LOADER_ATTRIBUTES   = (1<<NAME_ATTRIBUTE) |
                                                            (1<<PARENT_ATTRIBUTE) |
                                                            (1<<MAIN_CLASS_ATTRIBUTE) |
                                                            (1<<CODE_SOURCE_EQUALITY_ATTRIBUTE);
  private static final int CODE_SOURCE_ATTRIBUTES         = (1<<PATH_ATTRIBUTE) |
                                                            (1<<MANIFEST_DEPENDENCIES_ATTRIBUTE) |
                                                            (1<<EXTERNAL_CLASSES_ATTRIBUTE);
  /**
   * An import names only the shared library to import.
   */
  private static final int IMPORT_SHARED_LIBRARY_ATTRIBUTES = 1<<NAME_ATTRIBUTE;

  private static final int CLASS_ATTRIBUTES               = (1<<NAME_ATTRIBUTE);

  /**
   * Scratch array reused by every startElement call; getAttributes clears it first, so its values
   * are valid only within the current callback.
   */
  private String[] attributes = new String[ATTRIBUTES.length];

  // File member variables.
  private String[] commandLineArgs;
  /**
   * Only stored and reported by shouldReplaceSystemLoader; parsing does not read it.
   */
  private boolean replaceSystemLoader;
  /**
   * Consumed by parse, which closes it whether or not parsing succeeds.
   */
  private InputStream configStream;
  private String configFileOrigin;

  /**
   * Static caches shared by all instances; once set they are not recomputed, except
   * configDirectory, which the first constructor overwrites when it finds a boot file on disk.
   */
  static private File ourFile;
  static private File bootStrapDirectory;
  static private File configDirectory;

  /**
   * Current scope: set when a container element opens and restored by endElement. Only loader,
   * boot and external-classes elements change it; code-source, import-shared-library,
   * directory-property and class leave it as is.
   */
  private int enclosingElementType;
  /**
   * Created in init with this object as content handler.
   */
  private XMLReader parser;

  // Main Class and ClassLoader info.
  private String mainClassName;
  /**
   * Both names come from <main-class-loader>; parse treats a null loader name as a missing
   * element.
   */
  private String mainClassLoaderName;

  /**
   * Guards against a second <system-class-loader> in the same file.
   */
  private boolean haveSystemLoader;

  /**
   * Guards against a second <main-class-loader> in the same file.
   */
  private boolean haveMainLoader;

  // The class loader we are currently building.
  private PolicyClassLoader currentLoader;

  // MatchFullPath CodeSources only applies to main-class-loaders
  private boolean matchFullPathCodeSources;
    
  // Configuration Origins for code sources for various types of class
  // loaders.
  private ConfigurationOrigin systemCodeSource;
  /**
   * One origin per loader kind; addCodeSource picks by the enclosing element.
   */
  private ConfigurationOrigin mainCodeSource;
  private ConfigurationOrigin sharedCodeSource;

  /**
   * Used instead of the plain origins when a code source has manifest-dependencies="exclude".
   */
  private ConfigurationOrigin systemCodeSourceNoManifest;
  private ConfigurationOrigin mainCodeSourceNoManifest;
  private ConfigurationOrigin sharedCodeSourceNoManifest;

  // The ConfigurationOrigins for the shared imports.
  private ConfigurationOrigin systemImportShared;
  /**
   * addImport picks among these by the enclosing element type.
   */
  private ConfigurationOrigin mainImportShared;
  private ConfigurationOrigin sharedImportShared;

  /**
   * Construct the configuration file processor.
   */
  public BootConfiguration (String[] args, boolean replaceSystemLoader)
    throws Exception
  {
    String origin = null;
    InputStream stream = null;

    File configFile = null;

    // The property path is used as given; when it is set, the -config lookup below is skipped
    // entirely.
    String propValue = System.getProperty(BOOT_XML_FILE_KEY);
    // Allow for an option to read a locally defined boot.xml.

    if (propValue != null)
    {
      configFile = new File(propValue);
    }
    else
    {
      // May throw an Error if -config has no value, or IOException if the named server file does
      // not exist.
      configFile = new File(getConfigurationDirectory(args), CONFIG_FILE_NAME);
    }

    // A boot file found on disk makes its own parent the configuration directory, overriding any
    // value cached earlier, so the external.classes lookup uses the boot file's directory.
    if (configFile.exists() && configFile.isFile())
    {
      origin = configFile.getAbsolutePath();
      stream = new FileInputStream(configFile);
      configDirectory = configFile.getParentFile();
    }
    else
    {
      // Fallback when no file exists on disk: the origin text names this class's jar or directory.
      // configDirectory keeps whatever value it had, which is null if the property was set and no
      // earlier call filled it.
      origin = CONFIG_FILE_NAME + " in " + getOurCodeSourceFile();

      // Fall back to the boot.xml packaged with the bootstrap classes.
      stream = BootStrap.class.getClassLoader().getResourceAsStream(CONFIG_FILE_NAME);
    }

    // Both constructors end here, so all parser and origin setup lives in init.
    init(args, stream, origin, replaceSystemLoader);
  }

  /**
   * Construct the configuration file processor.
   */
  public BootConfiguration (String[] args, InputStream stream, String origin,
                            boolean replaceSystemLoader)
    throws Exception
  {
    // The caller supplies stream and origin; configDirectory is not touched, so external.classes
    // is looked up in whatever directory an earlier call cached.
    init(args, stream, origin, replaceSystemLoader);
  }

  /**
   * Get the origin.
   */
  public String getOrigin()
  {
    return configFileOrigin;
  }

  /**
   * Whether we should attempt to replace the system loader.
   */
  public boolean shouldReplaceSystemLoader()
  {
    return replaceSystemLoader;
  }

  /**
   * Parses the configuration file and creates class loaders for the configuration.
   * Returns the main class and main class loader.
   */
  public MainClass parse() throws Exception
  {
    try
    {
      // Reset so the first element seen must be <boot>.
      enclosingElementType = UNKNOWN_ELEMENT;
      InputSource source = new InputSource(configStream);

      // The parser calls startElement and endElement on this object; loaders are created and
      // filled as a side effect of those callbacks.
      parser.parse(source);
    }
    finally
    {
      // Closed in finally so the stream is released even when a SAXException aborts parsing.
      configStream.close();
    }

    // A file with no <main-class-loader> is rejected only after the whole document is read.
    if (mainClassLoaderName == null)
    {
      // We parsed the whole file without finding a main-class-loader element.
      throw new SAXException("Did not find required <main-class-loader> element in " + configFileOrigin);
    }

    // main-class is mandatory in the attribute mask, so mainClassName is non-null whenever a main
    // loader was parsed.
    return new MainClass(commandLineArgs, mainClassName, mainClassLoaderName);
  }

  private void init(String[] args, InputStream stream, String origin,
                    boolean replaceSystemLoader)
  throws Exception
  {
    commandLineArgs = args;
    configStream = stream;
    configFileOrigin = origin;

    this.replaceSystemLoader = replaceSystemLoader;

    // XMLReaderFactory chooses its implementation from the org.xml.sax.driver system property;
    // when unset, init sets a default driver class name for the whole JVM, which later
    // XMLReaderFactory users also see.
    String driver = System.getProperty("org.xml.sax.driver");

    if (driver == null)
    {
      driver = "org.apache.crimson.parser.XMLReaderImpl";
      System.setProperty("org.xml.sax.driver", driver);
    }

    // Throws SAXException if the driver class cannot be loaded.
    parser = XMLReaderFactory.createXMLReader();
    parser.setContentHandler(this);
    // Define an entity resolver to avoid network access.
    parser.setEntityResolver(new EntityResolver()
    {
      // Any external entity, such as an external DTD reference, aborts parsing with an Error
      // instead of being fetched, so the boot file must be self-contained.
      public InputSource resolveEntity(String publicId, String systemId)
      {
        throw new Error("resolveEntity(" + publicId + ", " + systemId + ") called unexpectedly in " + configFileOrigin);
      }
    });

    // Nine origins, each pairing a configuration type with the file origin; every code source or
    // import of a given kind shares one instance.
    sharedCodeSource = new ConfigurationOrigin(ConfigurationType.SHARED_CODE_SOURCE_ELEMENT, configFileOrigin);
    systemCodeSource = new ConfigurationOrigin(ConfigurationType.API_CODE_SOURCE_ELEMENT, configFileOrigin);
    mainCodeSource = new ConfigurationOrigin(ConfigurationType.MAIN_CODE_SOURCE_ELEMENT, configFileOrigin);

    sharedCodeSourceNoManifest = new ConfigurationOrigin(ConfigurationType.SHARED_CODE_SOURCE_ELEMENT_NO_MANIFEST, configFileOrigin);
    systemCodeSourceNoManifest = new ConfigurationOrigin(ConfigurationType.API_CODE_SOURCE_ELEMENT_NO_MANIFEST, configFileOrigin);
    mainCodeSourceNoManifest = new ConfigurationOrigin(ConfigurationType.MAIN_CODE_SOURCE_ELEMENT_NO_MANIFEST, configFileOrigin);

    sharedImportShared = new ConfigurationOrigin(ConfigurationType.SHARED_IMPORT_SHARED_LIBRARY_ELEMENT, configFileOrigin);
    systemImportShared = new ConfigurationOrigin(ConfigurationType.API_IMPORT_SHARED_LIBRARY_ELEMENT, configFileOrigin);
    mainImportShared = new ConfigurationOrigin(ConfigurationType.MAIN_IMPORT_SHARED_LIBRARY_ELEMENT, configFileOrigin);
  }

  /**
   * Linear search over the fixed vocabulary; any element name outside it aborts the parse with the
   * origin in the message.
   */
  private int getElementIndex(String elementName) throws SAXException
  {
    for (int i = 0; i < ELEMENTS.length; i++)
    {
      if (elementName.equals(ELEMENTS[i]))
      {
        return i;
      }
    }

    // Didn't find this element.
    throw new SAXException("Unknown element '" + elementName + "'. Origin: " + configFileOrigin);
  }

  /**
   * The returned index doubles as the bit number in the attribute masks; unknown names abort the
   * parse.
   */
  private int getAttributeIndex(String attributeName) throws SAXException
  {
    for (int i = 0; i < ATTRIBUTES.length; i++)
    {
      if (attributeName.equals(ATTRIBUTES[i]))
      {
        return i;
      }
    }

    // Didn't find this attribute.
    throw new SAXException("Unknown attribute '" + attributeName + "'. Origin: " + configFileOrigin);
  }

  // Get and validate attributes.
  private int getAttributes(Attributes attrs, String[] fillin) throws SAXException
  {
    // Clearing first keeps values from the previous element from leaking in, so an absent
    // attribute reads as null.
    for (int i=0; i < fillin.length; i++)
      fillin[i] = null;

    int mask = EMPTY_MASK;

    if (attrs != null)
    {
      for (int i = 0; i < attrs.getLength(); i++)
      {
        // The local name is empty when the parser does not report namespace information; the
        // qualified name is used then.
        String attributeName = attrs.getLocalName(i);
        if (attributeName.equals(""))
        {
          attributeName = attrs.getQName(i);
        }
        // Unknown attribute names fail here, before any element-specific check.
        int index = getAttributeIndex(attributeName);
        // ${name} substitution applies to every attribute value; an unset property aborts parsing.
        String attributeValue = doReplacement(attrs.getValue(i));
        fillin[index] = attributeValue;
        // For example name and defaults give 1|8 = 9, exactly DIRECTORY_PROPERTY_ATTRIBUTES.
        mask |= 1 << index;
      }
    }
    return mask;
  }

  private static File getConfigurationDirectory(String[] args)
    throws IOException
  {
    // Computed at most once per JVM unless the constructor has already set it from a found boot
    // file.
    if (configDirectory == null)
    {
      String path = null;
      // Search for -config option.
      for (int i=0; i < args.length; i++)
      {
        // The first -config option wins; its value is a file path, and that file's parent
        // directory becomes the configuration directory.
        if (args[i].equals("-config"))
        {
          // -config as the last argument has no value, so startup fails with an Error rather than
          // an exception.
          if (i+1 >= args.length)
            // No filename after the -config option.
            throw new Error("Must specify file with -config option.");
          else
            path = args[i+1];
          break;
        }
      }
  
      if (path == null)
      {
        // Without -config: <bootstrap directory>/config.
        configDirectory = new File(getBootstrapDirectory(), RELATIVE_CONFIG_PATH);
      }
      else
      {
        File serverXML = new File(path);
  
        if (!serverXML.exists())
          throw new IOException("Config file 'server.xml' does not exist at " + path);
  
        // Canonical parent of the named file, so relative -config paths and links resolve to a
        // real directory.
        configDirectory = serverXML.getParentFile().getCanonicalFile();
      }
    }

    return configDirectory;
  }

  /**
   * Returns the cached value without computing it, so it may be null if no constructor or lookup
   * has set it.
   */
  public static File getConfigurationDirectory()
  {
    return configDirectory;
  }

  private static File getOurCodeSourceFile()
  {
    if (ourFile == null)
    {
      // Location of the jar or class directory this class was loaded from; the URL's path
      // component is used directly as a file path.
      URL ourLoc = BootConfiguration.class.getProtectionDomain().getCodeSource().getLocation();

      ourFile = new File(ourLoc.getPath());
    }

    return ourFile;
  }

  public static File getBootstrapDirectory()
    throws IOException
  {
    if (bootStrapDirectory == null)
    {
      File ourRoot = getOurCodeSourceFile();

      // For a jar the bootstrap directory is the jar's directory; for a class directory it is that
      // directory itself.
      if (ourRoot.isFile())
        ourRoot = ourRoot.getParentFile();

      // Canonical form, so relative code-source paths resolved against it are stable.
      bootStrapDirectory = ourRoot.getCanonicalFile();
    }

    return bootStrapDirectory;
  }

  // SAX parsing methods

  public void startElement(String namespaceURI, String sName, String qName, Attributes attrs)
    throws SAXException
  {
    // Checks run in order: element name, then attribute names with substitution, then scope and
    // the exact attribute set, then the element's action.
    String elementName = sName.equals("") ? qName : sName;

    // Validate element type.
    int elementIndex = getElementIndex(elementName);

    // Validate attributes
    int attributesMask = getAttributes(attrs, attributes);

    try
    {
      switch (elementIndex)
      {
        case BOOT_ELEMENT:
          // <boot> must be the outermost element.
          assertScope(elementName, enclosingElementType == UNKNOWN_ELEMENT);
          assertExpectedAttributes(attributesMask,
                                   BOOT_ATTRIBUTES,
                                   elementName,   attributes);
          enclosingElementType = BOOT_ELEMENT;
          break;
  
        case DIRECTORY_PROPERTY_ELEMENT:
          // directory-property sits directly under boot and does not change scope.
          assertScope(elementName, enclosingElementType == BOOT_ELEMENT);
          assertExpectedAttributes(attributesMask,
                                   DIRECTORY_PROPERTY_ATTRIBUTES,
                                   elementName,   attributes);
          // Resolves a directory for the named system property, possibly setting that property for
          // later ${...} substitutions.
          setDirectoryProperty(attributes[NAME_ATTRIBUTE],
                               attributes[DEFAULTS_ATTRIBUTE]);
          break;

        case SHARED_LIBRARY_ELEMENT:
          assertScope(elementName, enclosingElementType == BOOT_ELEMENT);
          assertExpectedAttributes(attributesMask,
                                   SHARED_LIBRARY_ATTRIBUTES,
                                   elementName, attributes);
          // Only the shared-library case in setCurrentLoader reads the version.
          setCurrentLoader(elementIndex,
                           attributes[NAME_ATTRIBUTE],
                           attributes[PARENT_ATTRIBUTE],
                           attributes[VERSION_ATTRIBUTE]);
          enclosingElementType = SHARED_LIBRARY_ELEMENT;
          break;
  
        case SYSTEM_CLASS_LOADER_ELEMENT:
          assertScope(elementName, enclosingElementType == BOOT_ELEMENT);
          assertExpectedAttributes(attributesMask,
                                   SYSTEM_CLASS_LOADER_ATTRIBUTES,
                                   elementName, attributes);
          // version is not allowed here, so null is passed and ignored for this loader kind.
          setCurrentLoader(elementIndex,
                           attributes[NAME_ATTRIBUTE],
                           attributes[PARENT_ATTRIBUTE],
                           attributes[VERSION_ATTRIBUTE]);
          enclosingElementType = SYSTEM_CLASS_LOADER_ELEMENT;
          break;
  
        case MAIN_CLASS_LOADER_ELEMENT:
          assertScope(elementName, enclosingElementType == BOOT_ELEMENT);
          // Filling the default before validation makes the attribute optional.
          if ((attributesMask&CODE_SOURCE_EQUALITY_MASK) == 0)
          {
            attributesMask |= CODE_SOURCE_EQUALITY_MASK;
            attributes[CODE_SOURCE_EQUALITY_ATTRIBUTE] = "full-path"; // default
          }
          assertExpectedAttributes(attributesMask,
                                   MAIN_CLASS_LOADER_ATTRIBUTES,
                                   elementName, attributes);
          // Must run before setCurrentLoader, which picks the ConfigurationPolicy from this flag;
          // any value other than "filename", e.g. "foo", means full-path matching.
          if (attributes[CODE_SOURCE_EQUALITY_ATTRIBUTE].equals("filename"))
            matchFullPathCodeSources = false;
          else
            matchFullPathCodeSources = true;
          setCurrentLoader(elementIndex,
                           attributes[NAME_ATTRIBUTE],
                           attributes[PARENT_ATTRIBUTE],
                           attributes[VERSION_ATTRIBUTE]);
          // Recorded for parse, which builds the MainClass from these two names.
          mainClassName = attributes[MAIN_CLASS_ATTRIBUTE];
          mainClassLoaderName = attributes[NAME_ATTRIBUTE];
          enclosingElementType = MAIN_CLASS_LOADER_ELEMENT;
          break;

        case CODE_SOURCE_ELEMENT:
          // Code sources may appear in any of the three loader elements; scope is left unchanged.
          assertScope(elementName,
                      enclosingElementType == SHARED_LIBRARY_ELEMENT ||
                      enclosingElementType == SYSTEM_CLASS_LOADER_ELEMENT ||
                      enclosingElementType == MAIN_CLASS_LOADER_ELEMENT);
          // Defaults make both attributes optional; later only "exclude" and "true" change
          // behaviour, so any other value acts like the default.
          if ((attributesMask&MANIFEST_DEPENDENCIES_MASK) == 0)
          {
            attributesMask |= MANIFEST_DEPENDENCIES_MASK;
            attributes[MANIFEST_DEPENDENCIES_ATTRIBUTE] = "include"; // default
          }
          if ((attributesMask&EXTERNAL_CLASSES_MASK) == 0)
          {
            attributesMask |= EXTERNAL_CLASSES_MASK;
            attributes[EXTERNAL_CLASSES_ATTRIBUTE] = "false"; // default to ignore external classes
          }
          assertExpectedAttributes(attributesMask,
                                   CODE_SOURCE_ATTRIBUTES,
                                   elementName, attributes);
          // The enclosing element type selects which origin tags the code source added to
          // currentLoader.
          addCodeSource(enclosingElementType,
                        attributes[PATH_ATTRIBUTE],
                        attributes[MANIFEST_DEPENDENCIES_ATTRIBUTE],
                        attributes[EXTERNAL_CLASSES_ATTRIBUTE]);
          break;

        case IMPORT_SHARED_LIBRARY_ELEMENT:
          // Imports are accepted only inside shared-library and main-class-loader.
          assertScope(elementName,
                      enclosingElementType == SHARED_LIBRARY_ELEMENT ||
                      enclosingElementType == MAIN_CLASS_LOADER_ELEMENT);
          assertExpectedAttributes(attributesMask,
                                   IMPORT_SHARED_LIBRARY_ATTRIBUTES,
                                   elementName, attributes);
          addImport(enclosingElementType, attributes[NAME_ATTRIBUTE]);
          break;

        // Allowed only inside main-class-loader; switching scope lets <class> children pass their
        // scope check.
        case EXTERNAL_CLASSES_ELEMENT:
          assertScope(elementName,
                      enclosingElementType == MAIN_CLASS_LOADER_ELEMENT);
          // Restored to MAIN_CLASS_LOADER_ELEMENT by endElement.
          enclosingElementType = EXTERNAL_CLASSES_ELEMENT;
          break;

        case CLASS_ELEMENT:
          assertScope(elementName,
                      enclosingElementType == EXTERNAL_CLASSES_ELEMENT);
          assertExpectedAttributes(attributesMask,
                                   CLASS_ATTRIBUTES,
                                   elementName, attributes);
          // Registered through a static call on ExternalsSearchPolicy, not on currentLoader; it
          // takes effect when the main loader element closes.
          ExternalsSearchPolicy.registerExternalClass(attributes[NAME_ATTRIBUTE]);
          break;
      }
    }
    catch (IllegalAccessException ie)
    {
      // Checked exceptions from loader creation and directory lookup are wrapped so they surface
      // from parse as SAXExceptions.
      throw new SAXException(ie);
    }
    catch (NoSuchFieldException ns)
    {
      throw new SAXException(ns);
    }
    catch (IOException io)
    {
      throw new SAXException(io);
    }
  }  

  public void endElement(String uri, String localName, String qName)
    throws SAXException
  {
    // Closing tags are matched against the same vocabulary; an unknown name throws.
    String elementName = localName;

    int elementType = getElementIndex(elementName);

    switch (elementType)
    {
      case BOOT_ELEMENT:
        // Leaving <boot> keeps the scope at BOOT_ELEMENT.
        enclosingElementType = BOOT_ELEMENT;
        break;
      case SHARED_LIBRARY_ELEMENT:
      case SYSTEM_CLASS_LOADER_ELEMENT:
      case MAIN_CLASS_LOADER_ELEMENT:
        // Only closing the main loader triggers the external-classes update, after all <class>
        // elements and jar lists inside it are registered.
        if (elementType == MAIN_CLASS_LOADER_ELEMENT)
          updateSearchPolicyIfNeeded();
        enclosingElementType = BOOT_ELEMENT;
        // Clearing currentLoader and restoring the full-path default prepares for the next loader
        // element.
        currentLoader=null;
        matchFullPathCodeSources = true;
        break;
      case EXTERNAL_CLASSES_ELEMENT:
        // Returns to the main loader so further code sources or imports in it are accepted.
        enclosingElementType = MAIN_CLASS_LOADER_ELEMENT;
        break;
    }
  }

  // private methods.
  private void addExternals(InputStream stream, String source)
    throws SAXException
  {
    BufferedReader data = null;

    try
    {
      // One class name per line, read with the platform default charset and trimmed before
      // registering.
      data = new BufferedReader( new InputStreamReader(stream));

      String name = data.readLine();

      while (name != null)
      {
        ExternalsSearchPolicy.registerExternalClass(name.trim());
        name = data.readLine();
      }
      data.close();
    }
    catch (Exception e)
    {
      // Any failure, I/O or registration, becomes a SAXException naming the source and the boot
      // file.
      throw new SAXException("Could not process 'external-classes' for "+ source + ": caught " + e + ". Origin:" + configFileOrigin);
    }
  }
  
  private void addExternals(File codeSource)
    throws SAXException
  {
    String fileName = codeSource.getName();
    // Only files named .jar or .zip qualify; anything else, including a directory, is rejected.
    if (!fileName.endsWith(".jar")&& !fileName.endsWith(".zip"))
    {
      throw new SAXException("external-classes can not be used with directories. Origin:" + configFileOrigin);
    }
    // try-with-resources closes the archive after its entry has been read in full.
    try (ZipFile zip = new ZipFile (codeSource))
    {
      ZipEntry entry = zip.getEntry(EXTERNAL_CLASSES_FILE_NAME);
      if (entry == null)
      {
        // This SAXException is caught by the catch below and wrapped again, so its message appears
        // inside the outer one.
        throw new SAXException("Could not process 'external-classes' for " +
                               codeSource + ": not found." + " Origin:" +
                               configFileOrigin);
      }
      addExternals(zip.getInputStream(entry), codeSource.getPath());
    }
    catch (Exception e)
    {
      throw new SAXException("Could not process 'external-classes' for "+ codeSource + ": caught " + e + ". Origin:" + configFileOrigin);
    }
  }

  private void addGlobalExternals()
    throws SAXException
  {
    // The external.classes file in the configuration directory is optional; nothing happens if it
    // is absent.
    File externals = new File(configDirectory, EXTERNAL_CLASSES_FILE_NAME);

    if (externals.exists())
    {
      try
      {
        addExternals(new FileInputStream(externals), externals.getPath());
        // Logs a warning naming the file whenever it is applied.
        ClassLoadLogger.log(Level.WARNING, EXTERNAL_CLASSES_FILE_NAME, externals);
      }
      catch (Exception e)
      {
        throw new SAXException("Could not process " + externals + ": caught " + e + ".");
      }
    }
  }

  private void updateSearchPolicyIfNeeded()
         throws SAXException
  {
    // Registering the global file first means that file alone can trigger the policy change below.
    addGlobalExternals();

    // Only if some class was registered, from <class> elements, jar entries or the global file.
    if (ExternalsSearchPolicy.hasExternalClasses())
    {
      // The API loader must already exist because the external policy is attached to it, not to
      // the main loader.
      PolicyClassLoader apiLoader = ClassLoaderQuery.findLatestLoader(ClassLoaderQuery.API_LOADER_NAME);

      if (apiLoader == null)
        throw new SAXException("<system-class-loader> must be created before boot.xml is processed. Origin:" +
                               configFileOrigin);

      SearchPolicy delegate = new ExternalsSearchPolicy();

      SearchPolicy existing = apiLoader.getSearchPolicy();
      // The ExternalsSearchPolicy is appended to the API loader's current policy under the label
      // "API", and the combined policy is installed with its own origin.
      SearchPolicy newPolicy = existing.append("API", delegate);

      ConfigurationOrigin origin =
        new ConfigurationOrigin(ConfigurationType.API_SET_POLICY_ELEMENT,
                                configFileOrigin);
      apiLoader.setSearchPolicy(newPolicy, origin);
    }
  }

  private void setDirectoryProperty(String propertyName, String defaults)
    throws SAXException
  {
    // A property that already names an existing directory wins; defaults are then ignored and
    // nothing is set.
    File dir = getDirectory(System.getProperty(propertyName), propertyName);

    if (dir == null)
    {
      // defaults is non-null because directory-property requires it. Entries are comma-separated
      // and the first existing directory wins: with "a,b" and only b present, the property becomes
      // b's canonical path.
      StringTokenizer st = new StringTokenizer(defaults, ",");
      while (st.hasMoreTokens())
      {
        // Warnings here cite the boot file origin, while the check above cites the property name.
        dir = getDirectory(st.nextToken(), configFileOrigin);
        if (dir != null)
        {
          System.setProperty(propertyName, dir.getPath());
          break;
        }
      }

      if (dir == null)
        throw new SAXException("Could not find valid directory for '" + propertyName + "'. Origin:" + configFileOrigin);
    }
  }  

  // Checks for substitution strings within the pattern. Returns the string with
  // substitutions done.
  private String doReplacement(String value) throws SAXException
  {
    // Replaces the first ${name} and recurses on the result, so every occurrence is handled left
    // to right, including any in the replacement text. With x=/opt and y=a, "${x}/lib/${y}"
    // becomes "/opt/lib/${y}", then "/opt/lib/a". A "${" with no closing brace is left unchanged.
    int start = value.indexOf("${");
    if (start >= 0)
    {
      // Found a pattern to substitute.
      int end = value.indexOf('}', start+1);

      if (end > start)
      {
        // Get the replacement string.
        StringBuffer buf = new StringBuffer();
        if (start > 0)
          // There were some entries before the substitution string.
          buf.append(value.substring(0, start));
        // The property name lies between "${" and the first "}" after it.
        String propertyName = value.substring(start+2, end);
        String replacement = System.getProperty(propertyName);
        // Verify that the property was set.
        if (replacement == null)
        {
          throw new SAXException("Property '" + propertyName + "' not set. Origin:" + configFileOrigin);
        }
        buf.append(replacement);
        buf.append(value.substring(end+1));
        return doReplacement(buf.toString());
      }
    }
    // No replacements
    return value;
  }

  /**
   * Returns the canonical directory, or null; a path that does not exist is skipped silently,
   * while an existing non-directory or a canonicalization failure prints a warning to standard
   * output.
   */
  private File getDirectory(String path, String origin)
  {
    if (path != null)
    {
      File dir = new File(path);
      if (dir.exists())
      {
        if (dir.isDirectory())
        {
          // Verify that File.getCanonicalFile() works.
          try
          {
            return dir.getCanonicalFile();
          }
          catch (IOException e)
          {
            System.out.println("Warning: '" + path + "' exists but could not be made canonical. Caught" + e + ". Origin: " + origin);
            return null;
          }
        }
        else
          System.out.println("Warning: '" + path + "' exists but is not a directory. Origin: " + origin);
      }
    }

    return null;
  }

  private void setCurrentLoader(int elementType, String loaderName, String parentName, String version)
    throws SAXException, IllegalAccessException, NoSuchFieldException
  {
    // The parent must already exist by name; parent is mandatory for all three loader elements.
    PolicyClassLoader parent = ClassLoaderQuery.findLatestLoader(parentName);

    if (parent == null)
      throw new SAXException("Class loader '" + parentName + "' has not been created. Origin:" + configFileOrigin);

    switch (elementType)
    {
      case SHARED_LIBRARY_ELEMENT:
        // It is an error to have a shared loader with the same name.
        if (ClassLoaderQuery.findLatestLoader(loaderName) != null)
        {
          throw new SAXException("Class loader '" + loaderName + "' already exists. Origin:" + configFileOrigin);
        }

        // Version text comes from the mandatory version attribute.
        VersionNumber versionNum = new VersionNumber(version);

        /**
         * Shared loaders defined in boot.xml use the shared config search policy.
         */
        currentLoader =
          new PolicyClassLoader(loaderName,
                                versionNum,
                                parent,
                                BootStrap.createOriginFor(BootStrap.SHARED_CONFIG, configFileOrigin),
                                BootStrap.getConfigurationPolicyFor(BootStrap.SHARED_CONFIG),
                                BootStrap.createSearchPolicyFor(BootStrap.SHARED_CONFIG));
        break;
      case SYSTEM_CLASS_LOADER_ELEMENT:
        // The system loader must be unique, named API_LOADER_NAME, and parented by the extension
        // loader.
        if (haveSystemLoader)
          throw new SAXException("<system-class-loader> has already been defined. Origin:" + configFileOrigin);

        if (!loaderName.equals(ClassLoaderQuery.API_LOADER_NAME))
          throw new SAXException("<system-class-loader> must be named 'api'. Origin:" + configFileOrigin);

        if (!parent.getName().equals(ClassLoaderQuery.EXTENSION_LOADER_NAME))
          throw new SAXException("<system-class-loader> parent must be 'jre.extension'. Origin:" + configFileOrigin);
        
        // Attempt to reify the system class loader.
        currentLoader = ClassLoaderQuery.findLatestLoader(loaderName);

        if (currentLoader == null)
          throw new SAXException("<system-class-loader> must be created before boot.xml is processed. Origin:" + configFileOrigin);

        haveSystemLoader = true;
        break;
      case MAIN_CLASS_LOADER_ELEMENT:
        // Only one main loader is allowed, and its name must not belong to any existing loader.
        if (haveMainLoader)
          throw new SAXException("<main-class-loader> has already been defined. Origin:" + configFileOrigin);

        /**
         * The Main loader cannot already be defined.
         */
        if (ClassLoaderQuery.findLatestLoader(loaderName) != null)
        {
          throw new SAXException("Class loader '" + loaderName + "' already exists. Origin:" + configFileOrigin);
        }

	ConfigurationPolicy configPolicy = null;

        // filename equality selects the policy that matches code sources by file name only.
        if (matchFullPathCodeSources)
          configPolicy = ConfigurationPolicy.MAIN;
        else
          configPolicy = ConfigurationPolicy.MAIN_MATCH_FILE_NAMES;
	
        /**
         * Main loaders defined in boot.xml use the main config search policy.
         * The version number of the loader is set to zero.
         */
        currentLoader =
          new PolicyClassLoader(loaderName,
                                VersionNumber.ZERO,
                                parent,
                                BootStrap.createOriginFor(BootStrap.MAIN_CONFIG, configFileOrigin),
			      	configPolicy,
                                BootStrap.createSearchPolicyFor(BootStrap.MAIN_CONFIG));

        haveMainLoader = true;

        break;
    }
  }

  private void addCodeSource(int elementType, String path, 
                             String manifestDependencies,
                             String externalClasses)
    throws IOException, SAXException
  {
    // startElement always supplies both values, so these defaults apply only when they are null.
    boolean manifest = true;
    boolean externals = false;

    if (manifestDependencies != null && manifestDependencies.equals("exclude"))
      manifest = false;

    if (externalClasses != null && externalClasses.equals("true"))
      externals = true;

    // Relative paths resolve against the bootstrap directory, not the working or config directory:
    // "lib/x.jar" under /srv/boot becomes /srv/boot/lib/x.jar.
    File codeSource = new File(path);

    if (!codeSource.isAbsolute())
      // It is relative to the bootstrap directory.
      codeSource = new File(getBootstrapDirectory(), path);

    switch (elementType)
    {
      case SHARED_LIBRARY_ELEMENT:
        // The origin reflects both the loader kind and whether manifest Class-Path entries are
        // followed.
        currentLoader.addCodeSource(codeSource, (manifest ? sharedCodeSource : sharedCodeSourceNoManifest));
        break;
      case SYSTEM_CLASS_LOADER_ELEMENT:
        currentLoader.addCodeSource(codeSource, (manifest ? systemCodeSource : systemCodeSourceNoManifest));
        break;
      case MAIN_CLASS_LOADER_ELEMENT:
        currentLoader.addCodeSource(codeSource, (manifest ? mainCodeSource : mainCodeSourceNoManifest));
        // external-classes="true" is honoured only in the main loader; in the other loaders it is
        // accepted but has no effect.
        if (externals)
          addExternals(codeSource);
        break;
    }
  }

  private void addImport(int elementType, String loaderName)
    throws SAXException
  {
    // The library must already be findable when this element is parsed, so one defined later in
    // the same file does not exist yet.
    PolicyClassLoader importLoader = ClassLoaderQuery.findSharedLoader(loaderName, null, null);
      
    // Verify that we are importing a shared library.
    if (importLoader == null)
    {
      throw new SAXException("Shared loader '" + loaderName + "' cannot be found. Origin: " + configFileOrigin);
    }
    else
    {
      switch (elementType)
      {
        case SHARED_LIBRARY_ELEMENT:
          currentLoader.importLoader(importLoader, sharedImportShared);
          break;
        case SYSTEM_CLASS_LOADER_ELEMENT:
          currentLoader.importLoader(importLoader, systemImportShared);
          break;
        case MAIN_CLASS_LOADER_ELEMENT:
          currentLoader.importLoader(importLoader, mainImportShared);
          break;
      }
    }
  }

  /**
   * Aborts the parse with the origin when an element appears outside its allowed parent.
   */
  private void assertScope(String elementName, boolean expected) throws SAXException
  {
    if (!expected)
    {
      throw new SAXException("Element <" + elementName + "> is not in expected scope. Origin: " + configFileOrigin);
    }
  }

  private void assertExpectedAttributes (int attributesMask, int expectedAttributesMask,
                                         String elementName, String[] attributes)
    throws SAXException
  {
    // Exact equality means missing and unexpected attributes are both reported in one message.
    // Example: main-class-loader with name, parent, code-source-equality and version but no
    // main-class gives 337 against 113, reporting "Missing 'main-class'" and "Unexpected
    // 'version'".
    if (attributesMask != expectedAttributesMask)
    {
      // There were either some missing or some unexpected attributes.
      // Note, we already validated the attributes when constructing the mask.
      StringBuffer missing = null;
      StringBuffer unexpected = null;

      // iterate through the masks.
      for (int i=0; i < attributes.length; i++)
      {
        int bit = (1 << i);
        // With at most nine bits every mask stays positive, so "> 0" tests presence correctly.
        boolean expected = (expectedAttributesMask & bit) > 0;
        boolean present = (attributesMask & bit) > 0;

        if (expected)
        {
          if (!present)
          {
            if (missing == null)
            {
              missing = new StringBuffer("Missing ");
            }
            else
            {
              missing.append(", ");
            }
            missing.append("'");
            missing.append(ATTRIBUTES[i]);
            missing.append("'");
          }
        }
        else if (present)
        {
          if (unexpected == null)
          {
            unexpected = new StringBuffer("Unexpected ");
          }
          else
          {
            unexpected.append(", ");
          }
          unexpected.append("'");
          unexpected.append(ATTRIBUTES[i]);
          unexpected.append("'");
        }
      }
      // The message lists missing attributes, then unexpected ones, then the origin.
      StringBuffer buf = new StringBuffer();
      buf.append("Invalid attributes for <");
      buf.append(elementName);
      buf.append(">: ");
      if (missing != null)
      {
        buf.append(missing);
        buf.append(". ");
      }
      if (unexpected != null)
      {
        buf.append(unexpected);
        buf.append(". ");
      }
      buf.append("Origin: ");
      buf.append(configFileOrigin);
      throw new SAXException(buf.toString());
    }
  }  
}
