/*
 * Parses a Windows crash dump, either a minidump whose first four bytes read "MDMP" or a user dump
 * whose first eight bytes read "USERDUMP", into the address space, process, thread, module and
 * memory-range model that Dump provides. The constructor reads the header, which sets isMiniDump
 * and so chooses the path. On the minidump path it reads the stream directory, then the system
 * info and memory streams, and only after those the thread and module streams. On the user-dump
 * path it reads only the region table. Either way the process command line is then read from dump
 * memory. Parse results live in static fields, so they describe the most recently constructed dump
 * and are what findDebugFiles and getRawMemoryRanges return.
 */
package com.ibm.jvm.j9.dump.systemdump;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

public class Windump extends Dump
{
	/**
	 * Filled by the constructor before any stream is read; its numberOfStreams and
	 * streamDirectoryRva drive processMdStreams.
	 */
	private static MinidumpHeader minidumpHeader;
    /**
     * Directory entries in file order; the process methods take an index into this array rather
     * than an entry.
     */
    private static MinidumpDirectoryElement[] minidumpDirectoryElements;
    /**
     * Set to true by main, before construction, so parsing traces counts and addresses to stderr.
     */
    private static boolean verbose = false;
    /**
     * Set from the count word at the start of the thread and module list streams; numberOfModules
     * also bounds the loops in processModules and findDebugFiles, and the constructor resets it to
     * 0.
     */
    private static int numberOfThreads, numberOfModules;
    /**
     * Holds the raw descriptor count read from the file until the merge loop ends, then the number
     * of merged ranges actually kept.
     */
    private static long numberOfMemoryRanges;
    private static MinidumpThread[] minidumpThreads;
    private static MinidumpModule[] minidumpModules;
    private static MemoryRange[] memoryRanges;
    /**
     * File offset where the memory bytes of the memory64 stream begin; the first range maps here
     * and each later range follows the previous one in the file.
     */
    private static long baseRva;
    /**
     * Both are set by MinidumpHeader from the file signature; isMiniDump selects the parsing path
     * in the constructor.
     */
    private static boolean isMiniDump, isWindowsDump;
    /**
     * Upper bound for checkEntryCount, so counts read from a damaged file cannot ask for more
     * entries than bytes remain.
     */
    private long fileLength;
    /*
     * Names of all modules, built lazily by findDebugFiles.
     */
    private static Vector debugFiles = null;

    /**
     * findCommandLine reads a pointer at PEBADDRESS + INFOBLOCKADDRESSOFFSET, then, relative to
     * the block it points to, two shorts at COMMANDLINELENGTHADDRESSOFFSET and a pointer at
     * COMMANDLINEADDRESSOFFSET.
     */
    private static final long PEBADDRESS = 2147348480L;
    private static final int INFOBLOCKADDRESSOFFSET = 16;
    private static final int COMMANDLINEADDRESSOFFSET = 68;
    private static final int COMMANDLINELENGTHADDRESSOFFSET = 64;
    private static final long PEB64ADDRESS = 0L;

    /**
     * One record of the module list stream, filled in file order by processModules; each record is
     * 108 bytes: an 8-byte base, four ints, thirteen version ints, four record ints and two 8-byte
     * reserved fields.
     */
    class MinidumpModule
    {
        long baseOfImage;
        int sizeOfImage;
        int checkSum;
        int timeDateStamp;
        int moduleNameRva;
        String moduleName;
        int versionInfoDwSignature;
        int versionInfoDwStrucVersion;
        int versionInfoDwFileVersionMS;
        int versionInfoDwFileVersionLS;
        int versionInfoDwProductVersionMS;
        int versionInfoDwProductVersionLS;
        int versionInfoDwFileFlagsMask;
        int versionInfoDwFileFlags;
        int versionInfoDwFileOS;
        int versionInfoDwFileType;
        int versionInfoDwFileSubtype;
        int versionInfoDwFileDateMS;
        int versionInfoDwFileDateLS;
        int cvRecordDataSize;
        int cvRecordDataRva;
        int miscRecordDataSize;
        int miscRecordDataRva;
        long reserved0;
        long reserved1;
    }

    /**
     * One record of the thread list stream, 48 bytes: four ints, two 8-byte little-endian values,
     * then four ints.
     */
    class MinidumpThread
    {
        int threadId;
        int suspendCount;
        int priorityClass;
        int priority;
        long teb;                                            /* u64 */
        long stackStartOfMemoryRange;            /* u64 */
        int stackDataSize;
        int stackRva;
        int contextDataSize;
        int contextRva;
    }

    /**
     * One 12-byte directory entry: stream type, data size and the file offset of the stream.
     */
    class MinidumpDirectoryElement
    {
        int streamType;
        int dataSize;
        int location;
    }

    
    public Windump(String filename) throws FileNotFoundException
    {
        // The dump file is opened by the superclass, so read, seek and readInt below all act on
        // it.
        super(new FlatDumpFile(filename));
        // Taken from the file system and not from the reader; checkEntryCount compares against it.
        fileLength = new File(filename).length();
        // Reset so that state from a previously parsed dump is not reported for this one.
        debugFiles = null;
        numberOfModules = 0;
        memoryRanges = null;
        // Dump values are little-endian; the reads below swap each value with convertEndian for
        // the same reason.
        bIsLittleEndian = true;
        setSystemType(1);
        
        // Must run before the branch below, because its constructor reads the signature and sets
        // isMiniDump.
        minidumpHeader = new MinidumpHeader();
        
        
        // Exactly one address space with one process is built; processThreads reaches it as
        // address space 0, process 0, and processModules through the current address space and
        // process.
        addressSpaces = new J9AddressSpace[1];
        addressSpaces[0] = new J9AddressSpace("WinAS", this, 0);
        J9Process proc = new J9Process("WinProc", 0);
        addressSpaces[0].addProcess(proc);
        
        if (isMiniDump) {
        	// The header's 32-bit timestamp is stored as it appears in the file, without
        	// conversion.
        	dumpTime = minidumpHeader.timeDateStamp;
        	processMdStreams(minidumpHeader);	
        } else {
        	processUdStreams();
        }
        // Runs after stream processing, so memoryRanges is already set when process memory is
        // looked up.
        proc.setCmdLine(findCommandLine());

    }

