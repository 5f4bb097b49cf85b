/*
 * Abstract NewProjectController type for JSP projects; it adds no members.
 */
package com.m7.wide.jsp;

import com.m7.wide.jstudio.newwizards.NewProjectController;

public abstract class NewJspProjectController extends NewProjectController {
}
