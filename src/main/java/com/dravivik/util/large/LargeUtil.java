/*
 * Static helpers that read sizes, indices and entries of any Collection, List or Map past the int
 * range. Each helper trusts the plain java.util call while size() is below Integer.MAX_VALUE, the
 * value the Collection contract reports once the count saturates. Past that point it asks the
 * matching LargeCollection, LargeMap, LargeList or LargeSize method, and otherwise walks an
 * iterator and counts. The getLargeX factories adapt plain collections to the Large interfaces.
 */
package com.dravivik.util.large;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LargeUtil {
    private static final BigInteger BIG_ZERO = BigInteger.ZERO;
    private static final BigInteger BIG_ONE = BigInteger.ONE;
    /**
     * Returned by getBigIndex when no element matches, like indexOf's -1.
     */
    private static final BigInteger BIG_MINUS_ONE = BigInteger.valueOf(-1);
    /**
     * Both the size reported for a saturated non-large collection and the bound below which
     * getBigEntry uses List.get(int).
     */
    private static final BigInteger BIG_MAX_INT = BigInteger.valueOf(Integer.MAX_VALUE);
    /**
     * Bound below which getBigEntry falls back to getLongEntry.
     */
    private static final BigInteger BIG_MAX_LONG = BigInteger.valueOf(Long.MAX_VALUE);

    private LargeUtil() {
    }

    /**
     * Null gives null, and an argument that already implements LargeCollection comes back as the
     * same instance. Anything else is wrapped in a new WrappedLargeCollection; the List, Map and
     * Set factories follow the same three cases.
     */
    public static LargeCollection getLargeCollection(Collection coll) {
        if (coll == null) return null;
        if (coll instanceof LargeCollection) return (LargeCollection) coll;
        return new WrappedLargeCollection(coll);
    }

    public static LargeList getLargeList(List list) {
        if (list == null) return null;
        if (list instanceof LargeList) return (LargeList) list;
        return new WrappedLargeList(list);
    }

    public static LargeMap getLargeMap(Map map) {
        if (map == null) return null;
        if (map instanceof LargeMap) return (LargeMap) map;
        return new WrappedLargeMap(map);
    }

    public static LargeSet getLargeSet(Set set) {
        if (set == null) return null;
        if (set instanceof LargeSet) return (LargeSet) set;
        return new WrappedLargeSet(set);
    }

    /**
     * @see com.dravivik.util.large.LargeCollection#longSize
     */
    public static long getLongSize(Collection coll) {
        // A size below Integer.MAX_VALUE is exact. Integer.MAX_VALUE may be a saturated count, so
        // a LargeCollection is asked for longSize, while any other collection stays capped at
        // Integer.MAX_VALUE.
        int size = coll.size();
        if (size < Integer.MAX_VALUE) return size;
        if (coll instanceof LargeCollection) {
            LargeCollection large = (LargeCollection) coll;
            return large.longSize();
        }
        return Integer.MAX_VALUE;

    }

    /**
     * @see com.dravivik.util.large.LargeMap#longSize
     */
    public static long getLongSize(Map map) {
        int size = map.size();
        if (size < Integer.MAX_VALUE) return size;
        if (map instanceof LargeMap) {
            LargeMap large = (LargeMap) map;
            return large.longSize();
        }
        return Integer.MAX_VALUE;
    }

    /**
     * @see com.dravivik.util.large.LargeCollection#exactIntSize
     */
    public static int getExactIntSize(Collection coll) {
        // Returns -1 once size() reaches Integer.MAX_VALUE, because the true count can no longer
        // be told apart; exactly Integer.MAX_VALUE elements also yields -1.
        int size = coll.size();
        return size < Integer.MAX_VALUE ? size : -1;
    }

    /**
     * @see com.dravivik.util.large.LargeMap#exactIntSize
     */
    public static int getExactIntSize(Map map) {
        int size = map.size();
        return size < Integer.MAX_VALUE ? size : -1;
    }

    /**
     * @see com.dravivik.util.large.LargeCollection#exactLongSize
     */
    public static long getExactLongSize(Collection coll) {
        int size = coll.size();
        if (size < Integer.MAX_VALUE) return size;
        // Checks LargeSize rather than LargeCollection, so any LargeSize type answers directly.
        // Otherwise every element is walked and counted.
        if (coll instanceof LargeSize) {
            return ((LargeSize) coll).exactLongSize();
        }
        return getExactLongSize(coll.iterator());
    }

    /**
     * Warning this method may take a long time.
     *
     * @see com.dravivik.util.large.LargeMap#exactLongSize
     */
    public static long getExactLongSize(Map map) {
        int size = map.size();
        if (size < Integer.MAX_VALUE) return size;
        if (map instanceof LargeSize) {
            return ((LargeSize) map).exactLongSize();
        }
        return getExactLongSize(map.entrySet().iterator());
    }

    protected static long getExactLongSize(Iterator i) {
        // An empty iterator gives 0, and the first element is taken before the loop so n starts at
        // 1. Past Long.MAX_VALUE, ++n wraps to Long.MIN_VALUE, and the sign check returns -1
        // instead of a wrong count.
        if (!i.hasNext()) return 0;
        i.next();
        long n = 1;
        while (i.hasNext()) {
            i.next();
            if (++n < 0) return -1;
        }
        return n;
    }

    /**
     * Warning this method may take a long time.
     *
     * @see com.dravivik.util.large.LargeCollection#exactBigSize
     */
    public static BigInteger getExactBigSize(Collection coll) {
        int size = coll.size();
        if (size < Integer.MAX_VALUE) return BigInteger.valueOf(size);
        if (coll instanceof LargeSize) {
            return ((LargeSize) coll).exactBigSize();
        }
        return getExactBigSize(coll.iterator());
    }

    /**
     * Warning this method may take a long time.
     *
     * @see com.dravivik.util.large.LargeMap#exactBigSize
     */
    public static BigInteger getExactBigSize(Map map) {
        int size = map.size();
        if (size < Integer.MAX_VALUE) return BigInteger.valueOf(size);
        if (map instanceof LargeSize) {
            return ((LargeSize) map).exactBigSize();
        }
        return getExactBigSize(map.entrySet().iterator());
    }

    protected static BigInteger getExactBigSize(Iterator i) {
        // Counts in a long and folds it into total only when it reaches Long.MAX_VALUE, so
        // BigInteger arithmetic runs once per Long.MAX_VALUE elements. With three elements, the
        // first sets total to 1, the loop raises c to 2, and the final flush gives 3.
        if (!i.hasNext()) return BIG_ZERO;
        i.next();
        BigInteger total = BIG_ONE;
        long c = 0;
        while (i.hasNext()) {
            i.next();
            if (++c >= Long.MAX_VALUE) {
                total = total.add(BigInteger.valueOf(c));
                c = 0;
            }
        }
        if (c > 0) {
            total = total.add(BigInteger.valueOf(c));
        }
        return total;
    }

    /**
     * Should be used <strong>with care</strong>!
     * When supplied list is not {@link LargeList}, then this method uses iterator on large indices
     * and that operation may take a <strong>very long time</strong>!
     *
     * @see com.dravivik.util.large.LargeList#get(long)
     */
    public static Object getLongEntry(List list, long index) {
        if (index < 0)
            throw new IndexOutOfBoundsException(Long.toString(index));

        // An index below Integer.MAX_VALUE fits an int; index Integer.MAX_VALUE itself takes the
        // large path.
        if (index < Integer.MAX_VALUE)
            return list.get((int) index);

        if (list instanceof LargeList) {
            LargeList large = (LargeList)list;
            return large.get(index);
        }

        // so it's very VERY slow
        long count = 0;
        // Walks from the start until the counter equals index, so index 3000000000 costs three
        // billion next() calls.
        Iterator i = list.iterator();
        while (i.hasNext()) {
            if (count == index) {
                return i.next();
            }
            i.next();
            ++count;
        }

        // Reached when the iterator ends before count reaches index.
        throw new IndexOutOfBoundsException(Long.toString(index));
    }

    /**
     * Warning: slow
     *
     * @see com.dravivik.util.large.LargeList#longIndexOf
     */
    public static long getLongIndex(List list, Object o) {
        // Below saturation, plain indexOf is exact, and its -1 for not found carries over.
        if (list.size() < Integer.MAX_VALUE)
            return list.indexOf(o);

        if (list instanceof LargeList) {
            LargeList large = (LargeList) list;
            return large.longIndexOf(o);
        }

        // so it's very VERY slow
        if (o == null) {
            long count = 0;
            Iterator i = list.iterator();
            while (i.hasNext()) {
                if (i.next() == null)
                    return count;
                ++count;
            }
        } else {
            long count = 0;
            Iterator i = list.iterator();
            while (i.hasNext()) {
                if (o.equals(i.next()))
                    return count;
                ++count;
            }
        }

        return -1;
    }

    /**
     * @see com.dravivik.util.large.LargeCollection#bigSize
     */
    public static BigInteger getBigSize(Collection coll) {
        // A saturated non-large collection is reported as Integer.MAX_VALUE, which is then only a
        // lower bound.
        int size = coll.size();
        if (size < 1) return BIG_ZERO;
        if (size < Integer.MAX_VALUE) return BigInteger.valueOf(size);
        if (coll instanceof LargeCollection) {
            return ((LargeCollection) coll).bigSize();
        }
        return BIG_MAX_INT;
    }

    /**
     * @see com.dravivik.util.large.LargeMap#bigSize
     */
    public static BigInteger getBigSize(Map map) {
        int size = map.size();
        if (size < 1) return BIG_ZERO;
        if (size < Integer.MAX_VALUE) return BigInteger.valueOf(size);
        if (map instanceof LargeMap) {
            return ((LargeMap) map).bigSize();
        }
        return BIG_MAX_INT;
    }

    /**
     * Warning: slow
     *
     * @see com.dravivik.util.large.LargeList#bigIndexOf
     */
    public static BigInteger getBigIndex(List list, Object o) {
        // Wraps indexOf's int result, so not found is BigInteger -1 here too.
        if (list.size() < Integer.MAX_VALUE)
            return BigInteger.valueOf(list.indexOf(o));

        if (list instanceof LargeList) {
            LargeList large = (LargeList) list;
            return large.bigIndexOf(o);
        }

        // so it's very VERY slow
        if (o == null) {
            long count = 0;
            Iterator i = list.iterator();
            while (i.hasNext()) {
                if (i.next() == null)
                    return BigInteger.valueOf(count);
                ++count;
            }
        } else {
            long count = 0;
            Iterator i = list.iterator();
            while (i.hasNext()) {
                if (o.equals(i.next()))
                    return BigInteger.valueOf(count);
                ++count;
            }
        }

        return BIG_MINUS_ONE;
    }

    /**
     * Should be used <strong>with care</strong>!
     * When supplied list is not {@link LargeList}, then this method uses iterator on large indices
     * and that operation may take a <strong>very long time</strong>!
     *
     * @see com.dravivik.util.large.LargeList#get(java.math.BigInteger)
     */
    public static Object getBigEntry(List list, BigInteger index) {
        if(index.compareTo(BIG_ZERO) < 0)
            throw new IndexOutOfBoundsException(index.toString());

        // Below Integer.MAX_VALUE, intValue is exact, so for example index 5 returns list.get(5).
        if(index.compareTo(BIG_MAX_INT) < 0)
            return list.get(index.intValue());

        if(list instanceof LargeList) {
            LargeList large = (LargeList) list;
            return large.get(index);
        }

        // On a non-large list, an index under Long.MAX_VALUE goes to the iterator walk in
        // getLongEntry.
        if(index.compareTo(BIG_MAX_LONG) < 0)
            return getLongEntry(list, index.longValue());

        BigInteger bigSize = getBigSize(list);
        if(index.compareTo(bigSize) < 0) {
            // TODO
        }

        throw new IndexOutOfBoundsException(index.toString());
    }
}
