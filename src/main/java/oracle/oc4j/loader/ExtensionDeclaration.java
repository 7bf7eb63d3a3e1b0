package oracle.oc4j.loader;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.jar.Attributes;

import oracle.oc4j.loader.util.ClassLoadAsserts;
import oracle.oc4j.util.ArrayUtils;
import oracle.oc4j.util.VersionNumber;

/**
 * An extension declared by the "Extension-Name" attribute of a manifest.
 * The attributes read are:
 *
 *   Extension-Name: <name>
 *   Specification-Title: <title>
 *   Specification-Version: <version>
 *   Specification-Vendor: <vendor>
 *   Implementation-Version: <version>
 *   Implementation-Vendor: <vendor>
 *   Implementation-Vendor-Id: <vendor id>
 *   Implementation-URL: <url>
 *
 *  <name>      The name of the extension.
 *
 *  <title>     The title of the specification that the extension implements.
 *
 *  <version>   A version number; parsed into a VersionNumber.
 *
 *  <vendor>    The organization that maintains the specification or the
 *              implementation.
 *
 *  <vendor id> Code that identifies the vendor of the implementation; a
 *              dependency that names one only accepts an extension with
 *              the same code.
 *
 *  <url>       The URL of the implementation.
 */

public class ExtensionDeclaration {

    /**
     * Fields come from the manifest attributes named in the class comment; any absent attribute
     * leaves its field null.
     */
    private String specTitle;
    private String name;
    private VersionNumber specVersion;
    private String specVendor;
    private VersionNumber implVersion;
    private String implVendor;
    private String implVendorID;
    private String implURL;
    private SharedCodeSource source;

    /**
     * Creates and registers a declaration if the Attributes are non-null and
     * contain an "Extension-Name" attribute; otherwise returns null.
     *
     * @param source code source
     * @param attrs  attributes from a manifest file.
     */
    public static ExtensionDeclaration getDeclaration (SharedCodeSource source, Attributes attrs) {
        // Returns null both when attrs is null and when it has no Extension-Name, so callers must
        // check for null.
        ExtensionDeclaration result = null;
        if (attrs != null) {
            String s = attrs.getValue(Attributes.Name.EXTENSION_NAME);
            if (s != null) {
                result = new ExtensionDeclaration(source, attrs);
            }
        }
        return result;
    }

    // Our in-core registery of all extension declarations.
    private static HashMap declarations;

