/*
 * Integration tests that build a small application and a shared library in a temporary directory,
 * then run it through Launch with a boot.xml and different class.load.trace settings. The test
 * checks what appears on standard output, in a trace file and on standard error. The @BeforeAll
 * method compiles the sources, moves the lib package into its own jar, deletes two compiled
 * classes and writes boot.xml. Every test reads these static paths. Each test calls start, which
 * requires exit code 0, and then checks the text with assertInOrder and lastLine.
 */
package oracle.oc4j.loader.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The class.load.trace selectors and the missing-class reports, on an application with a shared library. */
class TracingIT {
    @TempDir
    static Path tmp;
    /**
     * Each is set once in buildApplication and read by every test to build both the launcher
     * options and the expected output strings.
     */
    static Path dir, app, libJar, bootXml;

    @BeforeAll
    static void buildApplication() throws Exception {
        // The real path is used so that paths in the expected strings have the same form as the
        // paths the launcher prints.
        dir = tmp.toRealPath();
        app = dir.resolve("app");
        // Main calls into lib and looks up three resources: one in the app directory, one in the
        // shared library and one that is absent. It prints the stack trace of a failed
        // Class.forName to standard output, acts on its first argument, and loads app.Last last,
        // so the final traced event is known.
        Launch.compile(app, "lib.Lib", "package lib; public class Lib { public static String hi() { return \"lib-hi\"; } }",
                "app.Dep", "package app; public class Dep { public static void hello() {} }",
                "app.Base", "package app; public class Base {}",
                "app.Sub", "package app; public class Sub extends Base {}",
                "app.Last", "package app; public class Last {}",
                "app.Main", """
                package app;
                public class Main {
                    public static void main(String[] args) throws Exception {
                        String arg = args.length > 0 ? args[0] : "";
                        ClassLoader loader = Main.class.getClassLoader();
                        System.out.println("main: " + lib.Lib.hi());
                        System.out.println("resources: " + loader.getResource("app/r.txt") + " " + loader.getResource("lib/x.txt")
                                + " " + loader.getResource("app/none.txt"));
                        try {
                            Class.forName("app.Nope");
                        } catch (ClassNotFoundException e) {
                            System.out.print("caught: ");
                            e.printStackTrace(System.out);
                        }
                        if (arg.equals("tree"))
                            System.out.println(oracle.oc4j.loader.util.ClassLoadTracing.getLoaderTreeAsString(true));
                        if (arg.equals("dep"))
                            Dep.hello();
                        if (arg.equals("sub"))
                            new Sub();
                        Class.forName("app.Last");
                    }
                }""");
        // The shared library gets the lib package; Dep and Base are absent at run time.
        Path libClasses = Files.createDirectories(dir.resolve("libcls"));
        // With lib moved out of the app directory, the main loader can reach lib.Lib only through
        // the imported mylib library.
        Files.move(app.resolve("lib"), libClasses.resolve("lib"));
        Launch.write(libClasses.resolve("lib/x.txt"), "x");
        libJar = Launch.jar(dir.resolve("lib.jar"), libClasses, "");
        // Deleting these after compiling leaves Main and Sub referring to classes that are missing
        // at run time; the "dep" and "sub" arguments trigger those references.
        Files.delete(app.resolve("app/Dep.class"));
        Files.delete(app.resolve("app/Base.class"));
        Launch.write(app.resolve("app/r.txt"), "r");
        // mylib and oc4j are both children of api, and oc4j imports mylib. The third code source,
        // absent.jar, does not exist, which produces the configuration-level "Ignoring
        // non-existent code source" message.
        bootXml = Launch.write(dir.resolve("boot.xml"), """
                <boot>
                  <shared-library name="mylib" parent="api" version="1.0">
                    <code-source path="%s"/>
                  </shared-library>
                  <system-class-loader name="api" parent="jre.extension"/>
                  <main-class-loader name="oc4j" parent="api" main-class="app.Main">
                    <code-source path="%s"/>
                    <code-source path="%s"/>
                    <import-shared-library name="mylib"/>
                  </main-class-loader>
                </boot>""".formatted(libJar, app, dir.resolve("absent.jar")));
    }

    /** Starts the launcher on the application with the system properties (name=value) and the arguments. */
    private static Launch start(List<String> properties, String... args) throws Exception {
        // The system-loader option and the boot.xml location come first, and the caller's
        // properties follow, each with -D added.
        List<String> options = new ArrayList<>(List.of(Launch.SYSTEM_LOADER, "-Dboot.xml.file=" + bootXml));
        for (String p : properties)
            options.add("-D" + p);
        Launch run = Launch.run(dir, options, args);
        // Exit code 0 is required even in the runs where startup fails on a missing class.
        assertEquals(0, run.exitCode, run.toString());
        return run;
    }

