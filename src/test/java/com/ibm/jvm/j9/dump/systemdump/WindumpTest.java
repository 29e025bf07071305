/*
 * Unit tests for Windump that build little-endian minidump and USERDUMP files byte by byte in temp
 * files, parse them, and check the processor, threads, registers, stack frames, modules, memory
 * ranges and command line that come out. Small helpers lay out single structures at fixed offsets.
 * intelDump, amd64Dump and userDump combine them into whole dumps, and damagedIntelDump patches
 * single ints to make broken variants. run starts Windump's main in a child JVM to check its
 * printed text and exit code.
 */
package com.ibm.jvm.j9.dump.systemdump;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Scanner;

import org.junit.Test;

/*
 * Each test writes the dump it reads. Windump keeps its parsed state in statics, so each test
 * makes its own dump before it looks at that state.
 */
public class WindumpTest
{
    /**
     * The command line the tests expect when none can be read from the dump.
     */
    static final String FALLBACK = "!!! Cannot establish Command Line !!!";

    /**
     * The buffer is zero-filled, so any field a helper leaves unset reads as 0.
     */
    static ByteBuffer buffer(int size)
    {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Writes the whole backing array, whatever the buffer's position, and returns the path that is
     * handed to Windump.
     */
    static String write(ByteBuffer b) throws IOException
    {
        File f = File.createTempFile("windump", ".dmp");
        f.deleteOnExit();
        Files.write(f.toPath(), b.array());
        return f.getPath();
    }

    /* Header and directory; streams holds type and location of each stream. */
    static ByteBuffer minidump(int size, int... streams)
    {
        ByteBuffer b = buffer(size);
        b.put("MDMP".getBytes());
        // Header fields: the stream count at 8, the directory offset 32 at 12 and the timestamp at
        // 20.
        b.putInt(8, streams.length / 2);
        b.putInt(12, 32);
        b.putInt(20, 1600000000);
        for (int i=0; i < streams.length; i += 2)
        {
            // Directory entries are 12 bytes: type at +0, size at +4 (left 0), location at +8.
            // Because i steps by 2, the pair (3, 0x100) lands at offsets 44 and 52.
            b.putInt(32 + 6*i, streams[i]);
            b.putInt(40 + 6*i, streams[i+1]);
        }
        return b;
    }

    static void putThread(ByteBuffer b, int at, int id, long stackStart, int stackRva, int contextRva)
    {
        // Thread entries are 48 bytes: stack start at +24, stack size 0x40 at +32, stack data
        // offset at +36 and context offset at +44.
        b.putInt(at, id);
        b.putLong(at + 24, stackStart);
        b.putInt(at + 32, 0x40);
        b.putInt(at + 36, stackRva);
        b.putInt(at + 44, contextRva);
    }

    /* A 32-bit context at contextRva in which every register but ebp, eip and esp holds its index. */
    static void putContext(ByteBuffer b, int contextRva, int ebp, int eip, int esp)
    {
        for (int i=0; i < 51; i++) b.putInt(contextRva + 4*i, i);
        // Overwrites indexes 45, 46 and 49, the three values the frame walk uses.
        b.putInt(contextRva + 4*45, ebp);
        b.putInt(contextRva + 4*46, eip);
        b.putInt(contextRva + 4*49, esp);
    }

    static void putWide(ByteBuffer b, int at, String s)
    {
        // Writes UTF-16LE with no length and no terminator; callers put the byte length in front.
        for (int i=0; i < s.length(); i++) b.putShort(at + 2*i, (short)s.charAt(i));
    }

    /*
     * Intel, two processors, two threads, two modules; MEMORY64LIST at 0x600 with its data from
     * 0x700: stacks 0x10000 and 0x10040 (adjacent), process parameters 0x20000, PEB 0x7FFDF000.
     */
    static String intelDump() throws IOException
    {
        // The streams are system info at 0x60, the thread list at 0x100, the module list at 0x200
        // and the memory list at 0x600. The architecture at 0x60 stays 0, which the tests expect
        // to read as Intel.
        ByteBuffer b = minidump(0x820, 7, 0x60, 3, 0x100, 4, 0x200, 9, 0x600);
        b.put(0x66, (byte)2);
        b.putInt(0x100, 2);
        putThread(b, 0x104, 0x111, 0x10000, 0x700, 0x400);
        putThread(b, 0x134, 0x222, 0x10040, 0x740, 0x500);
        putContext(b, 0x400, 0x10010, 0x401234, 0x10008);
        putContext(b, 0x500, 0x10048, 0x402345, 0x10044);
        // thread 1: ret at esp; frame 0x10010 -> 0x10020 -> 0
        b.putInt(0x708, 0x401000);
        // Stack address x lies at file 0x700 + (x - 0x10000). So frame 0x10010 keeps its saved
        // frame pointer at 0x710 and its return address at 0x714, and 0x720 stays 0.
        b.putInt(0x710, 0x10020);
        b.putInt(0x714, 0x401100);
        b.putInt(0x724, 0x401200);
        // thread 2: ret at esp; frame 0x10048 -> 0
        b.putInt(0x744, 0x402000);
        // Thread 2's esp 0x10044 maps to file 0x744, and frame 0x10048 has saved pointer 0 at
        // 0x748.
        b.putInt(0x74C, 0x402100);

        // Module entries are 108 bytes from 0x204: base at +0, size at +8, name offset at +20. The
        // second entry's fields therefore sit at 0x270, 0x278 and 0x284.
        b.putInt(0x200, 2);
        b.putLong(0x204, 0x400000L);
        b.putInt(0x20C, 0x1000);
        b.putInt(0x218, 0x300);
        b.putLong(0x270, 0x10000000L);
        b.putInt(0x278, 0x2000);
        b.putInt(0x284, 0x320);
        b.putInt(0x300, 10);
        putWide(b, 0x304, "a.exe");
        b.putInt(0x320, 10);
        putWide(b, 0x324, "b.dll");

        // The range count, then the file offset of the first range's data, then address and size
        // pairs from 0x610. The data lies back to back at 0x700, 0x740, 0x780 and 0x800.
        b.putLong(0x600, 4);
        b.putLong(0x608, 0x700);
        long[] ranges = {0x10000, 0x40, 0x10040, 0x40, 0x20000, 0x80, 0x7FFDF000L, 0x20};
        for (int i=0; i < ranges.length; i++) b.putLong(0x610 + 8*i, ranges[i]);
        // File 0x810 is the PEB plus 0x10, pointing at the parameters at 0x20000.
        b.putInt(0x810, 0x20000);
        // File 0x7C0 is address 0x20040. It holds the length 14 (7 chars), the maximum 16 and the
        // buffer 0x20050, which is file 0x780 + 0x50 = 0x7D0.
        b.putShort(0x7C0, (short)14);
        b.putShort(0x7C2, (short)16);
        b.putInt(0x7C4, 0x20050);
        putWide(b, 0x7D0, "a.exe x");
        return write(b);
    }

    /* AMD64, one thread with a 64-bit context at 0x300, an empty MEMORY64LIST. */
    static String amd64Dump() throws IOException
    {
        // The memory list at 0x200 is all zeros, so it holds no ranges.
        ByteBuffer b = minidump(0x400, 7, 0x60, 3, 0x100, 9, 0x200);
        b.putShort(0x60, (short)9);
        b.put(0x66, (byte)4);
        b.putInt(0x100, 1);
        putThread(b, 0x104, 0x333, 0x10000, 0, 0x300);
        // Six 16-bit segment values from +56, EFlags at +68 and sixteen 64-bit registers from +120
        // make up the 23 registers the test expects.
        for (int i=0; i < 6; i++) b.putShort(0x300 + 56 + 2*i, (short)(0x30 + i));
        b.putInt(0x300 + 68, 0x246);
        for (int i=0; i < 16; i++) b.putLong(0x300 + 120 + 8*i, 0x1122334455667700L + i);
        return write(b);
    }

    /* Regions PEB 0x7FFDF000, then 0x20000 and 0x20040 (adjacent), their data from 0x100. */
    static String userDump() throws IOException
    {
        // The int at 28 gives three regions, 40 gives the data start 0x100 and 44 gives the
        // 28-byte region table at 0x60.
        ByteBuffer b = buffer(0x1A0);
        b.put("USERDUMP".getBytes());
        b.putInt(28, 3);
        b.putInt(40, 0x100);
        b.putInt(44, 0x60);
        int[] regions = {0x7FFDF000, 0x20, 0x20000, 0x40, 0x20040, 0x40};
        for (int i=0; i < 3; i++)
        {
            // Data follows in table order: the PEB fills 0x100 to 0x11F, 0x20000 starts at 0x120
            // and 0x20040 at 0x160.
            b.putInt(0x60 + 28*i, regions[2*i]);
            b.putInt(0x60 + 28*i + 12, regions[2*i+1]);
        }
        b.putInt(0x110, 0x20000);
        b.putInt(0x114, -1);
        // File 0x160 is address 0x20040: the length 16 for 8 chars, then the buffer 0x20050 at
        // 0x164, which is file 0x170.
        b.putShort(0x160, (short)16);
        b.putInt(0x164, 0x20050);
        putWide(b, 0x170, "u.exe -v");
        return write(b);
    }

    /* intelDump with the int at each given offset set to the value that follows it. */
    static String damagedIntelDump(int... changes) throws IOException
    {
        // Each call reads back a fresh intelDump, so earlier patches never carry over; the changes
        // come as offset and value pairs.
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(Paths.get(intelDump()))).order(ByteOrder.LITTLE_ENDIAN);
        for (int i=0; i < changes.length; i += 2) b.putInt(changes[i], changes[i+1]);
        return write(b);
    }

