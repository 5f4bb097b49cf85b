package com.m7.wide.mldoc;

import com.m7.wide.webapp.ValueReference;

/**
 * Puts value references (a variable and a field path) into a document type's documents, as an
 * element that shows the value.
 */
public interface DocumentBinder {

    /**
     * @return the type of the plug-in that gives the binder
     */
    String getPluginType();

    /**
     * @return true when v can be bound, replacing replaced (may be null)
     */
    boolean canBindToValRef(DocumentElement replaced, ValueReference v);

    /**
     * @return true when a resource text can be bound, replacing replaced
     */
    boolean canBindToRsrc(DocumentElement replaced);

    /**
     * @return the element that shows v, or null
     */
    DocumentElement createValRefElem(ValueReference v, Document d, DocumentElement replacedOrNull);

    /**
     * @return the element that shows a resource text, or null
     */
    DocumentElement createResourceElem(String baseName, String key, Document d, DocumentElement replaced);
}
