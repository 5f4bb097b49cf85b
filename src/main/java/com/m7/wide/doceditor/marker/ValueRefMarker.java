/*
 * Finds where a value reference, seen from one element, is declared and turns that place into a
 * marker. When the reference has a field path, the path is walked to the type that owns the last
 * field, and a Java marker names that type's class and, for a Java field, its read method. Without
 * a path, the context's document is scanned before the context for a declaration of the variable,
 * falling back to the variable type's Java class. Both fields are set once in the constructor and
 * only read afterwards.
 */
package com.m7.wide.doceditor.marker;

import com.m7.wide.Marker;
import com.m7.wide.jwebapp.JavaDataType;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementIterator;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.elemkit.VarDeclarationElem;
import com.m7.wide.webapp.DataType;
import com.m7.wide.webapp.ValueReference;

/**
 * A marker of the declaration of a value reference seen from an element: the getter of its last
 * property, or the element that declares its variable, or its variable's Java class.
 */
public class ValueRefMarker extends Marker {

    private ValueReference mRef;

    private DocumentElement mContext;

    /**
     * @param ref the value reference
     * @param context the element it is seen from
     */
    public ValueRefMarker(ValueReference ref, DocumentElement context) {
        super("valueref", context.getDocument().getWebApp());
        mRef = ref;
        mContext = context;
    }

    /**
     * @return the marker of the declaration, or null when it cannot be found
     */
    public Marker getLocation() {
        DataType.Field[] fields = mRef.getFieldPath();
        DataType owner = mRef.getVariable().getType();
        if (fields != null && fields.length > 0) {
            // Stops one short of the end, so owner becomes the type that holds the last field; for
            // x.a.b the fields are a and b and owner ends as a's type, and with one field the loop
            // does not run and owner stays the variable's type.
            for (int i = 0; i < fields.length - 1; i++) {
                owner = fields[i].getType();
            }
            Marker m = javaMarker(owner);
            // The getter name is added only for a Java field; a non-Java last field still yields
            // the class marker, and a non-Java owner yields null.
            if (m != null && fields[fields.length - 1] instanceof JavaDataType.JavaField) {
                m.setAttributeValue("java.method",
                                    ((JavaDataType.JavaField) fields[fields.length - 1]).getReadMethodName());
            }
            return m;
        }
        DocumentElement decl = findDeclaration();
        // An element marker needs its document's URL, so a declaration in a document without one
        // falls back to the variable type's Java class, which may also be null.
        return decl != null && decl.getDocument().getDocumentUrl() != null ? new ElemMarker(decl)
                                                                           : javaMarker(owner);
    }

    private Marker javaMarker(DataType type) {
        if (!(type instanceof JavaDataType)) {
            return null;
        }
        Marker m = new Marker("java", getWebApp());
        m.setAttributeValue("java.class", ((JavaDataType) type).getJavaClass().getName());
        return m;
    }

    /**
     * @return the last element before the context that declares the variable, or null
     */
    private DocumentElement findDeclaration() {
        Document doc = mContext.getDocument();
        // Only the span from the document start up to the context's offset is iterated, so
        // declarations after the context are never found.
        ElementIterator iter = doc.getElementIterator(new Range(0, mContext.getModelOffset()), -1, null);
        DocumentElement found = null;
        while (iter.hasNext()) {
            DocumentElement elem = iter.nextElement();
            if (elem instanceof VarDeclarationElem) {
                VarDeclarationElem decl = (VarDeclarationElem) elem;
                for (int i = 0; i < decl.getCountVariables(); i++) {
                    // The loops do not stop at a match: found is overwritten by every later match,
                    // so the last matching element the iterator returns is the one reported.
                    if (decl.getVariable(i).getName().equals(mRef.getVariable().getName())) {
                        found = elem;
                    }
                }
            }
        }
        return found;
    }
}
