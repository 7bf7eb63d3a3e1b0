/*
 * Each test writes small Java sources and a boot.xml into the temporary directory, starts the
 * launcher on them through Launch, and checks the text the run prints. Launch.compile builds every
 * class of a test together so that their cross references compile, then move and Launch.jar place
 * each package in the directory or jar that boot.xml gives to one loader, so a class can be found
 * only where the configuration puts it. The generated classes splice NAME into their source to
 * print the loader that defined a class, and assertHas checks the output for each expected text.
 */
package oracle.oc4j.loader.boot;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The elements and attributes of boot.xml, and the errors of a bad one, through the launcher. */
class BootConfigurationIT {
    /**
     * Spliced into generated source as a call, so a compiled class prints the loader of a class as
     * name and version, for example "lib:1.0".
     */
    private static final String NAME = "oracle.oc4j.loader.ClassLoaderQuery.getLoaderNameFor";

    /**
     * JUnit gives each test a fresh directory; every file a test writes is resolved under it.
     */
    @TempDir
    Path dir;

    @Test
    void sharedLibrariesImportEachOtherAndApiHoldsItsCodeSources() throws Exception {
        // Main refers to lib and api, and Lib refers to base, so all four are compiled in one step
        // before their packages are split up.
        Path all = Launch.compile(dir.resolve("all"),
                "base.Base", "package base; public class Base {}",
                "lib.Lib", "package lib; public class Lib { public static String who() { return "
                        + NAME + "(Lib.class) + \" \" + " + NAME + "(base.Base.class); } }",
                "api.Api", "package api; public class Api {}",
                "app.Main", "package app; public class Main { public static void main(String[] a) {"
                        + " System.out.println(lib.Lib.who() + \" \" + " + NAME + "(api.Api.class)); } }");
        move(all, "base", dir.resolve("base"));
        // The empty string gives the jar no extra manifest lines; move returns the lib directory,
        // which is what gets jarred.
        Launch.jar(dir.resolve("lib.jar"), move(all, "lib", dir.resolve("lib")), "");
        move(all, "api", dir.resolve("api"));
        // Every %1$s is the temporary directory; oc4j imports lib, and lib imports base, so base
        // is reached only through lib.
        Path bootXml = Launch.write(dir.resolve("boot.xml"), """
                <boot>
                  <shared-library name="base" parent="api" version="2.1">
                    <code-source path="%1$s/base"/>
                  </shared-library>
                  <shared-library name="lib" parent="api" version="1.0">
                    <code-source path="%1$s/lib.jar"/>
                    <import-shared-library name="base"/>
                  </shared-library>
                  <system-class-loader name="api" parent="jre.extension">
                    <code-source path="%1$s/api"/>
                  </system-class-loader>
                  <main-class-loader name="oc4j" parent="api" main-class="app.Main">
                    <code-source path="%1$s/all"/>
                    <import-shared-library name="lib"/>
                  </main-class-loader>
                </boot>""".formatted(dir));

        // Lib comes from lib:1.0, Base from base:2.1 through lib's import, and Api from the api
        // loader, whose version is zero.
        assertHas(run(bootXml), "lib:1.0 base:2.1 api:0.0.0");
    }

