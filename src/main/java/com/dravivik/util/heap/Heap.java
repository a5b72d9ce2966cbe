package com.dravivik.util.heap;

import java.io.IOException;

/**
 * Storage that allocates blocks of bytes.
 */
public interface Heap {
    public Block allocate(int bytes) throws IOException;
}
