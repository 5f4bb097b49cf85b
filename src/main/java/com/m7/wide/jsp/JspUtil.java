/*
 * Returns the file extensions registered in document metadata for the JSP document type.
 */
package com.m7.wide.jsp;

import com.m7.wide.mldoc.DocumentMetaData;

import java.util.List;

public class JspUtil {
	public static List getJspFileExtensions() {
		DocumentMetaData md = 
			DocumentMetaData.getMetaDataByType("text/jsp", "com.m7.webapp.java");			
		return md.getFileExtensions();
	}
}
