/*
 * Tag definition that also stores the path of its tag file, settable only from this package or
 * subclasses.
 */
package com.m7.wide.jsp;

/**
 * A tag file definition.
 */
public class TagFileDefinition extends JspTagDefinition {
    public TagFileDefinition(String name) {
        super(name);
    }
    
    public TagFileDefinition() { super(); }
    
    public String getTagFilePath() { return mTagFilePath; }
    protected void setTagFilePath(String name) { mTagFilePath = name; }
    
    private String mTagFilePath;
}
