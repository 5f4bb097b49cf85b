/*
 * Finds fields, constructors and methods of classes that are named by string and loaded through a
 * given class loader, and calls a method of an object whatever its access. The find methods load
 * the class by name. loadClasses then turns each parameter type name into a Class through the same
 * loader, so a lookup matches only the classes that loader sees. invoke works on an object the
 * caller already holds and walks its class chain upward, stopping at the first class that declares
 * a matching method.
 */
package com.m7.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection on classes given by name and loaded through a given class loader, for classes that
 * the caller cannot link against.
 */
public class ReflectionUtil {

    /**
     * @return a field of a class, inherited public fields included
     */
    public static Field findField(ClassLoader loader, String className, String fieldName)
        throws ClassNotFoundException, NoSuchFieldException {
        // getField sees only public fields, its own or inherited. A class the loader cannot load
        // gives ClassNotFoundException before any field lookup.
        return loader.loadClass(className).getField(fieldName);
    }

    /**
     * @param paramTypeNames the parameter types in {@link Class#getName()} form
     * @return a public constructor of a class
     */
    public static Constructor findConstructor(ClassLoader loader, String className,
                                              String[] paramTypeNames)
        throws ClassNotFoundException, NoSuchMethodException {
        // A null paramTypeNames becomes an empty array in loadClasses, so the public no-argument
        // constructor is looked up.
        return loader.loadClass(className).getConstructor(loadClasses(loader, paramTypeNames));
    }

    /**
     * @param paramTypeNames the parameter types in {@link Class#getName()} form; null for none
     * @return a public method of a class, inherited ones included
     */
    public static Method findMethod(ClassLoader loader, String className, String methodName,
                                    String[] paramTypeNames)
        throws ClassNotFoundException, NoSuchMethodException {
        return loader.loadClass(className).getMethod(methodName,
                                                     loadClasses(loader, paramTypeNames));
    }

    /**
     * Calls a method of an object, whatever its access, declared by the object's class or one of
     * its superclasses.
     *
     * @param paramTypes the parameter types; null for none
     * @param args the arguments; null for none
     * @return what the method returns
     */
    public static Object invoke(Object target, String methodName, Class[] paramTypes,
                                Object[] args) throws Exception {
        if (paramTypes == null) {
            paramTypes = new Class[0];
        }
        // getDeclaredMethod sees every method of one class but none it inherits, so each
        // superclass is tried in turn. For example, a private foo() declared in B, the superclass
        // of A, is found on the second pass. Only the class chain is searched, not interfaces.
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(methodName, paramTypes);
                // Lets a private, protected or package method be called from here.
                method.setAccessible(true);
                // Only NoSuchMethodException is caught, so an exception thrown by the called
                // method leaves as InvocationTargetException. An IllegalAccessException also
                // leaves without trying the superclass.
                return method.invoke(target, args);
            }
            catch (NoSuchMethodException ex) {
                // look in the superclass
            }
        }
        // Reached only when no class up to Object declares the name with exactly these parameter
        // types.
        throw new NoSuchMethodException(target.getClass().getName() + "." + methodName);
    }

    private static Class[] loadClasses(ClassLoader loader, String[] names)
        throws ClassNotFoundException {
        // A null names array gives a zero-length array, which the callers use to mean no
        // parameters.
        Class[] classes = new Class[names == null ? 0 : names.length];
        for (int i = 0; i < classes.length; i++) {
            // Class.forName accepts array names such as "[Ljava.lang.String;", which
            // ClassLoader.loadClass does not. Passing false loads the class without running its
            // static initializers.
            classes[i] = Class.forName(names[i], false, loader);
        }
        return classes;
    }
}
