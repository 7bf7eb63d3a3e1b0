/*
 * Each test hands run() a block of statements that replaces BODY in app.Main. run() rebuilds the
 * jars, the app directory and the boot.xml, launches app.Main in a child JVM, and returns its
 * standard output with the temporary directory replaced by D. The statements print results through
 * p() as key=value lines, and has() then requires each expected string to equal a whole output
 * line. The Class-Path in lib.jar's manifest makes extra.jar a second code source of lib, which
 * several expectations list after lib.jar.
 */
package oracle.oc4j.loader.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The query API, resources, maintenance, code sources, destroy and native libraries, called by an
 * application the launcher runs in the main loader. The tree: api (api.jar), the shared library
 * lib:1.0 (lib.jar, whose manifest adds extra.jar) and oc4j (the directory app, importing lib).
 */
class QueryApiIT {
    @TempDir
    Path dir;

    /**
     * BODY is replaced as text by run(), so each test's statements can use me, api, lib and dir.
     * st() prints a code source's state name and subscriber count, such as opened/2, and newLib()
     * builds a second loader named lib, at version 2.0, under api.
     */
    private static final String MAIN = """
            package app;
            import oracle.oc4j.loader.*;
            import oracle.oc4j.loader.util.*;
            import oracle.oc4j.util.*;
            import java.io.*;
            import java.net.*;
            import java.util.*;
            import static oracle.oc4j.loader.ClassLoaderQuery.*;
            public class Main {
                static native int answer();
                static void p(String k, Object v) { System.out.println(k + "=" + v); }
                static String st(SharedCodeSource s) {
                    return SharedCodeSource.getStateName(s.getState()) + "/" + s.getSubscribers().getSubscriberCount();
                }
                static String read(Object url) throws IOException {
                    try (InputStream in = ((URL) url).openStream()) { return new String(in.readAllBytes()); }
                }
                static PolicyClassLoader newLib() {
                    return new PolicyClassLoader("lib", new VersionNumber("2.0"), findLatestLoader("api"),
                        new ConfigurationOrigin(ConfigurationType.BOOT_SHARED_CLASS_LOADER_ELEMENT, "app"),
                        ConfigurationPolicy.SHARED, SearchPolicy.STANDARD);
                }
                public static void main(String[] args) throws Exception {
                    PolicyClassLoader me = (PolicyClassLoader) Main.class.getClassLoader();
                    PolicyClassLoader api = findLatestLoader("api");
                    PolicyClassLoader lib = findLatestLoader("lib");
                    String dir = System.getProperty("user.dir");
                    BODY
                    p("done", true);
                }
            }""";

    /**
     * %1$s is filled with dir in every place; the external-classes entry app.Ext is what
     * getExternalClassNames reports.
     */
    private static final String BOOT = """
            <boot>
              <system-class-loader name="api" parent="jre.extension">
                <code-source path="%1$s/api.jar"/>
              </system-class-loader>
              <shared-library name="lib" parent="api" version="1.0">
                <code-source path="%1$s/lib.jar"/>
              </shared-library>
              <main-class-loader name="oc4j" parent="api" main-class="app.Main">
                <code-source path="%1$s/app"/>
                <import-shared-library name="lib"/>
                <external-classes><class name="app.Ext"/></external-classes>
              </main-class-loader>
            </boot>""";

