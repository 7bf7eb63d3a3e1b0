package oracle.oc4j.loader;

/**
 * A class expressing the types of configuration constraints that
 * can be enforced by an {@link oracle.oc4j.loader.OC4JConfigurationPolicy}.
 *
 */

public class ConfigurationType {

  /** The bootstrap property "sun.boot.class.path" is examined to discover
   *  the set of JARs available for classloading from the bootstrap classloader.
   */
  public static final ConfigurationType JRE_BOOT_SUN_BOOT_CLASS_PATH_PROPERTY =
    create(ClassLoaderScope.ROOT, "system property", "", "sun.boot.class.path",
           false);

  /** The system property "java.library.path" is examined to discover the set
   *  of native libraries available to classloaders.
   */
  public static final ConfigurationType JRE_BOOT_JAVA_LIBRARY_PATH_PROPERTY =
    create(ClassLoaderScope.ROOT, "system property", "", "java.library.path",
           false);

  /** The system property "java.ext.dirs" indicates the directories from which
   *  to load extensions for the standard extension classloader.
   */
  public static final ConfigurationType
    JRE_EXTENSION_JAVA_EXT_DIRS_PROPERTY =
    create(ClassLoaderScope.EXTENSION, "system property", "", "java.ext.dirs",
           false);

  /** The &lt;code-source&gt; element in boot.xml lists an extension JAR which
   *  is loaded by the standard extension classloader.
   */
  public static final ConfigurationType JRE_EXTENSION_CODE_SOURCE_ELEMENT =
    create(ClassLoaderScope.EXTENSION, "<code-source>", "in", "boot.xml", true);

  /** The &lt;code-source&gt; element in boot.xml lists an API JAR which
   *  is accessible by any ClassLoaders in OC4J as long as the necessary security
   *  permissions are granted. */
  public static final ConfigurationType API_CODE_SOURCE_ELEMENT =
    create(ClassLoaderScope.GLOBAL, "<code-source>", "in", "boot.xml", true);

  /** The &lt;code-source&gt; element in boot.xml lists an API JAR which
   *  is accessible by any ClassLoaders in OC4J as long as the necessary security
   *  permissions are granted. */
  public static final ConfigurationType API_CODE_SOURCE_ELEMENT_NO_MANIFEST =
    create(ClassLoaderScope.GLOBAL, "<code-source>", "in", "boot.xml", false);

  /** The &lt;import-shared-library&gt; element in boot.xml lists a shared
   *  library which is imported into the root of the global context, to be
   *  accessible by any ClassLoaders in OC4J. */
  public static final ConfigurationType API_IMPORT_SHARED_LIBRARY_ELEMENT =
    create(ClassLoaderScope.GLOBAL, "<import-shared-library>", "in", "boot.xml",
           true);


  /** The &lt;code-source&gt; element in server.xml or boot.xml lists a JAR
   *  which is shared across all ClassLoaders in OC4J.
   */
  public static final ConfigurationType SHARED_CODE_SOURCE_ELEMENT =
    create(ClassLoaderScope.GLOBAL, "<code-source>", "in",
           "boot.xml or server.xml", true);

  /** The &lt;code-source&gt; element in server.xml or boot.xml lists a JAR
   *  which is shared across all ClassLoaders in OC4J.
   */
  public static final ConfigurationType SHARED_CODE_SOURCE_ELEMENT_NO_MANIFEST =
    create(ClassLoaderScope.GLOBAL, "<code-source>", "in",
           "boot.xml or server.xml", false);

  /** The &lt;import-shared-library&gt; element in boot.xml or server.xml lists
   *  a shared library which is accessible by all ClassLoaders in OC4J.
   */
  public static final ConfigurationType SHARED_IMPORT_SHARED_LIBRARY_ELEMENT =
    create(ClassLoaderScope.GLOBAL, "<import-shared-library>", "in",
           "boot.xml or server.xml", true);

  /** An EJB JAR in a J2EE application.
   */
  public static final ConfigurationType APPLICATION_EJB =
    create(ClassLoaderScope.APPLICATION, "<ejb>", "in", "application.xml",
           true);

  /** A connector present in a J2EE application.
   */
  public static final ConfigurationType APPLICATION_CONNECTORS =
    create(ClassLoaderScope.APPLICATION, "jar files at root", "of",
           ".rar file", true);

  /** A &lt;library&gt; element in a J2EE application's "orion-application.xml"
   *  descriptor.
   */
  public static final ConfigurationType APPLICATION_LIBRARY_ELEMENT =
    create(ClassLoaderScope.APPLICATION, "<library>", "in",
           "orion-application.xml within .ear file", true);

