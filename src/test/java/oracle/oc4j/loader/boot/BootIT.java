/*
 * Compiles a one-class app.Main against the launcher jar, writes a boot.xml that puts the compiled
 * directory in the main loader oc4j under the system loader api, and starts the launcher on it in
 * a child JVM. The checks read the child's standard output: the arguments as received, the name of
 * the loader that defined Main, and whether the thread's context class loader is that same loader.
 */
package oracle.oc4j.loader.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BootIT {
    @TempDir
    Path dir;

    @Test
    void runsTheMainClassInTheMainLoader() throws Exception {
        Launch.compile(dir.resolve("app"), "app.Main", """
                package app;
                import oracle.oc4j.loader.ClassLoaderQuery;
                public class Main {
                    public static void main(String[] args) {
                        System.out.println("args=" + String.join(",", args));
                        System.out.println("loader=" + ClassLoaderQuery.getLoaderNameFor(Main.class));
                        System.out.println("context=" + (Thread.currentThread().getContextClassLoader() == Main.class.getClassLoader()));
                    }
                }""");
        Path bootXml = Launch.write(dir.resolve("boot.xml"), """
                <boot>
                  <system-class-loader name="api" parent="jre.extension"/>
                  <main-class-loader name="oc4j" parent="api" main-class="app.Main">
                    <code-source path="%s"/>
                  </main-class-loader>
                </boot>""".formatted(dir.resolve("app")));

        // Arguments after the jar, including one that starts with a dash, are expected back
        // unchanged and in order, joined as one,-config,two.
        Launch run = Launch.boot(bootXml, List.of(), "one", "-config", "two");

        assertEquals(0, run.exitCode, run.toString());
        assertTrue(run.out.contains("args=one,-config,two"), run.toString());
        // The main-class-loader element gives no version, and the expected loader name carries
        // 0.0.0 for it.
        assertTrue(run.out.contains("loader=oc4j:0.0.0"), run.toString());
        assertTrue(run.out.contains("context=true"), run.toString());
        assertFalse(run.out.contains("Exception"), run.toString());
    }
}