    static J9Process process(Windump dump)
    {
        J9AddressSpace as = dump.getAddressSpace(dump.getCurrentAS());
        return as.getProcess(as.getCurrentProcess());
    }

    static String run(int exitCode, String... args) throws Exception
    {
        // A child JVM lets the test check main's exit code without ending the test JVM.
        String[] command = {new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
            System.getProperty("java.class.path"), Windump.class.getName()};
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.command().addAll(Arrays.asList(args));
        // Merges stderr into stdout, and the \A delimiter makes next() return all of the output;
        // the output is also the assertion message.
        Process p = pb.redirectErrorStream(true).start();
        InputStream in = p.getInputStream();
        String output = new Scanner(in).useDelimiter("\\A").next();
        assertEquals(output, exitCode, p.waitFor());
        return output;
    }

    @Test
    public void mainPrintsStreamsThreadsAndMemoryOrUsage() throws Exception
    {
        String output = run(0, intelDump());
        assertTrue(output, output.contains("Stream Type:3\tdataSize: 0\tlocation: 256\tdescription: THREADLIST"));
        assertTrue(output, output.contains("Thread id: 0x111") && output.contains("Thread id: 0x222"));
        // Four memory-list entries give three sections because the stacks at 0x10000 and 0x10040
        // merge.
        assertTrue(output, output.contains("True number of memory sections = 3"));
        assertTrue(output, output.contains("Memory: 0x7ffdf000  \tlength: 32 bytes    \toffsetInFile: 0x800"));
        // The first thread's context is cut off by the end of the dump; the second thread still parses.
        output = run(0, damagedIntelDump(0x104 + 44, 0x818));
        // Thread 1's context offset becomes 0x818, which leaves 8 bytes before the end of the
        // 0x820-byte file.
        assertTrue(output, output.contains("Thread id: 0x222"));
        assertTrue(run(1).contains("Usage: java WinDump filename"));
        assertTrue(run(1, "no-such.dmp").contains("File \"no-such.dmp\" not found."));
    }

