/*
 * Declares writing longs one at a time, from an array slice, or by copying a count of them from a
 * data stream.
 */
package com.dravivik.util.buffer;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A sink of long values.
 */
public interface LongOutput {
    public void write(long value) throws IOException;

    public void write(long[] value, int off, int len) throws IOException;

    public void write(DataInputStream in, int count) throws IOException;
}
