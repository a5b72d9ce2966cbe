/*
 * Abstract base for maps that turn keys and values into bytes through two Serializers and rebuild
 * them from byte slices. One Bais and one Baos per instance serve all four helpers, so each helper
 * call must finish before the next starts. Serializer exceptions come out wrapped in
 * LargeRuntimeException.
 */
package com.dravivik.util.large;

import com.dravivik.util.serializer.Serializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.AbstractMap;

public abstract class SerializedLargeMap extends AbstractMap implements LargeMap {
    /**
     * Gives Bais a non-null empty buffer until reset points it at real data.
     */
    private static final byte[] EMPTY_ARRAY = new byte[0];

    protected final transient Serializer keySerializer, valueSerializer;

    protected final transient Bais bais;
    protected final transient Baos baos;

    /**
     * A null serializer raises NullPointerException naming the argument.
     */
    public SerializedLargeMap(Serializer keySerializer, Serializer valueSerializer) {
        if (keySerializer == null)
            throw new NullPointerException("keySerializer");
        this.keySerializer = keySerializer;
        if (valueSerializer == null)
            throw new NullPointerException("valueSerializer");
        this.valueSerializer = valueSerializer;

        bais = new Bais();
        baos = new Baos();
    }

    protected class Baos extends ByteArrayOutputStream {
        public Baos() {
        }

        public Baos(int size) {
            super(size);
        }
    }

    /**
     * Instances of this class should be explicitly detached from buf
     */
    protected class Bais extends ByteArrayInputStream {
        public Bais() {
            super(EMPTY_ARRAY);
        }

        /**
         * Points at a slice without copying. For off 4 and len 10, reads cover bytes 4 to 13,
         * count becomes 14, and mark lets reset() return to byte 4.
         */
        protected void reset(byte[] buf, int off, int len) {
            this.buf = buf;
            this.pos = off;
            this.count = off + len;
            this.mark = off;
        }

        /**
         * Runs after every read so the stream no longer holds the caller's array.
         */
        protected void clear() {
            this.buf = null;
        }
    }

    protected Object readKey(byte[] data, int off, int len) {
        try {
            bais.reset(data, off, len);
            return keySerializer.readObject(bais);
        } catch (Exception e) {
            throw new LargeRuntimeException(e);
        } finally {
            bais.clear();
        }
    }

    protected byte[] writeKey(Object o) {
        try {
            // Clears earlier bytes before writing. toByteArray returns a copy, so the final reset
            // leaves the result intact.
            baos.reset();
            keySerializer.writeObject(o, baos);
            return baos.toByteArray();
        } catch (Exception e) {
            throw new LargeRuntimeException(e);
        } finally {
            baos.reset();
        }
    }

    protected Object readValue(byte[] data, int off, int len) {
        try {
            bais.reset(data, off, len);
            return valueSerializer.readObject(bais);
        } catch (Exception e) {
            throw new LargeRuntimeException(e);
        } finally {
            bais.clear();
        }
    }

    protected byte[] writeValue(Object o) {
        try {
            baos.reset();
            valueSerializer.writeObject(o, baos);
            return baos.toByteArray();
        } catch (Exception e) {
            throw new LargeRuntimeException(e);
        } finally {
            baos.reset();
        }
    }
}