    /**
     * Reads the start of the file; on a minidump it also reads the five header ints that follow
     * the signature, and on other files it only decides whether the file is a user dump.
     */
    class MinidumpHeader
    {
        byte[] signature = new byte[4];      // not int
        int version;
        int numberOfStreams;
        long streamDirectoryRva;                        /* u64 really */
        int checkSum;
        int timeDateStamp;

        MinidumpHeader()
        {
            try
            {
                // The signature is compared case-insensitively, so "mdmp" is accepted as well.
                read(signature);
                String s = new String(signature);
                if (s.toUpperCase().equals("MDMP")) { 
                	isMiniDump = true;
                	isWindowsDump = true;
	                // Each readInt result is byte-swapped so the little-endian value in the file
	                // comes out right; e.g. bytes 04 00 00 00 give 4.
	                version =  convertEndian(readInt());
	                numberOfStreams = convertEndian(readInt());
	                streamDirectoryRva = convertEndian(readInt());
	                checkSum = convertEndian(readInt());
	                timeDateStamp = convertEndian(readInt());
                } else {
                	// The four-byte read moved the file pointer, and the user-dump signature is
                	// eight bytes long from offset 0, so the file is rewound first.
                	seek(0);
                	signature = new byte[8];
                	read(signature);
                	s = new String(signature); 
                	if (s.toUpperCase().equals("USERDUMP")) {
                		isMiniDump = false;
                		isWindowsDump = true;
                	} else {
                		isWindowsDump = false;
                	}
                }
            }
            catch (IOException e)
            {
            	// On a read failure the message is printed and parsing continues with whatever
            	// fields were already set.
            	System.err.println("IOException");
            }
        }
    }
    
    /**
     * Layout read by the constructor: an 8-byte signature followed by thirteen little-endian ints,
     * the last seven widened to long offsets; processUdMemory uses regionCount, regionOffset and
     * dataOffset.
     */
    class UserdumpHeader
    {
    	byte[] signature = new byte[8];
    	int unknown1; // char [4] contextOffset, moduleOffset,dataoffset,regionoffset,debugoffset,threadoffset?
    	int unknown2;
    	int unknown3;
    	int threadCount;
    	int moduleCount;
    	int regionCount;
    	long contextOffset;
    	long moduleOffset;
    	long dataOffset;
        long regionOffset;
        long debugOffset;
        long threadOffset;
        long versionInfoOffset;
    	
    	UserdumpHeader() {
    		try {
    			// Rewinds because MinidumpHeader has already read past the signature.
    			seek(0);
    			read(signature);
    			unknown1 = convertEndian(readInt());
    			unknown2 = convertEndian(readInt());
    			unknown3 = convertEndian(readInt());
    			threadCount = convertEndian(readInt());
    			moduleCount = convertEndian(readInt());
    			regionCount = convertEndian(readInt());
    			contextOffset = convertEndian(readInt());
    			moduleOffset = convertEndian(readInt());
    			dataOffset = convertEndian(readInt());
    			regionOffset = convertEndian(readInt());
    			debugOffset = convertEndian(readInt());
    			threadOffset = convertEndian(readInt());
    			versionInfoOffset = convertEndian(readInt());
    			if (verbose) {
	    			String s = new String(signature);
	    			System.err.println("Sig: "+s+"  threads: "+threadCount+" threadOffset: 0x"+Long.toHexString(threadOffset)+"\nregions: "+regionCount+" regionOffset: 0x"+Long.toHexString(regionOffset)+" dataOffset: 0x"+Long.toHexString(dataOffset));
    			}
    		} catch (IOException e) {System.err.println("IOException");}
    	} 
    	
    }

    /**
     * PROCESSOR_ARCH_STRING is shifted by one against the constants: slot 0 is "unknown" and
     * architecture n is at slot n + 1, e.g. AMD64 (9) is at slot 10.
     */
    static final class MinidumpConstants
    {
        static final int PROCESSOR_ARCHITECTURE_INTEL        =  0;
        static final int PROCESSOR_ARCHITECTURE_MIPS         =  1;
        static final int PROCESSOR_ARCHITECTURE_ALPHA        =  2;
        static final int PROCESSOR_ARCHITECTURE_PPC          =  3;
        static final int PROCESSOR_ARCHITECTURE_SHX          =  4;
        static final int PROCESSOR_ARCHITECTURE_ARM          =  5;
        static final int PROCESSOR_ARCHITECTURE_IA64         =  6;
        static final int PROCESSOR_ARCHITECTURE_ALPHA64      =  7;
        static final int PROCESSOR_ARCHITECTURE_MSIL         =  8;
        static final int PROCESSOR_ARCHITECTURE_AMD64        =  9;
        static final int PROCESSOR_ARCHITECTURE_IA32_ON_WIN64=  10;

        static final String[] PROCESSOR_ARCH_STRING = {"unknown", "Intel", "MIPS", "ALPHA", "PPC", 
        "SHX", "ARM", "IA64", "ALPHA64", "MSIL", "AMD64", "IA32_ON_WIN64"};
    }

    /**
     * Stream type codes as they appear in the directory; descriptions is indexed by the same codes
     * and used only for verbose output.
     */
    static final class MinidumpStreamTypes
    {
        static final int UNUSED         =  0;
        static final int RESERVED0      =  1;
        static final int RESERVED1      =  2;
        static final int THREADLIST     =  3;
        static final int MODULELIST     =  4;
        static final int MEMORYLIST     =  5;
        static final int EXCEPTIONLIST  =  6;
        static final int SYSTEMINFO     =  7;
        static final int THREADEXLIST   =  8;
        static final int MEMORY64LIST   =  9;
        static final int COMMENTSTREAMA = 10;
        static final int COMMENTSTREAMW = 11;
        static final int HANDLEDATA     = 12;
        static final int FUNCTIONTABLE  = 13;  
        
        static final String[] descriptions = {"UNUSED", "RESERVED0" , "RESERVED1",
            "THREADLIST", "MODULELIST", "MEMORYLIST", "EXCEPTIONLIST",
            "SYSTEMINFO", "THREADEXLIST", "MEMORY64LIST", "COMMENTSTREAMA",
            "COMMENTSTREAMW", "HANDLEDATA", "FUNCTIONTABLE"};
            
