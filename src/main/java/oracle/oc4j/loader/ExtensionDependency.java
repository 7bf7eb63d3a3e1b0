package oracle.oc4j.loader;

import java.util.StringTokenizer;
import java.util.jar.Attributes;

import oracle.oc4j.util.ArrayUtils;
import oracle.oc4j.util.VersionNumber;

/**
 * A dependency on an extension, declared by the "Extension-List" attribute
 * of a manifest. Each name in the list has its own attributes, whose keys
 * are prefixed with "<name>-":
 *
 *   Extension-List: <names>
 *   <name>-Extension-Name: <extension name>
 *   <name>-Specification-Version: <version>
 *   <name>-Implementation-Version: <version>
 *   <name>-Implementation-Vendor-Id: <vendor id>
 *   <name>-Implementation-URL: <url>
 *
 *  <names>   A white-space separated list of one or more names.
 *
 *  <extension name> The name of the extension that is depended upon.
 *
 *  <version>  The minimum version required.
 *
 *  <vendor id> If present, the extension must have the same vendor id.
 */

public class ExtensionDependency extends ExtensionDeclaration {

    // Results of getCompatibilityWith().
    public static final int COMPATIBLE = 0;
    /**
     * Codes 0 to 9 match the same constants in ExtensionDependencyQuery, which uses them to index
     * its message keys.
     */
    public static final int MATCHING_EXTENSION_NAME_NOT_FOUND = 1;
    public static final int SPECIFICATION_VERSION_REQUIRED = 2;
    public static final int IMPLEMENTATION_VENDOR_ID_REQUIRED = 3;
    public static final int IMPLEMENTATION_VERSION_REQUIRED = 4;
    public static final int INVALID_SPECIFICATION_VERSION = 5;
    public static final int SPECIFICATION_UPGRADE_REQUIRED = 6;
    public static final int VENDOR_SWITCH_REQUIRED = 7;
    public static final int INVALID_IMPLEMENTATION_VERSION = 8;
    public static final int IMPLEMENTATION_UPGRADE_REQUIRED = 9;


    /**
     * Reads the "<name>-" prefixed attributes through the superclass, so dependencies are never
     * registered as declarations.
     */
    private ExtensionDependency (SharedCodeSource source, String name, Attributes attrs) {
        super(source, name, attrs);
    }

    /**
     * Returns null when there is no Extension-List. Otherwise it returns one dependency per
     * white-space separated token, in list order.
     */
    public static ExtensionDependency[] getDependencies (SharedCodeSource source, Attributes attrs) {

        ExtensionDependency[] dependencies = null;
        ExtensionDependency dependency = null;

        if (attrs != null) {
            String value = attrs.getValue(Attributes.Name.EXTENSION_LIST);
            if (value != null) {
                int count = 0;
                // Starts with eight slots and lets append() grow the array; trim() then cuts it to
                // exactly count entries.
                dependencies = new ExtensionDependency[8];
                StringTokenizer tokenizer = new StringTokenizer(value);
                while (tokenizer.hasMoreTokens()) {
                    String key = tokenizer.nextToken();
                    dependency = new ExtensionDependency(source, key, attrs);
                    dependencies = (ExtensionDependency[]) ArrayUtils.append(ExtensionDependency.class, dependencies, count++, dependency);
                }
                dependencies = (ExtensionDependency[])ArrayUtils.trim(dependencies, count);
            }
        }

        return dependencies;

    }

    /**
     * Each query throws on failure, so the first unsatisfied dependency ends the loop and later
     * ones are not resolved.
     */
    public static synchronized void resolveAll (SharedCodeSource source, PolicyClassLoader loader) {
        ExtensionDependency[] deps = source.getExtensionDependencies();
        if (deps != null) {
            for (int i = 0; i < deps.length; i++) {
                new ExtensionDependencyQuery(loader, deps[i], true);
            }
        }
    }

    /**
     * This object is the requirement and offered is the declaration on offer. Checks run in a fixed
     * order, and only the first failure is reported.
     */
    int getCompatibilityWith (ExtensionDeclaration offered) {

        // Names are compared ignoring case.
        if (getExtensionName().equalsIgnoreCase(offered.getExtensionName()) == false) {
            return MATCHING_EXTENSION_NAME_NOT_FOUND;
        }

        VersionNumber requiredVersion = this.getSpecificationVersion();
        if (requiredVersion != null) {

            if (requiredVersion.isValid() == false) {
                return INVALID_SPECIFICATION_VERSION;
            }

            VersionNumber offeredVersion = offered.getSpecificationVersion();

            if (offeredVersion == null) {
                return SPECIFICATION_VERSION_REQUIRED;
            }

            if (offeredVersion.isValid() == false) {
                return INVALID_SPECIFICATION_VERSION;
            }

            // The requirement is a minimum; for example, required 1.2 against offered 1.1 compares
            // > 0, so an upgrade is needed.
            if (requiredVersion.compare(offeredVersion) > 0) {
                return SPECIFICATION_UPGRADE_REQUIRED;
            }
        }

        String vendorID = this.getImplementationVendorID();
        if (vendorID != null) {
            String offeredVendorID = offered.getImplementationVendorID();

            if (offeredVendorID == null) {
                return IMPLEMENTATION_VENDOR_ID_REQUIRED;
            }

            // The vendor id must match exactly, including case.
            if (vendorID.equals(offeredVendorID) == false) {
                return VENDOR_SWITCH_REQUIRED;
            }
        }

        requiredVersion = this.getImplementationVersion();
        if (requiredVersion != null) {

            if (requiredVersion.isValid() == false) {
                return INVALID_IMPLEMENTATION_VERSION;
            }

            VersionNumber offeredVersion = offered.getImplementationVersion();

            if (offeredVersion == null) {
                return IMPLEMENTATION_VERSION_REQUIRED;
            }

            if (offeredVersion.isValid() == false) {
                return INVALID_IMPLEMENTATION_VERSION;
            }

            if (requiredVersion.compare(offeredVersion) > 0) {
                return IMPLEMENTATION_UPGRADE_REQUIRED;
            }
        }

        return COMPATIBLE;

    }


}
