/*
 * Declares reading longs one at a time or copying a count of them to a data stream.
 */
package com.dravivik.util.buffer;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A source of long values.
 */
public interface LongInput {
    public long read() throws IOException;

    public void read(DataOutputStream out, int count) throws IOException;
}
