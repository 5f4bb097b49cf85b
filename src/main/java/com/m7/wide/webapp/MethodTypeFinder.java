/*
 * Declares a query over analysed code. Given descriptions of the methods to look for, an
 * implementation returns one MethodParam for each matching call. Each MethodParam pairs the called
 * method with the name argument passed and the type names of the value argument. getInvokedMethods
 * reports every method invoked, or null when the implementation does not track them.
 */
package com.m7.wide.webapp;

import java.util.Collection;
import java.util.List;

/**
 * Finds the calls a method makes to given methods, and the types of what it hands them.
 */
public interface MethodTypeFinder {

    /**
     * A call found: the method called, the name it is given and the types of the value.
     */
    public static class MethodParam {

        private CodeAnalyzer.MethodDesc mMethod;

        private String mName;

        /**
         * The list is stored as given, not copied, so the holder shares it with whoever built it.
         */
        private List mTypeNames;

        /**
         * @param method the method called
         * @param name the name argument of the call, such as the attribute of setAttribute
         * @param typeNames the qualified names of the types of the value argument
         */
        public MethodParam(CodeAnalyzer.MethodDesc method, String name, List typeNames) {
            mMethod = method;
            mName = name;
            mTypeNames = typeNames;
        }

        /**
         * @return the method called
         */
        public CodeAnalyzer.MethodDesc getMethod() {
            return mMethod;
        }

        /**
         * @return the name argument of the call
         */
        public String getName() {
            return mName;
        }

        /**
         * @return the qualified names of the types of the value argument
         */
        public List getTypeNames() {
            return mTypeNames;
        }
    }

    /**
     * @return the MethodParam of each call to one of the searched methods
     */
    Collection getMethodCalls(CodeAnalyzer.MethodDesc[] searchedMethods);

    /**
     * @return the methods invoked, or null when the finder does not tell
     */
    Collection getInvokedMethods();
}