    @Test
    void bootXmlIsFoundByPropertyConfigOrBesideTheJarAndRelativePathsUseTheJarDirectory() throws Exception {
        Path home = dir.resolve("home");
        // The launcher is copied into home so that its directory, not the build's, is the base for
        // relative paths.
        Path launcher = Files.copy(Path.of(Launch.LAUNCHER_JAR), Files.createDirectories(home).resolve("launcher.jar"));
        // The crimson jar is copied to the same relative place, lib/ beside the copied launcher
        // jar.
        Path crimson = Path.of(Launch.LAUNCHER_JAR).resolveSibling("lib/crimson-1.1.3.jar");
        Files.copy(crimson, Files.createDirectories(home.resolve("lib")).resolve(crimson.getFileName()));
        Path all = Launch.compile(dir.resolve("all"),
                "util.U", "package util; public class U {}",
                "app.Main", "package app; public class Main { public static void main(String[] a) {"
                        + " System.out.println(\"which=\" + System.getProperty(\"which\") + \" U=\" + "
                        + NAME + "(util.U.class)); } }");
        // These two places match the relative code-source paths apps/classes and apps/util.jar,
        // taken from home, the launcher's directory.
        move(all, "app", home.resolve("apps/classes"));
        Launch.jar(home.resolve("apps/util.jar"), move(all, "util", dir.resolve("util")), "");
        // The real path with a trailing slash, because the expected output is built from it.
        String real = dir.toRealPath() + "/";
        // The three boot.xml files differ only in the default of "which", so the printed value
        // tells which file was read; apps/missing.jar exists in none of them.
        for (String where : new String[] {"home/config", "other", "prop"})
            Launch.write(dir.resolve(where + "/boot.xml"), """
                    <boot>
                      <directory-property name="which" defaults="%s"/>
                      <main-class-loader name="oc4j" parent="api" main-class="app.Main">
                        <code-source path="apps/classes"/>
                        <code-source path="apps/missing.jar"/>
                        <code-source path="apps/util.jar"/>
                      </main-class-loader>
                    </boot>""".formatted(real + where));
        // The target of -config; its directory, other, also holds a boot.xml.
        Launch.write(dir.resolve("other/server.xml"), "<server/>");

        // With no -config the file in home/config is used, and the config log level shows the
        // missing jar, resolved against home.
        Launch beside = Launch.runJar(dir, launcher.toString(),
                List.of(Launch.SYSTEM_LOADER, "-Dclass.load.log.level=config"));
        assertHas(beside, "which=" + real + "home/config U=oc4j:0.0.0",
                "Ignoring non-existent code source: " + real + "home/apps/missing.jar");
        Launch config = Launch.runJar(dir, launcher.toString(), List.of(Launch.SYSTEM_LOADER),
                "-config", "other/server.xml");
        assertHas(config, "which=" + real + "other U=oc4j:0.0.0");
        // This run lacks the config log level, and the ignore message is not printed.
        assertFalse(config.out.contains("non-existent"), config.toString());
        // boot.xml.file names prop/boot.xml, and that file is read even though -config names
        // other/server.xml; only the prefix "U=" of the loader is checked.
        assertHas(Launch.runJar(dir, launcher.toString(), List.of(Launch.SYSTEM_LOADER,
                "-Dboot.xml.file=prop/boot.xml"), "-config", "other/server.xml"), "which=" + real + "prop U=");
    }

    @Test
    void manifestClassPathIsFollowedUnlessExcluded() throws Exception {
        Path all = Launch.compile(dir.resolve("all"),
                "b.B", "package b; public class B {}",
                "d.D", "package d; public class D {}",
                "app.Main", "package app; public class Main { public static void main(String[] a) throws Exception {"
                        + " System.out.println(\"B=\" + " + NAME + "(Class.forName(\"b.B\")));"
                        + " try { Class.forName(\"d.D\"); } catch (ClassNotFoundException e) { System.out.println(\"no D\"); } } }");
        // Each of b and d gets its own jar, so it can be reached only through a manifest.
        Launch.jar(dir.resolve("b.jar"), move(all, "b", dir.resolve("b")), "");
        Launch.jar(dir.resolve("d.jar"), move(all, "d", dir.resolve("d")), "");
        // app.jar keeps app.Main and names b.jar in its Class-Path.
        Launch.jar(dir.resolve("app.jar"), all, "Class-Path: b.jar\n");
        // c.jar holds no classes; it only names d.jar in its Class-Path.
        Launch.jar(dir.resolve("c.jar"), Files.createDirectories(dir.resolve("c")), "Class-Path: d.jar\n");
        Path bootXml = Launch.write(dir.resolve("boot.xml"), """
                <boot>
                  <main-class-loader name="oc4j" parent="api" main-class="app.Main">
                    <code-source path="%1$s/app.jar"/>
                    <code-source path="%1$s/c.jar" manifest-dependencies="exclude"/>
                  </main-class-loader>
                </boot>""".formatted(dir));

        // b.B is found by oc4j through app.jar's manifest, while d.D is not found, because c.jar's
        // manifest dependencies are excluded.
        assertHas(run(bootXml), "B=oc4j:0.0.0", "no D");
    }

    @Test
    void directoryPropertiesAndSubstitutions() throws Exception {
        // Compiled into dir/app, the directory that ${d}/${sub} reaches once sub expands to
        // ${nested} and then to app.
        Launch.compile(dir.resolve("app"), "app.Main", "package app; public class Main { public static void main(String[] a) {"
                + " System.out.println(System.getProperty(\"p.kept\") + \" \" + System.getProperty(\"p.set\")); } }");
        Files.createDirectories(dir.resolve("d1"));
        Files.createDirectories(dir.resolve("d2"));
        // Not formatted; every ${...} is left for the launcher to fill in from -D properties.
        Path bootXml = Launch.write(dir.resolve("boot.xml"), """
                <boot>
                  <directory-property name="p.kept" defaults="${d}/d2"/>
                  <directory-property name="p.set" defaults="${d}/none,${d}/d2,${d}/d1"/>
                  <main-class-loader name="oc4j" parent="api" main-class="app.${cls}">
                    <code-source path="${d}/${sub}"/>
                  </main-class-loader>
                </boot>""");
        // d is passed as a -D property and used to build the expected output.
        String d = dir.toRealPath().toString();

        // p.kept is set to d1, a directory, so it stays; p.set is set to boot.xml, a file, so the
        // defaults are tried in order: d/none does not exist and d/d2 is taken; cls=Main makes the
        // main class app.Main.
        Launch run = run(bootXml, "-Dd=" + d, "-Dp.kept=" + d + "/d1", "-Dp.set=" + bootXml, "-Dcls=Main",
                "-Dsub=${nested}", "-Dnested=app");
        // The warning for p.set comes first, then the printed values "d/d1 d/d2".
        assertHas(run, "exists but is not a directory", d + "/d1 " + d + "/d2");
    }

