package com.dravivik.util.serializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Each call opens a new object stream, so every object carries its own stream header. Each write
 * therefore pairs with exactly one readObject call.
 */
public class SerializerV1 implements Serializer
{
    public SerializerV1() throws IOException
    {
    }

    /**
     * Writes an object to a stream.
     * @param obj The object to be written.
     * @param out The stream whereon the object will be written.
     * @throws IOException
     */
    @Override
    public void writeObject(Object obj, OutputStream out) throws IOException
    {
        ObjectOutputStream oos = new ObjectOutputStream(out);
        oos.writeObject(obj);
        // Flush rather than close: the object stream buffers internally, and closing it would also
        // close the caller's stream.
        oos.flush();
    }

    /**
     * Reads an object from a stream.
     * @param in The stream where to read the object from.
     * @return The object from the supplied stream.
     * @throws IOException
     * @throws ClassNotFoundException
     */
    @Override
    public Object readObject(InputStream in) throws IOException, ClassNotFoundException
    {
        ObjectInputStream ois = new ObjectInputStream(in);
        return ois.readObject();
    }
}
