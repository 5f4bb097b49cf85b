package com.m7.wide.jsp;

import com.m7.wide.mldoc.TagDefinition;

/**
 * JSP tag definition.
 */
public class JspTagDefinition extends TagDefinition
{
	/**
	 * Creates a JSP tag definition with its name.
	 *
	 * @param tagName Tag name.
	 */
	public JspTagDefinition(String tagName)
	{
		super(tagName);
	}

	public JspTagDefinition()
	{
	}

	/**
	 * Returns the tag extra info class name.
	 */
	public String getTeiClassName()
	{
		// Null when no TEI class is set. JspElemFactory relies on this null to decide whether to
		// create a JspVarDeclElem.
		return mTeiClassName;
	}

	public void setTeiClassName(String className)
	{
		mTeiClassName = className;
	}

	/**
	 * Gets the tag class.
	 *
	 * @return The associated tag class name.
	 * <tt>null</tt> if not defined.
	 */
	public String getTagClassName()
	{
		return mTagClassName;
	}

	public void setTagClassName(String className)
	{
		mTagClassName = className;
	}

	/**
	 * Both fields stay null until their setters are called.
	 */
	private String mTeiClassName;
	private String mTagClassName;
}
