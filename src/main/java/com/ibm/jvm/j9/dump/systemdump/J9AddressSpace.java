package com.ibm.jvm.j9.dump.systemdump;

import java.util.Vector;

/**
 * An address space of a dump and the processes in it.
 */
public class J9AddressSpace
{
    String name;
    Dump dump;
    int id;
    Vector processes = new Vector();

    public J9AddressSpace(String name, Dump dump, int id)
    {
        this.name = name;
        this.dump = dump;
        this.id = id;
    }

    public void addProcess(J9Process process)
    {
        processes.add(process);
    }

    public J9Process getProcess(int index)
    {
        return (J9Process)processes.get(index);
    }

    /*
     * The address space holds one process, at index 0.
     */
    public int getCurrentProcess()
    {
        return 0;
    }
}
