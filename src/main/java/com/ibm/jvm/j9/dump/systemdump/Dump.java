package com.ibm.jvm.j9.dump.systemdump;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A dump file and the address spaces read from it. The plain reads follow the file's byte order
 * (big-endian, as java.io.DataInput); the Ex reads and the pointer reads follow the dump's own
 * byte order, bIsLittleEndian.
 */
public abstract class Dump
{
    FlatDumpFile file;
    boolean bIsLittleEndian;
    boolean bIs32Bit = true;
    J9AddressSpace[] addressSpaces;
    long dumpTime;
    int processorCount;
    String processorType;
    int systemType;

    public Dump(FlatDumpFile file)
    {
        this.file = file;
    }

    /**
     * The memory ranges of the dump: where each run of process memory lies in the file.
     */
    protected abstract MemoryRange[] getRawMemoryRanges();

    public void setSystemType(int systemType)
    {
        this.systemType = systemType;
    }

    public J9AddressSpace getAddressSpace(int index)
    {
        return addressSpaces[index];
    }

    /*
     * A dump holds one address space, at index 0.
     */
    public int getCurrentAS()
    {
        return 0;
    }

    public int read(byte[] bytes) throws IOException
    {
        return file.read(bytes);
    }

    public byte readByte() throws IOException
    {
        return file.readByte();
    }

    public short readShort() throws IOException
    {
        return file.readShort();
    }

    public int readInt() throws IOException
    {
        return file.readInt();
    }

    public short readShortEx() throws IOException
    {
        short value = file.readShort();
        return bIsLittleEndian ? Short.reverseBytes(value) : value;
    }

    public long readLongEx() throws IOException
    {
        long value = file.readLong();
        return bIsLittleEndian ? Long.reverseBytes(value) : value;
    }

    public void seek(long position) throws IOException
    {
        file.seek(position);
    }

    public long getFilePointer() throws IOException
    {
        return file.getFilePointer();
    }

    /**
     * Seeks to the byte of the file that holds the virtual address.
     * @return its file offset, or 0 where no memory range holds the address.
     */
    public long seekToMemoryAddress(long address) throws IOException
    {
        MemoryRange[] ranges = getRawMemoryRanges();
        if (ranges == null) return 0;
        for (int i=0; i < ranges.length; i++)
        {
            long offsetInRange = address - ranges[i].getVaddr();
            if (offsetInRange >= 0 && offsetInRange < ranges[i].getSize())
            {
                long fileOffset = ranges[i].getFileoffset() + offsetInRange;
                seek(fileOffset);
                return fileOffset;
            }
        }
        return 0;
    }

    /**
     * @return size bytes of process memory from address.
     */
    public byte[] getMemoryBytes(long address, int size) throws IOException
    {
        if (0 == seekToMemoryAddress(address))
        {
            throw new IOException("Address not in dump: 0x" + Long.toHexString(address));
        }
        byte[] bytes = new byte[size];
        file.readFully(bytes);
        return bytes;
    }

    /**
     * @return the pointer stored at address, or -1 where the address is not in the dump.
     */
    public long readPtr(long address) throws IOException
    {
        if (0 == seekToMemoryAddress(address)) return -1;
        byte[] bytes = new byte[bIs32Bit ? 4 : 8];
        file.readFully(bytes);
        return readPtr(bytes, 0);
    }

    /**
     * @return the pointer at offset in bytes, 4 bytes wide while bIs32Bit and 8 otherwise, in the
     * dump's byte order.
     */
    public long readPtr(byte[] bytes, int offset)
    {
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(bIsLittleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        return bIs32Bit ? buffer.getInt(offset) & 0xffffffffL : buffer.getLong(offset);
    }
}
