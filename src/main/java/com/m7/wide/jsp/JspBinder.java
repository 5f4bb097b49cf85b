package com.m7.wide.jsp;

import com.m7.wide.jsp.scripting.ELScriptingHandler;
import com.m7.wide.jsp.scripting.JspScriptingHandler;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentBinder;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.TagFinder;
import com.m7.wide.mldoc.elemkit.DateValueRefOutElem;
import com.m7.wide.mldoc.elemkit.NumValueRefOutElem;
import com.m7.wide.mldoc.elemkit.ValueRefOutElem;
import com.m7.wide.webapp.DataType;
import com.m7.wide.webapp.ScriptingVariable;
import com.m7.wide.webapp.ValueReference;
import com.m7.wide.webapp.WebApp;

/**
 * DocumentBinder implementation for JSP.
 * Does value reference bindings for HTML, JSP, and expression language elements.
 */  
public class JspBinder implements DocumentBinder
{
    //  Members
	private       JspScriptingHandler   mJspExprHandler;
	private       ELScriptingHandler    mElExprHandler;
	
	
	// Ctor
	public JspBinder(WebApp pWebApp)
	{
		super();
        // Both handlers are created once and reused for every binding this binder makes.
        mJspExprHandler  = new JspScriptingHandler();
        mElExprHandler  = new ELScriptingHandler(pWebApp);
	}
	
	
	// Indicates if a value reference can be tagged - i.e. it can be bound to a tag.
	// A value reference can be tagged if it is a non-scripting variable
	private boolean canTag(ValueReference pValRef)
	{
		// Scripting variables can only be bound through expressions, never through a tag.
		return !(pValRef.getVariable() instanceof ScriptingVariable);
	}
	
	
	private DocumentElement createTagValRefElem(ValueReference pValRef, Document pDocument,
			DocumentElement pReplacedElem)
	{
		// A tag element is only created for a non-scripting value reference, and only when
		// no element is replaced or the replaced element is a tag element.
		if (!canTag(pValRef))
			return null;

		if (pReplacedElem != null && pReplacedElem.getTagPrefix() == null)
			return null;

		TagFinder.TagId tagId = getValRefOutTag(pDocument, pValRef);
		if (tagId != null)
		{
			return DocumentUtil.createTagElement(pDocument, tagId.mTagName, tagId.mTagLibUrl);
		}
		return null;
	}
	
	// obtain the tag that will be used to created value reference element
	private static TagFinder.TagId getValRefOutTag(Document pDocument, ValueReference pValRef)
	{
		DataType dt = pValRef.getType();
		TagFinder.TagId[] tids = null;
		boolean isDefault = false;
		String type;
		// Numeric is checked before date, so a type that is both gets the numeric tag.
		if (dt.isNumeric())
		{
			type = NumValueRefOutElem.class.getName();
		}
		else if (dt.isDate())
		{
			type = DateValueRefOutElem.class.getName();
		}
		else
		{
			type = ValueRefOutElem.class.getName();
			isDefault = true;
		}

		// The specific tag type is tried first, then the generic ValueRefOutElem; for the generic
		// type the second lookup is skipped because it would repeat the first.
		tids = TagFinder.getTagsByType(pDocument, type);
		if (tids == null && !isDefault)
			tids = TagFinder.getTagsByType(pDocument, ValueRefOutElem.class.getName());
		if (tids == null)
			return null;
		// The first tag TagFinder returns is used.
		return tids[0];
	}

	/////////////////////////////////////////////////////////////////////////////
	//	DocumentBinder interface implementation
	public String getPluginType()
	{
		return "com.m7.webapp.plugin.jsp";
	}
	
	
	/**
	 * pReplacedElem is dereferenced here, so it must not be null, unlike in createValRefElem.
	 */
	public boolean canBindToValRef(DocumentElement pReplacedElem, ValueReference pValRef)
	{
		//	A non-tag element can be bound by a tag, a JSP expression or an EL expression;
		//	a tag element only by a JSP expression or an EL expression.
		if (pReplacedElem.getTagPrefix() == null)
		{	
			return  (canTag(pValRef) || mJspExprHandler.canJspExpr(pValRef) || 
					mElExprHandler.canELExpr(pValRef, pReplacedElem.getDocument(), pReplacedElem));
		}	
		else
		{	
			return (mJspExprHandler.canJspExpr(pValRef) || 
					mElExprHandler.canELExpr(pValRef, pReplacedElem.getDocument(), pReplacedElem));
		}	
	}
	
	
	public boolean canBindToRsrc(DocumentElement pReplacedElem)
	{
		// Resource bindings are never offered, matching createResourceElem, which always returns
		// null.
		return false;
	}
	
	
	public final DocumentElement createValRefElem(ValueReference pValRef,
			Document pDocument, DocumentElement pReplacedElem)
	{
		// When replacing an element, an EL expression is preferred over a tag element;
		// otherwise a tag element is preferred over an EL expression.
		// A JSP expression is used if neither can be created.
		
		DocumentElement elem = null;
		if (pReplacedElem != null)
		{
            //  Replacing an existing element - check if an EL expr can be created
            elem = mElExprHandler.createExprValRefElem(pValRef, pDocument, pReplacedElem);
            // EL first, tag second; swapping this changes which element replaces existing content.
            if (elem == null)
            elem = createTagValRefElem(pValRef, pDocument, pReplacedElem);
		}
		else
		{
			//  No element is replaced - check if a tag element can be created
			elem = createTagValRefElem(pValRef, pDocument, pReplacedElem);
            if (elem == null)
            elem = mElExprHandler.createExprValRefElem(pValRef, pDocument, pReplacedElem);
		}
		
		//  Attempt to use a Jsp Expr, if all else fails
		if (elem == null)
		    elem = mJspExprHandler.createExprValRefElem(pValRef, pDocument);
		    
		return elem;
	}
	
	
	public DocumentElement createResourceElem(String pBaseName,
			String pKey, Document pDocument, DocumentElement pReplacedElem)
	{
		//	-- not supported
		return null;
	}	
}
