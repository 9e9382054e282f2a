/*
 * Runs BuildJiBDB in a temporary folder over the stubs class tree, then loads the database it
 * writes. The test checks the version string, checks that every class file in the tree is in the
 * database and that nothing else is, and finally converts the compiled sample Hello.class against
 * that database.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenlavan.tiniconvertor.JiBDB;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** BuildJiBDB on the stand-in library, run as the README runs it. */
public class BuildJiBDBTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void writesADatabaseThatTINIConvertorAccepts() throws Exception {
        File stubs = Inputs.stubs();
        String output = Inputs.run(temp.getRoot(), 0, "com.fenlavan.tiniconvertor.BuildJiBDB", stubs.getPath(),
                "out.jibdb", "0102");
        // The run's output is the failure message, and any mention of "exception" fails the test.
        assertFalse(output, output.contains("exception"));

        File database = new File(temp.getRoot(), "out.jibdb");
        JiBDB db = new JiBDB();
        db.LoadDB(database.getPath());
        assertEquals("0102", db.GetVersion());
        for (String name : BuildTINIROMTest.classNames(stubs, ""))
            assertTrue(name, db.classExists(name));
        // Membership alone would allow extra classes; the equal count rules them out.
        assertEquals(BuildTINIROMTest.classNames(stubs, "").size(), db.getClassesCount());

        File hello = new File(Inputs.compile(new File(Inputs.ROOT, "sample")), "Hello.class");
        File image = new File(temp.getRoot(), "hello.tini");
        Inputs.convert("-f", hello.getPath(), "-o", image.getPath(), "-d", database.getPath());
        // The image holds Hello alone, so the library classes are not copied into it.
        assertEquals(1, new ImageReader(image).classes().size());
    }
}