  /** An &lt;import-shared-library&gt; element in a J2EE application's
   *  "orion-application.xml" descriptor.
   */
  public static final ConfigurationType APPLICATION_IMPORT_SHARED_LIBRARY_ELEMENT
    = create(ClassLoaderScope.APPLICATION, "<import-shared-library>",
             "in","orion-application.xml", false);

  /** A &lt;shared-library&gt; element in a J2EE application's
   *  "orion-application.xml" descriptor.
   */
  public static final ConfigurationType APPLICATION_SHARED_LIBRARY_ELEMENT =
    create(ClassLoaderScope.APPLICATION, "<shared-library>",
           "in","orion-application.xml", false);

  /** A &lt;code-source&gt; element in a J2EE application's
   *  "orion-application.xml" descriptor.
   */
  public static final ConfigurationType APPLICATION_SHARED_CODE_SOURCE_ELEMENT =
    create(ClassLoaderScope.APPLICATION, "<code-source>",
           "in","orion-application.xml", false);

  /** A "lib" directory in a J2EE web application (e.g., a .war file).
   */
  public static final ConfigurationType WEB_LIB =
    create(ClassLoaderScope.APPLICATION_WEB, "META-INF/lib/ directory", "in",
           ".war file", true);

  /** A "classes" directory in a J2EE web application (e.g., a .war file).
   */
  public static final ConfigurationType WEB_CLASSES =
    create(ClassLoaderScope.APPLICATION_WEB, "META-INF/classes/", "in",
           ".war file", true);

  /** A &lt;classpath&gt; element in an Orion web application ("orion-web.xml")
   *  descriptor.
   */
  public static final ConfigurationType WEB_CLASSPATH_ELEMENT =
    create(ClassLoaderScope.APPLICATION_WEB, "<classpath>", "in",
           "orion-web.xml in .war file", true);

  /** An &lt;import-shared-library&gt; element in an Orion web application
   *  ("orion-web.xml") descriptor.
   */
  public static final ConfigurationType WEB_IMPORT_SHARED_LIBRARY_ELEMENT =
    create(ClassLoaderScope.APPLICATION_WEB, "<import-shared-library>", "in",
           "orion-web.xml", false);

  /** A JSP contained by a J2EE web application.
   */
  public static final ConfigurationType WEB_JSP =
    create(ClassLoaderScope.APPLICATION_JSP, "*.jsp", "in", ".war file", false);

  /** The &lt;code-source&gt; element in boot.xml lists a JAR
   *  which is a part of the "main" ClassLoader and thus is not visible either
   *  to the system ClassLoader or to application ClassLoaders.
   */
  public static final ConfigurationType MAIN_CODE_SOURCE_ELEMENT =
    create(ClassLoaderScope.OC4J, "<code-source>", "in", "boot.xml", true);

  /** The &lt;code-source&gt; element in boot.xml lists a JAR
   *  which is a part of the "main" ClassLoader and thus is not visible either
   *  to the system ClassLoader or to application ClassLoaders.
   */
  public static final ConfigurationType MAIN_CODE_SOURCE_ELEMENT_NO_MANIFEST =
    create(ClassLoaderScope.OC4J, "<code-source>", "in", "boot.xml", false);

  /** The &lt;import-shared-library&gt; element in boot.xml lists a shared
   *  library which is accessible in the main ClassLoader of OC4J.
   */
  public static final ConfigurationType MAIN_IMPORT_SHARED_LIBRARY_ELEMENT =
    create(ClassLoaderScope.OC4J, "<import-shared-library>", "in", "boot.xml",
           true);

  /** Represents the Java Runtime Environment (JRE) as the context for a boot
   *  ClassLoader constraint.
   */
  public static final ConfigurationType JRE_BOOT_LOADER =
    create(ClassLoaderScope.ROOT, "JRE", "in", "java.home", false);

  /** Represents the Java Runtime Environment (JRE) as the context for a
   *  standard extension ClassLoader constraint.
   */
  public static final ConfigurationType JRE_EXTENSION_LOADER =
    create(ClassLoaderScope.EXTENSION, "JRE", "in", "java.home", false);

  /** A &lt;system-class-loader&gt; element in a "boot.xml" configuration
   *  file.  This describes the configuration of the system classloader.
   */
  public static final ConfigurationType BOOT_SYSTEM_CLASS_LOADER_ELEMENT =
    create(ClassLoaderScope.GLOBAL, "<system-class-loader>", "in", "boot.xml",
           false);

  /** A &lt;shared-class-loader&gt; element in a "boot.xml" configuration file.
   *  This is the base ClassLoader for all other shared ClassLoaders in OC4J.
   */
  public static final ConfigurationType BOOT_SHARED_CLASS_LOADER_ELEMENT =
    create(ClassLoaderScope.GLOBAL, "<shared-class-loader>", "in", "boot.xml",
           false);

