package com.dravivik.util.serializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Provides the interface that must be implemented for object serialization.
 * @see SerializerV1
 * @see SerializerV2
 */
public interface Serializer
{
    /**
     * Writes an object to a stream.
     * @param obj The object to be written.
     * @param out The stream whereon the object will be written.
     * @throws IOException
     */
    void writeObject(Object obj, OutputStream out) throws IOException;
    
    /**
     * Reads an object from a stream.
     * @param in The stream where to read the object from.
     * @return The object from the supplied stream.
     * @throws IOException
     * @throws ClassNotFoundException
     */
    Object readObject(InputStream in) throws IOException, ClassNotFoundException;
}
