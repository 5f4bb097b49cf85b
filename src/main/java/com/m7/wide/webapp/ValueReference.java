/*
 * Models a variable followed by a dotted field path. The constructor splits the path into
 * FieldInfo segments once. getFieldPath walks those segments through DataType.getField, starting
 * at the variable's type. getType gives the last field's type, or an unknown type named after the
 * expression text. A null variable is accepted: the text then starts with the path's dot, and
 * every type lookup fails.
 */
package com.m7.wide.webapp;

import java.util.ArrayList;
import java.util.List;

/**
 * A reference to a value: a variable and a path of fields below it, e.g. user.address.city.
 */
public class ValueReference {

    private Variable mVariable;

    private String mFieldName;

    /**
     * Null exactly when mFieldName is null; otherwise it holds one entry per dot-separated
     * segment.
     */
    private FieldInfo[] mFieldsInfo;

    /**
     * A reference to the variable itself.
     *
     * @param var the variable
     */
    public ValueReference(Variable var) {
        this(var, null);
    }

    /**
     * @param var the variable
     * @param fieldName the dotted path of fields after the variable ("address.city"); null or ""
     * for the variable itself
     */
    public ValueReference(Variable var, String fieldName) {
        mVariable = var;
        // An empty path is treated like null, so both leave the name and the segments null.
        if (fieldName != null && fieldName.length() > 0) {
            mFieldName = fieldName;
            List names = new ArrayList();
            int start = 0;
            // The <= test runs the loop once more after the last dot, so a trailing or doubled dot
            // makes an empty segment: "a." gives a and "", and "a..b" gives a, "" and b. With no
            // dot the loop runs once, because dot becomes the length and start passes it.
            while (start <= fieldName.length()) {
                int dot = fieldName.indexOf('.', start);
                if (dot < 0) {
                    dot = fieldName.length();
                }
                // Segments are trimmed, so "a . b" gives a and b, while mFieldName keeps the
                // untrimmed text.
                names.add(new FieldInfo(fieldName.substring(start, dot).trim()));
                start = dot + 1;
            }
            mFieldsInfo = (FieldInfo[]) names.toArray(new FieldInfo[names.size()]);
        }
    }

    /**
     * @return the variable
     */
    public Variable getVariable() {
        return mVariable;
    }

    /**
     * @return the dotted path of fields after the variable, or null when there is none
     */
    public String getFieldName() {
        return mFieldName;
    }

    /**
     * @return one entry per segment of the field path, or null when there is no path
     */
    public FieldInfo[] getFieldsInfo() {
        return mFieldsInfo;
    }

    /**
     * Resolves the field path through the types, starting at the variable's type.
     *
     * @return the field of each segment, or null when there is no path or a segment does not
     * resolve
     */
    public DataType.Field[] getFieldPath() {
        if (mFieldsInfo == null) {
            return null;
        }
        DataType.Field[] fields = new DataType.Field[mFieldsInfo.length];
        // A null variable or a variable without a type makes the first pass of the loop return
        // null.
        DataType type = mVariable != null ? mVariable.getType() : null;
        for (int i = 0; i < mFieldsInfo.length; i++) {
            if (type == null) {
                return null;
            }
            DataType.Field f = type.getField(mFieldsInfo[i].mFieldName);
            if (f == null) {
                return null;
            }
            fields[i] = f;
            // Each field's type is searched for the next segment: user.address.city looks up
            // address on user's type, then city on address's type.
            type = f.getType();
        }
        return fields;
    }

    /**
     * @return the type at the end of the path; an unknown type when the path or the variable's
     * type does not resolve
     */
    public DataType getType() {
        DataType type;
        if (mFieldsInfo == null) {
            type = mVariable != null ? mVariable.getType() : null;
        }
        else {
            DataType.Field[] fields = getFieldPath();
            // fields has at least one entry here, since the constructor always makes one segment
            // or more.
            type = fields != null ? fields[fields.length - 1].getType() : null;
        }
        // Never null: an unresolved reference gets an unknown type named after its text, e.g.
        // "user.adress".
        return type != null ? type : DataType.createUnknownType(toString());
    }

    /**
     * @return the expression text, "var.f1.f2"
     */
    public String toString() {
        String name = mVariable != null ? mVariable.getName() : "";
        return mFieldName != null ? name + "." + mFieldName : name;
    }

    /**
     * One segment of a field path.
     */
    public static class FieldInfo {

        /** the name of the field */
        public String mFieldName;

        /**
         * @param fieldName the name of the field
         */
        public FieldInfo(String fieldName) {
            mFieldName = fieldName;
        }
    }
}
