/*
 * Parses a TINI application image byte by byte under JUnit assertions, so a wrong layout fails at
 * the field where it is found. The constructor checks the "TINI" header and splits the payload
 * into tagged blocks up to the 0xFF end tag. It then checks the fixed CRC trailer. classes() and
 * imageClass() walk the class blob in block 7 into ImageClass views, whose offsets count from each
 * class's pool. ClassFile reads a class file with DataInputStream and keeps only pool tags and
 * each method's Code attribute, so tests can compare an image's method headers with the class they
 * came from.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads what the tests check, independently of the code under test: an application image
 * (header, blocks, CRC and the classes of its class blob) and a class file's methods.
 */
class ImageReader {
    /**
     * The whole image file, header and trailer included.
     */
    final byte[] file;
    /** The payload's blocks by tag; a block's bytes follow its tag and four-byte length. */
    final Map<Integer, byte[]> blocks = new HashMap<Integer, byte[]>();
    /**
     * Tags in the order met, ending with 0xFF; if a tag repeats, blocks keeps only its last block.
     */
    final List<Integer> tags = new ArrayList<Integer>();
    /**
     * The bytes between the length field and the CRC trailer; the tests run crc16 over exactly
     * these.
     */
    byte[] payload;
    int storedCRC;

    ImageReader(File image) throws IOException {
        this(Files.readAllBytes(image.toPath()));
    }

    ImageReader(byte[] file) {
        this.file = file;
        // Layout checked here: "TINI" at 0, byte 6 equal to 1, a four-byte little-endian payload
        // length at 7, payload from 11; bytes 4 and 5 are not checked.
        assertEquals("TINI", new String(file, 0, 4));
        assertEquals(1, file[6]);
        int length = le(file, 7, 4);
        payload = new byte[length];
        System.arraycopy(file, 11, payload, 0, length);
        // The loop has no bound, so a payload that never reaches the 0xFF tag ends in
        // ArrayIndexOutOfBoundsException.
        for (int pos = 0; ; ) {
            int tag = payload[pos] & 0xFF;
            tags.add(tag);
            if (tag == 0xFF)
                break;
            int size = le(payload, pos + 1, 4);
            byte[] block = new byte[size];
            System.arraycopy(payload, pos + 5, block, 0, size);
            blocks.put(tag, block);
            // Each block takes 5 header bytes plus its size; a 2-byte block at pos 0 moves pos to
            // 7.
            pos += 5 + size;
        }
        // The trailer is one more block: tag 2, length 2, a two-byte little-endian CRC, then 0xFF.
        // These 8 bytes must end the file exactly.
        int crcBlock = 11 + length;
        assertEquals(2, file[crcBlock]);
        assertEquals(2, le(file, crcBlock + 1, 4));
        storedCRC = le(file, crcBlock + 5, 2);
        assertEquals(0xFF, file[crcBlock + 7] & 0xFF);
        assertEquals(crcBlock + 8, file.length);
    }

    /**
     * Little-endian: builds the value from the highest byte down, so bytes 00 80 with count 2 give
     * 0x8000; with count above 4 the high bytes are shifted out of the int.
     */
    static int le(byte[] b, int pos, int count) {
        int value = 0;
        for (int i = count - 1; i >= 0; i--)
            value = (value << 8) | (b[pos + i] & 0xFF);
        return value;
    }

    /**
     * Big-endian, the order used for the class blob and for class-file fields.
     */
    static int be(byte[] b, int pos, int count) {
        int value = 0;
        for (int i = 0; i < count; i++)
            value = (value << 8) | (b[pos + i] & 0xFF);
        return value;
    }

    /** CRC-16, reflected polynomial 0xA001, starting at 0. */
    static int crc16(byte[] b, int offset, int length) {
        // Bytes are folded in least-significant bit first, and the result stays within 16 bits, so
        // it compares directly with the two-byte stored value.
        int crc = 0;
        for (int i = offset; i < offset + length; i++) {
            crc ^= b[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++)
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
        }
        return crc;
    }

    /** The classes of the class blob, in image order. */
    List<ImageClass> classes() {
        // The blob holds a big-endian class count, then one three-byte offset per class counted
        // from the end of that table. With 2 classes the table ends at 2+3*2=8, so offset 0 means
        // byte 8. An image without block 7 gives a NullPointerException at the first read.
        byte[] blob = blocks.get(7);
        int count = be(blob, 0, 2);
        List<ImageClass> classes = new ArrayList<ImageClass>();
        for (int k = 0; k < count; k++)
            classes.add(new ImageClass(blob, 2 + 3 * count + be(blob, 2 + 3 * k, 3)));
        return classes;
    }

    ImageClass imageClass(String name) {
        // A class is matched by its first pool string.
        for (ImageClass c : classes())
            if (c.strings.get(0).equals(name))
                return c;
        throw new AssertionError("no class " + name);
    }

    /** One class of the image: its info block, then its pool, interfaces and methods. */
    static class ImageClass {
        /**
         * The whole blob; every offset in this view indexes into it.
         */
        final byte[] b;
        final int tag, clinitOffset, initOffset, interfaceArrayOffset, poolStart;
        final int[] dispatch;
        final List<String> strings = new ArrayList<String>();

