/*
 * Holds a dump's process: its name, id, command line, its threads in the order they were added,
 * and its modules as three parallel arrays that share one index.
 */
package com.ibm.jvm.j9.dump.systemdump;

import java.util.Vector;

/**
 * A process of a dump: its command line, threads and modules.
 */
public class J9Process
{
    String name;
    int id;
    String cmdLine;
    Vector threads = new Vector();
    String[] moduleNames;
    long[] moduleBases;
    int[] moduleSizes;

    public J9Process(String name, int id)
    {
        this.name = name;
        this.id = id;
    }

    public void setCmdLine(String cmdLine)
    {
        this.cmdLine = cmdLine;
    }

    public void addThread(GenericThread thread)
    {
        threads.add(thread);
    }

    /**
     * Adds module index of count modules.
     */
    public void addModule(int count, int index, String name, long base, int size)
    {
        // The arrays are made on the first call and made again whenever count changes, which drops
        // every earlier module; index must be below count.
        if ((moduleNames == null) || (moduleNames.length != count))
        {
            moduleNames = new String[count];
            moduleBases = new long[count];
            moduleSizes = new int[count];
        }
        moduleNames[index] = name;
        moduleBases[index] = base;
        moduleSizes[index] = size;
    }
}
