/*
 * Compiles small applications and preprocessor classes into temporary directories and jars, writes
 * boot.xml files through boot(), and starts the launcher with system properties through run(),
 * checking what the child JVM prints. The string constants MARKER1, CHANGED and TWICE!! are all
 * seven bytes long, so a preprocessor can overwrite one with another in place and the class file
 * stays well formed. The printed main= and lib= values then show which loaders' classes were
 * rewritten. The dependency tests set an Extension-List in app.jar's manifest against the
 * extension x declared by lib.jar, and check the auto-import or the error reason.
 */
package oracle.oc4j.loader.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Extension dependencies from jar manifests, and class preprocessors, through the launcher. */
class ExtensionsAndPreprocessorsIT {
    @TempDir
    Path dir;

    /**
     * Util.s returns a literal held in lib.Util's own class file, so its printed value shows
     * whether the loader that defines lib.Util ran a preprocessor.
     */
    static final String UTIL = "package lib; public class Util { public static String s() { return \"MARKER1\"; } }";
    /**
     * Main keeps its own copy of MARKER1 in the printed prefix, so a line such as main=CHANGED
     * lib=MARKER1 would tell a rewrite in the main loader apart from one in the shared library.
     */
    static final String MAIN = """
            package app;
            public class Main {
                public static void main(String[] args) {
                    System.out.println("main=MARKER1 lib=" + lib.Util.s());
                }
            }""";
    /** Rewrites MARKER1 to CHANGED in the raw class bytes and prints each class it sees. */
    static final String SWAP = """
            package pp;
            public class Swap implements oracle.oc4j.util.ClassPreprocessor {
                byte[] from = "MARKER1".getBytes(), to = "CHANGED".getBytes();
                public oracle.oc4j.util.ClassPreprocessor initialize(ClassLoader loader) {
                    System.out.println(getClass().getName() + " initialize " + loader);
                    return this;
                }
                public byte[] processClass(String name, byte[] bytes, int offset, int length,
                        java.security.ProtectionDomain domain, ClassLoader loader) {
                    System.out.println(getClass().getName() + " " + name + " " + loader);
                    byte[] result = java.util.Arrays.copyOfRange(bytes, offset, offset + length);
                    for (int i = 0; i + from.length <= result.length; i++)
                        if (java.util.Arrays.equals(result, i, i + from.length, from, 0, from.length))
                            System.arraycopy(to, 0, result, i, to.length);
                    return result;
                }
            }""";
    /** Rewrites CHANGED to TWICE!!; every instance initializes to one shared instance. */
    static final String SWAP2 = """
            package pp;
            public class Swap2 extends Swap {
                static final Swap2 ONE = new Swap2();
                public Swap2() { from = "CHANGED".getBytes(); to = "TWICE!!".getBytes(); }
                public oracle.oc4j.util.ClassPreprocessor initialize(ClassLoader loader) {
                    super.initialize(loader);
                    return ONE;
                }
            }""";

    /** A boot.xml: the shared library xlib with its code source (if any), then the main loader. */
    private Path boot(String file, Path shared, boolean importIt, Path... main) throws Exception {
        // Every tree starts with the system loader api under jre.extension; the shared library and
        // the main loader both name api as their parent.
        StringBuilder xml = new StringBuilder("<boot>\n<system-class-loader name=\"api\" parent=\"jre.extension\"/>\n");
        // With no shared path the boot.xml declares no xlib at all, which is how the
        // unsatisfied-dependency test gets its case where no extension of that name is declared.
        if (shared != null)
            xml.append("<shared-library name=\"xlib\" parent=\"api\" version=\"1.0\"><code-source path=\"")
                    .append(shared).append("\"/></shared-library>\n");
        xml.append("<main-class-loader name=\"oc4j\" parent=\"api\" main-class=\"app.Main\">\n");
        // Without an explicit import, the main loader can still reach xlib when a code source's
        // manifest dependency is satisfied and the launcher auto-imports the library.
        if (importIt)
            xml.append("<import-shared-library name=\"xlib\"/>\n");
        // Code sources are written in the order given, after the import element.
        for (Path p : main)
            xml.append("<code-source path=\"").append(p).append("\"/>\n");
        // Each call writes to its own file name under dir, so one test can build several trees.
        return Launch.write(dir.resolve(file), xml.append("</main-class-loader>\n</boot>").toString());
    }

