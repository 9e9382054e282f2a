/*
 * Runs DBTester in a child JVM on the API database that Inputs.apiDatabase builds, and checks two
 * outcomes. On a good database it prints the database's text up to its separator line, adds a save
 * message, and writes a byte-identical copy. On a database whose text was altered after building,
 * it exits with status 1 and writes no copy.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** DBTester, run as the README runs it. */
public class DBTesterTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void dumpsTheDatabaseAndWritesACopy() throws Exception {
        File in = Inputs.apiDatabase();
        String output = Inputs.run(temp.getRoot(), 0, "com.fenlavan.tiniconvertor.DBTester", in.getPath(), "copy.jibdb");

        String text = new String(Files.readAllBytes(in.toPath()));
        // The database's text before the first separator line is exactly what DBTester prints as
        // its dump.
        String dump = text.substring(0, text.indexOf("----------------------------\n"));
        assertEquals(dump + "Saving JiBDB to copy.jibdb\n", output);
        assertArrayEquals(text.getBytes(), Files.readAllBytes(new File(temp.getRoot(), "copy.jibdb").toPath()));
    }

    @Test
    public void refusesADatabaseWhoseHashDoesNotMatch() throws Exception {
        File corrupt = temp.newFile("corrupt.jibdb");
        String text = new String(Files.readAllBytes(Inputs.apiDatabase().toPath()));
        // Swapping two letters keeps the file's length but changes its content, which the run must
        // reject with exit status 1.
        Files.write(corrupt.toPath(), text.replace(" java/lang/Thread:", " java/lang/Thraed:").getBytes());

        Inputs.run(temp.getRoot(), 1, "com.fenlavan.tiniconvertor.DBTester", corrupt.getPath(), "copy.jibdb");
        // The rejected run must leave no copy behind in its working folder.
        assertFalse(new File(temp.getRoot(), "copy.jibdb").exists());
    }
}