    @Test
    void answersQueriesAboutTheConfiguredLoaders() throws Exception {
        // lib2 is created first, so the listings and lookups below see both lib versions. Later
        // lib2 imports top, a shared child of lib:1.0, so its search order goes jre.extension and
        // api for its own parent chain, then top's chain up to lib:1.0, then top, then lib2
        // itself.
        String out = run("""
                PolicyClassLoader lib2 = newLib();
                List names = new ArrayList();
                for (Iterator i = getAllLoaders(); i.hasNext();) names.add(((PolicyClassLoader) i.next()).getName());
                for (Iterator i = getAllCodeSources(); i.hasNext();) {
                    String path = ((SharedCodeSource) i.next()).getLocation().getPath();
                    if (path.startsWith(dir)) names.add(path);
                }
                Collections.sort(names);
                p("all", getRootLoader().getName() + " " + names);
                p("find", findLatestLoader("lib") + " " + Arrays.toString(findLoaders("lib"))
                    + " " + findLoader("lib", new VersionNumber("1.0"), new VersionNumber("1.5"))
                    + " " + findLoader("lib", new VersionNumber("3.0"), null)
                    + " " + findSharedLoader("lib", null, new VersionNumber("1.0"))
                    + " " + findSharedLoader("oc4j", null, null));
                // Versions that fail to parse compare equal, to themselves as well.
                VersionNumber bad = new VersionNumber("x", false, false);
                p("invalidVersions", bad.compareTo(bad) + " " + bad.compareTo(new VersionNumber("1.x", false, false)));
                Class util = Class.forName("lib.Util");
                p("loader", getLoaderFor(util) + " " + getLoaderNameFor(Main.class)
                    + " " + getLoaderNameFor(String.class) + " " + isAncestor(api, me)
                    + " " + isAncestor(me, me) + " " + isAncestor(lib, me));
                SharedCodeSource jar = getCodeSourceFor(util);
                SharedCodeSource extra = lib.getCodeSources(true)[1];
                p("source", jar.getLocation() + " " + getCodeSourceLocationFor(util)
                    + " " + getCodeSourcePathFor(util) + " " + getCodeSourcePathFor(String.class));
                p("description", getCodeSourceDescriptionFor(util) + " | " + getFirstOriginDescriptionFor(util)
                    + " | " + getFirstOriginDescriptionFor(String.class));
                p("origins", Arrays.toString(getOrigins(extra, lib)) + " " + getFirstOrigin(jar, lib)
                    + " " + Arrays.toString(getOrigins(jar, me)));
                p("externals", getExternalClassNames());
                p("loaded", getLoadedClasses(lib) + " " + getLoadedPackages(lib).keySet());
                List order = new ArrayList();
                visitLoadersInSearchOrder(me, l -> order.add(l.toString()));
                PolicyClassLoader top = new PolicyClassLoader("top", VersionNumber.ZERO, lib, lib.getOrigin(),
                    ConfigurationPolicy.SHARED, SearchPolicy.STANDARD);
                lib2.importLoader(top, lib.getOrigin());
                visitLoadersInSearchOrder(lib2, l -> order.add(l.toString()));
                p("searchOrder", order);
                List sources = new ArrayList();
                visitCodeSourcesInSearchOrder(me, (s, l) -> sources.add(l + " " + s.getLocation().getPath()), true);
                p("sourceOrder", sources);
                p("classPath", getClassPath(me));
                p("tree", getLoaderTreeAsString(true));
                List deps = getDependencies(util);
                Collections.sort(deps);
                List jre = getDependencies(String.class);
                p("dependencies", deps + " " + jre.contains("java.lang.StringBuilder") + " " + jre.contains("java.lang.String")
                    + " " + getDependencies("java.util.ArrayList", me).contains("java.util.Arrays")
                    + " " + new HashSet(getDependencies("lib.Util", me)).equals(new HashSet(deps)) + " " + getDependencies("no.Such", me));
                try {
                    getDependencies("app.Fake", me);
                } catch (IOException e) {
                    p("notAClass", e.getMessage());
                }
                """);

        // Worked examples: findLoader from 1.0 to 1.5 picks lib:1.0, and with a minimum of 3.0
        // finds nothing, while findSharedLoader on oc4j, the main loader, gives null.
        // getDependencies on lib.Util reports Object and Date from its fields of types Date[][]
        // and int[][], the int array adding no class. no.Such gives null, and app.Fake, which
        // holds plain text, fails with the bad magic number.
        has(out, "all=jre.bootstrap [D/api.jar, D/app/, D/extra.jar, D/lib.jar, api, jre.bootstrap, jre.extension, lib, lib, oc4j]",
                "find=lib:2.0 [lib:2.0, lib:1.0] lib:1.0 null lib:1.0 null",
                "invalidVersions=0 0",
                "loader=lib:1.0 oc4j:0.0.0 jre bootstrap true true false",
                "source=file:D/lib.jar file:D/lib.jar D/lib.jar unknown",
                "description=D/lib.jar (from <code-source> in D/boot.xml) | <code-source> in D/boot.xml | jre bootstrap",
                "origins=[manifest of D/lib.jar] <code-source> in D/boot.xml []",
                "externals=[app.Ext]",
                "loaded=[class lib.Util] [lib]",
                // An import is searched, and visited, with its parent only when that is shared.
                "searchOrder=[jre.extension:0.0.0, api:0.0.0, lib:1.0, oc4j:0.0.0,"
                        + " jre.extension:0.0.0, api:0.0.0, jre.extension:0.0.0, api:0.0.0, lib:1.0, top:0.0.0, lib:2.0]",
                "sourceOrder=[api:0.0.0 D/api.jar, lib:1.0 D/lib.jar, lib:1.0 D/extra.jar, oc4j:0.0.0 D/app/]",
                "classPath=D/api.jar:D/lib.jar:D/app/",
                "dependencies=[java.lang.Object, java.util.Date] true false true true null",
                "notAClass=Not a class file: bad magic number.");
        // The tree numbers lib's code sources from 0: lib.jar from boot.xml first, then extra.jar
        // from lib.jar's manifest. The resource test checks the same lines marked with '-' instead
        // of '+', printed after both were closed.
        assertTrue(out.contains("0. (1)+ D/lib.jar (from <code-source> in D/boot.xml)"), out);
        assertTrue(out.contains("1. (1)+ D/extra.jar (from manifest of D/lib.jar)"), out);
    }