  /** A &lt;main-class-loader&gt; element in a "boot.xml" configuration file.
   *  This is the configuration of the main ClassLoader in OC4J.
   */
  public static final ConfigurationType BOOT_MAIN_CLASS_LOADER_ELEMENT =
    create(ClassLoaderScope.OC4J, "<main-class-loader>", "in", "boot.xml",
           false);

  /** A &lt;shared-library&gt; element in a "server.xml" configuration file.
   *  This describes a collection of shared libraries in the name of a single
   *  ClassLoader.
   */
  public static final ConfigurationType SERVER_SHARED_LIBRARY_ELEMENT =
    create(ClassLoaderScope.GLOBAL, "<shared-library>", "in", "server.xml",
           false);

  /** An &lt;application&gt; element in a "server.xml" configuration file.  This
   *  describes a collection of J2EE applications in the name of a single OC4J
   *  instance.
   */
  public static final ConfigurationType APPLICATION_ELEMENT =
    create(ClassLoaderScope.APPLICATION, "<application>", "in", "server.xml",
           false);

  /** Represents an automatically imported ClassLoader because of an extension
   *  requirement declared either in an application's manifest or the manifest
   *  of one of the libraries that it uses.
   */
  public static final ConfigurationType AUTO_IMPORTED_LOADER =
    create(ClassLoaderScope.GLOBAL, "Extension-List", "in", "manifest", false);

  /** Represents the "inherit-shared-libraries" property, which controls whether
   *  or not the application ClassLoader should be immediately parented by the
   *  shared ClassLoaders.
   */
  public static final ConfigurationType INHERITED_SHARED_LIBRARIES =
    create(ClassLoaderScope.APPLICATION, "inherit-shared-libraries", "in",
           "orion-application.xml", false);

  /** An &lt;external-classes&gt; element in the "boot.xml" configuration file.
   */
  public static final ConfigurationType API_SET_POLICY_ELEMENT =
    create(ClassLoaderScope.GLOBAL, "<external-classes>", "in",
           "boot.xml", false);


  /**
   * Every constant above goes through this factory, so each one takes the next free bit in
   * declaration order. The first gets 0x1, the second 0x2, and the 34th and last gets 0x200000000.
   * Reordering or inserting a constant changes the bit of every constant after it. The arrays
   * below list only constants declared earlier; a constant declared later would still be null when
   * its array is built.
   */
  private static ConfigurationType create(ClassLoaderScope scope, String name,
                                          String relationToContext,
                                          String exampleContext,
                                          boolean checkManifest) {
    return new ConfigurationType(scope, name, relationToContext, exampleContext, checkManifest);
  }


  /** The configuration types associated with the JRE, from which the root
   *  and extension ClassLoaders are created.
   */
  public static final ConfigurationType JRE_BOOT[] = {
    JRE_BOOT_SUN_BOOT_CLASS_PATH_PROPERTY,
    JRE_BOOT_JAVA_LIBRARY_PATH_PROPERTY
  };

  /** The configuration types associated with the extension ClassLoader when
   *  loading from the JRE.
   */
  public static final ConfigurationType JRE_EXTENSION[] =
    { JRE_EXTENSION_JAVA_EXT_DIRS_PROPERTY,  JRE_EXTENSION_CODE_SOURCE_ELEMENT};


  /** The configuration types associated with the "API" classloaders loading
   *  specifics API JARs.
   */
  public static final ConfigurationType API[] = {
    API_CODE_SOURCE_ELEMENT,
    API_CODE_SOURCE_ELEMENT_NO_MANIFEST,
    API_IMPORT_SHARED_LIBRARY_ELEMENT };


  /** The configuration types associated with the "shared" classloaders loading
   *  specific JARs and libraries across all classloaders.
   */
  public static final ConfigurationType SHARED[] = {
    SHARED_CODE_SOURCE_ELEMENT,
    SHARED_CODE_SOURCE_ELEMENT_NO_MANIFEST,
    SHARED_IMPORT_SHARED_LIBRARY_ELEMENT };


  /** The configuration types associated with an application.
   */
  public static final ConfigurationType APPLICATION[] = {
    APPLICATION_EJB,
    APPLICATION_CONNECTORS,
    APPLICATION_LIBRARY_ELEMENT,
    APPLICATION_IMPORT_SHARED_LIBRARY_ELEMENT
  };


  /** The configuration types associated with the shared libraries of an
   *  application.
   */
  public static final ConfigurationType APPLICATION_SHARED_LIBRARY[] = {
    APPLICATION_SHARED_LIBRARY_ELEMENT,
    APPLICATION_SHARED_CODE_SOURCE_ELEMENT
  };