        static final String getDescription(int i) {
        	// Both operands are evaluated, since | is used, but neither can fail; any code outside
        	// 0..13 gets the marker string.
        	if (i < 0 | i >= descriptions.length) {
        		return " !!! Unrecognised Stream !!!";
        	}
        	return descriptions[i];
        }
        
    }

    /**
     * Must be called with the file pointer at the first entry; throws when the entries could not
     * fit between there and the end of the file.
     */
    private void checkEntryCount(long count, long entrySize) throws IOException
    {
        // e.g. fileLength 1000 with the pointer at 100 leaves 900 bytes.
        long remaining = fileLength - getFilePointer();
        // The count is compared against remaining / entrySize rather than count * entrySize, so
        // the product cannot overflow; with 900 bytes and 12-byte entries, 75 passes and 76
        // throws. The Integer.MAX_VALUE test keeps the later array allocation and int casts valid.
        if (count < 0 || count > Integer.MAX_VALUE || remaining < 0 || count > remaining / entrySize)
        {
            throw new IOException("Invalid entry count: " + count);
        }
    }

    private void processUdStreams()
    {
    	// A user dump yields memory ranges only; no threads or modules are read, so
    	// numberOfModules stays 0 and findDebugFiles returns an empty list.
    	UserdumpHeader udHeader = new UserdumpHeader();
    	processUdMemory(udHeader);
    }
    
    
    /**
     * Three passes over the directory: read every entry, then handle system info and memory, then
     * threads and modules.
     */
    private void processMdStreams(MinidumpHeader mdh)
    {
        int i;
        
        // Process directory

        try
        {
            seek(mdh.streamDirectoryRva);
            // Twelve bytes per directory entry, checked from the directory start.
            checkEntryCount(mdh.numberOfStreams, 12);
            minidumpDirectoryElements = new MinidumpDirectoryElement[mdh.numberOfStreams];
            for (i=0; i < mdh.numberOfStreams; i++)
            {
                minidumpDirectoryElements[i] = new MinidumpDirectoryElement();
                minidumpDirectoryElements[i].streamType = convertEndian(readInt());
                minidumpDirectoryElements[i].dataSize   = convertEndian(readInt());
                minidumpDirectoryElements[i].location   = convertEndian(readInt());
                if (verbose)
                {
                    System.err.println("Stream Type:" + minidumpDirectoryElements[i].streamType + "\tdataSize: " + minidumpDirectoryElements[i].dataSize + "\tlocation: " + minidumpDirectoryElements[i].location
                    + "\tdescription: "+MinidumpStreamTypes.getDescription(minidumpDirectoryElements[i].streamType) );
                }
            }
        }
        catch (IOException e)
        {
            System.err.println(" IOException whilst locating minidump streams");
            // Any read error while reading the directory ends the whole JVM, not just this parse.
            System.exit(1);
        }
        
        
        // This pass has to come first: SYSTEMINFO sets bIs32Bit, which processThreads uses to
        // choose the register layout, and MEMORY64LIST sets memoryRanges, which the stack walk
        // reads through. Streams of other types are skipped.
        for (i=0; i < mdh.numberOfStreams; i++)
        {
            switch (minidumpDirectoryElements[i].streamType)
            {
                case MinidumpStreamTypes.SYSTEMINFO:
                    processSystemInfo(i);
                    break;
                
                case MinidumpStreamTypes.MEMORY64LIST:
                    processMemory64(i);
                    break;
                
                default:
                    break;
            }
        }
        
        // Threads are read only once the architecture and memory are known; their registers and
        // stack frames depend on both.
        for (i=0; i < mdh.numberOfStreams; i++)
        {
            switch (minidumpDirectoryElements[i].streamType)
            {
            	case MinidumpStreamTypes.THREADLIST:
                    processThreads(i);
                    break;
                    
                case MinidumpStreamTypes.MODULELIST:
                    processModules(i);
                    break;
                default:
                    break;
            }
         }

        
    }
    
    private void processThreads(int dirElement)
    {
        int i;
        
        try
        {    
            // The stream starts with a 32-bit thread count, followed by 48-byte records.
            seek(minidumpDirectoryElements[dirElement].location);
            // Process thread directory
            numberOfThreads = convertEndian(readInt());
            // The check runs after the count word, so remaining counts only the bytes available
            // for records.
            checkEntryCount(numberOfThreads, 48);
            minidumpThreads = new MinidumpThread[numberOfThreads];
            if (verbose) System.err.println("Number of threads = " + numberOfThreads);
            for (i=0; i < numberOfThreads; i++)
            {
                minidumpThreads[i] = new MinidumpThread();
                minidumpThreads[i].threadId          = convertEndian(readInt());
                minidumpThreads[i].suspendCount      = convertEndian(readInt());
                minidumpThreads[i].priorityClass     = convertEndian(readInt());
                minidumpThreads[i].priority          = convertEndian(readInt());
                // The 8-byte fields are converted with longFromBytes(temp, true), which treats the
                // first byte as the least significant.
                byte [] temp = new byte[8];
                read(temp);
                minidumpThreads[i].teb               = longFromBytes(temp,true);                // 64 bits
                read(temp);
                minidumpThreads[i].stackStartOfMemoryRange   = longFromBytes(temp,true);        // 64 bits
                minidumpThreads[i].stackDataSize     = convertEndian(readInt());
                minidumpThreads[i].stackRva          = convertEndian(readInt());
                minidumpThreads[i].contextDataSize   = convertEndian(readInt());
                minidumpThreads[i].contextRva        = convertEndian(readInt());
                
                if (verbose) System.err.println("Thread id: 0x" + Integer.toHexString(minidumpThreads[i].threadId));
                
                // Generate thread
                GenericThread gt = new GenericThread("0x" + Integer.toHexString(minidumpThreads[i].threadId),
                                                    minidumpThreads[i].stackStartOfMemoryRange,
                                                    minidumpThreads[i].stackDataSize,
                                                    minidumpThreads[i].stackRva);
                // Added to process 0 of address space 0, the single process created in the
                // constructor.
                addressSpaces[0].getProcess(0).addThread(gt);
                
                // Both register readers restore the file pointer, so the next thread record is
                // read from where this one ended.
                if (bIs32Bit) createRegisters(gt, minidumpThreads[i].contextRva);
                else createRegisters64(gt, minidumpThreads[i].contextRva);
                
                // Only the 32-bit register names contain "ebp" and "esp"; after createRegisters64
                // these lookups do not find the 64-bit "Rbp"/"Rsp", and analyseStack returns when
                // either register is null.
                Register ebpReg = gt.getNamedRegister("ebp");
                Register espReg = gt.getNamedRegister("esp");
                
                analyseStack(gt,ebpReg,espReg);      
            }
        }
        catch (IOException e)
        {
            System.err.println(" IOERROR in processThreads");
            System.exit(1);
        }
    }
    
