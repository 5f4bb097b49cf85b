/*
 * Builds a marker for one element by recording its document's URL as text and the element's model
 * offset and length as decimal strings.
 */
package com.m7.wide.doceditor.marker;

import com.m7.wide.Marker;
import com.m7.wide.mldoc.DocumentElement;

/**
 * A marker of an element: its document's URL and the element's range in it.
 */
public class ElemMarker extends Marker {

    /**
     * @param elem the element; its document has a URL
     */
    public ElemMarker(DocumentElement elem) {
        super("element", elem.getDocument().getWebApp());
        // The element's document must have a URL; a null URL fails here with a
        // NullPointerException.
        setAttributeValue("url", elem.getDocument().getDocumentUrl().toExternalForm());
        setAttributeValue("offset", String.valueOf(elem.getModelOffset()));
        setAttributeValue("length", String.valueOf(elem.getModelLength()));
    }
}
