/*
 * Splits a method signature into its name and parameter types in one pass in the constructor, and
 * converts array types to the names Class.getName uses. When there is no "(" or the last ")" comes
 * before it, both fields stay null and every getter returns null.
 */
package com.m7.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses a method signature as a TLD {@code <function-signature>} writes it, for example
 * {@code java.lang.String concat(java.lang.String, int[])}.
 */
public class MethodSignatureParser {

    private String mMethodName;

    /** the parameter types in source form; null when the signature could not be parsed */
    private String[] mParamTypes;

    /**
     * @param signature the signature, may be null
     */
    public MethodSignatureParser(String signature) {
        if (signature == null) {
            return;
        }
        int open = signature.indexOf('(');
        int close = signature.lastIndexOf(')');
        if (open < 0 || close < open) {
            return;
        }
        String head = signature.substring(0, open).trim();
        // Takes the last word before "(": for "java.lang.String concat" that is "concat"; without
        // a space the whole head is taken.
        mMethodName = head.substring(head.lastIndexOf(' ') + 1);
        List types = new ArrayList();
        String params = signature.substring(open + 1, close).trim();
        if (params.length() > 0) {
            // Types are split on every comma and trimmed, so "java.lang.String, int[]" gives
            // "java.lang.String" and "int[]"; an empty list gives an empty array.
            String[] parts = params.split(",");
            for (int i = 0; i < parts.length; i++) {
                types.add(parts[i].trim());
            }
        }
        mParamTypes = (String[]) types.toArray(new String[types.size()]);
    }

    /**
     * @return the method name, or null when the signature could not be parsed
     */
    public String getMethodName() {
        return mMethodName;
    }

    /**
     * @return the parameter types as written ("int[]", "java.lang.String"), an empty array for
     * "()", or null when the signature could not be parsed
     */
    public String[] getParameterTypes() {
        return mParamTypes;
    }

    /**
     * @return the parameter types in {@link Class#getName()} form ("[I", "java.lang.String"),
     * or null when the signature could not be parsed
     */
    public String[] getJniParameterTypes() {
        if (mParamTypes == null) {
            return null;
        }
        String[] jni = new String[mParamTypes.length];
        for (int i = 0; i < jni.length; i++) {
            jni[i] = toJniName(mParamTypes[i]);
        }
        return jni;
    }

    /**
     * "int[]" gives "[I", "java.lang.String[]" gives "[Ljava.lang.String;", other names stay.
     */
    private static String toJniName(String typeName) {
        String elem = typeName;
        StringBuilder dims = new StringBuilder();
        // Each trailing "[]" adds one "[" and is cut off, so "java.lang.String[][]" leaves the
        // element "java.lang.String" with dims "[[".
        while (elem.endsWith("[]")) {
            dims.append('[');
            elem = elem.substring(0, elem.length() - 2).trim();
        }
        if (dims.length() == 0) {
            return elem;
        }
        // The element is looked up in TypeUtil.sPrimitives and, when found, replaced by the
        // character at the same index of TypeUtil.sJniCodes; any other element becomes "L" + name
        // + ";", giving "[[Ljava.lang.String;" in the example above.
        int prim = TypeUtil.sPrimitives.indexOf(elem);
        return dims + (prim >= 0 ? String.valueOf(TypeUtil.sJniCodes.charAt(prim)) : "L" + elem + ";");
    }
}
