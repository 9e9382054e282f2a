import static org.junit.Assert.assertEquals;

import com.fenlavan.tiniconvertor.BuildJiBDB;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jdt.core.compiler.batch.BatchCompiler;

/**
 * Compiles the test inputs to 45.3 class files with the batch compiler, and starts the programs
 * the way the README does.
 */
class Inputs {
    static final File ROOT = new File(System.getProperty("user.dir"));
    static final File SOURCES = new File(ROOT, "src/test/resources/inputs");
    static final String CLASSPATH = new File(ROOT, "target/classes") + File.pathSeparator
            + new File(ROOT, "target/test-classes");

    private static File stubs, apiDatabase;

    static File tempDir() throws IOException {
        File dir = Files.createTempDirectory("tiniconvertor").toFile();
        dir.deleteOnExit();
        return dir;
    }

    /** The stand-in library of stubs/, compiled once. */
    static synchronized File stubs() throws IOException {
        if (stubs == null) {
            File out = tempDir();
            ecj(out, new File(ROOT, "stubs").getPath());
            stubs = out;
        }
        return stubs;
    }

    /** An API database of the stand-in library, made once by BuildJiBDB. */
    static synchronized File apiDatabase() throws Exception {
        if (apiDatabase == null) {
            File db = new File(tempDir(), "api.jibdb");
            new BuildJiBDB().go(stubs().getPath(), db.getPath(), "0102");
            apiDatabase = db;
        }
        return apiDatabase;
    }

    /** Compiles sources (files or folders) against the stand-in library into a new folder. */
    static File compile(String option, File... sources) throws IOException {
        File out = tempDir();
        List<String> args = new ArrayList<String>(Arrays.asList(option, "-bootclasspath", stubs().getPath()));
        for (File source : sources)
            args.add(source.getPath());
        ecj(out, args.toArray(new String[0]));
        return out;
    }

    static File compile(File... sources) throws IOException {
        return compile("-g:lines,source", sources);
    }

    private static void ecj(File out, String... args) {
        List<String> all = new ArrayList<String>(Arrays.asList("-1.3", "-target", "1.1", "-nowarn", "-d", out.getPath()));
        all.addAll(Arrays.asList(args));
        StringWriter errors = new StringWriter();
        if (!BatchCompiler.compile(all.toArray(new String[0]), new PrintWriter(new StringWriter()),
                new PrintWriter(errors), null))
            throw new AssertionError("ecj failed: " + errors);
    }

    /** Runs a program's main in a child JVM in dir; returns what it printed. */
    static String run(File dir, int expectedExit, String mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", CLASSPATH, mainClass));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(output, expectedExit, process.waitFor());
        return output;
    }

    /** Runs TINIConvertor.main in this JVM; returns what it printed. */
    static String convert(String... args) throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        TINIConvertor.main(args, new PrintStream(printed, true));
        return printed.toString();
    }
}