    /**
     * Each part is searched for from the end of the previous match, so the parts must appear in
     * the given order without overlapping. For example, in "abcab" the parts "ab" then "b" match
     * at 0 and then at 4.
     */
    private static void assertInOrder(String text, String... parts) {
        int at = 0;
        for (String part : parts) {
            int next = text.indexOf(part, at);
            assertTrue(next >= 0, "missing, or out of order: " + part + "\n" + text);
            at = next + part.length();
        }
    }

    private static String lastLine(String text) {
        // strip drops the trailing line break, so the last element is the last line that has text;
        // \R matches any kind of line break.
        String[] lines = text.strip().split("\\R");
        return lines[lines.length - 1];
    }

    @Test
    void bootTreeAndFilteredEventsGoToStandardOutput() throws Exception {
        // "bogus" is an unknown selector. The class: and resource: selectors limit events to one
        // name, to a wildcard package or to a loader given as loader.<name>.
        Launch run = start(List.of("class.load.log.level=config", "class.load.trace=boot+loader+code-source+start-time+bogus"
                + "+class:lib.Lib+class:java.io.*+class:loader.mylib+class:app.Last+resource:app/r.txt+resource:loader.mylib"));
        String out = run.out;
        // The "Code-source created" line has no space before "(from", so that expected string is
        // written out in full instead of using origin.
        String origin = " (from <code-source> in " + bootXml + ")";
        // The unknown selector is reported before anything else is printed.
        assertTrue(out.startsWith("SEVERE: Unknown value for class.load.trace"), run.toString());
        // Expected order: loaders and code sources are created as boot.xml is processed, then the
        // configuration log and uptime, then the tree dump, then the transfer to main, then class
        // and resource events.
        assertInOrder(out, "ClassLoader created: jre.bootstrap:", "ClassLoader created: api:0.0.0",
                "ClassLoader created: mylib:1.0", "ClassLoader committed: mylib:1.0",
                "Code-source created: " + libJar + "(from <code-source> in " + bootXml + ").",
                "Code-source opened: " + libJar + origin, "Code-source manifest processed: " + libJar + origin
                        + ": No relevant entries.",
                "ClassLoader created: oc4j:0.0.0", "ClassLoader committed: oc4j:0.0.0",
                "Code-source manifest processed: " + app + "/" + origin + ": No manifest.",
                // Configuration-level log
                "Ignoring non-existent code source: " + dir.resolve("absent.jar"), "Server uptime: 00:",
                "Generating tree dump...", "System loader: api:0.0.0", "\n    jre.bootstrap:",
                "        Scope: \n            JRE: Bootstrap",
                "        Creator: \n            oracle.oc4j.loader.PolicyClassLoader.<init>(",
                "        Search-Policy: \n            JVM-Native", "Supported-Configurations: \n",
                "        Buffer-Size: \n            0", "Code-Sources: (# of subscribers) '-' = closed, '+' = open",
                "Native-Code-Sources: (# of subscribers)", "Loaded-Packages: \n", "Loaded-Classes: \n", "Children:",
                "\n                jre.extension:0.0.0", "\n                            api:0.0.0",
                "\n                                        mylib:1.0", "0. (1)+ " + libJar + origin,
                "\n                                        oc4j:0.0.0",
                "OC4J[findLoadedClass -> askParent -> checkImportedLoaders -> findLocal -> mappedClasses]",
                "0. (1)+ " + app + "/" + origin, "Transferring to app.Main.main().",
                "Class found: java.lang.Object. Loader: mylib:1.0", "Class defined: lib.Lib. Loader: mylib:1.0. Source: "
                        + libJar + origin, "Class found: lib.Lib. Loader: oc4j:0.0.0. Source: " + libJar + origin,
                "Class found: java.io.PrintStream. Loader: oc4j:0.0.0", "main: lib-hi",
                "Resource found: app/r.txt. Loader: oc4j:0.0.0. Source: " + app + "/" + origin,
                "Resource found: lib/x.txt. Loader: mylib:1.0. Source: " + libJar + origin, "resources: code-source:");
        // No event outside the filters.
        assertFalse(out.contains("Class found: java.lang.Object. Loader: oc4j") || out.contains("app.Main. Loader")
                || out.contains("app/none.txt") || out.contains("java.lang.String"), run.toString());
        // Nothing traced at the end of the run is lost.
        assertTrue(lastLine(out).startsWith("Class found: app.Last. Loader: oc4j:0.0.0"), run.toString());
    }

