/*
 * Models the type of a web-application variable or field for display and navigation. Subclasses
 * supply getName and may override getFields and the is* predicates, which all default to false.
 * getDisplayName, getDisplayFields and getField derive their answers from getName and getFields.
 * The nested UnresolvedType covers both the shared unspecified type and the per-name unknown
 * types.
 */
package com.m7.wide.webapp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * The type of a variable or of a field of a web application: a Java class, or the stand-in for a
 * type that was not given or could not be resolved.
 */
public abstract class DataType {

    /**
     * One shared instance, so every untyped variable gets the same object, and an identity
     * comparison with getUnspecifiedType() finds it.
     */
    private static final DataType sUnspecifiedType = new UnresolvedType("", false);

    /**
     * @return the shared type of the variables declared without a type (isUnspecified() is true)
     */
    public static DataType getUnspecifiedType() {
        return sUnspecifiedType;
    }

    /**
     * @param name the type name that could not be resolved
     * @return a type of that name whose isUnknown() is true
     */
    public static DataType createUnknownType(String name) {
        // Creates a new object on each call, so two unknown types of the same name are distinct
        // instances; DataType does not override equals.
        return new UnresolvedType(name, true);
    }

    /**
     * @return the name of the type, fully qualified in source form ("java.util.List", "int[]")
     */
    public abstract String getName();

    /**
     * @param shortName true for the name shown to the user (without the package), false for the
     * fully qualified source name usable in generated Java code
     * @return the name of the type
     */
    public String getDisplayName(boolean shortName) {
        String name = getName();
        if (!shortName) {
            return name;
        }
        String suffix = "";
        // Example: "java.util.Map[][]" splits at its first '[' into "java.util.Map" and "[][]" and
        // becomes "Map[][]"; "int[]" has no '.', so lastIndexOf gives -1 and the whole base is
        // kept.
        int bracket = name.indexOf('[');
        if (bracket >= 0) {
            suffix = name.substring(bracket);
            name = name.substring(0, bracket);
        }
        return name.substring(name.lastIndexOf('.') + 1) + suffix;
    }

    /**
     * @return the fields (bean properties) of the type, a list of {@link Field}; empty by default
     */
    public List getFields() {
        return Collections.EMPTY_LIST;
    }

    /**
     * @return the fields offered to the user, a list of {@link Field} sorted by name
     */
    public List getDisplayFields() {
        // Sorts a copy, so the list that getFields returns is never reordered; names compare with
        // String.compareTo, so upper case sorts before lower case.
        List fields = new ArrayList(getFields());
        Collections.sort(fields, new Comparator() {
            public int compare(Object a, Object b) {
                return ((Field) a).getName().compareTo(((Field) b).getName());
            }
        });
        return fields;
    }

    /**
     * @param name the name of a field
     * @return the field of that name, or null
     */
    public Field getField(String name) {
        // Linear search that returns the first field of that name; getFields is called anew on
        // each search.
        for (Iterator iter = getFields().iterator(); iter.hasNext(); ) {
            Field f = (Field) iter.next();
            if (f.getName().equals(name)) {
                return f;
            }
        }
        return null;
    }

    /**
     * @return true for a number type
     */
    public boolean isNumeric() {
        return false;
    }

    /**
     * @return true for a date or time type
     */
    public boolean isDate() {
        return false;
    }

    /**
     * @return true when the type name could not be resolved
     */
    public boolean isUnknown() {
        return false;
    }

    /**
     * @return true when no real class is behind the type, so there is nothing to navigate to
     */
    public boolean isSynthetic() {
        return false;
    }

    /**
     * @return true for the type of a variable declared without a type
     */
    public boolean isUnspecified() {
        return false;
    }

    /**
     * @return the fully qualified name
     */
    public String toString() {
        return getName();
    }

    /**
     * A field of a type: a bean property.
     */
    public static class Field {

        private String mName;

        private DataType mType;

        /**
         * @param name the name of the field
         * @param type its type
         */
        public Field(String name, DataType type) {
            mName = name;
            mType = type;
        }

        /**
         * @return the name of the field
         */
        public String getName() {
            return mName;
        }

        /**
         * @return the type of the field
         */
        public DataType getType() {
            return mType;
        }
    }

    /**
     * A type that was not given or not found; no class is behind it.
     */
    private static class UnresolvedType extends DataType {

        private String mName;

        private boolean mUnknown;

        /**
         * The unknown flag picks the flavour: true gives isUnknown and false gives isUnspecified,
         * never both.
         */
        UnresolvedType(String name, boolean unknown) {
            mName = name;
            mUnknown = unknown;
        }

        public String getName() {
            return mName;
        }

        public boolean isUnknown() {
            return mUnknown;
        }

        public boolean isUnspecified() {
            return !mUnknown;
        }

        /**
         * Both flavours are synthetic, so neither one offers navigation to a class.
         */
        public boolean isSynthetic() {
            return true;
        }
    }
}
