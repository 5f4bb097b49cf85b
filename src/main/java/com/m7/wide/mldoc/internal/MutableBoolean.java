package com.m7.wide.mldoc.internal;

/**
 * A boolean that a method can set for its caller.
 */
public class MutableBoolean {

    /** the value, false at first */
    public boolean value;
}
