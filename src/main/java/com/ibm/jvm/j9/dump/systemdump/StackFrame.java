package com.ibm.jvm.j9.dump.systemdump;

/**
 * A native stack frame: the frame's address and its return address.
 */
public class StackFrame
{
    long address;
    long returnAddress;

    public StackFrame(long address, long returnAddress)
    {
        this.address = address;
        this.returnAddress = returnAddress;
    }
}
