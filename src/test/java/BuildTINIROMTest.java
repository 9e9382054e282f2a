/*
 * Runs BuildTINIROM over a class tree and checks the files it writes against the database and the
 * class files. dbBytes parses the DB lines that A51OutputStream writes, classNames lists the
 * tree's classes, and tags pairs bytes into 16-bit values. The checks cover the class equates, the
 * native method table, the offsets table against the class blobs, the throwable tag list, the
 * statistics and listing printed with -s and -b, and the exception-range equates for a larger
 * library.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.fenlavan.tiniconvertor.JiBDB;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** BuildTINIROM on the stand-in library, run as the README runs it. */
public class BuildTINIROMTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    String read(String name) throws Exception {
        // The file is read from the temporary folder as one string in the platform charset.
        return new String(Files.readAllBytes(new File(temp.getRoot(), name).toPath()));
    }

    /** The bytes of the DB lines of an assembler file, in order; each DB line must be well formed. */
    static List<Integer> dbBytes(String text) {
        List<Integer> bytes = new ArrayList<Integer>();
        for (String line : text.split("\n"))
            if (line.startsWith("\tDB")) {
                // The pattern matches A51OutputStream's output: a tab, DB, a tab, then one to
                // sixteen values of 0, two uppercase hex digits and H.
                assertTrue(line, line.matches("\tDB\t0[0-9A-F]{2}H(, 0[0-9A-F]{2}H){0,15}"));
                // substring(4) drops the leading tab, DB and tab. substring(1, 3) keeps the two
                // hex digits, so 0A5H gives A5, which is 165.
                for (String value : line.substring(4).split(", "))
                    bytes.add(Integer.parseInt(value.substring(1, 3), 16));
            }
        return bytes;
    }

    static List<String> classNames(File tree, String prefix) {
        List<String> names = new ArrayList<String>();
        // Names are paths relative to the tree with '/' separators and the .class suffix removed,
        // such as java/lang/Thread. Every file in the tree is counted as a class.
        for (File f : tree.listFiles())
            if (f.isDirectory())
                names.addAll(classNames(f, prefix + f.getName() + "/"));
            else
                names.add(prefix + f.getName().replace(".class", ""));
        return names;
    }

    static List<Integer> tags(List<Integer> bytes) {
        List<Integer> tags = new ArrayList<Integer>();
        // Big-endian pairs, so 0x80 then 0x01 gives 0x8001. The list must hold an even number of
        // bytes.
        for (int i = 0; i < bytes.size(); i += 2)
            tags.add((bytes.get(i) << 8) | bytes.get(i + 1));
        return tags;
    }

    @Test
    public void writesTheFiveFilesAndTheDatabase() throws Exception {
        File stubs = Inputs.stubs();
        String output = Inputs.run(temp.getRoot(), 0, "BuildTINIROM", "-f", stubs.getPath(), "-d", "api.jibdb",
                "-i", "0102");
        assertTrue(output, output.contains("BuildTINIROM Finished"));

        JiBDB db = new JiBDB();
        db.LoadDB(new File(temp.getRoot(), "api.jibdb").getPath());
        assertEquals("0102", db.GetVersion());
        List<String> names = classNames(stubs, "");
        assertEquals(names.size(), db.getClassesCount());

        String equates = read("apiequ.inc");
        for (String name : names)
            assertTrue(name, equates.contains(name.replace('/', '_') + "_CLASSNUM equ 0"
                    + Integer.toHexString(db.classTag(name)) + "H\n"));
        assertTrue(equates, equates.matches("(?s).*\nTHREAD_RUN_METHODNUMBER equ 0[0-9a-f]+H\n.*"));
        assertTrue(equates, equates.matches("(?s).*\nTHREADGROUP_UNCAUGHTEXCEPTION_METHODNUMBER equ 0[0-9a-f]+H\n.*"));
        // The tags follow the order of the classes, so ThreadGroup must come first.
        assertTrue("Thread's static initializer needs ThreadGroup",
                db.classTag("java/lang/ThreadGroup") < db.classTag("java/lang/Thread"));
        // A tag of 0 in an exception table means catch-all, so Exception must get a different one.
        assertTrue("tag 0 means catch-all", db.classTag("java/lang/Exception") != 0);

        String natives = read("natoffs.inc");
        for (String method : new String[] {"getClass", "hashCode", "start"})
            assertTrue(natives, natives.contains("extrn code (Native_" + method + ")")
                    && natives.contains("\nDT Native_" + method + "\n"));

        List<Integer> table = dbBytes(read("apioffs.inc"));
        // apioffs starts with a two-byte class count, followed by one three-byte big-endian start
        // offset per class.
        assertEquals(names.size(), (table.get(0) << 8) | table.get(1));
        // Each class blob follows a "; name.class" comment line; piece 0 is the text before the
        // first one, which gives one piece more than the class count.
        String[] classes = read("apibytes.inc").split("\n; [^\n]*\\.class\n");
        assertEquals(names.size() + 1, classes.length);
        int start = 0;
        for (int k = 0; k < names.size(); k++) {
            int entry = 2 + 3 * k;
            // The offsets are running totals of DB bytes, so class k starts where class k - 1
            // ended. This assumes apibytes lists the classes in the same order as apioffs.
            assertEquals(start, (table.get(entry) << 16) | (table.get(entry + 1) << 8) | table.get(entry + 2));
            start += dbBytes(classes[k + 1]).size();
        }
        // No bytes follow the last offset entry.
        assertEquals(2 + 3 * names.size(), table.size());

        List<Integer> throwables = new ArrayList<Integer>();
        throwables.add(db.classTag("java/lang/Exception"));
        throwables.add(db.classTag("java/lang/Throwable"));
        // etrans lists the throwable tags as 16-bit values, Exception first, then Throwable.
        assertEquals(throwables, tags(dbBytes(read("etrans.inc"))));
    }

    @Test
    public void statisticsAndListingWithSAndB() throws Exception {
        File stubs = Inputs.stubs();
        String output = Inputs.run(temp.getRoot(), 0, "BuildTINIROM", "-f", stubs.getPath(), "-d", "api.jibdb",
                "-i", "0102", "-s", "-b");

        // The expected code lengths are summed straight from the class files, the same bytes the
        // build reads.
        int total = 0, threadGroup = 0;
        for (String name : classNames(stubs, "")) {
            for (ImageReader.ClassFile.Method m : new ImageReader.ClassFile(new File(stubs, name + ".class")).methods)
                if (m.code != null) {
                    total += m.code.length;
                    if (name.equals("java/lang/ThreadGroup"))
                        threadGroup += m.code.length;
                }
        }
        // The lazy (?:.*\n)*? takes the first Code length after the ThreadGroup header, not a
        // later class's.
        Matcher stats = Pattern.compile("Stats block for: java/lang/ThreadGroup\n(?:.*\n)*?Code length: (\\d+)\n")
                .matcher(output);
        assertTrue(output, stats.find());
        assertEquals(threadGroup, Integer.parseInt(stats.group(1)));
        assertTrue(output, output.contains("---> Totals for build <---\nCode length: " + total + "\n"));

        assertTrue(output, output.contains("public class java/lang/ThreadGroup extends java.lang.Object"));
        // This matches the line format of CodeAttribute.toString: four spaces, the pc, a colon,
        // the mnemonic and a #index.
        assertTrue(output, output.matches("(?s).*\n    \\d+: invokespecial #\\d+\n.*"));
    }

    @Test
    public void exceptionRangeIsBoundedByTheThrowableTags() throws Exception {
        // The library is the stubs plus the extra throwables sources, which makes etrans order
        // differ from tag order.
        File library = Inputs.compile(new File(Inputs.ROOT, "stubs"), new File(Inputs.SOURCES, "throwables"));
        Inputs.run(temp.getRoot(), 0, "BuildTINIROM", "-f", library.getPath(), "-d", "api.jibdb", "-i", "0102");

        List<Integer> tags = tags(dbBytes(read("etrans.inc")));
        // The first etrans tag is not the smallest, so the equates below must take the minimum
        // over all tags.
        assertNotEquals("positions and tags part in this library", Collections.min(tags), tags.get(0));
        String equates = read("apiequ.inc");
        // The three equates must appear on consecutive lines in this order.
        assertTrue(equates, equates.contains("MinExceptionNum equ 0" + Integer.toHexString(Collections.min(tags)) + "H\n"
                + "MaxExceptionNum equ 0" + Integer.toHexString(Collections.max(tags)) + "H\n"
                + "ThrowableCount equ " + tags.size() + "\n"));
    }
}
