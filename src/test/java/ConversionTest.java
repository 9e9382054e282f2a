/*
 * Compiles the Conv sources before each test and converts them with the API database, reads the
 * image back with ImageReader, and compares it with the class file. poolOperands runs javap to
 * find, per method, each pool operand's pc, index and size. The tests check the method layout and
 * the translated operands byte by byte, the dispatch and initializer offsets, the order of classes
 * whose static initializers depend on each other, and the refusal of code with an unknown or
 * cut-off instruction.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import com.fenlavan.tiniconvertor.DisassemblerException;
import com.fenlavan.tiniconvertor.JiBDB;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.spi.ToolProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** How TINIConvertor converts a class's methods, read back from the image it writes. */
public class ConversionTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Both are set again by compileConv before each test.
     */
    File conv;
    ImageReader.ClassFile classFile;

    @Before
    public void compileConv() throws Exception {
        conv = new File(Inputs.compile(new File(Inputs.SOURCES, "conv")), "Conv.class");
        classFile = new ImageReader.ClassFile(conv);
    }

    ImageReader convert(String... inputs) throws Exception {
        // Each input gets its own -f option, and the image goes to a new temporary file.
        File out = temp.newFile();
        List<String> args = new ArrayList<String>();
        for (String input : inputs)
            args.addAll(Arrays.asList("-f", input));
        args.addAll(Arrays.asList("-o", out.getPath(), "-d", Inputs.apiDatabase().getPath()));
        Inputs.convert(args.toArray(new String[0]));
        return new ImageReader(out);
    }

    /** Per method, each instruction with a constant pool operand, as javap lists it: pc, index, size. */
    static Map<String, List<int[]>> poolOperands(File classFile) {
        StringWriter listing = new StringWriter();
        // Needs a JDK that provides javap. -p includes private members and -s prints each
        // descriptor.
        ToolProvider.findFirst("javap").get().run(new PrintWriter(listing), new PrintWriter(System.err),
                "-c", "-p", "-s", classFile.getPath());
        Map<String, List<int[]>> operands = new HashMap<String, List<int[]>>();
        List<int[]> current = null;
        String name = null;
        // Matches a code line such as "   12: getstatic  #7" and captures the pc, the mnemonic and
        // the index.
        Pattern instruction = Pattern.compile("\\s+(\\d+): (\\w+)\\s+#(\\d+).*");
        for (String line : listing.toString().split("\n")) {
            Matcher m = instruction.matcher(line);
            // A header line is a method or constructor signature ending in ';' or the static
            // initializer. The constructor becomes <init> and a line like "static int pick(int);"
            // becomes pick.
            if (line.matches("  \\S.*\\(.*\\).*;|  static \\{\\};"))
                name = line.contains("static {}") ? "<clinit>"
                        : line.contains(" Conv(") ? "<init>" : line.replaceAll(".* ([\\w$]+)\\(.*", "$1");
            else if (line.startsWith("    descriptor: "))
                operands.put(name + line.substring(16), current = new ArrayList<int[]>());
            else if (m.matches())
                current.add(new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(3)),
                        m.group(2).equals("ldc") ? 1 : 2});
        }
        return operands;
    }

    @Test
    public void convertedMethodsFollowTheLayoutWithTranslatedPoolIndexes() throws Exception {
        ImageReader.ImageClass c = convert(conv.getPath()).imageClass("Conv");
        Map<String, List<int[]>> operands = poolOperands(conv);
        // A check that the javap parsing found main's operands.
        assertEquals(5, operands.get("main([Ljava/lang/String;)V").size());
        Map<String, Integer> argumentsByte = new HashMap<String, Integer>();
        argumentsByte.put("<clinit>()V", 0);
        argumentsByte.put("<init>()V", 0);
        argumentsByte.put("pick(I)I", 1);
        // 0x40 marks the synchronized method, alongside its count of 3.
        argumentsByte.put("twice(JI)I", 0x40 | 3);
        argumentsByte.put("main([Ljava/lang/String;)V", 1);
        JiBDB api = new JiBDB();
        api.LoadDB(Inputs.apiDatabase().getPath());
        int exceptionTag = api.classTag("java/lang/Exception");

        // p starts at the first method blob and then moves over each method in class-file order.
        int p = c.poolStart + c.methodsOffset();
        for (ImageReader.ClassFile.Method m : classFile.methods) {
            String method = m.name + m.descriptor;
            // Each method header is u2 max_stack, u2 max_locals, the argument byte and u2
            // code_length, with the code at offset 7.
            assertEquals(method, m.maxStack, ImageReader.be(c.b, p, 2));
            assertEquals(method, m.maxLocals, ImageReader.be(c.b, p + 2, 2));
            assertEquals(method, (int)argumentsByte.get(method), c.b[p + 4] & 0xFF);
            assertEquals(method, m.code.length, ImageReader.be(c.b, p + 5, 2));
            int code = p + 7;
            byte[] expected = m.code.clone();
            for (int[] operand : operands.get(method)) {
                int pc = operand[0], size = operand[2];
                int translated = ImageReader.be(c.b, code + pc + 1, size);
                // The translated index must name an image entry with the same tag as the original.
                // Copying the image bytes into expected means every other code byte must match
                // exactly.
                assertEquals(method + " pc " + pc, classFile.poolTags[operand[1]], c.poolEntry(translated)[0]);
                System.arraycopy(c.b, code + pc + 1, expected, pc + 1, size);
                // Tag 5 is CONSTANT_Long. Its value spans two image entries, translated and
                // translated + 1, high word first, and together they must give 123456789012.
                if (classFile.poolTags[operand[1]] == 5) {
                    assertNotEquals(operand[1], translated);
                    byte[] value = new byte[8];
                    System.arraycopy(c.poolEntry(translated), 1, value, 0, 4);
                    System.arraycopy(c.poolEntry(translated + 1), 1, value, 4, 4);
                    assertEquals(123456789012L, new java.math.BigInteger(value).longValue());
                }
            }
            assertArrayEquals(method, expected, Arrays.copyOfRange(c.b, code, code + m.code.length));

            int table = code + m.code.length;
            // The exception table is a u2 count, then 8 bytes per entry: the three pcs as u2
            // values, then the class tag at offset 6.
            assertEquals(m.exceptionTable.length, ImageReader.be(c.b, table, 2));
            for (int i = 0; i < m.exceptionTable.length; i++) {
                int[] entry = m.exceptionTable[i];
                for (int k = 0; k < 3; k++)
                    assertEquals(entry[k], ImageReader.be(c.b, table + 2 + 8 * i + 2 * k, 2));
                // Every handler in Conv catches java/lang/Exception.
                assertEquals(exceptionTag, ImageReader.be(c.b, table + 8 + 8 * i, 2));
            }
            // The next method starts right after this one's exception table.
            p = table + 2 + 8 * m.exceptionTable.length;
        }
        // pick's three entries make the table loop run.
        assertEquals(3, classFile.method("pick(I)I").exceptionTable.length);
        // No bytes follow the last method.
        assertEquals("the methods end the class blob", c.b.length, p);
    }

    @Test
    public void dispatchOffsetsPointAtTheStartOfTheClassMethods() throws Exception {
        ImageReader.ImageClass c = convert(conv.getPath()).imageClass("Conv");

        Map<String, Integer> offsets = new HashMap<String, Integer>();
        int offset = c.methodsOffset();
        for (ImageReader.ClassFile.Method m : classFile.methods) {
            offsets.put(m.name + m.descriptor, offset);
            // The same 9 + code + 8-per-entry layout that the first test reads.
            offset += 9 + m.code.length + 8 * m.exceptionTable.length;
        }
        Set<Integer> local = new HashSet<Integer>();
        for (int entry : c.dispatch)
            if (entry != 0xFF00 && (entry & 0xFF00) != 0xFE00)
                local.add(entry);

        // <clinit> is not among the dispatch entries; clinitOffset gives its offset.
        assertEquals(new HashSet<Integer>(Arrays.asList(offsets.get("<init>()V"), offsets.get("pick(I)I"),
                offsets.get("twice(JI)I"), offsets.get("main([Ljava/lang/String;)V"))), local);
        assertEquals((int)offsets.get("<clinit>()V"), c.clinitOffset);
        assertEquals((int)offsets.get("<init>()V"), c.initOffset);
        for (ImageReader.ClassFile.Method m : classFile.methods)
            TINIConvertorTest.assertMethodAt(c, offsets.get(m.name + m.descriptor), m);
    }

    @Test
    public void classComesAfterTheClassItsStaticInitializerNeeds() throws Exception {
        File sort = Inputs.compile(new File(Inputs.SOURCES, "sort"));
        List<ImageReader.ImageClass> classes = convert(new File(sort, "First.class").getPath(),
                new File(sort, "Second.class").getPath()).classes();

        // First is given first, but Second comes out first with tag 0x8000 and First follows with
        // 0x8001.
        assertEquals("Second", classes.get(0).strings.get(0));
        assertEquals(0x8000, classes.get(0).tag);
        assertEquals("First", classes.get(1).strings.get(0));
        assertEquals(0x8001, classes.get(1).tag);
    }

    @Test
    public void bytesThatAreNoInstructionOrCutOffAreRefused() throws Exception {
        byte[] bytes = Files.readAllBytes(conv.toPath());
        File bad = new File(temp.newFolder(), "Conv.class");

        byte[] badOpcode = bytes.clone();
        // 0xBA is 186, the one gap in MNEMONICS, written at pick's pc 0.
        badOpcode[classFile.method("pick(I)I").codeStart] = (byte)0xBA;
        Files.write(bad.toPath(), badOpcode);
        assertEquals("Invalid bytecode 0xba at pc 0",
                assertThrows(DisassemblerException.class, () -> convert(bad.getPath())).toString());

        byte[] cutOff = bytes.clone();
        ImageReader.ClassFile.Method twice = classFile.method("twice(JI)I");
        // Per the expected message, the last byte is at pc 3, so sipush there has one of its three
        // bytes and runs past the end.
        cutOff[twice.codeStart + twice.code.length - 1] = 0x11;   // sipush wants two more bytes
        Files.write(bad.toPath(), cutOff);
        assertEquals("Bytecode 0x11 at pc 3 is cut off by the end of the code",
                assertThrows(DisassemblerException.class, () -> convert(bad.getPath())).toString());
    }
}
