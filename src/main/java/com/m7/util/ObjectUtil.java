/*
 * String helpers for qualified class names, split at the last dot, plus null-tolerant equality and
 * ordering.
 */
package com.m7.util;

/**
 * Helpers for objects and class names.
 */
public class ObjectUtil {

    /**
     * Returns the package part of a qualified class name: "a.b.C" gives "a.b", a name without a
     * package gives "".
     */
    public static String getPackageName(String className) {
        int dot = className.lastIndexOf('.');
        return dot < 0 ? "" : className.substring(0, dot);
    }

    /**
     * Returns the simple part of a qualified class name: "a.b.Util" gives "Util" and
     * "java.lang.String[]" gives "String[]".
     */
    public static String getClassName(String className) {
        // Without a dot, lastIndexOf gives -1, so the whole name is returned.
        return className.substring(className.lastIndexOf('.') + 1);
    }

    /**
     * Null-safe equality: two nulls are equal, a null never equals an object.
     */
    public static boolean equalObjects(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Null-safe comparison in natural order.
     *
     * @param a the first value, may be null
     * @param b the second value, may be null
     * @param nullsFirst true when null sorts below every value, false when above
     * @return a negative number, zero or a positive number as a is below, equal to or above b
     */
    public static int compareTo(Comparable a, Comparable b, boolean nullsFirst) {
        if (a == null || b == null) {
            if (a == b) {
                return 0;
            }
            // With nullsFirst true, compareTo(null, "x", true) gives -1 and compareTo("x", null,
            // true) gives 1; false reverses both.
            return (a == null) == nullsFirst ? -1 : 1;
        }
        // Both values are non-null here, so a's compareTo decides, and it may throw when b's type
        // does not fit.
        return a.compareTo(b);
    }
}
