/*
 * Size queries in int, long and BigInteger forms, each also offered in an exact variant.
 */
package com.dravivik.util.large;

import java.math.BigInteger;

public interface LargeSize {

    public int intSize();

    public long longSize();

    public BigInteger bigSize();

    public int exactIntSize();

    public long exactLongSize();

    public BigInteger exactBigSize();

}
