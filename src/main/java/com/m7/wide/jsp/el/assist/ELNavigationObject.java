package com.m7.wide.jsp.el.assist;

import com.m7.wide.mldoc.DocumentElement;

/**
 * An interface to supply needed functionality to perform navigation from the editor
 * to some other context (like variables).
 * 
 */
public interface ELNavigationObject
{
  /**
   * Checks if this object is navigatable.
   * 
   * @param elem DocumentElement which contains the text
   *
   * @return boolean true if navigatable, false otherwise
   */
  boolean canNavigate( DocumentElement elem);

  /**
   * Perform the navigation.
   * 
   * @param elem DocumentElement which contains the text
   *
   */
  void navigate( DocumentElement elem);


  /**
   * Gets the offset in the text flow where this navigable text is.
   * 
   * @return int offset in the text flow (character at)
   */
  int getSelectedTextOffset();

  /**
   * Gets the selected text length.
   * 
   * @return int length
   */
  
  int getSelectedTextLen();
}