    /**
     * Walks the frame-pointer chain of one thread over a copy of its stack and adds a StackFrame
     * for each frame found. The first frame comes from esp; after that each frame pointer
     * addresses a pair of words: the saved previous frame pointer, then the return address. The
     * file position is restored before returning, and any exception stops the walk while keeping
     * the frames already added.
     */
    private void analyseStack(GenericThread gt, Register ebpReg, Register esp)
    {
        // The mixed || and | still return when any of the three is null.
        if ((gt==null)||(ebpReg==null)|(esp==null)) return;
        int stacksize = gt.getStacksize();
        long stackAddress = gt.getStackstart();      
        // check that stack looks ok to render         
        if (ebpReg.value < stackAddress) return;
        
        long currentPos = 0L;
        try {
	            currentPos = getFilePointer();
	            // The whole stack is fetched once, so each word read below is an offset into this
	            // array.
	            byte [] memBytes = getMemoryBytes(stackAddress, stacksize);
	            boolean bFinished = false;
	            int offset = 0;
	            long retAddr = -1;
	            // The pointer size in bytes is the register width / 8, e.g. 32 / 8 = 4, so the
	            // first frame is recorded one word below esp.
	            long previous = (esp.value)-(ebpReg.size/8);
	            long newPrevious;
	            offset = (int)(esp.value-stackAddress);
	            // If esp lies below the stack start, retAddr stays -1 and the first frame is still
	            // added with it.
	            if (offset >=0) retAddr = readPtr(memBytes, offset);
                    gt.addNativeFrame(new StackFrame(previous, retAddr));
	            // e.g. stack start 0x1000, size 0x1000, esp 0x1F00, ebp 0x1F40: the first frame is
	            // (0x1EFC, word at offset 0xF00), and the walk then begins at offset 0xF40.
	            previous = ebpReg.value;
	            while (!bFinished)
	            {
	                offset = (int)(previous-stackAddress);
	                // A frame pointer outside the fetched stack ends the walk without adding a
	                // frame.
	                if ((offset<0)|(offset>stacksize))
	                {
	                	bFinished = true;
	                }
	                else 
	                {
	                    /* Sometimes the 2 word EBP, retaddr frame structure isn't intact.
	                     * So read previous, and if it is 0, invalid, or calculates outside 
	                     * current stack, assume end.  Add this frame and continue. 
	                     */
	                	newPrevious = readPtr(memBytes,offset);
	                    // Continuing the example, the saved frame pointer is the word at 0xF40 and
	                    // the return address the word at 0xF44.
	                    offset += ebpReg.size/8;         
	                    retAddr = readPtr(memBytes, offset);
	                    gt.addNativeFrame(new StackFrame(previous, retAddr));
	                    // The walk also ends after adding this frame when the current frame is
	                    // zero, the next one lies beyond the end of the stack, or the next one is
	                    // not above this one, as in a corrupt chain that would loop.
	                    if ( (  (previous==0) || ((newPrevious < stackAddress) && (newPrevious == 0) || (newPrevious > stackAddress+stacksize)) || (newPrevious <= previous) ) ) 
	                    {
	                    	bFinished = true;
	                    }
	                    // The requirement that each next frame lies above the current one makes
	                    // the walk move strictly upward, so it ends.
	                    previous = newPrevious;
	                }
	                
	            }
	            // Puts the file pointer back so processThreads reads the next thread record from
	            // the right place.
	            seek(currentPos);
	        }
	        catch (Exception e)
	        {
                    try { seek(currentPos); }
                    catch (IOException e2) {}
	        }
        }
    
        /**
         * Field names of the 32-bit thread context in the order createRegisters reads them; each
         * name takes one 4-byte value, so a name's position in the array fixes its place in the
         * context.
         */
        final private static String[] regNames = {
                "contextFlags",
                "dr0",
                "dr1",
                "dr2",
                "dr3",
                "dr6",
                "dr7",
                "80387ControlWord",
                "80387StatusWord",
                "80387TagWord",
                "80387ErrorOffset",
                "80387ErrorSelector",
                "80387DataOffset",
                "80387DataSelector",
                "80387R0",
                "80387R1",
                "80387R2",
                "80387R3",
                "80387R4",
                "80387R5",
                "80387R6",
                "80387R7",
                "80387R8",
                "80387R9",
                "80387R10",
                "80387R11",
                "80387R12",
                "80387R13",
                "80387R14",
                "80387R15",
                "80387R16",
                "80387R17",
                "80387R18",
                "80387R19",
                "Cr0NpxState",
                "SegGs",
                "SegFs",
                "SegEs",
                "SegDs",
                "edi",
                "esi",
                "ebx",
                "edx",
                "ecx",
                "eax",
                "ebp",
                "eip",
                "SegCs",
                "eFlags",
                "esp",
                "SegSs"};
                
