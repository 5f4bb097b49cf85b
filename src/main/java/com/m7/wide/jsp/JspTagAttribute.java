package com.m7.wide.jsp;

import com.m7.wide.mldoc.TagAttribute;

/**
 * JSP tag attribute.
 */
public class JspTagAttribute extends TagAttribute
{
	/**
	 * Creates a JSP tag attribute with its name.
	 */
	public JspTagAttribute(String attributeName)
	{
		super(attributeName);
	}

	/**
	 * Creates an attribute with possibly undefined name.
	 */
	public JspTagAttribute()
	{
	}

	/**
	 * True if the attribute is a name of JSP fragment from the
	 * point of view of a tag file.
	 */
	public boolean isFragment()
	{
		// FRAGMENT is the only bit used in mFlags.
		return (mFlags & FRAGMENT) != 0;
	}

	/**
	 * Defines if this attribute is a fragment from the point of view of a tag file
	 * or not.
	 */
	public void setFragment(boolean isFragment)
	{
		if(isFragment)
		{
			// Setting or clearing the bit leaves any other bits as they are.
			mFlags |= FRAGMENT;
		}
		else
		{
			mFlags &= ~FRAGMENT;
		}
	}

	private static byte FRAGMENT = 0x1;
	/**
	 * Zero by default, so a new attribute is not a fragment.
	 */
	private byte mFlags;
}
