/*
 * Packs and unpacks ints and longs most-significant byte first at a given array offset, with the
 * long methods splitting each value into two int halves.
 */
package com.dravivik.util;

/**
 * Static helpers for boxing and for big-endian values in byte arrays, in the
 * byte order of java.io.DataOutput.
 */
public class Data {
    private Data() {
    }

    public static Long toLong(long value) {
        return Long.valueOf(value);
    }

    public static int getInt(byte[] b, int off) {
        // Each byte is masked with 0xff so a negative byte does not sign-extend; bytes 01 02 03 04
        // give 0x01020304.
        return ((b[off] & 0xff) << 24)
                | ((b[off + 1] & 0xff) << 16)
                | ((b[off + 2] & 0xff) << 8)
                | (b[off + 3] & 0xff);
    }

    public static void setInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }

    public static long getLong(byte[] b, int off) {
        // The low half is masked to unsigned so its sign does not fill the high 32 bits; a low int
        // of -1 stays 0xffffffff.
        return ((long) getInt(b, off) << 32) | (getInt(b, off + 4) & 0xffffffffL);
    }

    public static void setLong(byte[] b, int off, long v) {
        setInt(b, off, (int) (v >>> 32));
        setInt(b, off + 4, (int) v);
    }
}