  /** The configuration types associated with a web application ClassLoader.
   */
  public static final ConfigurationType WEB[] = {
    WEB_LIB,
    WEB_CLASSES,
    WEB_CLASSPATH_ELEMENT,
    WEB_IMPORT_SHARED_LIBRARY_ELEMENT };


  /** The JSP-scoped JSP configuration type.
   */
  public static final ConfigurationType JSP[] = { WEB_JSP };


  /* The configuration types associated with the main ClassLoader.
   */
  public static final ConfigurationType MAIN[] = {
    MAIN_CODE_SOURCE_ELEMENT,
    MAIN_CODE_SOURCE_ELEMENT_NO_MANIFEST,
    MAIN_IMPORT_SHARED_LIBRARY_ELEMENT
  };

  /**
   * This field has no initializer and must not get one. Static fields are set in textual order,
   * and the constants above are built before this line is reached. An explicit "= 0" or "= 1" here
   * would reset the counter after they were created, and later instances would reuse their bits.
   */
  private static long nextBit;

  private ClassLoaderScope scope;

  private String name;

  private String relationToContext;

  private String exampleContext;

  private boolean checkManifest;

  /**
   * A single power of two, never shared with another instance.
   */
  private long bit;

  /**
   * Every instance, including those made by createManifestConfiguration, takes one bit from the
   * shared counter. That bit is never released or reused.
   */
  private ConfigurationType(ClassLoaderScope scope, String name,
                            String relationToContext, String exampleContext,
                            boolean checkManifest) {

    this.scope = scope;
    this.name = name;
    this.relationToContext = relationToContext;
    this.exampleContext = exampleContext;
    this.checkManifest = checkManifest;

    // The counter is zero only before the first instance, so the sequence starts at the lowest
    // bit.
    if (nextBit == 0) {
      nextBit = 0x01;
    }

    bit = nextBit;

    // Doubling moves to the next bit. After 2^62 comes 2^63, which is Long.MIN_VALUE and still
    // nonzero. The doubling after that gives 0.
    nextBit = nextBit * 2;

    // Zero means the bit just assigned was 2^63, the last one. At most 63 instances can be
    // created; the 64th is given 2^63 and then throws. With 34 constants, that leaves room for 29
    // calls to createManifestConfiguration.
    if (nextBit == 0) {
      throw new Error("Bit overflow! Talk to Jane Doe.");
    }
  }

  /**
   * Derives a type for the manifest of a code source configured by this type. It keeps the same
   * scope and always checks the manifest. For WEB_LIB the result prints as manifest (e.g.
   * "META-INF/lib/ directory .jar file"). Each call takes a new bit, so two calls on the same type
   * yield two unequal types.
   */
  ConfigurationType createManifestConfiguration() {
    return new ConfigurationType(scope, "manifest", "of",
                                 name + " .jar file", true);
  }

  /**
   * Because each type holds its own power of two, the bits of different types never overlap when
   * combined with |.
   */
  long getBit() {
    return bit;
  }

  /**
   * equals is inherited, so equality is identity, and the distinct bits keep this hash consistent
   * with it. The cast keeps only the low 32 bits. Types with bit 2^32 or higher all hash to 0,
   * e.g. API_SET_POLICY_ELEMENT, whose bit is 2^33.
   */
  public int hashCode() {
    return (int)bit;
  }

  /** Get the scope of the constraint type.
   *  @return The constraint type's scope.
   */
  public ClassLoaderScope getScope() {
    return scope;
  }

  /** Get the name of the constraint type.
   *  @return The constraint type's brief name.
   */
  public String getName() {
    return name;
  }

  /** Get the description of the constraint type.
   *  @return The constraint type's description.
   */
  public String getDescription() {
    // Gives the same text as toString, e.g. <code-source> (e.g. "boot.xml") for
    // MAIN_CODE_SOURCE_ELEMENT.
    return toString();
  }

  /** Get a string descriping the relationship to the context.
   *  @return A string describing the relationship to the context.
   */
  public String getRelationToContext() {
    return relationToContext;
  }


  /** Get an example context string.
   *  @return An example context string.
   */
  public String getExampleContext() {
    return exampleContext;
  }

  /** Indicates whether or not the manifest of the code source should be
   *  checked along with the code source itself.
   *  @return Whether to check the manifest along with the code source.
   */
  public boolean shouldManifestBeChecked() {
    return checkManifest;
  }

  /** A human-readable description of the constraint type.
   */
  public String toString() {
    // Only name and exampleContext appear here; scope, relationToContext and the manifest flag are
    // left out.
    return name + " (e.g. \"" + exampleContext + "\")";
  }
}
