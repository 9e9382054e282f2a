/*
 * Each test compiles its inputs through Inputs and converts them with TINIConvertor's main in this
 * JVM. The convert helper always passes -f, -o and -d with the shared API database. The written
 * image is then parsed with ImageReader, independently of the converter's own code. Checks compare
 * image bytes with separately parsed class files, recompute CRCs, or require byte-identical images
 * from different input forms or option spellings.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fenlavan.tiniconvertor.TINIConvertorException;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** TINIConvertor's image, as the README runs it on the sample application. */
public class TINIConvertorTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    File sample() throws Exception {
        return new File(Inputs.compile(new File(Inputs.ROOT, "sample")), "Hello.class");
    }

    File convert(File input, String... options) throws Exception {
        // Names each output after the number of entries already in the temp folder, so repeated
        // calls in one test write distinct files.
        File out = new File(temp.getRoot(), "out" + temp.getRoot().list().length + ".tini");
        List<String> args = new ArrayList<String>(Arrays.asList("-f", input.getPath(), "-o", out.getPath(),
                "-d", Inputs.apiDatabase().getPath()));
        args.addAll(Arrays.asList(options));
        Inputs.convert(args.toArray(new String[0]));
        return out;
    }

    static void assertMethodAt(ImageReader.ImageClass c, int offset, ImageReader.ClassFile.Method m) {
        // Method offsets count from the pool start; the header holds max stack at 0, max locals at
        // 2 and code length at 5, while byte 4 goes unchecked.
        int p = c.poolStart + offset;
        assertEquals(m.maxStack, ImageReader.be(c.b, p, 2));
        assertEquals(m.maxLocals, ImageReader.be(c.b, p + 2, 2));
        assertEquals(m.code.length, ImageReader.be(c.b, p + 5, 2));
    }

    @Test
    public void imageHasItsHeaderBlocksAndCRC() throws Exception {
        File hello = sample();
        ImageReader image = new ImageReader(convert(hello));

        // The blocks must appear in exactly this order, with 0xFF closing the payload.
        assertEquals(Arrays.asList(5, 6, 0x0C, 8, 7, 0xFF), image.tags);
        assertArrayEquals(new byte[] {1, 2}, image.blocks.get(5));
        assertEquals(0x8000, ImageReader.le(image.blocks.get(0x0C), 0, 2));
        byte[] natives = image.blocks.get(8);
        assertEquals(1, natives[0]);
        // The native block's first byte is 1, and its name has a two-byte little-endian length at
        // 3 with the text from 5.
        assertEquals("Native_checksum", new String(natives, 5, ImageReader.le(natives, 3, 2)));

        ImageReader.ImageClass c = image.imageClass("Hello");
        assertEquals(0x8000, c.tag);
        // Block 6 starts with a four-byte little-endian offset into Hello's pool, where main's
        // header must sit.
        assertMethodAt(c, ImageReader.le(image.blocks.get(6), 0, 4),
                new ImageReader.ClassFile(hello).method("main([Ljava/lang/String;)V"));
        // The stored CRC covers the payload only, not the header or trailer.
        assertEquals(ImageReader.crc16(image.payload, 0, image.payload.length), image.storedCRC);
    }

    @Test
    public void flashFormatSplitsTheImageIntoSegmentsAtTheTargetAddress() throws Exception {
        File hello = sample();
        byte[] plain = Files.readAllBytes(convert(hello).toPath());
        byte[] flash = Files.readAllBytes(convert(hello, "-l", "-t", "0x7FF80").toPath());
        // -t inside a group is refused (its address must be the next token); the options after it still count.
        assertArrayEquals(flash, Files.readAllBytes(convert(hello, "-tl", "-l", "-t", "0x7FF80").toPath()));

        // Reassembles the segments at their addresses so they can be compared with the unsegmented
        // image.
        byte[] joined = new byte[plain.length];
        int expectedAddress = 0x7FF80, pos = 0, segments = 0;
        while (pos < flash.length) {
            // Each segment holds a three-byte address, a two-byte length minus one, the data and a
            // two-byte CRC of the data. A 0x80-byte segment stores 0x7F and takes 0x87 bytes.
            int address = ImageReader.le(flash, pos, 3);
            int length = ImageReader.le(flash, pos + 3, 2) + 1;
            assertEquals(expectedAddress, address);
            // 0x7FF80 leaves 0x80 bytes below 0x80000, so the rule against crossing 64K splits the
            // image there, and it must fit in 2 segments.
            assertTrue("segment crosses 64K", (address & 0xFFFF) + length <= 0x10000);
            assertEquals(ImageReader.crc16(flash, pos + 5, length), ImageReader.le(flash, pos + 5 + length, 2));
            System.arraycopy(flash, pos + 5, joined, address - 0x7FF80, length);
            expectedAddress += length;
            pos += 7 + length;
            segments++;
        }
        assertEquals(2, segments);
        // The segments must be contiguous and cover exactly the plain image's length.
        assertEquals(0x7FF80 + plain.length, expectedAddress);
        assertArrayEquals(plain, joined);
    }

    @Test
    public void mainClassIsChosenWithM() throws Exception {
        // The sample and conv sources are compiled into one folder, so -m has to pick Conv from
        // among its classes.
        File classes = Inputs.compile(new File(Inputs.ROOT, "sample"), new File(Inputs.SOURCES, "conv"));
        ImageReader image = new ImageReader(convert(classes, "-m", "Conv"));

        ImageReader.ImageClass conv = image.imageClass("Conv");
        // The first two bytes of block 0x0C hold the main class's tag: 0x8000 for Hello, and
        // Conv's own tag here.
        assertEquals(conv.tag, ImageReader.le(image.blocks.get(0x0C), 0, 2));
        assertMethodAt(conv, ImageReader.le(image.blocks.get(6), 0, 4),
                new ImageReader.ClassFile(new File(classes, "Conv.class")).method("main([Ljava/lang/String;)V"));

        TINIConvertorException missing = assertThrows(TINIConvertorException.class,
                () -> convert(classes, "-m", "Missing"));
        // An unknown -m name raises TINIConvertorException with this exact text.
        assertEquals("Error: No Application Missing with main() found.", missing.toString());
    }

    @Test
    public void nativeLibraryIsAddedWithN() throws Exception {
        File library = temp.newFile("native.tlib");
        Files.write(library.toPath(), new byte[] {7, 8, 9});
        ImageReader image = new ImageReader(convert(sample(), "-n", library.getPath()));

        // With -n, block 9 comes first in the payload.
        assertEquals(9, (int)image.tags.get(0));
        byte[] block = image.blocks.get(9);
        // Block 9 nests its own blocks: 0x0A holds the file name (four-byte length at 1, text from
        // 5), and 0x0B holds the library bytes followed by 0xFF.
        assertEquals(0x0A, block[0]);
        assertEquals("native.tlib", new String(block, 5, ImageReader.le(block, 1, 4)));
        // 5 header bytes plus the 11 characters of "native.tlib" place the 0x0B block at offset
        // 16.
        int imageBlock = 5 + 11;
        assertEquals(0x0B, block[imageBlock]);
        assertEquals(3, ImageReader.le(block, imageBlock + 1, 4));
        assertArrayEquals(new byte[] {7, 8, 9, (byte)0xFF}, Arrays.copyOfRange(block, imageBlock + 5, block.length));
    }

    @Test
    public void jarAndFolderInputGiveTheSameImageAsTheClassFile() throws Exception {
        File hello = sample();
        File jar = temp.newFile("hello.jar");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar));
        zip.putNextEntry(new ZipEntry("Hello.class"));
        zip.write(Files.readAllBytes(hello.toPath()));
        // The jar holds a single Hello.class entry at its root.
        zip.close();

        byte[] expected = Files.readAllBytes(convert(hello).toPath());
        assertArrayEquals(expected, Files.readAllBytes(convert(jar).toPath()));
        // The folder holding Hello.class must yield the same image, byte for byte.
        assertArrayEquals(expected, Files.readAllBytes(convert(hello.getParentFile()).toPath()));
    }

    @Test
    public void verboseListingShowsCodePoolAndLineNumbers() throws Exception {
        File conv = new File(Inputs.compile(new File(Inputs.SOURCES, "conv")), "Conv.class");
        File out = new File(temp.getRoot(), "conv.tini");
        String listing = Inputs.convert("-v", "-f", conv.getPath(), "-o", out.getPath(),
                "-d", Inputs.apiDatabase().getPath());

        // contains needs the exact spacing of the listing line for Conv's long constant.
        assertTrue(listing, listing.contains("long               123456789012"));
        // (?s) lets .* cross newlines, so each pattern may match anywhere in the listing.
        assertTrue(listing, listing.matches("(?s).*\\d+: tableswitch\n        1: \\d+\n.*"));
        assertTrue(listing, listing.matches("(?s).*\\d+: lookupswitch\n        5: \\d+\n        5000: \\d+\n"
                + "        default: \\d+\n.*"));
        assertTrue(listing, listing.matches("(?s).*\\d+: ldc2_w #\\d+\n.*"));
        assertTrue(listing, listing.contains("Exception table: from to target type"));
        assertTrue(listing, listing.matches("(?s).*line 7: \\d+\n.*"));
    }

    @Test
    public void refusesAClassThatIsNot453AndAMissingD() throws Exception {
        File newer = temp.newFile("Hello.class");
        byte[] bytes = Files.readAllBytes(sample().toPath());
        // Byte 7 is the low byte of the major version, so 46 replaces 45.
        bytes[7] = 46;
        Files.write(newer.toPath(), bytes);
        ClassFormatError version = assertThrows(ClassFormatError.class, () -> convert(newer));
        assertEquals("Major Version not 45", version.getMessage());

        File hello = sample();
        File unwritten = new File(temp.getRoot(), "none.tini");
        // Without -d the conversion throws, and no image file is written.
        assertThrows(TINIConvertorException.class, () -> Inputs.convert("-f", hello.getPath(),
                "-o", unwritten.getPath()));
        assertTrue(!unwritten.exists());
    }

    @Test
    public void shortDoBuildWritesItsImageFromAFreshJVM() throws Exception {
        File out = new File(temp.getRoot(), "short.tini");
        // ShortBuild is started in a child JVM whose working folder is the temp folder, and its
        // image must hold exactly one class.
        Inputs.run(temp.getRoot(), 0, "ShortBuild", sample().getPath(), out.getPath(),
                Inputs.apiDatabase().getPath());
        assertEquals(1, new ImageReader(out).classes().size());
    }
}