        /**
         * Names for createRegisters64: slots 0-5 get 16-bit values, slot 6 gets a 32-bit value and
         * slots 7-22 get 64-bit values, matching the order of its reads.
         */
        final private static String[] regNames64 = {
                "SegCs",                  //USHORT  SegCs;
                "SegDs",                  //USHORT  SegDs;	
                "SegEs",                  //USHORT  SegEs;     
                "SegFS",                  //USHORT  SegFs;   
                "SegGs",                  //USHORT  SegGs;  
                "SegSS",                  //USHORT  SegSs;
                "EFlags",                 //ULONG32 EFlags;
                "Rax",                    //ULONG64 Rax;    
                "Rcx",                    //ULONG64 Rcx;         
                "Rdx",                    //ULONG64 Rdx;         
                "Rbx",                    //ULONG64 Rbx;         
                "Rsp",                    //ULONG64 Rsp;         
                "Rbp",                    //ULONG64 Rbp;         
                "Rsi",                    //ULONG64 Rsi;         
                "Rdi",                    //ULONG64 Rdi;         
                "R8" ,                    //ULONG64 R8;          
                "R9" ,                    //ULONG64 R9;          
                "R10",                    //ULONG64 R10;         
                "R11",                    //ULONG64 R11;         
                "R12",                    //ULONG64 R12;         
                "R13",                    //ULONG64 R13;         
                "R14",                    //ULONG64 R14;         
                "R15"                    //ULONG64 R15;
                };
                
        /**
         * Taken from the static arrays; regNamesCount bounds the read loop in createRegisters.
         */
        int regNames64Count = regNames64.length;
        int regNamesCount = regNames.length;
    
    /**
     * Reads one 32-bit value for each name in regNames from contextRva and attaches them to the
     * thread, then builds its native context from eip, esp and ebp.
     */
    private void createRegisters(GenericThread gt, long contextRva)
    {
        Register r;
        int i;
        long savedPosition = 0;

        try
        {
            // The position is saved and restored, also when the context cannot be read, so the
            // caller can go on reading the next thread record.
            savedPosition = getFilePointer();
            seek(contextRva);
            for (i=0; i < regNamesCount; i++)
            {
                // Every 32-bit register is swapped from little-endian, like the other int fields.
                r = new Register(regNames[i], 32, convertEndian(readInt()));
                gt.addRegister(r);
            }
            seek(savedPosition);
        }
        catch (IOException e)
        {
            // A context cut off by the end of the dump leaves the thread without a context.
            try { seek(savedPosition); }
            catch (IOException e2) {}
            // Returning here leaves gt.context unset, since the named registers below may be
            // missing.
            return;
        }
        
        // Create NativeThreadContext
        gt.context = new NativeThreadContext(32, 
                                0, 
                                gt.getNamedRegister("eip").getValue(), 
                                0, 
                                gt.getNamedRegister("esp").getValue(),
                                gt.getNamedRegister("ebp").getValue());
    }
    
    
    /**
     * Reads the segment registers, the flags and sixteen 64-bit registers from fixed offsets in a
     * 64-bit thread context, restoring the file pointer afterwards.
     */
    private void createRegisters64(GenericThread gt, long contextRva)
    {
        Register r;
        int i;
        long savedPosition = 0;

        try
        {
            savedPosition = getFilePointer();
            // Reading starts at contextRva + 56; six shorts (12 bytes) and one int (4 bytes) then
            // leave the pointer at contextRva + 72.
            seek(contextRva +56);
            for (i=0; i < 6; i++)
            {
                r = new Register(regNames64[i], 16, convertEndian(readShort()));
                gt.addRegister(r);
            }
            r = new Register(regNames64[6], 32, convertEndian(readInt()));
            gt.addRegister(r);
            
            // From contextRva + 72 plus 48 the 64-bit registers start at contextRva + 120, and
            // sixteen 8-byte reads end at contextRva + 248.
            seek(getFilePointer() + 48);                  // must be offset of ULONG 64 registers
            for (i=0; i < 16; i++)
            {
                r = new Register(regNames64[i+7], 64, readLongEx());
                gt.addRegister(r);
            }
            seek(savedPosition);
        }
        catch (IOException e)
        {
            // On a read error the registers added before the failure stay on the thread.
            try { seek(savedPosition); }
            catch (IOException e2) {}
        }
        
        // No native thread context for 64-bit threads
        gt.context=null; 
    }

    /**
     * Reads the start of the system info stream: architecture, level and revision as shorts, then
     * the processor count and OS type as single bytes.
     */
    private void processSystemInfo(int dirElement) {
        try
        {
            seek(minidumpDirectoryElements[dirElement].location);
            short processorArchitecture = convertEndian(readShort());
            short processorLevel        = convertEndian(readShort());
            short processorRevision     = convertEndian(readShort());
            byte bNumberOfProcessors  = readByte();
            
            // A single byte; it is stored without swapping since it has no byte order.
            processorCount = bNumberOfProcessors;
            
            byte operatingSystemType  = readByte();
        
        
            // The upper bound is length - 1 because of the +1 shift; e.g. 10 maps to slot 11
            // "IA32_ON_WIN64", while 11 or a negative value falls back to "unknown".
            if (processorArchitecture >= 0 && processorArchitecture < MinidumpConstants.PROCESSOR_ARCH_STRING.length-1)
            {
                processorType = MinidumpConstants.PROCESSOR_ARCH_STRING[processorArchitecture+1];
            }
            else
                processorType = MinidumpConstants.PROCESSOR_ARCH_STRING[0];
            
            // bIs32Bit starts as true and is cleared for the four architectures below;
            // processThreads reads it to choose between createRegisters and createRegisters64.
            bIs32Bit = true;
            if ( (MinidumpConstants.PROCESSOR_ARCHITECTURE_AMD64 == processorArchitecture) ||
                (MinidumpConstants.PROCESSOR_ARCHITECTURE_ALPHA64 == processorArchitecture) ||
                (MinidumpConstants.PROCESSOR_ARCHITECTURE_IA64 == processorArchitecture) ||
                (MinidumpConstants.PROCESSOR_ARCHITECTURE_IA32_ON_WIN64 == processorArchitecture) )
            {
                bIs32Bit = false;
            }
            
            
        }
        catch (IOException e)
        {
            System.err.println(" IOERROR in processSystemInfo");
            System.exit(1);
        }
    }
    
