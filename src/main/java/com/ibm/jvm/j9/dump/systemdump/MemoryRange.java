package com.ibm.jvm.j9.dump.systemdump;

/**
 * A run of process memory: its virtual address, its offset in the dump file and its size.
 */
public class MemoryRange
{
    long vaddr;
    long fileoffset;
    long size;

    public long getVaddr()
    {
        return vaddr;
    }

    public void setVaddr(long vaddr)
    {
        this.vaddr = vaddr;
    }

    public long getFileoffset()
    {
        return fileoffset;
    }

    public void setFileoffset(long fileoffset)
    {
        this.fileoffset = fileoffset;
    }

    public long getSize()
    {
        return size;
    }

    public void setSize(long size)
    {
        this.size = size;
    }
}
