/*
 * Stand-in for a class of another product that no registry serves (its library-provider
 * framework): the settings of a library provider's operation. Only the members the plug-in uses.
 */
package com.bea.workshop.common.wtp.java.core.libprov;

/**
 * The settings of an operation, read and written by name.
 */
public interface IOperationConfig {

    /**
     * @param name the name of a property
     * @return its value, or null
     */
    Object getProperty(String name);

    /**
     * @param name the name of a property
     * @param value its new value
     */
    void setProperty(String name, Object value);
}