        ImageClass(byte[] b, int start) {
            this.b = b;
            // Each class starts with a two-byte length of its info block, and its pool begins
            // right after that block.
            poolStart = start + 2 + be(b, start, 2);
            int p = start + 2;
            // Of the 14-byte fixed part, only the tag (+0), clinit offset (+6), init offset (+8)
            // and interface array offset (+12) are read.
            tag = be(b, p, 2);
            clinitOffset = be(b, p + 6, 2);
            initOffset = be(b, p + 8, 2);
            interfaceArrayOffset = be(b, p + 12, 2);
            p += 14;
            // The count byte is a length in bytes, so halving it gives the number of two-byte
            // dispatch entries; 6 means 3 entries.
            dispatch = new int[(b[p] & 0xFF) / 2];
            for (int i = 0; i < dispatch.length; i++)
                dispatch[i] = be(b, p + 1 + 2 * i, 2);
            p += 1 + 2 * dispatch.length;
            // Skips a second run of bytes, prefixed by its one-byte length, without reading it.
            p += 1 + (b[p] & 0xFF);
            // The string count is derived from the first table entry: a value of 4 gives 3
            // strings, and p then skips a two-byte field plus those three entries to reach the
            // strings.
            int stringCount = be(b, p + 2, 2) / 2 + 1;
            p += 2 + 2 * stringCount;
            for (int i = 0; i < stringCount; i++) {
                int length = be(b, p, 2);
                strings.add(new String(b, p + 2, length));
                p += 2 + length;
            }
            // The strings must end exactly where the pool starts, so the parsed layout must agree
            // with the info-block length.
            assertEquals(poolStart, p);
        }

        /** Offset, from the pool's start, of the first method. */
        int methodsOffset() {
            // The interface array is one count byte followed by two-byte entries, and methods
            // follow it. An array at 10 holding 2 interfaces puts the first method at 10+1+4=15.
            return interfaceArrayOffset + 1 + 2 * (b[poolStart + interfaceArrayOffset] & 0xFF);
        }

        /** The five bytes of written pool entry k (1 based): its tag and four bytes. */
        byte[] poolEntry(int k) {
            byte[] entry = new byte[5];
            // Written entries are five bytes apart from poolStart, so entry 1 is at poolStart and
            // entry 3 at poolStart+10.
            System.arraycopy(b, poolStart + 5 * (k - 1), entry, 0, 5);
            return entry;
        }
    }

    /** A class file: its pool's tags and each method with its Code attribute. */
    static class ClassFile {
        final byte[] bytes;
        int[] poolTags;
        final List<Method> methods = new ArrayList<Method>();

        static class Method {
            String name, descriptor;
            int flags, maxStack, maxLocals, codeStart;
            byte[] code;
            int[][] exceptionTable;
        }

        ClassFile(File file) throws IOException {
            bytes = Files.readAllBytes(file.toPath());
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            // Skips the magic number and the minor and major versions to reach the pool count.
            in.skipBytes(8);
            // Pool indexes run from 1 to count-1, so slot 0 stays unused.
            poolTags = new int[in.readUnsignedShort()];
            String[] utf8 = new String[poolTags.length];
            for (int i = 1; i < poolTags.length; i++) {
                poolTags[i] = in.readUnsignedByte();
                switch (poolTags[i]) {
                case 1: utf8[i] = in.readUTF(); break;
                case 7: case 8: in.skipBytes(2); break;
                // Long and double entries take two pool slots, hence the extra i++.
                case 5: case 6: in.skipBytes(8); i++; break;
                // Every other tag is taken as four bytes, which holds for the remaining 45.3 pool
                // kinds.
                default: in.skipBytes(4);
                }
            }
            // Skips access flags, this class and super class, then two bytes per interface index.
            in.skipBytes(6);
            in.skipBytes(2 * in.readUnsignedShort());
            for (int fields = in.readUnsignedShort(); fields > 0; fields--) {
                in.skipBytes(6);
                skipAttributes(in);
            }
            for (int count = in.readUnsignedShort(); count > 0; count--) {
                Method m = new Method();
                m.flags = in.readUnsignedShort();
                m.name = utf8[in.readUnsignedShort()];
                m.descriptor = utf8[in.readUnsignedShort()];
                for (int attributes = in.readUnsignedShort(); attributes > 0; attributes--) {
                    String name = utf8[in.readUnsignedShort()];
                    int length = in.readInt();
                    if (!name.equals("Code")) {
                        in.skipBytes(length);
                        continue;
                    }
                    m.maxStack = in.readUnsignedShort();
                    m.maxLocals = in.readUnsignedShort();
                    m.code = new byte[in.readInt()];
                    // For a file stream, available() is the number of bytes left, so this is the
                    // code array's offset within bytes.
                    m.codeStart = bytes.length - in.available();
                    in.readFully(m.code);
                    m.exceptionTable = new int[in.readUnsignedShort()][4];
                    // Each row holds start pc, end pc, handler pc and catch type, in class-file
                    // order.
                    for (int[] entry : m.exceptionTable)
                        for (int i = 0; i < 4; i++)
                            entry[i] = in.readUnsignedShort();
                    skipAttributes(in);
                }
                // A method without a Code attribute is added with code still null.
                methods.add(m);
            }
            in.close();
        }

        private static void skipAttributes(DataInputStream in) throws IOException {
            for (int count = in.readUnsignedShort(); count > 0; count--) {
                in.skipBytes(2);
                in.skipBytes(in.readInt());
            }
        }

        /**
         * The lookup key is name and descriptor joined, such as "main([Ljava/lang/String;)V".
         */
        Method method(String nameAndDescriptor) {
            for (Method m : methods)
                if ((m.name + m.descriptor).equals(nameAndDescriptor))
                    return m;
            throw new AssertionError("no method " + nameAndDescriptor);
        }
    }
}
