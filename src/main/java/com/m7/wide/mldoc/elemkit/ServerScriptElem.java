/*
 * Makes a document element of the SCRIPT type for a server script, with no behaviour beyond its
 * superclass.
 */
package com.m7.wide.mldoc.elemkit;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;

/**
 * A server script such as {@code <% … %>} or {@code <%! … %>}.
 */
public class ServerScriptElem extends DocumentElement {

    /**
     * @param d the document the script belongs to
     */
    public ServerScriptElem(Document d) {
        super(d, SCRIPT);
    }
}
