/*
 * A mutable single-slot holder: setObject replaces the held object, getObject returns it, and a
 * new holder starts with null.
 */
package com.m7.util;

/**
 * A holder of one object, for handing a value out of an inner class.
 */
public class MutableObjectRef {

    private Object mObject;

    /**
     * Creates an empty holder.
     */
    public MutableObjectRef() {
    }

    /**
     * @param o the object to hold
     */
    public void setObject(Object o) {
        mObject = o;
    }

    /**
     * @return the object held, or null
     */
    public Object getObject() {
        return mObject;
    }
}
