/*
 * Declares reading ints one at a time or copying a count of them to a data stream.
 */
package com.dravivik.util.buffer;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A source of int values.
 */
public interface IntInput {
    public int read() throws IOException;

    public void read(DataOutputStream out, int count) throws IOException;
}
