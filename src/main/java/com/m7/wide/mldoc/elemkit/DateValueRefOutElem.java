package com.m7.wide.mldoc.elemkit;

/**
 * A tag that writes out a date.
 */
public interface DateValueRefOutElem extends ValueRefOutElem {
}
