/*
 * Declares two source analyses over web-application Java code: the String constants that a
 * reflected method returns, and the variables that a snippet of statements declares. Each variable
 * comes back as a VarDefinition holding its name, its type as written and its position.
 */
package com.m7.wide.webapp;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Analyzes Java code for the variables it declares and the strings it returns.
 */
public interface CodeVarAnalyzer {

    /**
     * A variable declared by a piece of code.
     */
    public static class VarDefinition {

        private String mName;

        private String mTypeName;

        private int mOffset;

        private int mLength;

        /**
         * @param name the variable's name
         * @param typeName its type as written
         * @param offset the offset of its declaration in the code
         * @param length the length of its declaration
         */
        public VarDefinition(String name, String typeName, int offset, int length) {
            // The type name is kept as text, and nothing here resolves it.
            mName = name;
            mTypeName = typeName;
            mOffset = offset;
            mLength = length;
        }

        /**
         * @return the variable's name
         */
        public String getName() {
            return mName;
        }

        /**
         * @return its type as written
         */
        public String getTypeName() {
            return mTypeName;
        }

        /**
         * @return the offset of its declaration in the code
         */
        public int getOffset() {
            return mOffset;
        }

        /**
         * @return the length of its declaration
         */
        public int getLength() {
            return mLength;
        }
    }

    /**
     * @return the distinct String constants a method returns
     */
    List getReturnStringLiterals(Method method, WebApp webApp);

    /**
     * @return the VarDefinitions of the variables a piece of Java statements declares at its top
     * level
     */
    List getVarDefinitions(String source);
}
