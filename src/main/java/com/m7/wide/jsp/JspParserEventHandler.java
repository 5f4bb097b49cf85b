package com.m7.wide.jsp;

import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.jwebapp.config.JspPropertyGroupElem;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.html.HtmlParserEventHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * JSP parser event handler.
 */
public class JspParserEventHandler extends HtmlParserEventHandler
{
	/** Current JSP property group. Set only when not parsing a fragment. */
	private JspPropertyGroupElem mJspGroupElem;

	/**
	 * Implies an include element in the document and in the source code
	 * (using the XML syntax for includes in JSP).
	 */
	private IncludeDirectiveElem implyInclude(String includeUri, int offset)
	{
		// A null URI implies nothing and returns null.
		if(includeUri == null)
		{
			return null;
		}
		IncludeDirectiveElem elem;
		Map attributes = new HashMap();
		attributes.put("file", includeUri);
		elem = (IncludeDirectiveElem)handleTag(
				null, "directive-include", attributes,
				offset, 0, true);
		// Marked implied because the include comes from the property group, not from the source
		// text.
		elem.setImplied(true);
		return elem;
	}

	@Override
	public void startDocument()
	{
		super.startDocument();

		// Nothing else to do if parsing a fragment
		if(getParser().isParsingFragment())
		{
			return;
		}

		// Apply preludes
		Document document = getDocument();
		JavaWebApp webApp = (JavaWebApp)document.getWebApp();
		mJspGroupElem =
			webApp.getAppConfig().getJspPropertyGroup(document.getDocumentUrl());
		if(mJspGroupElem != null)
		{
			String includeUri = mJspGroupElem.getIncludePrelude();
			// The prelude goes at offset 0, before any content.
			implyInclude(includeUri, 0);
		}
	}

	@Override
	public boolean endDocument()
	{
		// Apply codas
		if(mJspGroupElem != null)
		{
			assert !getParser().isParsingFragment();

			String includeUri = mJspGroupElem.getIncludeCoda();
			// Cleared before the coda is added, so a later endDocument call goes straight to the
			// superclass.
			mJspGroupElem = null;
			if(includeUri != null)
			{
				// The coda goes at the end of the currently opened element
				DocumentElement openedElem = getOpenedElement();
				// The end offset of the opened element: model offset 10 with total length 40 gives
				// 50.
				int offset = openedElem.getModelOffset()
					+ openedElem.getTotalModelLength();
				IncludeDirectiveElem include = implyInclude(includeUri, offset);
				if(include.getIncludeLen() != 0)
				{
					// A non-empty coda returns false without running the superclass endDocument.
					return false;
				}
			}
		}

		return super.endDocument();
	}

}
