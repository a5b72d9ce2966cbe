package com.dravivik.util.heap;

import java.io.IOException;

/**
 * A block of bytes allocated by a heap.
 */
public interface Block {
    public void read(int offset, byte[] dst, int off, int len) throws IOException;

    public void write(int offset, byte[] src, int off, int len) throws IOException;
}