    @Test
    void servesResourcesAndClosesIdleCodeSources() throws Exception {
        // Resources are searched parent first, so getResource gives api's res.txt, while
        // getResources returns all four in search order. With one idle tick allowed, the
        // maintenance loop closes both jars from the first tick, and lib's buffer is expected to
        // stay non-empty until the third tick.
        String out = run("""
                Class.forName("lib.Util");
                URL url = me.getResource("res.txt");
                List urls = Collections.list(me.getResources("res.txt"));
                p("resource", url + " " + read(url) + " " + new String(me.getResourceAsStream("res.txt").readAllBytes()));
                p("resources", urls);
                p("jre", Collections.list(me.getResources("java/lang/Object.class")));
                SharedCodeSource jar = lib.getCodeSources(true)[0], extra = lib.getCodeSources(true)[1];
                SharedCodeSourceSet.setAutoCloseIdleTicks(1);
                for (int tick = 1; tick <= 3; tick++) {
                    ClassLoadMonitor.doPeriodicMaintenance();
                    p("tick" + tick, st(jar) + " " + st(extra) + " " + (lib.getBufferSize() > 0));
                }
                p("tree", getLoaderTreeAsString(true));
                Class.forName("lib.Two");
                p("classRead", st(jar) + " " + st(extra));
                String text = "";
                for (Object u : urls) text += read(u);
                p("urlsRead", text + " " + st(extra));
                p("sha", HexFormat.of().formatHex(jar.getSHADigest()) + " " + st(jar));
                p("list", Arrays.toString(jar.list()));
                p("manifest", jar.getManifest().getMainAttributes().getValue("Implementation-Title"));
                String[] got = new String[2];
                Runnable[] reads = { () -> got[0] = String.valueOf(me.getResource("lib/Two.class")),
                    () -> got[1] = Arrays.toString(jar.getClassPathDependencies()) };
                for (Runnable read : reads) {
                    jar.suspend();
                    Thread reader = new Thread(read);
                    reader.start();
                    while (reader.isAlive() && !Arrays.toString(reader.getStackTrace()).contains("waitForRelease"))
                        Thread.sleep(10);
                    p("suspended", st(jar) + " " + got[0] + " " + got[1]);
                    jar.release();
                    reader.join();
                    p("released", got[0] + " " + st(jar) + " " + got[1]);
                }
                """);

        // Loading lib.Two reopens lib.jar but leaves extra.jar closed; reading the four URLs then
        // opens extra.jar and concatenates api, lib, extra and app in search order. Each suspend
        // round polls the reader's stack until it blocks in waitForRelease, so the suspended line
        // prints while the read is still pending and its result slot is unchanged.
        has(out, "resource=code-source:D/api.jar#res.txt api api",
                "resources=[code-source:D/api.jar#res.txt, code-source:D/lib.jar#res.txt,"
                        + " code-source:D/extra.jar#res.txt, code-source:D/app/#res.txt]",
                "jre=[jrt:/java.base/java/lang/Object.class]",
                "tick1=closed/1 closed/1 true",
                "tick2=closed/1 closed/1 true",
                "tick3=closed/1 closed/1 false",
                "classRead=opened/1 closed/1",
                "urlsRead=apilibextraapp opened/1",
                "sha=" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1")
                        .digest(Files.readAllBytes(dir.resolve("lib.jar")))) + " closed/1",
                "list=[META-INF/MANIFEST.MF, lib/Two.class, lib/Util.class, res.txt, META-INF/, lib/]",
                "manifest=thelib",
                "suspended=suspended/1 null null",
                "released=code-source:D/lib.jar#lib/Two.class opened/1 null",
                // A manifest getter waits for the release too.
                "suspended=suspended/1 code-source:D/lib.jar#lib/Two.class null",
                "released=code-source:D/lib.jar#lib/Two.class opened/1 [D/extra.jar]");
        assertTrue(out.contains("0. (1)- D/lib.jar (from <code-source> in D/boot.xml)"), out);
        assertTrue(out.contains("1. (1)- D/extra.jar (from manifest of D/lib.jar)"), out);
        // In the tree printed after the third tick, no Buffer-Size value may start with a non-zero
        // digit.
        assertFalse(Pattern.compile("Buffer-Size:\\s+[1-9]").matcher(out).find(), out);
    }

    @Test
    void oc4jAndStandardAsksTheMainLoaderFirst() throws Exception {
        // lib and oc4j are both children of api. With STANDARD, lib finds neither app.Main nor its
        // resource; with OC4J_AND_STANDARD, both come from oc4j's directory.
        String out = run("""
                String found = "";
                for (SearchPolicy policy : new SearchPolicy[] { SearchPolicy.STANDARD, SearchPolicy.OC4J_AND_STANDARD }) {
                    lib.setSearchPolicy(policy, lib.getOrigin());
                    try {
                        found += lib.loadClass("app.Main").getClassLoader();
                    } catch (ClassNotFoundException e) {
                        found += "none";
                    }
                    found += " " + lib.getResource("app/Main.class") + "; ";
                }
                p("found", found);
                """);

        has(out, "found=none null; oc4j:0.0.0 code-source:D/app/#app/Main.class; ");
    }

    @Test
    void destroyedLoaderLeavesTheTreeAndItsCodeSources() throws Exception {
        // lib2 adds the same lib.jar path as lib, so both loaders share that code source and the
        // one from its manifest. The subscriber counts go 2, 1, 0 as the loaders are destroyed,
        // ending orphaned. The listener is removed before lib2 is destroyed, so only lib's
        // destruction is recorded, by name alone.
        String out = run("""
                List events = new ArrayList();
                LoaderLifeCycleListener listener = new LoaderLifeCycleListener() {
                    public void loaderCreated(PolicyClassLoader l) { events.add("created " + l); }
                    public void loaderCommitted(PolicyClassLoader l) { events.add("committed " + l); }
                    public void loaderDestroyed(String name) { events.add("destroyed " + name); }
                };
                EventDispatcher.addListener(listener);
                PolicyClassLoader lib2 = newLib();
                lib2.addCodeSource(dir + "/lib.jar", new ConfigurationOrigin(ConfigurationType.SHARED_CODE_SOURCE_ELEMENT, "app"));
                SharedCodeSource jar = lib2.getCodeSources(true)[0], extra = lib2.getCodeSources(true)[1];
                p("before", Arrays.toString(findLoaders("lib")) + " " + Arrays.toString(api.getChildren())
                    + " " + st(jar) + " " + st(extra));
                lib.destroy();
                p("first", Arrays.toString(findLoaders("lib")) + " " + Arrays.toString(api.getChildren())
                    + " " + st(jar) + " " + st(extra));
                EventDispatcher.removeListener(listener);
                lib2.destroy();
                p("second", findLoaders("lib") + " " + Arrays.toString(api.getChildren())
                    + " " + st(jar) + " " + st(extra));
                p("events", events);
                """);

        has(out, "before=[lib:2.0, lib:1.0] [lib:1.0, oc4j:0.0.0, lib:2.0] opened/2 opened/2",
                "first=[lib:2.0] [oc4j:0.0.0, lib:2.0] opened/1 opened/1",
                "second=null [oc4j:0.0.0] orphaned/0 orphaned/0",
                "events=[created lib:2.0, committed lib:2.0, destroyed lib]");
    }

    @Test
    void loadsANativeLibraryThroughTheNativeCodeSources() throws Exception {
        // mapLibraryName gives the platform file name for answer, for example libanswer.so on
        // Linux, so the library file is placed where System.loadLibrary will look for that name.
        Path library = dir.resolve("native").resolve(System.mapLibraryName("answer"));
        Files.createDirectories(library.getParent());
        // The exported symbol follows the JNI naming for the static native answer() declared in
        // app.Main, and it returns 42.
        Path c = Launch.write(dir.resolve("answer.c"), "int Java_app_Main_answer(void *env, void *cls) { return 42; }\n");
        Process gcc = null;
        try {
            // If gcc cannot be started, gcc stays null, and the assumption below skips the test
            // instead of failing it.
            gcc = new ProcessBuilder("gcc", "-shared", "-fPIC", "-o", library.toString(), c.toString()).inheritIO().start();
        } catch (IOException e) {
            // no gcc on this machine
        }
        assumeTrue(gcc != null, "gcc is not installed");
        assertEquals(0, gcc.waitFor());

        // findLibrary overrides a protected ClassLoader method and is reached by reflection; it is
        // expected to give the library's path for answer and null for a name not found.
        // java.library.path supplies the directory, and the boot trace prints the tree checked
        // below.
        String out = run("""
                java.lang.reflect.Method findLibrary = PolicyClassLoader.class.getDeclaredMethod("findLibrary", String.class);
                findLibrary.setAccessible(true);
                p("found", findLibrary.invoke(me, "answer") + " " + findLibrary.invoke(me, "none"));
                System.loadLibrary("answer");
                p("answer", answer());
                """, "-Djava.library.path=" + library.getParent(), "-Dclass.load.trace=boot");

        has(out, "found=D/native/" + library.getFileName() + " null", "answer=42");
        // The native directory appears as a code source whose origin is the java.library.path
        // property.
        assertTrue(out.contains("0. (1)- D/native/ (from system property java.library.path)"), out);
    }

    /**
     * Builds the jars and the boot.xml, compiles app.Main with the body given and runs it through
     * the launcher; returns its standard output with the directory shown as D.
     */
    private String run(String body, String... options) throws Exception {
        // dir is resolved to its real path before any file or the boot.xml is built from it, so
        // every path below, and the final replacement with D, use that one form.
        dir = dir.toRealPath();
        // lib.Util's fields of types Date[][] and int[][] give the dependency query its expected
        // classes; lib.Two stays unloaded until a test asks for it.
        Path libClasses = Launch.compile(dir.resolve("libc"),
                "lib.Util", "package lib; public class Util { Object a = new java.util.Date[0][]; Object b = new int[0][]; }",
                "lib.Two", "package lib; public class Two {}");
        Launch.write(libClasses.resolve("res.txt"), "lib");
        // The Class-Path entry adds extra.jar as a second code source of lib; the title is what
        // the manifest check reads.
        Launch.jar(dir.resolve("lib.jar"), libClasses, "Class-Path: extra.jar\nImplementation-Title: thelib\n");
        // extra.jar and api.jar each hold only a res.txt containing their own name, so reading
        // every res.txt resource spells out the search order.
        Launch.jar(dir.resolve("extra.jar"), Launch.write(dir.resolve("extrac/res.txt"), "extra").getParent(), "");
        Launch.jar(dir.resolve("api.jar"), Launch.write(dir.resolve("apic/res.txt"), "api").getParent(), "");
        Launch.write(dir.resolve("app/res.txt"), "app");
        // Plain text under a .class name, for the bad magic number case.
        Launch.write(dir.resolve("app/app/Fake.class"), "not a class");
        Launch.compile(dir.resolve("app"), "app.Main", MAIN.replace("BODY", body));
        Path bootXml = Launch.write(dir.resolve("boot.xml"), BOOT.formatted(dir));
        // The options go after the system class loader and boot.xml.file properties, as the native
        // test's library path and trace property do.
        Launch run = Launch.boot(bootXml, List.of(options));
        // done=true prints only after the whole body ran without throwing, so every test checks it
        // before looking at any other line.
        assertTrue(run.out.contains("done=true"), run.toString());
        return run.out.replace(dir.toString(), "D");
    }

    /**
     * Each expected string must equal a whole output line, not just a part of one.
     */
    private static void has(String out, String... lines) {
        for (String line : lines)
            assertTrue(out.lines().anyMatch(line::equals), line + "\n" + out);
    }
}
