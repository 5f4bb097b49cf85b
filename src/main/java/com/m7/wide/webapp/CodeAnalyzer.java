/*
 * Declares the analyzer that, given a method named by its type and name, creates a
 * MethodTypeFinder for the calls in that method within a web application.
 */
package com.m7.wide.webapp;

/**
 * Analyzes the Java code of a web app to find what its methods hand on.
 */
public interface CodeAnalyzer {

    /**
     * A method searched for: a type and the name of a method of it.
     */
    public static class MethodDesc {

        /** the qualified name of the type */
        public String mType;

        /** the method's name */
        public String mMethodName;

        /**
         * @param type the qualified name of the type
         * @param methodName the method's name
         */
        public MethodDesc(String type, String methodName) {
            // Both fields are public and mutable, and nothing checks them.
            mType = type;
            mMethodName = methodName;
        }
    }

    /**
     * @return a finder of the calls that the method makes
     */
    MethodTypeFinder createTypeFinder(MethodDesc method, WebApp webApp);
}