    /**
     * Reads the module list stream into minidumpModules, then registers every module with the
     * current process.
     */
    private void processModules(int dirElement) {
        try
        {
            seek(minidumpDirectoryElements[dirElement].location);
            numberOfModules = convertEndian(readInt());
            // 108 bytes per module record, checked after the count word.
            checkEntryCount(numberOfModules, 108);
            minidumpModules = new MinidumpModule[numberOfModules];
            
            for (int i=0; i<numberOfModules; i++)
            {
                minidumpModules[i] = new MinidumpModule();
                byte [] temp = new byte[8];
                read(temp);
                minidumpModules[i].baseOfImage = longFromBytes(temp,true);                // 64 bits
                minidumpModules[i].sizeOfImage                 = convertEndian(readInt());
                minidumpModules[i].checkSum                    = convertEndian(readInt());
                minidumpModules[i].timeDateStamp               = convertEndian(readInt());
                minidumpModules[i].moduleNameRva               = convertEndian(readInt());

                // getModuleName seeks to the name and back to the saved position, so the version
                // fields are read from the right place in the record.
                minidumpModules[i].moduleName = getModuleName(minidumpModules[i].moduleNameRva);
                minidumpModules[i].versionInfoDwSignature      = convertEndian(readInt());   
                minidumpModules[i].versionInfoDwStrucVersion   = convertEndian(readInt());
                minidumpModules[i].versionInfoDwFileVersionMS   = convertEndian(readInt());
                minidumpModules[i].versionInfoDwFileVersionLS   = convertEndian(readInt());
                minidumpModules[i].versionInfoDwProductVersionMS   = convertEndian(readInt());
                minidumpModules[i].versionInfoDwProductVersionLS   = convertEndian(readInt());
                minidumpModules[i].versionInfoDwFileFlagsMask  = convertEndian(readInt());
                minidumpModules[i].versionInfoDwFileFlags      = convertEndian(readInt());
                minidumpModules[i].versionInfoDwFileOS         = convertEndian(readInt());
                minidumpModules[i].versionInfoDwFileType       = convertEndian(readInt());
                minidumpModules[i].versionInfoDwFileSubtype    = convertEndian(readInt());
                minidumpModules[i].versionInfoDwFileDateMS     = convertEndian(readInt());
                minidumpModules[i].versionInfoDwFileDateLS     = convertEndian(readInt());
                minidumpModules[i].cvRecordDataSize            = convertEndian(readInt());
                minidumpModules[i].cvRecordDataRva             = convertEndian(readInt());
                minidumpModules[i].miscRecordDataSize          = convertEndian(readInt());
                minidumpModules[i].miscRecordDataRva           = convertEndian(readInt());
                // skip the two reserved 64 bit fields
                read(temp);
                read(temp);
                
            }       
        }
        catch (IOException e)
        {
            System.err.println(" IOERROR in processModules");
            System.exit(1);
        }
        // Runs after the whole list is read; a read error exits in the catch above, so this loop
        // never sees a partly filled array.
        J9AddressSpace as = getAddressSpace(getCurrentAS());
        J9Process proc = as.getProcess(as.getCurrentProcess());
        for (int i=0; i < numberOfModules; i++)
        {
            // Each module is passed with the total count and its index, name, base address and
            // image size.
            proc.addModule(numberOfModules, i, minidumpModules[i].moduleName, minidumpModules[i].baseOfImage, minidumpModules[i].sizeOfImage);
        }   
    }
    
    /**
     * Reads the user-dump region table and merges regions that are adjacent in memory into
     * MemoryRange entries that map addresses to file offsets.
     */
    private void processUdMemory(UserdumpHeader udh) {
       long baseAddress = 0;
       int regionSize = 0;

       try
       {
           seek(udh.regionOffset);
           // Each region entry is seven ints, 28 bytes.
           checkEntryCount(udh.regionCount, 28);
           // Sized for the worst case of no merging; reformMemoryRanges trims it to the merged
           // count.
           memoryRanges = new MemoryRange[udh.regionCount];
           
           boolean newRangeRqd = true; 
           int j=0;
           for (int i=0; i<udh.regionCount; i++)
           {
               // Only the first and fourth ints are kept, as base address and size; the other five
               // are read to advance through the entry.
               baseAddress = convertEndian(readInt());
               convertEndian(readInt());
               convertEndian(readInt());
               regionSize  = convertEndian(readInt());
               convertEndian(readInt());
               convertEndian(readInt());
               convertEndian(readInt());
               // Adjacent memory runs? Combine into one memory range.  Keeps memory ranges to a manageable number.
               
               if (newRangeRqd) memoryRanges[j] = new MemoryRange();
                newRangeRqd=false;
                // Region data is assumed to lie back to back from dataOffset, so a merged range's
                // file offset is the previous range's offset plus its size. E.g. with dataOffset
                // 0x400, regions (0x10000, 0x1000), (0x11000, 0x2000) and (0x20000, 0x1000) give a
                // range at 0x10000 of size 0x3000 at file offset 0x400, and one at 0x20000 of size
                // 0x1000 at 0x3400.
                if (j==0) // First run
                {
                    memoryRanges[j].setVaddr(baseAddress);
                    memoryRanges[j].setFileoffset(udh.dataOffset);                                                           
                    memoryRanges[j].setSize( regionSize);
                    j++;
                    newRangeRqd=true;
                }                  
                else                                                                               
                    if ((j != 0) && ((memoryRanges[j-1].getVaddr()+memoryRanges[j-1].getSize()) == baseAddress) ) // part of current range
                {
                    // Merging leaves slot j holding an unused MemoryRange; newRangeRqd is false,
                    // so the next new range reuses that object instead of allocating.
                    memoryRanges[j-1].setSize( memoryRanges[j-1].getSize()+  regionSize);
                }                                                                                         
                else                                                                                  // need new range
                {
                    memoryRanges[j].setFileoffset( memoryRanges[j-1].getFileoffset() + memoryRanges[j-1].getSize() );
                    memoryRanges[j].setVaddr( baseAddress );
                    memoryRanges[j].setSize( regionSize);
                    j++;
                    newRangeRqd=true;
                }                         
           }
            numberOfMemoryRanges = j;	
           				       
          	// Drops the unused tail, and any preallocated object in it, so the array length equals
          	// numberOfMemoryRanges.
          	memoryRanges = reformMemoryRanges(memoryRanges, (int)numberOfMemoryRanges);
           
           if (verbose)
           {
               System.err.println("True number of memory sections = "+numberOfMemoryRanges);
               for (int i=0; i < numberOfMemoryRanges; i++)
               {
                   System.err.println("Memory: 0x"+Long.toHexString(memoryRanges[i].getVaddr())+"  \tlength: "+memoryRanges[i].getSize()+" bytes    \toffsetInFile: 0x"+Long.toHexString(memoryRanges[i].getFileoffset()));
               }
           }
       }
       catch (IOException e)
       {
           // A read error here ends the JVM.
           System.err.println(" IOERROR in processUdMemory");
           System.exit(1);
       }
    }
    
