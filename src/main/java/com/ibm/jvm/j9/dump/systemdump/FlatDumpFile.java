package com.ibm.jvm.j9.dump.systemdump;

import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

/**
 * The dump file, opened for reading.
 */
public class FlatDumpFile extends RandomAccessFile
{
    public FlatDumpFile(String filename) throws FileNotFoundException
    {
        super(filename, "r");
    }
}
