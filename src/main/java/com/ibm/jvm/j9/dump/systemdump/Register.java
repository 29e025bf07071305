package com.ibm.jvm.j9.dump.systemdump;

/**
 * A named register of a thread; size is in bits.
 */
public class Register
{
    String name;
    int size;
    long value;

    public Register(String name, int size, long value)
    {
        this.name = name;
        this.size = size;
        this.value = value;
    }

    public long getValue()
    {
        return value;
    }
}