    /** Starts the launcher on the boot.xml with the system properties given as name=value. */
    private static Launch run(Path bootXml, String... properties) throws Exception {
        List<String> options = new ArrayList<>();
        // Each name=value becomes a -D option; Launch.boot puts the system class loader and
        // boot.xml.file options before these.
        for (String p : properties)
            options.add("-D" + p);
        return Launch.boot(bootXml, options);
    }

    /** Compiles app.Main (with the source given) and lib.Util into app/, then moves lib.Util to lib/. */
    private void compileApp(String main, String... more) throws Exception {
        // app.Main and lib.Util compile together so that Main's reference to lib.Util resolves,
        // followed by any extra name and source pairs.
        List<String> sources = new ArrayList<>(List.of("app.Main", main, "lib.Util", UTIL));
        sources.addAll(List.of(more));
        Launch.compile(dir.resolve("app"), sources.toArray(new String[0]));
        // Moving Util.class out of app/ leaves the main loader's directory without it, so lib.Util
        // must come from whatever code source holds lib/.
        Files.createDirectories(dir.resolve("lib/lib"));
        Files.move(dir.resolve("app/lib/Util.class"), dir.resolve("lib/lib/Util.class"));
    }

    /**
     * Manifest main attributes that declare extension x; they go into lib.jar, and every
     * dependency below is compared against this specification version, implementation version and
     * vendor ID.
     */
    static final String DECLARATION = "Extension-Name: x\nSpecification-Version: 1.2\n"
            + "Implementation-Version: 2.0\nImplementation-Vendor-Id: com.acme\n";

    @Test
    void satisfiedDependencyAutoImportsTheSharedLibraryAndIsListed() throws Exception {
        // The inner main first checks the auto-imported library, the declarations registry and a
        // text for each compatibility code 0 to 13; the line after that loop prints only if none
        // of the lookups threw. It then builds two shared loaders, lib0 and lib1, gives lib0 the
        // copy lib2.jar, destroys xlib, and adds app.jar to lib1, expecting lib1 to import lib0.
        compileApp("""
                package app;
                import oracle.oc4j.loader.*;
                public class Main {
                    public static void main(String[] args) throws Exception {
                        System.out.println("util=" + lib.Util.s() + " in " + ClassLoaderQuery.getLoaderNameFor(lib.Util.class));
                        Object[] x = (Object[]) ClassLoaderQuery.getAllExtensionDeclarations().get("x");
                        System.out.println("declarations=" + java.util.Arrays.toString(x));
                        for (int i = 0; i < 14; i++)
                            oracle.oc4j.loader.util.ClassLoadTracing.getText().getText(ExtensionDependencyQuery.getCompatibilityString(i));
                        System.out.println("all reasons have a text");
                        // The first declaration leaves the registry, and the one after it still satisfies.
                        String dir = System.getProperty("user.dir");
                        PolicyClassLoader api = ClassLoaderQuery.findLatestLoader("api");
                        ConfigurationOrigin origin = new ConfigurationOrigin(ConfigurationType.SHARED_CODE_SOURCE_ELEMENT, "app");
                        PolicyClassLoader[] shared = new PolicyClassLoader[2];
                        for (int i = 0; i < 2; i++)
                            shared[i] = new PolicyClassLoader("lib" + i, oracle.oc4j.util.VersionNumber.ZERO, api, origin,
                                ConfigurationPolicy.SHARED, SearchPolicy.STANDARD);
                        shared[0].addCodeSource(dir + "/lib2.jar", origin);
                        ClassLoaderQuery.findLatestLoader("xlib").destroy();
                        SharedCodeSourceSet.setMaxLRUSize(1);
                        shared[1].addCodeSource(dir + "/app.jar", origin);
                        System.out.println("imports=" + java.util.Arrays.toString(shared[1].getImports()));
                    }
                }""");
        Path lib = Launch.jar(dir.resolve("lib.jar"), dir.resolve("lib"), DECLARATION);
        // A byte-for-byte copy under another path, so that a second loader can declare the same
        // extension x once xlib is destroyed.
        Files.copy(lib, dir.resolve("lib2.jar"));
        // app.jar requires x at specification 1.1, implementation 2.0 and vendor com.acme, while
        // lib.jar declares 1.2, 2.0 and the same vendor, so each requirement is met.
        Path app = Launch.jar(dir.resolve("app.jar"), dir.resolve("app"), "Extension-List: e\ne-Extension-Name: x\n"
                + "e-Specification-Version: 1.1\ne-Implementation-Version: 2.0\ne-Implementation-Vendor-Id: com.acme\n");

        // importIt is false, so xlib reaches the main loader only through the auto-import. The
        // code-source trace property is set so that the launcher prints the satisfied and
        // Auto-imported lines checked below.
        Launch run = run(boot("boot.xml", lib, false, app), "class.load.trace=code-source");

        assertEquals(0, run.exitCode, run.toString());
        assertTrue(run.out.contains("Code-source extension dependency satisfied: " + app), run.toString());
        assertTrue(run.out.contains("\tAuto-imported: xlib:1.0"), run.toString());
        // lib.Util resolves to xlib:1.0, since app.jar holds no lib classes after compileApp moved
        // them out.
        assertTrue(run.out.contains("util=MARKER1 in xlib:1.0"), run.toString());
        assertTrue(run.out.contains("declarations=[x(spec-version: 1.2, impl-version: 2.0, impl-vendor ID: com.acme, "
                + "code-source: " + lib), run.toString());
        assertTrue(run.out.contains("all reasons have a text"), run.toString());
        // lib1 imports lib0, whose lib2.jar declares x and is the only declaration left once xlib
        // is destroyed.
        assertTrue(run.out.contains("imports=[lib0:0.0.0]"), run.toString());
    }