    @Test
    public void commandLineIsReadThroughThePeb() throws Exception
    {
        assertEquals("a.exe x", process(new Windump(intelDump())).cmdLine);
        assertEquals("u.exe -v", process(new Windump(userDump())).cmdLine);
        // This dump has no memory ranges, and the fallback text is expected.
        assertEquals(FALLBACK, process(new Windump(amd64Dump())).cmdLine);
    }

    @Test
    public void dumpStatTellsExistsReadableAndMinidump() throws Exception
    {
        // The expected codes are 0 for a missing file, 3 for a USERDUMP and 7 for a minidump.
        assertEquals(0, Windump.dumpStat(new File("no-such.dmp").getPath()));
        assertEquals(3, Windump.dumpStat(userDump()));
        assertEquals(7, Windump.dumpStat(intelDump()));
    }

    @Test
    public void byteRules()
    {
        byte[] b = {1, 0, 0, 0, 0, 0, 0, (byte)0x80};
        // Little-endian treats byte 0 as the lowest, so 1 and 0x80 give 0x8000000000000001;
        // big-endian swaps their places.
        assertEquals(0x8000000000000001L, Windump.longFromBytes(b, true));
        assertEquals(0x0100000000000080L, Windump.longFromBytes(b, false));
        // 0xFF comes back as 255, not sign-extended; a 4-byte array gives 0.
        assertEquals(255L, Windump.longFromBytes(new byte[] {(byte)0xFF, 0, 0, 0, 0, 0, 0, 0}, true));
        assertEquals(0L, Windump.longFromBytes(new byte[4], true));
        assertEquals("ab", Windump.getStringFromBytes(new byte[] {'a', 'b', 0, 'c'}));
        // A leading zero byte gives an empty string, because reading stops at the first zero.
        assertEquals("", Windump.getStringFromBytes(new byte[] {0, 'a'}));
        assertEquals("bad string", Windump.getStringFromBytes(null));
        assertEquals((short)0x3412, Windump.convertEndian((short)0x1234));
        assertEquals((short)0xFF80, Windump.convertEndian((short)0x80FF));
        assertEquals(0x44332211, Windump.convertEndian(0x11223344));
        assertEquals(0x01000080, Windump.convertEndian(0x80000001));
    }