    /**
     * Returns a new map, so callers never hold the registry map itself. Each array goes through
     * copyAndCompress; if nothing is registered, the map is empty rather than null.
     */
    public static synchronized Map getDeclarations () {
        HashMap result = new HashMap();
        if (declarations == null) {
            return result;
        }
        Iterator it = declarations.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry)it.next();
            Object key = e.getKey();
            ExtensionDeclaration[] value = (ExtensionDeclaration[])e.getValue();
            value = (ExtensionDeclaration[])ArrayUtils.copyAndCompress(value, value.length);
            result.put(key, value);
        }
        return result;
    }

    // Registers the specified extension declaration with this virtual machine
    // so that pending as well as future extension dependencies may be satisfied.
    private synchronized static void register (ExtensionDeclaration extension) {
        // Declarations are grouped under their exact name; lookups with a different case land in a
        // different group.
        String name = extension.getExtensionName();
        ExtensionDeclaration[] array = null;

        if (declarations == null) {
            declarations = new HashMap();
        }
        else {
            array = (ExtensionDeclaration[])declarations.get(name);
        }

        if (array == null) {
            // A new group starts with four slots, and insertSparse fills a null slot or grows the
            // array.
            array = new ExtensionDeclaration[4];
        }

        Object value = ArrayUtils.insertSparse(ExtensionDeclaration.class, array, extension);
        // insertSparse may return a different array, so its result is stored back; keeping the old
        // reference would lose the insert once the array grows.
        declarations.put(name, value);
    }

    /**
     * Returns the registry's own sparse array, or null when the name is unknown or nothing is
     * registered, so callers must skip null slots.
     */
    protected synchronized static ExtensionDeclaration[] find (String name) {
        if (declarations == null) {
            return null;
        }
        return (ExtensionDeclaration[])declarations.get(name);
    }

    // Removes the specified extension declaration for this virtual machine.
    private synchronized static void unregister (ExtensionDeclaration extension) {
        if (declarations != null) {
            String name = extension.getExtensionName();
            Object[] array = (Object[])declarations.get(name);
            if (array != null) {
                ArrayUtils.removeSparse(array, extension);
                // When the last live entry leaves, the name is dropped, so find() returns null
                // rather than an array of holes.
                if (ArrayUtils.indexOfFirstValid(array, array.length) == -1) {
                    declarations.remove(name);
                }
            }
        }
    }


    // This constructor is invoked when an "Extension-Name" is found in a
    // manifest.
    private ExtensionDeclaration(SharedCodeSource source, Attributes attrs) {

        super();

        this.source = source;

        // The name of the specification that is implemented by this extension.
        name = attrs.getValue(Attributes.Name.EXTENSION_NAME);
        // getDeclaration() checks this first; this guard covers any other call path.
        if (name == null) {
            throw new IllegalStateException("Extension-Name does not exist!");
        }
        // The name of the specification.
        specTitle = attrs.getValue(Attributes.Name.SPECIFICATION_TITLE);

        // The version number of the specification.
        specVersion = getVersion(attrs.getValue(Attributes.Name.SPECIFICATION_VERSION));

        // The vendor of the specification.
        specVendor = attrs.getValue(Attributes.Name.SPECIFICATION_VENDOR);

        // The implementation version.
        implVersion = getVersion(attrs.getValue(Attributes.Name.IMPLEMENTATION_VERSION));

        // The vendor implementing the specification.
        implVendor = attrs.getValue(Attributes.Name.IMPLEMENTATION_VENDOR);

        // The vendor ID code of the implementation.
        implVendorID = attrs.getValue(Attributes.Name.IMPLEMENTATION_VENDOR_ID);

        // The URL of the implementation.
        implURL = attrs.getValue(Attributes.Name.IMPLEMENTATION_URL);

        // Registration comes last so the declaration is only visible to lookups once all its
        // fields are set. Note that `this` is published from inside its own constructor.
        register(this);

    }

    /**
     * This constructor reads the attributes of one entry of an "Extension-List".
     * Their keys are prefixed with "<name>-", for example "<name>-Extension-Name".
     */
    protected ExtensionDeclaration (SharedCodeSource source, String name, Attributes attrs) {

        super();

        this.source = source;

        // For the list entry "foo", every key is prefixed with "foo-", for example
        // "foo-Extension-Name".
        String prefix = name + "-";
        String attrKey = prefix + Attributes.Name.EXTENSION_NAME;

        this.name = attrs.getValue(attrKey);
        if (this.name == null) {
            ClassLoadAsserts.fail("extension.name.missing", name, source);
        }

        attrKey = prefix + Attributes.Name.SPECIFICATION_TITLE;
        this.specTitle = attrs.getValue(attrKey);

        attrKey = prefix + Attributes.Name.SPECIFICATION_VERSION;
        this.specVersion = getVersion(attrs.getValue(attrKey));

        attrKey = prefix + Attributes.Name.SPECIFICATION_VENDOR;
        this.specVendor = attrs.getValue(attrKey);

        attrKey = prefix + Attributes.Name.IMPLEMENTATION_VERSION;
        this.implVersion = getVersion(attrs.getValue(attrKey));

        attrKey = prefix + Attributes.Name.IMPLEMENTATION_VENDOR;
        this.implVendor = attrs.getValue(attrKey);

        attrKey = prefix + Attributes.Name.IMPLEMENTATION_VENDOR_ID;
        this.implVendorID = attrs.getValue(attrKey);

        attrKey = prefix + Attributes.Name.IMPLEMENTATION_URL;
        // Unlike the manifest constructor, this one never calls register(), so these declarations
        // are not placed in the registry.
        this.implURL = attrs.getValue(attrKey);

    }

    /**
     * An absent version stays null, and getCompatibilityWith() then skips that check entirely.
     */
    private VersionNumber getVersion (String value) {
        if (value == null)
          return null;
        else
          return new VersionNumber (value, false, false);
    }

    /**
     * Takes this declaration out of the registry; later queries for its name will no longer find
     * it.
     */
    void destroy () {
        unregister (this);
    }

    public String getExtensionName () {
        return name;
    }

    public String getSpecificationTitle () {
        return specTitle;
    }

    public VersionNumber getSpecificationVersion () {
        return specVersion;
    }

    public String getSpecificationVendor () {
        return specVendor;
    }

    public VersionNumber getImplementationVersion () {
        return implVersion;
    }

    public String getImplementationVendor () {
        return implVendor;
    }

    public String getImplementationVendorID () {
        return implVendorID;
    }

    public String getImplementationURL () {
        return implURL;
    }

    public SharedCodeSource getCodeSource () {
        return source;
    }

    public String toString () {
        return toString(true);
    }

    /**
     * Null fields are left out, and ", " only goes between printed fields; for example
     * "ext(spec-version: 1.2, impl-vendor: X)". The spec vendor and URL are never printed.
     */
    public String toString (boolean includeCodeSource) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(name);
        buffer.append("(");
        boolean started = appendValue("spec-title: ", specTitle, false, buffer);
        started = appendValue("spec-version: ", specVersion, started, buffer);
        started = appendValue("impl-version: ", implVersion, started, buffer);
        started = appendValue("impl-vendor: ", implVendor, started, buffer);
        started = appendValue("impl-vendor ID: ", implVendorID, started, buffer);

        if (includeCodeSource) {
            started = appendValue("code-source: ", source, started, buffer);
        }

        buffer.append(")");

        return buffer.toString();
    }

    /**
     * Returns whether anything has been written so far; the next call uses it to decide on a
     * separator.
     */
    private boolean appendValue (String key, Object value, boolean started, StringBuffer buffer) {
        if (value != null) {
            if (started) {
                buffer.append(", ");
            }
            buffer.append(key);
            buffer.append(value.toString());
            started = true;
        }
        return started;
    }


}
