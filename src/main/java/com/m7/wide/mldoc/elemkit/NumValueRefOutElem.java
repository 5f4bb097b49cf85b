package com.m7.wide.mldoc.elemkit;

/**
 * A tag that writes out a number.
 */
public interface NumValueRefOutElem extends ValueRefOutElem {
}