    static void assertFrames(GenericThread gt, long... expected)
    {
        // Flattens frames into address and return-address pairs; with no expected values it
        // asserts there are none.
        long[] frames = new long[2 * gt.nativeFrames.size()];
        for (int i=0; i < gt.nativeFrames.size(); i++)
        {
            StackFrame f = (StackFrame)gt.nativeFrames.get(i);
            frames[2*i] = f.address;
            frames[2*i+1] = f.returnAddress;
        }
        assertArrayEquals(expected, frames);
    }

    @Test
    public void intelThreadsHoldRegistersContextAndFrames() throws Exception
    {
        Windump dump = new Windump(intelDump());
        assertEquals("Intel", dump.processorType);
        assertEquals(2, dump.processorCount);
        assertEquals(1600000000L, dump.dumpTime);
        J9Process proc = process(dump);
        assertEquals(2, proc.threads.size());
        GenericThread t1 = (GenericThread)proc.threads.get(0);
        assertEquals("0x111", t1.id);
        assertEquals(51, t1.registers.size());
        // One register for each of the 51 context ints, so eax holds 44 and SegSs holds 50.
        assertEquals(44, t1.getNamedRegister("eax").getValue());
        assertEquals(50, t1.getNamedRegister("SegSs").getValue());
        assertEquals(0x401234, t1.context.ip);
        assertEquals(0x10008, t1.context.sp);
        assertEquals(0x10010, t1.context.bp);
        // The first frame is esp - 4 with the return address read at esp; then come frames at
        // 0x10010 and 0x10020, and 0x10020's saved 0 ends the walk.
        assertFrames(t1, 0x10004, 0x401000, 0x10010, 0x401100, 0x10020, 0x401200);
        GenericThread t2 = (GenericThread)proc.threads.get(1);
        assertEquals(0x402345, t2.context.ip);
        assertFrames(t2, 0x10040, 0x402000, 0x10048, 0x402100);
        // A saved frame pointer that points back to an earlier frame ends the walk.
        t1 = (GenericThread)process(new Windump(damagedIntelDump(0x720, 0x10010))).threads.get(0);
        // 0x720 is the saved pointer of frame 0x10020, now aimed back at 0x10010; the same three
        // frames result.
        assertFrames(t1, 0x10004, 0x401000, 0x10010, 0x401100, 0x10020, 0x401200);
    }

