package com.ibm.jvm.j9.dump.systemdump;

/**
 * The context of a native thread: its word size in bits, its instruction, stack and frame
 * pointers, and two values that Windump hands as 0.
 */
public class NativeThreadContext
{
    int size;
    long unused1;
    long ip;
    long unused2;
    long sp;
    long bp;

    public NativeThreadContext(int size, long unused1, long ip, long unused2, long sp, long bp)
    {
        this.size = size;
        this.unused1 = unused1;
        this.ip = ip;
        this.unused2 = unused2;
        this.sp = sp;
        this.bp = bp;
    }
}