    @Test
    void unfilteredEventsAndPropertiesGoToTheTraceFile() throws Exception {
        // The class selector has no name, so every class event is traced, while resources are
        // limited to app/n*. That keeps app/none.txt in the trace and leaves app/r.txt out.
        Path file = dir.resolve("trace.log");
        // The "tree" argument makes Main print the loader tree to standard output itself.
        Launch run = start(List.of("class.load.trace=class+resource:app/n*+properties", "class.load.trace.file=" + file),
                "tree");
        String trace = Files.readString(file);
        // With a trace file set, trace events and the properties dump go only to the file. The
        // configuration message is absent because the log level is left at its default.
        assertFalse(run.out.contains("Class found") || run.out.contains("System properties")
                || run.out.contains("Ignoring non-existent"), run.toString());
        // The not-found line has no space after "Loader:", unlike the found lines, and the
        // expected text matches that exactly.
        assertInOrder(trace, "System properties {\n", "\tclass.load.trace = class+resource:app/n*+properties\n", "}",
                "Class found: oracle.oc4j.loader.boot.BootStrap. Loader: api:0.0.0",
                "Class defined: app.Main. Loader: oc4j:0.0.0", "Class found: java.lang.String. Loader: oc4j:0.0.0",
                "Resource not found: app/none.txt. Loader: oc4j:0.0.0", "Class not found: app.Nope. Loader:oc4j:0.0.0");
        // app/r.txt does not match the app/n* wildcard, so no event for it reaches the file.
        assertFalse(trace.contains("app/r.txt"), trace);
        // The file ends with the app.Last event, so events traced at the end of the run are
        // written out.
        assertTrue(lastLine(trace).startsWith("Class found: app.Last. Loader: oc4j:0.0.0"), trace);
        // The tree the application asks for lists what the loaders have loaded by then.
        assertInOrder(run.out, "\n                                        mylib:1.0", "Loaded-Packages: \n",
                "1. lib\n", "Loaded-Classes: \n", "1. class lib.Lib\n", "\n                                        oc4j:0.0.0",
                "1. app\n", "1. class app.Main\n");
    }

    @Test
    void helpAndExitEndTheRunBeforeTheMainClass() throws Exception {
        // help prints the usage text and stops the run before any loader is created, even though
        // boot and loader are also selected.
        Launch help = start(List.of("class.load.trace=boot+help+loader"));
        assertInOrder(help.out, "Usage: -Dclass.load.trace=<selector>[+<selector>...]", "\tclass:loader.<name>",
                "\tstart-time", "\thelp or ?", "-Dclass.load.trace.file.");
        assertFalse(help.out.contains("ClassLoader created") || help.out.contains("main:"), help.toString());

        // exit lets the boot tree dump run but stops before control passes to Main. The severe log
        // level hides warnings.
        Launch exit = start(List.of("class.load.trace=boot+exit", "class.load.log.level=severe"));
        assertInOrder(exit.out, "Generating tree dump...", "oc4j:0.0.0", "Children:");
        // None of these may appear: no transfer to Main, no application output and no warnings.
        assertFalse(exit.out.contains("Transferring") || exit.out.contains("main:") || exit.out.contains("WARNING"),
                exit.toString());
    }

    @Test
    void missingClassesAreDescribedWhereTheirStackIsPrinted() throws Exception {
        // Both failures use this description block, because the dependent class in each case is
        // app.Main, loaded by oc4j from the app directory.
        String description = "\tDependent class: app.Main\n\tLoader: oc4j:0.0.0\n\tCode-Source: " + app
                + "/\n\tConfiguration: <code-source> in " + bootXml + "\n";
        // A class the main class refers to, and the superclass of one it creates.
        for (String[] missing : new String[][] {{"dep", "app.Dep"}, {"sub", "app.Base"}}) {
            // No properties are set; only the argument that makes Main touch the missing class.
            Launch run = start(List.of(), missing[0]);
            // Class.forName straight from main: the exception caught carries the description.
            assertInOrder(run.out, "caught: oracle.oc4j.loader.util.AnnotatedClassNotFoundException: Missing class: app.Nope",
                    description, "at java.lang.Class.forName ", "at app.Main.main (Main.java:",
                    "SEVERE: OC4J startup failed.",
                    "oracle.oc4j.loader.util.AnnotatedNoClassDefFoundError: Missing class: " + missing[1], description,
                    "at oracle.oc4j.loader.PolicyClassLoader.loadClass ", "at app.Main.main (Main.java:",
                    "by  oc4j:0.0.0]", "at oracle.oc4j.loader.boot.BootStrap.main ");
            // The output must never contain "too short".
            assertFalse(run.out.contains("too short"), run.toString());
            // Both stack traces are printed to standard output, so standard error must hold no
            // missing-class message and no stack frames.
            assertFalse(run.err.contains("Missing class") || run.err.contains("\tat "), run.toString());
        }
    }
}
