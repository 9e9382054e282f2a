/*
 * Builds an image with doBuild from four classes compiled with full, no, and line-and-source debug
 * info. It then reads the debug database that doBuild wrote back through JiBDebugDB. The checks
 * cover source file names, line-to-pc mappings, and local variable names, slots and live ranges. A
 * final check confirms that the dump lists each class with the tag the application database
 * assigns it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenlavan.tiniconvertor.JiBDB;
import com.fenlavan.tiniconvertor.JiBDebugDB;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The debug database that TINIConvertor.doBuild writes, read back with JiBDebugDB. */
public class JiBDebugDBTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void doBuildWritesADebugDatabaseThatAnswersAsTheSourceSays() throws Exception {
        // -g keeps line and local variable tables, -g:none keeps neither, and the one-argument
        // compile keeps lines and source only.
        File debug = Inputs.compile("-g", new File(Inputs.SOURCES, "debug"));
        File noSource = Inputs.compile("-g:none", new File(Inputs.SOURCES, "nosource"));
        File sort = Inputs.compile(new File(Inputs.SOURCES, "sort"));
        Vector<String> files = new Vector<String>(Arrays.asList(new File(debug, "Dbg.class").getPath(),
                new File(noSource, "NoSource.class").getPath(), new File(sort, "First.class").getPath(),
                new File(sort, "Second.class").getPath()));
        String database = new File(temp.getRoot(), "app.jibdb").getPath();
        String debugDatabase = new File(temp.getRoot(), "app.dbg").getPath();
        // Whatever doBuild prints goes to a discarded buffer; only the files it writes are
        // checked.
        new TINIConvertor().doBuild(files, new File(temp.getRoot(), "app.tini").getPath(),
                Inputs.apiDatabase().getPath(), database, debugDatabase, new Vector<String>(), false, 0x70100,
                new PrintStream(new ByteArrayOutputStream()));

        JiBDebugDB dbg = new JiBDebugDB(debugDatabase);
        assertEquals("Dbg.java", dbg.getSourceFilename("Dbg"));
        // A class compiled without a source file attribute is recorded under "__".
        assertEquals("__", dbg.getSourceFilename("NoSource"));
        assertEquals("Dbg", dbg.getClassName("Dbg.java", 5));
        assertEquals("add(II)I", dbg.getMethDesName("Dbg.java", 5));
        // add(II)I: line 4 is pcs 0-3 (iload_0, iload_1, iadd, istore_2), line 5 is pcs 4-5 (iload_2, ireturn)
        assertEquals(4, dbg.getOffset("Dbg.java", 5));
        assertEquals(4, dbg.getLineNumber("Dbg", "add(II)I", 0));
        assertEquals(4, dbg.getLineNumber("Dbg", "add", "(II)I", 2));
        assertEquals(5, dbg.getLineNumber("Dbg", "add(II)I", 5));
        // Slot 1 at pc 0 is parameter b, and sum lives in slot 2.
        assertEquals("b", dbg.getLocalVariableName("Dbg", "add(II)I", 1, 0));
        assertEquals(2, dbg.getLocalVariableID("Dbg", "add(II)I", "sum", 5));
        assertEquals("I", dbg.getLocalVariableDescriptor("Dbg", "add(II)I", 5, 2));
        // At pc 3 the istore_2 into sum has not yet run, so only slots 0 and 1 are live; from pc 4
        // slot 2 is added.
        assertArrayEquals(new int[] {0, 1}, dbg.getLocalVariableList("Dbg", "add(II)I", 3));
        assertArrayEquals(new int[] {0, 1, 2}, dbg.getLocalVariableList("Dbg", "add(II)I", 4));

        JiBDB db = new JiBDB();
        db.LoadDB(database);
        StringWriter dump = new StringWriter();
        dbg.DumpDB(new PrintWriter(dump));
        assertTrue(dump.toString(), dump.toString().startsWith("JiB ROM API Debug Database Version:0102\n"));
        // Each class line holds name, superclass and hex tag between newlines, so one name cannot
        // match inside a longer one.
        for (String name : new String[] {"Dbg", "NoSource", "First", "Second"})
            assertTrue(name, dump.toString().contains("\n " + name + ":java/lang/Object:"
                    + Integer.toHexString(db.classTag(name)) + "\n"));
        assertEquals(0x8003, db.classTag("First"));
    }
}
