/*
 * Wraps a Java Class as a DataType and answers name, numeric and date questions directly from the
 * class. It derives the class's fields lazily by reflection. getFields runs computeFields once
 * under the object's lock and caches the list. computeFields walks the public methods, keeps
 * no-argument instance getters, turns their names into property names with decapitalize, and uses
 * prefer to settle two getters that map to one property. Each JavaField holds its getter and makes
 * the JavaDataType of the getter's return type only when asked, so nested properties are reflected
 * on demand.
 */
package com.m7.wide.jwebapp;

import com.m7.wide.webapp.DataType;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The type of a Java class (primitive, array or class) of a web application. Its fields are the
 * bean properties of the class: the public getters (getX(), and isX() for boolean).
 */
public class JavaDataType extends DataType {

    private Class mClass;

    /** the fields, in the order of the class's getters; null until asked for */
    private List mFields;

    /**
     * @param cls the Java class
     */
    public JavaDataType(Class cls) {
        mClass = cls;
    }

    /**
     * @return the Java class
     */
    public Class getJavaClass() {
        return mClass;
    }

    /**
     * @return the fully qualified source name ("java.util.Map.Entry", "int[]")
     */
    public String getName() {
        String name = mClass.getCanonicalName();
        // getCanonicalName is null for local and anonymous classes, so their binary name from
        // getName is used, such as "a.Outer$1".
        return name != null ? name : mClass.getName();
    }

    /**
     * @return true for the numeric primitives and the subclasses of java.lang.Number
     */
    public boolean isNumeric() {
        if (mClass.isPrimitive()) {
            // isPrimitive is also true for void, so void is excluded along with boolean and char;
            // byte, short, int, long, float and double remain.
            return mClass != boolean.class && mClass != char.class && mClass != void.class;
        }
        // Boxed types such as Integer, and other Number subclasses such as BigDecimal, pass here.
        return Number.class.isAssignableFrom(mClass);
    }

    /**
     * @return true for java.util.Date, java.util.Calendar, java.time types and their subclasses
     */
    public boolean isDate() {
        // Any class implementing TemporalAccessor counts, such as LocalDate or Instant.
        return Date.class.isAssignableFrom(mClass) || Calendar.class.isAssignableFrom(mClass)
            || java.time.temporal.TemporalAccessor.class.isAssignableFrom(mClass);
    }

    /**
     * @return the bean properties, a list of {@link JavaField}
     */
    public synchronized List getFields() {
        if (mFields == null) {
            // Computed once; every later call returns the same list object.
            mFields = computeFields();
        }
        return mFields;
    }

    /**
     * @return true for the same class
     */
    public boolean equals(Object o) {
        // Comparing Class identity makes two wrappers of one class equal, while same-named classes
        // from different loaders stay unequal.
        return o instanceof JavaDataType && ((JavaDataType) o).mClass == mClass;
    }

    /**
     * @return the class's hash code
     */
    public int hashCode() {
        return mClass.hashCode();
    }

    private List computeFields() {
        if (mClass.isPrimitive() || mClass.isArray()) {
            // Primitives and arrays are given no properties; the shared immutable empty list is
            // returned.
            return Collections.EMPTY_LIST;
        }
        // byName maps each property name to the field currently kept in fields, so a later getter
        // of the same property can be compared against it and can replace it.
        Map byName = new HashMap();
        List fields = new ArrayList();
        Method[] methods;
        try {
            // getMethods lists public methods, inherited ones included; resolving their signatures
            // can need classes the loader cannot find.
            methods = mClass.getMethods();
        }
        catch (LinkageError ex) {
            // a class the web application's class path cannot complete has no known field
            return Collections.EMPTY_LIST;
        }
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            // Static methods and methods with parameters are never read as getters.
            if (Modifier.isStatic(m.getModifiers()) || m.getParameterTypes().length != 0) {
                continue;
            }
            String name = m.getName();
            Class type = m.getReturnType();
            String property;
            // A bare "get" names no property, and getX must return something; isX counts only for
            // primitive boolean, so an isX returning Boolean is skipped.
            if (name.startsWith("get") && name.length() > 3 && type != void.class) {
                property = name.substring(3);
            }
            else if (name.startsWith("is") && name.length() > 2 && type == boolean.class) {
                property = name.substring(2);
            }
            else {
                continue;
            }
            // getClass, inherited from Object, would otherwise give every type a "class" property.
            if (name.equals("getClass")) {
                continue;
            }
            property = decapitalize(property);
            JavaField known = (JavaField) byName.get(property);
            JavaField field = new JavaField(property, m);
            if (known == null) {
                fields.add(field);
            }
            else if (prefer(m, known.getReadMethod())) {
                // Replacing in place keeps the property at the position of its first getter.
                fields.set(fields.indexOf(known), field);
            }
            else {
                // Skipping the put keeps byName pointing at the field that stayed in the list.
                continue;
            }
            byName.put(property, field);
        }
        return fields;
    }

    /**
     * "City" gives "city"; a name starting with two capitals stays ("URL"), as for Java beans.
     */
    private static String decapitalize(String name) {
        if (name.length() > 1 && Character.isUpperCase(name.charAt(0))
            && Character.isUpperCase(name.charAt(1))) {
            return name;
        }
        // "City" gives "city"; a single letter "X" gives "x"; property names reach here non-empty
        // because the prefix checks require a longer name.
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * Of two getters of one property: isX() wins over getX(), as for Java beans; of one getter
     * seen twice (a bridge for a covariant return type), the narrower return type wins.
     */
    private static boolean prefer(Method m, Method known) {
        if (!m.getName().equals(known.getName())) {
            // Different names here mean getX and isX of one property; m wins only when it is the
            // isX form, so getActive seen before isActive is replaced.
            return m.getName().startsWith("is");
        }
        // A known getter returning Object and a new one returning String: Object is assignable
        // from String, so the String getter wins; equal return types never replace.
        return known.getReturnType() != m.getReturnType()
            && known.getReturnType().isAssignableFrom(m.getReturnType());
    }

    /**
     * A bean property of a Java class.
     */
    public static class JavaField extends DataType.Field {

        private Method mReadMethod;

        private DataType mType;

        /**
         * @param name the name of the property
         * @param readMethod its getter
         */
        public JavaField(String name, Method readMethod) {
            // No type is passed up; getType makes it from the getter when first asked.
            super(name, null);
            mReadMethod = readMethod;
        }

        /**
         * @return the name of the property's getter ("getCity", "isActive")
         */
        public String getReadMethodName() {
            return mReadMethod.getName();
        }

        /**
         * @return the getter
         */
        public Method getReadMethod() {
            return mReadMethod;
        }

        /**
         * @return the type the getter returns
         */
        public synchronized DataType getType() {
            if (mType == null) {
                // Each field makes its own JavaDataType rather than taking one from a shared map.
                mType = new JavaDataType(mReadMethod.getReturnType());
            }
            return mType;
        }
    }
}
