package com.ibm.jvm.j9.dump.systemdump;

import java.util.Vector;

/**
 * A thread of a process: its stack, registers, thread context and native stack frames.
 */
public class GenericThread
{
    String id;
    long stackStart;
    int stackSize;
    int stackRva;
    Vector registers = new Vector();
    Vector nativeFrames = new Vector();
    NativeThreadContext context;

    public GenericThread(String id, long stackStart, int stackSize, int stackRva)
    {
        this.id = id;
        this.stackStart = stackStart;
        this.stackSize = stackSize;
        this.stackRva = stackRva;
    }

    public void addRegister(Register register)
    {
        registers.add(register);
    }

    /**
     * @return the register of that name, or null where the thread has none.
     */
    public Register getNamedRegister(String name)
    {
        for (int i=0; i < registers.size(); i++)
        {
            Register r = (Register)registers.get(i);
            if (r.name.equals(name)) return r;
        }
        return null;
    }

    public long getStackstart()
    {
        return stackStart;
    }

    public int getStacksize()
    {
        return stackSize;
    }

    public void addNativeFrame(StackFrame frame)
    {
        nativeFrames.add(frame);
    }
}