    /**
     * Reads the memory64 stream: a 16-byte header holding the descriptor count and baseRva, then
     * 16-byte (start, size) descriptors whose data lies back to back from baseRva.
     */
    private void processMemory64(int dirElement)
    {
        try
        {    
        	seek(minidumpDirectoryElements[dirElement].location);
        	
        	byte [] temp = new byte[8];
            read(temp);
            numberOfMemoryRanges = longFromBytes(temp,true);
            read(temp);
        	baseRva = longFromBytes(temp,true);
        	
        	// The check runs after the 16-byte header, with 16 bytes per descriptor, and keeps the
        	// int cast below valid.
        	checkEntryCount(numberOfMemoryRanges, 16);
        	memoryRanges = new MemoryRange[(int)numberOfMemoryRanges];
            long size = 0;
            long start = 0;
            int j=0;
            boolean newRangeRqd = true; 
            
            for (int i=0; i<numberOfMemoryRanges; i++)
            {
            	if (newRangeRqd) memoryRanges[j] = new MemoryRange();
                newRangeRqd=false;
            	read(temp);
                start = longFromBytes(temp,true);                    // 64 bits
                read(temp);
                size = longFromBytes(temp,true);                    // 64 bits
                // Same merge as processUdMemory; e.g. baseRva 0x2000 with descriptors (0x7000,
                // 0x1000) and (0x8000, 0x1000) becomes one range at 0x7000 of size 0x2000 read
                // from file offset 0x2000.
                if (j==0) // First run
                {
                    memoryRanges[j].setVaddr(start);
                    memoryRanges[j].setFileoffset(baseRva);                                                           
                    memoryRanges[j].setSize( size);
                    j++;
                    newRangeRqd=true;
                }                  
                else                                                                               
                    if ((j != 0) && ((memoryRanges[j-1].getVaddr()+memoryRanges[j-1].getSize()) == start) ) // part of current range
                {
                    memoryRanges[j-1].setSize( memoryRanges[j-1].getSize()+  size);
                }                                                                                         
                else                                                                                  // need new range
                {
                    // A gap in addresses starts a new range whose data follows the previous
                    // range's data in the file.
                    memoryRanges[j].setFileoffset( memoryRanges[j-1].getFileoffset() + memoryRanges[j-1].getSize() );
                    memoryRanges[j].setVaddr( start );
                    memoryRanges[j].setSize( size);
                    j++;
                    newRangeRqd=true;
                }
            }
            numberOfMemoryRanges = j;       
                       
            memoryRanges = reformMemoryRanges(memoryRanges, (int)numberOfMemoryRanges);
            
            if (verbose)
            {
                System.err.println("True number of memory sections = "+numberOfMemoryRanges);
		        for (int i=0; i < numberOfMemoryRanges; i++)
		        {
		        	System.err.println("Memory: 0x"+Long.toHexString(memoryRanges[i].getVaddr())+"  \tlength: "+memoryRanges[i].getSize()+" bytes    \toffsetInFile: 0x"+Long.toHexString(memoryRanges[i].getFileoffset()));
		        }
            }
        }
        catch (IOException e)
        {
            System.err.println(" IOERROR in processMemory64");
            System.exit(1);
        }
    }
    
    /**
     * Returns a new array holding the first count entries of inArray; count must not exceed
     * inArray.length.
     */
    private MemoryRange[] reformMemoryRanges(MemoryRange[] inArray, int count) {
    	MemoryRange[] retArray = new MemoryRange[count];
    	for (int i=0; i < count; i++) {
    		retArray[i] = inArray[i];
    	}
    	return retArray;
    }
    
    /**
     * Builds a string of the bytes up to the first zero or the end of the array; a zero first byte
     * gives "", and null gives "bad string".
     */
    public static String getStringFromBytes(byte[] bytes)
    {
        int i=0;
        StringBuffer buffer = new StringBuffer();
        
        if (bytes==null) {
            return "bad string";        }
       
        while ((i<bytes.length) && (bytes[i]!=0) && (bytes[0]!=0))
        {
            // A byte is sign-extended to char, so bytes 0x80 to 0xFF become chars U+FF80 to
            // U+FFFF.
            buffer.append((char)bytes[i]);
            i++;
        }
        return buffer.toString();
    }

    /**
     * The merged ranges of the most recently parsed dump, shared through a static field; null
     * until a memory stream has been processed.
     */
    protected MemoryRange[] getRawMemoryRanges()
    {
        return memoryRanges;
    }
    
    /**
     * Reads a length-prefixed UTF-16LE name at position and returns it; the file pointer is
     * restored on success.
     */
    private String getModuleName(int position) {
        String retString = "????";
        long currentPos=0L;
        try
        {
        	currentPos=getFilePointer();
        	seek(position);
        	int length = convertEndian(readInt());
        	// The length is a byte count; zero, negative or values of 512 or more are replaced by
        	// 512.
        	if ((length >= 512) | (length <= 0)) length = 512;
        	byte[] nameWide = new byte[length];
        	byte[] nameThin = new byte[length/2];
        	read(nameWide);
        	int i;
        	// Keeps the low byte of each UTF-16LE unit, e.g. bytes 6B 00 65 00 give "ke";
        	// characters above U+00FF lose their high byte, and an odd length drops the last byte.
        	for (i=0; i<length/2; i++) {
        		nameThin[i] = nameWide[2*i];
        	}
        	retString = new String(nameThin);
        	seek(currentPos);                      	
        } catch (IOException e) {
        	// On failure "????" is returned and the file pointer is not moved back.
        	System.err.println("IOError in getModuleName");
        }
     return retString;
    }
    
    protected final static short convertEndian(short in)
    {
        // Masking first stops sign extension from leaking into the high bits; e.g. 0x1234 gives
        // high 0x123400 plus low 0x12, which the short cast cuts to 0x3412.
        int in1 = in & 0xffff;
        int high = in1 << 8;
        int low = in1 >>> 8;
        
        return (short)(high+low);
    }

