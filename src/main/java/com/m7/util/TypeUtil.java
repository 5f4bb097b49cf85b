/*
 * Tells primitive type names apart and turns array names from Class.getName() form into the form
 * they are written in source.
 */
package com.m7.util;

import java.util.Arrays;
import java.util.List;

/**
 * Helpers for Java type names.
 */
public class TypeUtil {

    /**
     * The index of each name must match the index of its code in sJniCodes; jniToSignatureName
     * maps codes to names through that shared position.
     */
    static final List sPrimitives = Arrays.asList(new String[] {
        "boolean", "byte", "char", "short", "int", "long", "float", "double"});

    /** the Class.getName() codes of the primitives, in the order of sPrimitives */
    static final String sJniCodes = "ZBCSIJFD";

    /**
     * @return true for the names of the eight primitive types
     */
    public static boolean isPrimitive(String typeName) {
        return sPrimitives.contains(typeName);
    }

    /**
     * Turns a name in {@link Class#getName()} form into source form: "[I" gives "int[]",
     * "[Ljava.lang.String;" gives "java.lang.String[]"; other names are returned unchanged.
     */
    public static String jniToSignatureName(String className) {
        int dims = 0;
        // Counts the leading '[' characters; each one is one array dimension.
        while (dims < className.length() && className.charAt(dims) == '[') {
            dims++;
        }
        // A name without '[' is not an array and needs no change.
        if (dims == 0) {
            return className;
        }
        String elem = className.substring(dims);
        // "Lname;" is an object element type; stripping the 'L' and ';' leaves the class name.
        if (elem.startsWith("L") && elem.endsWith(";")) {
            elem = elem.substring(1, elem.length() - 1);
        }
        else {
            // Any other element is a one-letter primitive code. For example, "[[J" gives 'J' at
            // index 5 and so "long", ending as "long[][]". A letter outside sJniCodes gives index
            // -1 and an IndexOutOfBoundsException.
            elem = (String) sPrimitives.get(sJniCodes.indexOf(elem.charAt(0)));
        }
        StringBuilder buf = new StringBuilder(elem);
        for (int i = 0; i < dims; i++) {
            buf.append("[]");
        }
        return buf.toString();
    }
}
