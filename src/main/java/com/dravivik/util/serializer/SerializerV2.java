/*
 * Serializes objects with Java object serialization, but keeps one object output stream and one
 * object input stream for the life of the instance instead of building new ones per call. Each
 * call points a swappable delegate (OutStream or InStream) at the caller's stream, runs the object
 * stream over it, then clears the delegate. Stream headers are suppressed in both directions, so
 * the bytes of one object carry no header and are meant to be read back by the reading side of a
 * SerializerV2. Because the object streams persist across calls, the reset sent before each write
 * keeps the reader's handle table in step with the writer's.
 */
package com.dravivik.util.serializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;

public class SerializerV2 implements Serializer
{
    /////////////////////////////////////////////////////////////////////////
    // Fields                                                              //
    /////////////////////////////////////////////////////////////////////////

    /**
     * The delegate output stream to supply.
     */
    protected final OutStream os = new OutStream();
    
    /**
     * The delegate object output stream;
     */
    protected final ObjOutStream oos;

    /**
     * The delegate input stream for supply.
     */
    protected final InStream is;
    
    /**
     * The delegate object input stream.
     */
    protected final ObjInStream ois;

    /////////////////////////////////////////////////////////////////////////
    // Constructors                                                        //
    /////////////////////////////////////////////////////////////////////////

    public SerializerV2() throws IOException
    {
        // The os field initializer has already run at this point, so the object stream wraps a
        // non-null delegate; its header write is suppressed, and the delegate has no target yet
        // anyway.
        this.oos = new ObjOutStream(this.os);
        this.is = new InStream();
        // Building the input side consumes no bytes, since readStreamHeader is empty and the
        // delegate has no stream yet.
        this.ois = new ObjInStream(this.is);
    }

    /////////////////////////////////////////////////////////////////////////
    // Public Methods                                                      //
    /////////////////////////////////////////////////////////////////////////

    /**
     * Writes an object to a stream.
     * @param obj The object to be written.
     * @param out The stream whereon the object will be written.
     * @throws IOException
     */
    @Override
    public void writeObject(Object obj, OutputStream out) throws IOException
    {
        try
        {
            // The target is set only for the duration of this call; the finally block clears it
            // even when serialization throws.
            this.os.stream = out;
            // each object starts with a reset, so that the reader drops the handles of the objects read before
            this.oos.reset();
            this.oos.writeObject(obj);
            // Flushing pushes any bytes the object stream still buffers into the caller's stream.
            // Without it, those bytes would reach the next call's stream, or be dropped once the
            // target is cleared.
            this.oos.flush();
        }
        finally
        {
            this.os.stream = null;
        }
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
        try
        {
            // The same object input stream is reused, so the handles it recorded on earlier calls
            // stay in its table until the reset marker written at the start of each object clears
            // them.
            this.is.stream = in;
            return this.ois.readObject();
        }
        finally
        {
            // Clearing the source makes any later read outside a call see end of stream rather
            // than the caller's data.
            this.is.stream = null;
        }
    }
    
    /////////////////////////////////////////////////////////////////////////
    // Inner Classes                                                       //
    /////////////////////////////////////////////////////////////////////////

    protected class ObjOutStream extends ObjectOutputStream
    {
        /////////////////////////////////////////////////////////////////////
        // Constructors                                                    //
        /////////////////////////////////////////////////////////////////////
        
        public ObjOutStream(OutputStream out) throws IOException
        {
            super(out);
        }
        
        /////////////////////////////////////////////////////////////////////
        // Overrides                                                       //
        /////////////////////////////////////////////////////////////////////
        
        @Override
        protected void writeStreamHeader() throws IOException
        {
        }
    }

    /**
     * Input side whose construction and header check read nothing, matching the header-less bytes
     * produced by ObjOutStream.
     */
    protected class ObjInStream extends ObjectInputStream
    {
        /////////////////////////////////////////////////////////////////////
        // Constructors                                                    //
        /////////////////////////////////////////////////////////////////////
        
        public ObjInStream(InputStream in) throws IOException
        {
            super(in);
        }

        ///////////////////////////////////////////////////////////////////////
        // Overrides                                                         //
        ///////////////////////////////////////////////////////////////////////

        @Override
        protected void readStreamHeader() throws IOException, StreamCorruptedException
        {
        }
    }

    /**
     * Forwarding output stream whose target is swapped in and out by writeObject.
     */
    protected class OutStream extends OutputStream
    {
        /////////////////////////////////////////////////////////////////////
        // Fields                                                          //
        /////////////////////////////////////////////////////////////////////
        
        protected OutputStream stream;

        /////////////////////////////////////////////////////////////////////
        // Overrides                                                       //
        /////////////////////////////////////////////////////////////////////
        
        @Override
        public void write(byte[] b, int off, int len) throws IOException
        {
            // While no target is set, for example when the object stream is built or after a call
            // ends, written bytes are silently discarded.
            if(this.stream != null)
                this.stream.write(b, off, len);
        }

        @Override
        public void write(int b) throws IOException
        {
            if(this.stream != null)
                this.stream.write(b);
        }
    }

    /**
     * Forwarding input stream whose source is swapped in and out by readObject.
     */
    protected class InStream extends InputStream
    {
        /////////////////////////////////////////////////////////////////////
        // Fields                                                          //
        /////////////////////////////////////////////////////////////////////
        
        protected InputStream stream;

        /////////////////////////////////////////////////////////////////////
        // Overrides                                                       //
        /////////////////////////////////////////////////////////////////////

        @Override
        public int read(byte[] b, int off, int len) throws IOException
        {
            // With no source set, reads report end of stream with -1 instead of failing on a null
            // stream.
            if(this.stream == null)
                return -1;
            else
                return this.stream.read(b, off, len);
        }

        @Override
        public int read() throws IOException
        {
            if(this.stream == null)
                return -1;
            else
                return this.stream.read();
        }
    }
}