    @Test
    public void amd64ThreadsHold64BitRegistersOnly() throws Exception
    {
        Windump dump = new Windump(amd64Dump());
        assertEquals("AMD64", dump.processorType);
        assertEquals(4, dump.processorCount);
        GenericThread gt = (GenericThread)process(dump).threads.get(0);
        assertEquals(23, gt.registers.size());
        assertEquals(0x30, gt.getNamedRegister("SegCs").getValue());
        assertEquals(0x35, gt.getNamedRegister("SegSS").getValue());
        assertEquals(0x246, gt.getNamedRegister("EFlags").getValue());
        assertEquals(0x1122334455667700L, gt.getNamedRegister("Rax").getValue());
        assertEquals(0x112233445566770FL, gt.getNamedRegister("R15").getValue());
        // Only 64-bit names are present, so ebp is absent.
        assertNull(gt.getNamedRegister("ebp"));
        assertNull(gt.context);
        assertFrames(gt);
    }

    @Test
    public void modulesAreKeptInOrderAndListed() throws Exception
    {
        Windump dump = new Windump(intelDump());
        J9Process proc = process(dump);
        assertArrayEquals(new String[] {"a.exe", "b.dll"}, proc.moduleNames);
        assertArrayEquals(new long[] {0x400000L, 0x10000000L}, proc.moduleBases);
        assertArrayEquals(new int[] {0x1000, 0x2000}, proc.moduleSizes);
        // The module names come back in module-list order.
        assertEquals(Arrays.asList("a.exe", "b.dll"), Windump.findDebugFiles(null, dump, false));
    }

    static void assertRanges(MemoryRange[] ranges, long... expected)
    {
        long[] actual = new long[3 * ranges.length];
        for (int i=0; i < ranges.length; i++)
        {
            actual[3*i] = ranges[i].getVaddr();
            actual[3*i+1] = ranges[i].getSize();
            actual[3*i+2] = ranges[i].getFileoffset();
        }
        assertArrayEquals(expected, actual);
    }

    @Test
    public void adjacentRangesMergeAndOthersAreNotFound() throws Exception
    {
        Windump dump = new Windump(intelDump());
        // The stacks merge into 0x80 bytes at 0x700, while the parameters and the PEB stay
        // separate.
        assertRanges(dump.getRawMemoryRanges(), 0x10000, 0x80, 0x700, 0x20000, 0x80, 0x780, 0x7FFDF000L, 0x20, 0x800);
        // 0x1007F is the merged range's last byte: 0x700 + 0x7F. 0x10080 is one byte past its end
        // and 0xFFFF one byte before its start, so both give 0.
        assertEquals(0x77F, dump.seekToMemoryAddress(0x1007F));
        assertEquals(0, dump.seekToMemoryAddress(0x10080));
        assertEquals(0, dump.seekToMemoryAddress(0xFFFF));
        assertEquals(-1, dump.readPtr(0x30000));
        dump = new Windump(userDump());
        assertRanges(dump.getRawMemoryRanges(), 0x7FFDF000L, 0x20, 0x100, 0x20000, 0x80, 0x120);
        // 0x20044 is file 0x164, the buffer pointer; 0x20080 lies just past the merged range.
        assertEquals(0x20050, dump.readPtr(0x20044));
        assertEquals(-1, dump.readPtr(0x20080));
    }
}