    @Test
    void unsatisfiedDependencyFailsTheStartWithItsReason() throws Exception {
        compileApp(MAIN);
        Path lib = Launch.jar(dir.resolve("lib.jar"), dir.resolve("lib"), DECLARATION);
        // Describes lib.jar's declaration; the reason text appends it when an imported extension
        // is found but does not match.
        String found = " The extension found is x(spec-version: 1.2, impl-version: 2.0, impl-vendor ID: com.acme),"
                + " in loader xlib:1.0, code source " + lib;
        // Worked against DECLARATION: row one asks for specification 1.3, above the declared 1.2.
        // Row two asks for implementation 2.1, above 2.0, and names a URL that the reason repeats.
        // Row three asks for vendor org.other instead of com.acme. Row four repeats row one
        // without the import. Row five asks for 1.0, which 1.2 would satisfy, but no xlib is
        // declared.
        String[][] cases = {
            // dependency attributes, imported, reason text
            {"e-Specification-Version: 1.3", "yes", "x(spec-version: 1.3) of loader oc4j:0.0.0",
                " The extension implements an older specification version than required." + found},
            {"e-Implementation-Version: 2.1\ne-Implementation-URL: http://example.com/x.jar", "yes",
                " The extension has an older implementation version than required." + found,
                " The extension is available at http://example.com/x.jar."},
            {"e-Implementation-Vendor-Id: org.other", "yes",
                " The extension comes from another vendor than required." + found},
            // Not imported and not compatible: reported as not reachable.
            {"e-Specification-Version: 1.3", "no", " An extension of that name is declared, but it does not match"
                + " and the loader cannot reach it. The extension is declared in: loader xlib:1.0, code source " + lib},
            {"e-Specification-Version: 1.0", "none", "x(spec-version: 1.0) of loader oc4j:0.0.0",
                " No extension of that name is declared."},
        };
        for (int i = 0; i < cases.length; i++) {
            String[] c = cases[i];
            // Each case gets its own jar and boot file name, so the paths in its expected messages
            // point at that case alone.
            Path app = Launch.jar(dir.resolve("app" + i + ".jar"), dir.resolve("app"),
                    "Extension-List: e\ne-Extension-Name: x\n" + c[0] + "\n");
            // 'none' passes no shared path, so boot() leaves out xlib; only 'yes' adds the import
            // element.
            Launch run = run(boot("boot" + i + ".xml", c[1].equals("none") ? null : lib, c[1].equals("yes"), app));
            // The error text may reach either stream, so both are searched together.
            String all = run.out + run.err;
            assertTrue(all.contains("ExtensionDependencyNotSatisfiedError: The extension dependency x("), run.toString());
            assertTrue(all.contains("declared in the manifest of " + app + " (from <code-source> in "), run.toString());
            for (int j = 2; j < c.length; j++)
                assertTrue(all.contains(c[j]), c[j] + "\n" + run);
            // No main= line means that app.Main never ran, because the start failed before it.
            assertFalse(all.contains("main="), run.toString());
        }
    }

