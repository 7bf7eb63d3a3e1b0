package oracle.oc4j.loader.boot;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

/**
 * Test support: builds small applications and starts the packaged launcher jar on them, as a user
 * does, in a child JVM.
 */
final class Launch {
    static final String LAUNCHER_JAR = System.getProperty("launcher.jar");
    static final String SYSTEM_LOADER = "-Djava.system.class.loader=oracle.oc4j.loader.PolicyClassLoader";

    final int exitCode;
    final String out;
    final String err;

    private Launch(int exitCode, String out, String err) {
        this.exitCode = exitCode;
        this.out = out;
        this.err = err;
    }

    /** Compiles the classes given as name, source pairs into the directory, against the launcher. */
    static Path compile(Path classes, String... nameAndSource) throws IOException {
        Path src = Files.createTempDirectory(classes.getParent(), "src");
        List<String> options = new ArrayList<>(List.of("-d", classes.toString(), "-cp",
                LAUNCHER_JAR + java.io.File.pathSeparator + classes));
        for (int i = 0; i < nameAndSource.length; i += 2) {
            Path file = src.resolve(nameAndSource[i].replace('.', '/') + ".java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, nameAndSource[i + 1]);
            options.add(file.toString());
        }
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, options.toArray(new String[0])) != 0)
            throw new IllegalStateException("compilation failed: " + Arrays.toString(nameAndSource));
        return classes;
    }

    /** Jars the directory, with the manifest main attributes given as text (may be empty). */
    static Path jar(Path jar, Path classes, String manifest) throws IOException {
        Manifest mf = new Manifest(new ByteArrayInputStream(
                ("Manifest-Version: 1.0\n" + manifest).getBytes(StandardCharsets.UTF_8)));
        try (OutputStream file = Files.newOutputStream(jar);
             JarOutputStream out = new JarOutputStream(file, mf);
             Stream<Path> files = Files.walk(classes)) {
            for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                out.putNextEntry(new JarEntry(classes.relativize(p).toString().replace('\\', '/')));
                out.write(Files.readAllBytes(p));
                out.closeEntry();
            }
        }
        return jar;
    }

    /** Writes a file, creating its directory. */
    static Path write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    /**
     * Starts "java [options] -jar launcher.jar [args]" in the directory and waits for it. The
     * options usually hold the system class loader property and -Dboot.xml.file.
     */
    static Launch run(Path dir, List<String> options, String... args) throws Exception {
        return runJar(dir, LAUNCHER_JAR, options, args);
    }

    static Launch runJar(Path dir, String jar, List<String> options, String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(options);
        command.add("-jar");
        command.add(jar);
        command.addAll(List.of(args));
        Path out = Files.createTempFile(dir, "out", ".txt");
        Path err = Files.createTempFile(dir, "err", ".txt");
        Process process = new ProcessBuilder(command).directory(dir.toFile())
                .redirectOutput(out.toFile()).redirectError(err.toFile()).start();
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IllegalStateException("timed out: " + command);
        }
        return new Launch(process.exitValue(), Files.readString(out), Files.readString(err));
    }

    /** Starts the launcher on the boot.xml, with the system class loader property and the options. */
    static Launch boot(Path bootXml, List<String> options, String... args) throws Exception {
        List<String> all = new ArrayList<>(List.of(SYSTEM_LOADER, "-Dboot.xml.file=" + bootXml));
        all.addAll(options);
        return run(bootXml.getParent(), all, args);
    }

    public String toString() {
        return "exit " + exitCode + "\n--- stdout\n" + out + "\n--- stderr\n" + err;
    }
}
