/*
 * Holds an int in an object so a called method can change it for its caller.
 */
package com.m7.wide.mldoc.internal;

/**
 * An int that a method can set for its caller.
 */
public class MutableInteger {

    /** the value */
    public int value;

    /**
     * @param v the first value
     */
    public MutableInteger(int v) {
        value = v;
    }
}
