package com.m7.wide.mldoc.elemkit;

/**
 * A tag that writes out the value of a value reference.
 */
public interface ValueRefOutElem {
}
