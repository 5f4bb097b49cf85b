package com.m7.wide.jsp.tagfile;

import com.m7.wide.jsp.JSPResourceUtil;
import com.m7.wide.jsp.JspDocument;
import com.m7.wide.jsp.resources.ResourceKeys;
import com.m7.wide.jsp.tld.TldAttributeElem;
import com.m7.wide.jsp.tld.VariableElem;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.ElementMessage;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagDefinition;

import java.util.List;

/**
 * Represents a {@code <variable>} directive element.
 * It is different from the {@code <variable>} tag defined
 * in tag library descriptors; e.g. its attributes are read
 * from the directive and it may have an {@code alias} attribute.
 */
public class VariableDirectiveElem extends VariableElem {
    
    /**
     * Public so other code can refer to the same attribute name.
     */
    public static final String NAME_FROM_ATTR = "name-from-attribute"; 

    /**
     * Creates an instance with given document with an unassigned parent and start.
     * @param document the document
    */
    public VariableDirectiveElem(Document document) {
        super(document);
    }
    
    public String getAlias() {
        // All attributes are read as fixed values from the directive itself, not from tld child
        // elements.
        return ElementUtil.getFixedAttrValue(this, "alias");
    }
    
    @Override
    public String getNameGiven() {
        return ElementUtil.getFixedAttrValue(this, "name-given");
    }
    
    @Override
    public String getNameFromAttribute() {
        return ElementUtil.getFixedAttrValue(this, NAME_FROM_ATTR);
    }
    
    @Override
    public String getVariableClass() {
        return ElementUtil.getFixedAttrValue(this, "variable-class");
    }
    
    @Override
    public boolean isDeclare() {
        // Defaults to true; only the exact string "false" turns it off, so "FALSE" still declares.
        return !"false".equals(ElementUtil.getFixedAttrValue(this, "declare"));
    }
    
    @Override
    public String getScope() {
        return ElementUtil.getFixedAttrValue(this, "scope");
    }
    
    @Override
    public String getDescription() {
        return ElementUtil.getFixedAttrValue(this, "description");
    }

    /*
     * Returns whether the body is empty. In a JSP document this is
     * decided by the tag definition of the tag file.
     */
    @Override
    protected boolean tagIsEmpty() {
        Document document = getDocument();
        if (!(document instanceof JspDocument)) {
            return super.tagIsEmpty();
        }
        // Emptiness comes from the tag file's own tag definition rather than from this element's
        // content.
        TagDefinition td =
            ((JspDocument) document).createTagFileTagDefinition(null);
        return td.isEmpty();
    }
    
    /*
     * Gets the attribute tags which determine if this tag is "empty".
     * These are <attribute> elements for tld files, and
     * attribute directives for JSP documents.
     */
    @Override
    protected List<TldAttributeElem> getAttributeTags() {
        Document document = getDocument();
        if (!(document instanceof JspDocument)) {
            return super.getAttributeTags();
        }
        // In a JSP document, the attribute directives play the role of tld attribute elements.
        return ((JspDocument) document).getAttributeDirectives();
    }
    
    @Override
    public void validate(List errors) {
        super.validate(errors);
        // An alias and name-from-attribute must appear together. Either one without the other
        // produces a warning, not an error.
        if (getNameFromAttribute() != null) {
            if (getAlias() == null) {
                errors.add(new ElementMessage(this,
                    JSPResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
                        "error.aliasRequired"), ElementMessage.WARNING));
            }
        } else if (getAlias() != null) {
            errors.add(new ElementMessage(this,
                JSPResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
                    "error.aliasInvalid"), ElementMessage.WARNING));
        }
    }
}