    protected final static int convertEndian(int in)
    {
        // Reverses all four bytes; e.g. 0x11223344 gives 0x44 << 24, 0x33 << 16, 0x22 << 8 and
        // 0x11, so 0x44332211.
        return  (in) >>> 24 | (in) << 24 |(in) << 8 & 0xff0000 | (in) >> 8 & 0xff00;
    }
    
    /**
     * This method converts an 8 byte array into a long value.
     * Without flipping, the first byte (b[0]) is taken as the MSB;
     * with flipping, it is taken as the LSB.
     * @param b 8 byte array to be converted to a Long.
     * @param flip boolean indicating whether the byte order
     * should be reversed before conversion.
     * @return A long (64 bit value) derived from the byte array.
     */
     
    public static long longFromBytes(byte[] b, boolean flip) {
      long retLong = 0L;       
      // Any array that is not exactly 8 bytes yields 0 after a message, rather than an exception.
      if (b.length != 8) {
        System.err.println("Invalid use of longFromBytes - 0 returned");
        return retLong;
      }
      byte[] flippedBytes = {b[0], b[1], b[2], b[3], b[4], b[5], b[6], b[7]};
      if (flip) {
          flippedBytes[0] = b[7];
          flippedBytes[1] = b[6];
          flippedBytes[2] = b[5];
          flippedBytes[3] = b[4];
          flippedBytes[4] = b[3];
          flippedBytes[5] = b[2];
          flippedBytes[6] = b[1];
          flippedBytes[7] = b[0];          
      }
      for (int i=0; i<8; i++) {
        retLong = retLong << 8;
        // A negative byte stands for an unsigned value 256 higher; e.g. 0xFF is -1, and -1 + 256
        // adds 255.
        if (flippedBytes[i] < 0)
        {
            retLong = (retLong + flippedBytes[i]) + 256L;
        }
        else
        {
            retLong += flippedBytes[i];
        }
      }       
      return retLong;
    }
    
    /**
     * Reads the process command line through the pointers at the PEB offsets; any failed lookup or
     * read leaves the fallback text.
     */
    private String findCommandLine() {
        String retString = "!!! Cannot establish Command Line !!!";
        short length;
        
        try
        {
            long infoBlockAddr = readPtr(PEBADDRESS+INFOBLOCKADDRESSOFFSET);
            // readPtr reports failure as -1 and seekToMemoryAddress as 0; either stops the lookup.
            if ((-1 != infoBlockAddr) && (0 != seekToMemoryAddress(infoBlockAddr + COMMANDLINELENGTHADDRESSOFFSET)) )
            {
                // length is a byte count of UTF-16 text; maximumLength is read only to step past
                // it to the next field.
                length = readShortEx(); 
                short maximumLength = readShortEx();
                // Capping at 1024 bytes limits the result to 512 characters; a negative short
                // fails the > 0 test and also leaves the fallback.
                if (length > 1024) length = 1024;
                if (length > 0)
                {
                    long commandLineAddr = readPtr(infoBlockAddr + COMMANDLINEADDRESSOFFSET);
                    if ((-1 != commandLineAddr) && (0 != seekToMemoryAddress(commandLineAddr)))  
                    {
                        // Two bytes per character, e.g. a length of 40 gives 20 characters; each
                        // readShort is swapped to get the little-endian code unit.
                        char[] cmdLine = new char[length/2];
                        for (int i=0; i < length/2; i++)
                        {
                            cmdLine[i] = (char)convertEndian(readShort());
                        }
                        retString = new String(cmdLine);
                        return retString;
                    }
                }
            }
        }  catch (IOException e) {}
           
       return retString;
    }

    public static Vector findDebugFiles(String execNameOverRide, Dump core, boolean createModules)
    {
    	int i;

    	// The list is built once for each parsed dump and returned on every later call. If it is
    	// built before any modules are parsed, the cached list stays empty.
    	if (debugFiles != null) return debugFiles;
    	
    	debugFiles = new Vector();

    	for (i = 0;i < numberOfModules; i++)
        {
            // Names come from getModuleName, so an unreadable name appears as "????".
            String moduleName = minidumpModules[i].moduleName;
            debugFiles.add(moduleName);
        }
        
        return debugFiles;
    }

    /*
     * Parses the given dump file with verbose output
     */     
     public static void main(String[] args) {
 	    // Exactly one argument, the dump path, is accepted.
 	    if (args.length != 1) {
 	        System.err.println("\nUsage: java WinDump filename\n"); 
 	        System.exit(1); 
 	    }
 	    // Set before construction, so header and stream parsing produce their trace output.
 	    verbose = true;
 	    try {
 	    	new Windump(args[0]);
 	    } catch (FileNotFoundException e) {
 	    	System.err.println("\n File \""+args[0]+"\" not found.");
 	    	System.exit(1);
 	    }
    }
     
     /**
      * Returns bit flags describing fileName: 0x01 if it exists, 0x02 if it can be opened for
      * reading and 0x04 if it starts with "MDMP". A failed step returns at once, so the later bits
      * stay clear; e.g. a readable user dump gives 0x03.
      */
     public static int dumpStat(String fileName) {
         byte[] signatureBytes = new byte[4];
         int returnVal = 0;
         // first check whether the file exists
         if (new File(fileName).exists()) {
             returnVal |= 0x01;
         } else {
             return returnVal;
         }
         
         // then check whether we can open the file
         RandomAccessFile raf = null;
         try {
			raf = new RandomAccessFile(fileName, "r");
			returnVal |= 0x02;
		} catch (FileNotFoundException e) {
			return returnVal;
		}
		
		// file is readable, check whether it is a WinDump (minidump)
         try {
			raf.seek(0);
			// A file shorter than four bytes leaves zero bytes in the buffer, so the signature
			// does not match.
			raf.read(signatureBytes);
 		    String s = new String(signatureBytes);
 		    if (s.toUpperCase().equals("MDMP")) { 
 		    	returnVal |= 0x04;
 		    }
		} catch (IOException e) {
			return returnVal;
		} finally {
			// The file is closed whether or not the signature read succeeded.
			try {
				raf.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return returnVal;
     }

}
