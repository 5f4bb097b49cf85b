/*
 * Checks that a type name used by an element resolves through its document's web application, and
 * appends a localized warning to the caller's list when it does not; nothing happens outside a web
 * application or for a null name.
 */
package com.m7.wide.jwebapp;

import com.m7.wide.ResourceUtil;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementMessage;
import com.m7.wide.webapp.DataType;
import com.m7.wide.webapp.WebApp;

import java.util.List;

/**
 * Checks of the Java parts of web documents.
 */
public class JavaValidationUtil {

    /** the bundle of the framework's messages */
    private static final String BASE_NAME = "com.m7.wide.webapp.messages";

    /**
     * Adds a warning for an element when a type name does not resolve to a class of the element's
     * web application.
     *
     * @param elem the element that names the type
     * @param typeName the fully qualified type name
     * @param errors the list of ElementMessage the warning is added to
     */
    public static void validateType(DocumentElement elem, String typeName, List errors) {
        WebApp webApp = elem.getDocument().getWebApp();
        // Without a web application no type can be resolved, so no warning is given.
        if (webApp == null || typeName == null) {
            return;
        }
        // No import list is passed, so a simple name is not resolved against any imports.
        DataType type = webApp.getDataType(typeName, null);
        if (type.isUnknown()) {
            String msg = new ResourceUtil().getMessage(BASE_NAME, "error.typeNotFound",
                                                       typeName.trim());
            errors.add(new ElementMessage(elem, msg, ElementMessage.WARNING));
        }
    }
}
