package com.m7.wide.mldoc;

import com.m7.wide.ConfigException;

import java.net.URL;
import java.util.Collection;

/**
 * Reads a tag library's descriptor. {@link TagLibrary} calls {@link #parse(URL)} first, then the
 * getters.
 */
public interface TagLibReader {

    /**
     * Reads the descriptor at url.
     */
    void parse(URL url) throws ConfigException;

    /**
     * @return the library's unique id (its URI), or null
     */
    String getTagLibUniqueId();

    /**
     * @return the prefix pages use by default, or null
     */
    String getDefaultPrefix();

    /**
     * @return the display name, or null
     */
    String getTagLibDisplayName();

    /**
     * @return the description, or null
     */
    String getTagLibDescription();

    /**
     * @return the TagDefinitions of the library's tags
     */
    Collection getTagDefinitions();

    /**
     * @return the name of an attribute every tag of the library takes without declaring it, or
     * null
     */
    String getImplicitAttrName();
}