    @Test
    void preprocessorFromThePropertyRewritesEveryClassTheLoadersDefine() throws Exception {
        // pp.Swap is compiled into app/, so it sits in the main loader's own code source next to
        // app.Main.
        compileApp(MAIN, "pp.Swap", SWAP);
        // In the main loader's code source: its own class is defined unprocessed, while being created.
        Launch run = run(boot("boot.xml", dir.resolve("lib"), true, dir.resolve("app")),
                "oracle.oc4j.system.class.preprocessor=pp.Swap");
        assertEquals(0, run.exitCode, run.toString());
        // Both literals read CHANGED, so the main loader's app.Main and xlib's lib.Util were each
        // rewritten.
        assertTrue(run.out.contains("main=CHANGED lib=CHANGED"), run.toString());
        // Each loader initializes its own preprocessor right before processing its first class,
        // and each printed line names that loader: oc4j:0.0.0 here, xlib:1.0 on the next check.
        assertTrue(run.out.contains("pp.Swap initialize oc4j:0.0.0\npp.Swap app.Main oc4j:0.0.0\n"), run.toString());
        assertTrue(run.out.contains("pp.Swap initialize xlib:1.0\npp.Swap lib.Util xlib:1.0\n"), run.toString());
        // The preprocessor never processes its own class, so pp.Swap is defined without passing
        // through it.
        assertFalse(run.out.contains("pp.Swap pp.Swap"), run.toString());

        // In the shared library: the library defines it while the main loader creates its
        // preprocessor, without starting its own, and creates its own for its next class.
        Files.move(dir.resolve("app/pp"), dir.resolve("lib/pp"));
        // Same property as before; pp.Swap now resolves in xlib's directory instead of the main
        // loader's.
        run = run(boot("boot2.xml", dir.resolve("lib"), true, dir.resolve("app")),
                "oracle.oc4j.system.class.preprocessor=pp.Swap");
        assertTrue(run.out.contains("main=CHANGED lib=CHANGED"), run.toString());
        assertTrue(run.out.contains("pp.Swap lib.Util xlib:1.0"), run.toString());
        assertFalse((run.out + run.err).contains("Could not create preprocessor"), run.toString());
    }

