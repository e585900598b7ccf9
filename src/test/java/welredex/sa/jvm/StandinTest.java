/*
 * Common setup for the server tests. start builds a Server from standin that logs into an
 * in-memory buffer, launches SAJvmMain in normal or shared form, and installs a jar of the sample
 * classes; quit ends it after each test class. eventually and log let tests wait on and read that
 * log.
 */
package welredex.sa.jvm;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import javax.tools.ToolProvider;

import org.junit.AfterClass;

import standin.Server;

/**
 * Starts the stand-in server and SAJvmMain as the console does, with the classes of
 * src/test/sample installed; the tests call the server's Java API.
 */
public abstract class StandinTest {

    static ByteArrayOutputStream log;
    static Server server;

    static void start (boolean shared) throws Exception {
        log = new ByteArrayOutputStream();
        // Autoflush, so log() sees each println as soon as it is written.
        server = new Server(new PrintStream(log, true));
        server.startJvm(shared);
        server.install(sampleJar());
    }

    @AfterClass
    public static void quit () throws Exception {
        server.quit();
    }

    /** Compiles src/test/sample into target/sample.jar, which is not on the class path. */
    private static String sampleJar () throws Exception {
        // The classes are compiled into a fresh temporary folder and then packed. Keeping the jar
        // off the class path makes the parent loader fail for sample classes, so they can only
        // come from the database.
        File classes = Files.createTempDirectory("sample").toFile();
        File jar = new File("target/sample.jar");
        // The three nulls make the compiler use the process's standard streams.
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(),
            "src/test/sample/sample/Calls.java", "src/test/sample/sample/Shop.java");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            // Only files directly in the sample folder are packed, each under sample/ so the entry
            // path matches the package.
            for (File file : new File(classes, "sample").listFiles()) {
                out.putNextEntry(new ZipEntry("sample/" + file.getName()));
                out.write(Files.readAllBytes(file.toPath()));
            }
        }
        return jar.getPath();
    }

    static void eventually (String what, BooleanSupplier check) throws InterruptedException {
        // Polls at most 100 times at 100 ms, about ten seconds, then asserts once more so a late
        // success still passes.
        for (int waited = 0; !check.getAsBoolean() && waited < 100; waited++) Thread.sleep(100);
        assertTrue(what, check.getAsBoolean());
    }

    static String log () {
        return log.toString();
    }
}