    @Test
    void apiGetsExternalClassesFromTheMainLoader() throws Exception {
        Path all = Launch.compile(dir.resolve("all"),
                "e1.A", "package e1; public class A {}",
                "e2.B", "package e2; public class B {}",
                "e3.C", "package e3; public class C {}",
                "e4.D", "package e4; public class D {}",
                "hook.Hook", "package hook; public class Hook { public static void run() { System.out.println("
                        + NAME + "(Hook.class) + \" \" + " + NAME + "(e1.A.class) + \" \" + " + NAME + "(e2.B.class) + \" \" + "
                        + NAME + "(e3.C.class) + \" \" + " + NAME + "(e4.D.class)); } }",
                "app.Main", "package app; public class Main { public static void main(String[] a) { hook.Hook.run(); } }");
        // Hook is defined by the api loader, but A, B and D stay in all and C goes into e3.jar,
        // all held by oc4j.
        move(all, "hook", dir.resolve("api"));
        // This list is packed inside e3.jar, whose code source sets external-classes="true".
        Launch.write(dir.resolve("e3/external.classes"), "e3.C\n");
        Launch.jar(dir.resolve("e3.jar"), move(all, "e3", dir.resolve("e3")), "");
        // A list beside boot.xml in conf, which names e4.D.
        Launch.write(dir.resolve("conf/external.classes"), "e4.D\n");
        Path bootXml = Launch.write(dir.resolve("conf/boot.xml"), """
                <boot>
                  <system-class-loader name="api" parent="jre.extension">
                    <code-source path="%1$s/api"/>
                  </system-class-loader>
                  <main-class-loader name="oc4j" parent="api" main-class="app.Main">
                    <code-source path="%1$s/all"/>
                    <code-source path="%1$s/e3.jar" external-classes="true"/>
                    <external-classes><class name="e1.A"/><class name="e2.*"/></external-classes>
                  </main-class-loader>
                </boot>""".formatted(dir));

        // Hook is from api, and each of A (named), B (by e2.*), C (listed in e3.jar) and D (listed
        // in conf) is defined by oc4j.
        assertHas(run(bootXml), "api:0.0.0 oc4j:0.0.0 oc4j:0.0.0 oc4j:0.0.0 oc4j:0.0.0");
    }

    @Test
    void fileNameEqualityTakesAnEqualJarAsTheOneAlreadyHeld() throws Exception {
        Launch.compile(dir.resolve("all"), "app.Main", """
                package app;
                import oracle.oc4j.loader.*;
                public class Main {
                    public static void main(String[] a) {
                        for (SharedCodeSource s : ClassLoaderQuery.findLatestLoader("oc4j").getCodeSources(false))
                            System.out.println("cs=" + s.getLocation().getPath());
                    }
                }""");
        // The jar under a holds app.Main itself.
        Path a = Launch.jar(Files.createDirectories(dir.resolve("a")).resolve("x.jar"), dir.resolve("all"), "");
        // The copy under b keeps the modified time of a's jar.
        Files.copy(a, Files.createDirectories(dir.resolve("b")).resolve("x.jar"), StandardCopyOption.COPY_ATTRIBUTES);
        // The copy under c has the same bytes but a modified time one minute earlier.
        Files.setLastModifiedTime(Files.copy(a, Files.createDirectories(dir.resolve("c")).resolve("x.jar")),
                FileTime.fromMillis(Files.getLastModifiedTime(a).toMillis() - 60000));
        String d = dir.toRealPath().toString();
        for (String equality : new String[] {"filename", "full-path"}) {
            Path bootXml = Launch.write(dir.resolve(equality + ".xml"), """
                    <boot>
                      <main-class-loader name="oc4j" parent="api" main-class="app.Main" code-source-equality="%2$s">
                        <code-source path="%1$s/a/x.jar"/>
                        <code-source path="%1$s/b/x.jar"/>
                        <code-source path="%1$s/c/x.jar"/>
                      </main-class-loader>
                    </boot>""".formatted(d, equality));
            Launch run = run(bootXml, "-Dclass.load.log.level=config");
            // Under filename equality b's jar is taken as a's, so the list is "cs=d/a/x.jar" then
            // "cs=d/c/x.jar"; under full-path all three are listed, a, b, c.
            assertHas(run, "cs=" + d + "/a/x.jar\ncs=" + d + (equality.equals("filename") ? "" : "/b/x.jar\ncs=" + d)
                    + "/c/x.jar\n");
            // The substitution is logged only under filename equality.
            assertTrue(run.out.contains("Substituting " + d + "/a/x.jar for " + d + "/b/x.jar")
                    == equality.equals("filename"), run.toString());
        }
    }

