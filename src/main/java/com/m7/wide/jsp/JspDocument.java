package com.m7.wide.jsp;

import com.m7.util.FileUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.jsp.resources.ResourceKeys;
import com.m7.wide.jsp.tagfile.AttributeDirectiveElem;
import com.m7.wide.jsp.tagfile.TagDirectiveElem;
import com.m7.wide.jsp.tagfile.VariableDirectiveElem;
import com.m7.wide.jsp.tld.TldAttributeElem;
import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.mldoc.CharsetFinder;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentException;
import com.m7.wide.mldoc.DocumentMetaData;
import com.m7.wide.mldoc.ElementIterator;
import com.m7.wide.mldoc.ElementMessage;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.TagDefinition;
import com.m7.wide.mldoc.ValidationUtil;
import com.m7.wide.mldoc.html.HtmlDocument;
import com.m7.wide.mldoc.parser.ParserEventHandler;
import com.m7.wide.webapp.WebApp;
import com.m7.wide.webapp.WebAppPlugin;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * JSP document.
 */
public class JspDocument extends HtmlDocument
{
	/**
	 * Document type for JSP.
	 */
	public static final String DOC_TYPE = "text/jsp";


	private boolean mIsErrorPage;
	private boolean mIsELEnabled;
	private Boolean mIsTagFile;

	public JspDocument(DocumentMetaData metadata, WebApp webApp)
		throws DocumentException
	{
		super(metadata, webApp);
	}

	/**
	 * Returns true if this JSP page is an error page (its attribute
	 * <tt>isErrorPage</tt> has the value <tt>true</tt> in a page directive).
	 */
	public boolean isErrorPage()
	{
		return mIsErrorPage;
	}

	protected void setIsErrorPage(boolean isIt)
	{
		mIsErrorPage = isIt;
	}

	public boolean isELEnabled()
	{
		return mIsELEnabled;
	}

	protected void setELEnabled(boolean isIt)
	{
		mIsELEnabled = isIt;
	}

	/**
	 * Returns true if this document is a tag file. The return is not reliable
	 * if the document URL is not defined or doesn't give that information. Use
	 * at your own risk.
	 */
	public boolean isTagFile()
	{
		// The answer is cached on first use; null means it has not been worked out yet.
		if(mIsTagFile == null)
		{
			URL url = getDocumentUrl();
			if(url == null)
			{
				// A missing URL gives false without caching it, so the check runs again once a URL
				// is known.
				return false;
			}
			WebAppPlugin plugin = getWebApp().getPlugin(JspPlugin.PLUGIN_TYPE);
			boolean isTagFile =
				((JspTagLibHandler)plugin.getTagLibHandler()).isTagFile(url);
			// Cached for the life of the object; preSetText does not clear it.
			mIsTagFile = new Boolean(isTagFile);
		}
		return mIsTagFile;
	}

