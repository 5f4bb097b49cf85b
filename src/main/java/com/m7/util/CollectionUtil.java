/*
 * Sorting helper that copies before sorting, leaving the caller's collection as it was.
 */
package com.m7.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Helpers for collections.
 */
public class CollectionUtil {

    /**
     * Returns a new list holding the elements of a collection in their natural order. The
     * collection itself is left as it is.
     *
     * @param c a collection of {@link Comparable} elements
     * @return the sorted copy
     */
    public static List sort(Collection c) {
        List list = new ArrayList(c);
        // Collections.sort is stable, so equal elements keep the collection's iteration order;
        // elements that cannot be compared with each other raise ClassCastException.
        Collections.sort(list);
        return list;
    }
}