    @Test
    void preprocessorsFromTheServicesResourceRunInOrderAndCanBeTurnedOff() throws Exception {
        // Swap2 extends Swap, so both compile together; Swap2 looks for CHANGED, which exists only
        // after Swap has run.
        compileApp(MAIN, "pp.Swap", SWAP, "pp.Swap2", SWAP2);
        // The resource lists the names separated by semicolons and line breaks, with Swap2 twice
        // and pp.Nope, a class that is never compiled.
        Launch.write(dir.resolve("app/META-INF/services/oracle.oc4j.system.class.preprocessor"),
                "pp.Swap;pp.Swap2;pp.Swap2\npp.Nope\n");
        // app.jar carries the resource under META-INF/services, inside the main loader's code
        // source.
        Path app = Launch.jar(dir.resolve("app.jar"), dir.resolve("app"), "");
        Path bootXml = boot("boot.xml", dir.resolve("lib"), true, app);

        Launch run = run(bootXml);
        // Swap turns MARKER1 into CHANGED, then Swap2 turns CHANGED into TWICE!!, so TWICE!! shows
        // the listed order. In the count that follows, split with limit -1 keeps trailing empty
        // pieces, so the number of pieces minus one is how often 'pp.Swap2 app.Main ' appears.
        assertTrue(run.out.contains("main=TWICE!! lib=TWICE!!"), run.toString());
        // The two Swap2 instances initialize to one, which runs once per class.
        assertEquals(1, run.out.split("pp.Swap2 app.Main ", -1).length - 1, run.toString());

        // The property takes precedence over the resource.
        run = run(bootXml, "oracle.oc4j.system.class.preprocessor=pp.Swap2:pp.Swap");
        // The property names Swap2, then Swap, separated by a colon. Swap2 runs first and finds no
        // CHANGED, then Swap turns MARKER1 into CHANGED, so CHANGED is the end result and the
        // resource's list is not used.
        assertTrue(run.out.contains("main=CHANGED lib=CHANGED"), run.toString());

        // With allow.local.class.preprocessor set to false, every class stays unprocessed and no
        // preprocessor is even initialized.
        run = run(bootXml, "oracle.oc4j.allow.local.class.preprocessor=false");
        assertTrue(run.out.contains("main=MARKER1 lib=MARKER1"), run.toString());
        assertFalse(run.out.contains("initialize"), run.toString());

        // A name that cannot be loaded gives an error naming it, and then nothing is rewritten at
        // all, not even by pp.Swap listed before it.
        run = run(bootXml, "oracle.oc4j.system.class.preprocessor=pp.Swap;pp.Nope");
        assertTrue((run.out + run.err).contains("Could not create preprocessor."), run.toString());
        assertTrue((run.out + run.err).contains("pp.Nope"), run.toString());
        assertTrue(run.out.contains("main=MARKER1 lib=MARKER1"), run.toString());

        // Only the main loader's own code sources are searched for the resource.
        Files.move(dir.resolve("app/META-INF"), dir.resolve("lib/META-INF"));
        Files.move(dir.resolve("app/pp"), dir.resolve("lib/pp"));
        run = run(boot("boot2.xml", dir.resolve("lib"), true, dir.resolve("app")));
        assertEquals(0, run.exitCode, run.toString());
        assertTrue(run.out.contains("main=MARKER1 lib=MARKER1"), run.toString());

        // Each application loader reads its own resource: a1's names pp.Swap, a2 has none.
        Launch.compile(dir.resolve("apps"), "app.Main", """
                package app;
                import oracle.oc4j.loader.*;
                public class Main {
                    public static void main(String[] args) throws Exception {
                        for (String name : new String[] { "a1", "a2" }) {
                            ConfigurationOrigin origin = new ConfigurationOrigin(ConfigurationType.APPLICATION_LIBRARY_ELEMENT, name);
                            PolicyClassLoader loader = new PolicyClassLoader(name, oracle.oc4j.util.VersionNumber.ZERO,
                                ClassLoaderQuery.findLatestLoader("api"), origin, ConfigurationPolicy.GLOBAL_APPLICATION,
                                SearchPolicy.STANDARD);
                            loader.addCodeSource(System.getProperty("user.dir") + "/" + name, origin);
                            System.out.println(name + "=" + loader.loadClass("lib.Util").getMethod("s").invoke(null));
                        }
                    }
                }""");
        // a1 gets lib.Util, pp.Swap and a resource under oracle.oc4j.class.preprocessor, a name
        // other than the one the main loader reads; a2 gets lib.Util alone.
        Launch.compile(dir.resolve("a1"), "lib.Util", UTIL, "pp.Swap", SWAP);
        Launch.write(dir.resolve("a1/META-INF/services/oracle.oc4j.class.preprocessor"), "pp.Swap\n");
        Launch.compile(dir.resolve("a2"), "lib.Util", UTIL);
        // There is no shared library and no import: the main loader holds only apps/, whose Main
        // builds one application loader over a1 and one over a2.
        run = run(boot("boot3.xml", null, false, dir.resolve("apps")));
        // Only a1's loader rewrites its lib.Util, so the resource applies to the loader whose code
        // source holds it.
        assertTrue(run.out.contains("a1=CHANGED") && run.out.contains("a2=MARKER1"), run.toString());
    }
}