    @Test
    void aBadBootXmlFailsTheStartWithItsReason() throws Exception {
        // A valid main loader, reused by most cases.
        String main = "<main-class-loader name=\"oc4j\" parent=\"api\" main-class=\"app.Main\"/>";
        // Pairs: a boot.xml body, then a text that must follow the failure line; the empty body
        // leaves out the main loader.
        String[] cases = {
            "<foo/>" + main, "Unknown element 'foo'",
            main.replace("/>", " colour=\"red\"/>"), "Unknown attribute 'colour'",
            main.replace("main-class=", "path="), "Invalid attributes for <main-class-loader>: Missing 'main-class'. Unexpected 'path'.",
            "<code-source path=\"x\"/>" + main, "Element <code-source> is not in expected scope",
            "", "Did not find required <main-class-loader> element",
            main.replace("\"api\"", "\"nope\""), "Class loader 'nope' has not been created",
            main.replace("/>", "><import-shared-library name=\"nolib\"/></main-class-loader>"), "Shared loader 'nolib' cannot be found",
            "<shared-library name=\"tools\" parent=\"api\" version=\"1.0\"/>"
                + main.replace("/>", "><import-shared-library name=\"tools\" version=\"1.0\"/></main-class-loader>"),
                "Invalid attributes for <import-shared-library>: Unexpected 'version'.",
            main.replace("app.Main", "${no.such}"), "Property 'no.such' not set",
            "<system-class-loader name=\"api\" parent=\"jre.extension\"/><system-class-loader name=\"api\" parent=\"jre.extension\"/>",
                "<system-class-loader> has already been defined",
            "<system-class-loader name=\"sys\" parent=\"jre.extension\"/>", "<system-class-loader> must be named 'api'",
            "<system-class-loader name=\"api\" parent=\"jre.bootstrap\"/>", "<system-class-loader> parent must be 'jre.extension'",
            "<shared-library name=\"s\" parent=\"api\" version=\"1\"/><shared-library name=\"s\" parent=\"api\" version=\"2\"/>",
                "Class loader 's' already exists",
            "<shared-library name=\"oc4j\" parent=\"api\" version=\"1\"/>" + main, "Class loader 'oc4j' already exists",
            main + main, "<main-class-loader> has already been defined",
            "<directory-property name=\"p\" defaults=\"" + dir.resolve("none") + "\"/>", "Could not find valid directory for 'p'",
            main.replace("/>", "><code-source path=\"" + dir + "\" external-classes=\"true\"/></main-class-loader>"),
                "external-classes can not be used with directories",
        };
        for (int i = 0; i < cases.length; i += 2) {
            // Each case gets its own file, named by its index, for example 0.xml, then 2.xml.
            Launch run = run(Launch.write(dir.resolve(i + ".xml"), "<boot>" + cases[i] + "</boot>"));
            int failed = run.out.indexOf("SEVERE: OC4J startup failed.\n");
            // The reason must start after the failure line, so the same text printed before it
            // does not pass.
            assertTrue(failed >= 0 && run.out.indexOf(cases[i + 1], failed) > failed, cases[i + 1] + " in\n" + run);
        }
    }

    /** Starts the launcher on the boot.xml with the system class loader property and the options. */
    private static Launch run(Path bootXml, String... options) throws Exception {
        return Launch.boot(bootXml, List.of(options));
    }

    /** Moves the package directory of the compiled classes into the directory, which it returns. */
    private static Path move(Path classes, String pkg, Path to) throws IOException {
        // The package directory is moved whole, so the move fails if to already holds that
        // package.
        Files.move(classes.resolve(pkg), Files.createDirectories(to).resolve(pkg));
        return to;
    }

    /**
     * The failure message carries the whole run, to show what was printed instead.
     */
    private static void assertHas(Launch run, String... texts) {
        for (String text : texts)
            assertTrue(run.out.contains(text), text + " in\n" + run);
    }
}