	/**
	 * Builds a tag definition from this tag file's tag, attribute and variable directives. Call
	 * only on a tag file. A null tagName becomes the file name without its extension, so
	 * ".../tags/price.tag" gives "price".
	 */
	public TagDefinition createTagFileTagDefinition(String tagName)
	{
		assert isTagFile();

		List vmdList = new ArrayList();

		// Set properties from directives at top-level
		if(tagName == null)
		{
			tagName = FileUtil.removeFileExtension(
					UrlUtil.getUrlFileName(getDocumentUrl()));
		}
		TagFileDefinition td = new TagFileDefinition(tagName);
		// Set before the directives are applied, so anything a tag directive sets comes after this
		// default.
		td.setEmpty(false);
		ElementIterator iter =
			getElementIterator(new Range(0, getLength()), 257, null);
		while(iter.hasNext())
		{
			DocumentElement elem = iter.nextElement();
			if(elem instanceof TagDirectiveElem)
			{
				((TagDirectiveElem)elem).toTagDefinition(td);
			}
			else if(elem instanceof AttributeDirectiveElem)
			{
				td.addAttribute(((AttributeDirectiveElem)elem).toTagAttribute());
			}
			else if(elem instanceof VariableDirectiveElem)
			{
				vmdList.add(((VariableDirectiveElem)elem).toVariableMetaData());
			}
		}
		// Variable metadata is set only when there is at least one variable directive; otherwise
		// td keeps its default.
		if(!vmdList.isEmpty())
		{
			td.setVariablesMetaData(vmdList);
		}

		// Set document path
		String path;
		URL docUrl = getDocumentUrl();
		// For a jar URL the path is the jar entry, not a web-app URI.
		if(UrlUtil.isJarUrl(docUrl))
		{
			path = UrlUtil.getJarEntryFromJarUrl(docUrl);
		}
		else
		{
			// makeAbsoluteUri can return null, which the check below handles.
			path = getWebApp().makeAbsoluteUri(docUrl);

			// Fall back to the full URL for files under /WEB-INF/tags
			if(path == null
					&& docUrl.toExternalForm().contains("/WEB-INF/tags"))
			{
				// If neither branch gives a path, the tag file path is set to null.
				path = docUrl.toExternalForm();
			}
		}
		td.setTagFilePath(path);

		return td;
	}

	/**
	 * Returns the attribute directive with the given name, if one is
	 * declared in this document. Only applies to tag files.
	 */
	public AttributeDirectiveElem getAttributeDirective(String attrName)
	{
		// attrName must not be null once a tag file has an attribute directive. The first match in
		// document order is returned.
		if(!isTagFile())
		{
			return null;
		}

		ElementIterator iter =
			getElementIterator(new Range(0, getLength()), 257, null);
		while(iter.hasNext())
		{
			DocumentElement elem = iter.nextElement();
			if((elem instanceof AttributeDirectiveElem)
				&& attrName.equals(((AttributeDirectiveElem)elem).getName()))
			{
				return (AttributeDirectiveElem)elem;
			}
		}
		return null;
	}

	/**
	 * Returns a List of <tt>TldAttributeElem</tt> corresponding to
	 * the attribute directives declared in this document. Only applies to
	 * tag files.
	 */
	public List<TldAttributeElem> getAttributeDirectives()
	{
		// Returns a new list each call, which is empty for non-tag files.
		List<TldAttributeElem> attributes = new ArrayList();

		if(!isTagFile())
		{
			return attributes;
		}

		ElementIterator iter =
			getElementIterator(new Range(0, getLength()), 257, null);
		while(iter.hasNext())
		{
			DocumentElement elem = iter.nextElement();
			if(elem instanceof AttributeDirectiveElem)
			{
				attributes.add((AttributeDirectiveElem)elem);
			}
		}
		return attributes;
	}

	/**
	 * Validates tag file variables children of <tt>root</tt>.
	 * The names given by tag, attribute and variable directives
	 * must be unique.
	 */
	private void validateTagFileVars(List errors, DocumentElement root)
	{
		// Only direct children of root are checked. The first use of a name is kept and each later
		// duplicate gets a WARNING. For example, attribute "x" followed by variable name-given "x"
		// flags the variable.
		assert isTagFile();
		// Duplicate name-from-attribute values are checked on their own, apart from the shared
		// name set below.
		ValidationUtil.validateDuplicate(
				root, VariableDirectiveElem.class, "name-from-attribute", errors);

		Set names = new HashSet();
		int n = root.getChildrenCount();
		for(int i = 0; i < n; i++)
		{
			DocumentElement child = root.getChild(i);
			String name = null;
			if(child instanceof TagDirectiveElem)
			{
				name = ((TagDirectiveElem)child).getDynaAttributes();
			}
			else if(child instanceof AttributeDirectiveElem)
			{
				name = ((AttributeDirectiveElem)child).getName();
			}
			else if(child instanceof VariableDirectiveElem)
			{
				// A variable directive without name-given is keyed by its alias.
				name = ((VariableDirectiveElem)child).getNameGiven();
				if(name == null)
				{
					name = ((VariableDirectiveElem)child).getAlias();
				}
			}
			if(name != null)
			{
				if(names.contains(name))
				{
					errors.add(new ElementMessage(child,
						JSPResourceUtil.getInstance().getMessage(
							ResourceKeys.baseName(),
							"error.duplicateVar",
							name),
						ElementMessage.WARNING));
				}
				else
				{
					names.add(name);
				}
			}
		}
	}

	/**
	 * Returns the parent of directive elements.
	 * Returns null if not found.
	 */
	private DocumentElement getDirectivesParent(DocumentElement root)
	{
		// Depth-first search. It returns the parent of the first directive in document order, so
		// only that parent's children are validated.
		int n = root.getChildrenCount();
		for(int i = 0; i < n; i++)
		{
			DocumentElement elem = root.getChild(i);
			TagDefinition td = elem.getTagDefinition();
			if(td != null && td.isDirective())
			{
				return elem.getParent();
			}
			elem = getDirectivesParent(elem);
			if(elem != null)
			{
				return elem;
			}
		}
		return null;
	}

	/**
	 * Overridden to support versions.
	 */
	@Override
	protected List computeImplicitTagLibUrls()
	{
		// The list is copied so the superclass result is not changed.
		List list = new ArrayList(super.computeImplicitTagLibUrls());

		JavaWebApp webApp = (JavaWebApp)getWebApp();
		int jspVer =
			((JspPlugin)webApp.getPlugin(JspPlugin.PLUGIN_TYPE)).getJSPVersion();
		String fileName;
		// JSP 1.2, 1.1 and VERSION_UNDEFINED all fall back to jsp_1_2.tld.
		if(jspVer >= JspPlugin.VERSION_2)
		{
			// Distinguish regular tag files and JSP pages
			fileName = isTagFile() ? "jsp-tag_2_0.tld" : "jsp_2_0.tld";
		}
		else
		{
			fileName = "jsp_1_2.tld";
		}

		URL pluginUrl =
			webApp.getPlugin(JspPlugin.PLUGIN_TYPE).getMetaData().getUrl();
		// The TLD file name is resolved against the plugin's metadata URL.
		URL taglibUrl = UrlUtil.resolveUri(pluginUrl, fileName);
		list.add(taglibUrl);

		return list;
	}

	@Override
	protected void preSetText()
	{
		super.preSetText();

		// Reset before each new text so a page directive must set it again.
		mIsErrorPage = false;

		// The app-wide EL setting is the starting value for each new text.
		setELEnabled(((JavaWebApp)getWebApp()).getAppConfig().isELEnabled());
	}

	protected ParserEventHandler createParserEventHandler()
	{
		// A new handler per call, because the handler keeps per-parse state.
		return new JspParserEventHandler();
	}

	@Override
	public List doValidate()
	{
		List errors = super.doValidate();

		// Search first level element that have directive children
		DocumentElement root = getDirectivesParent(getRootElement());
		// A document without directives skips all duplicate checks.
		if(root != null)
		{
			ValidationUtil.validateDuplicate(
				root, TagLibDirectiveElem.class, "uri", errors);
			ValidationUtil.validateDuplicate(
				root, TagLibDirectiveElem.class, "prefix", errors);

			JspPlugin plugin =
				(JspPlugin)getWebApp().getPlugin(JspPlugin.PLUGIN_TYPE);
			int jspVer = plugin.getJSPVersion();
			// The tagdir attribute is checked only for JSP 2 and later.
			if(jspVer >= JspPlugin.VERSION_2)
			{
				ValidationUtil.validateDuplicate(
					root, TagLibDirectiveElem.class, "tagdir", errors);
			}

			if(isTagFile())
			{
				validateTagFileVars(errors, root);
			}
		}

		return errors;
	}

	protected CharsetFinder getCharsetFinder(byte[] docBytes)
	{
		return new JspCharsetFinder(docBytes, this);
	}
}
