/*
 * Connects JSP support to a web application. It maps the application config version onto a JSP
 * version constant and hands out a JSP binder, scripting handlers and an optional configured
 * validator for the text/jsp document type, deferring to the parent class for any other type. The
 * tag lib handler, EL scripting handler and artifact collector list are created on first request
 * and then reused. initPlugin creates the tag lib handler and initialises it. It also supplies the
 * implicit variables visible to EL expressions.
 */
package com.m7.wide.jsp;

import com.m7.wide.LogMgr;
import com.m7.wide.jsp.project.artifact.JspCollector;
import com.m7.wide.jsp.scripting.ELScriptingHandler;
import com.m7.wide.jsp.scripting.JspCommentScriptingHandler;
import com.m7.wide.jsp.scripting.JspScriptingHandler;
import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.mldoc.DocumentBinder;
import com.m7.wide.mldoc.DocumentValidator;
import com.m7.wide.mldoc.assist.DocumentScriptingHandler;
import com.m7.wide.webapp.DataType;
import com.m7.wide.webapp.DefaultWebAppPlugin;
import com.m7.wide.webapp.PluginTagLibHandler;
import com.m7.wide.webapp.Variable;
import com.m7.wide.webapp.WebApp;
import com.m7.wide.webapp.WebAppPluginMetaData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Plugin for JSP.
 */
public class JspPlugin extends DefaultWebAppPlugin
{
	/**
	 * JSP version undefined.
	 */
	public static final int VERSION_UNDEFINED = 0;

	/**
	 * JSP 1.1
	 */
	public static final int VERSION_1_1 = 1;

	/**
	 * JSP 1.2.
	 */
	public static final int VERSION_1_2 = 2;

	/**
	 * JSP 2 or higher.
	 */
	public static final int VERSION_2 = 3;

	/** Plugin's tag lib handler. */
	private JspTagLibHandler mTagLibHandler;
	/** JSP EL scripting handler. */
	private ELScriptingHandler mELScriptingHandler;
	/** Artifact collectors, created lazily. */
	private Collection mArtifactCollectors;

	/**
	 * Plugin type for this plugin.
	 */
	public static final String PLUGIN_TYPE =
		"com.m7.webapp.plugin.jsp";

	/**
	 * JSP document type.
	 */
	public static final String JSP_DOC_TYPE = "text/jsp";

	/**
	 * Web file extension for tag libraries.
	 */
	public static final String TLD_EXTENSION = "tld";

	/**
	 * Document validator class configuration parameter.
	 */
	private static final String DOC_VALIDATOR_CLASS_PARAM =
		"com.m7.webapp.plugin.jsp.doc-validator-class";

	public JspPlugin(WebAppPluginMetaData metaData, WebApp webApp)
	{
		super(metaData, webApp);
	}

	/**
	 * Returns the JSP version this plugin supports, derived from the
	 * web application configuration version. The returned value is one
	 * of the VERSION constants.
	 *
	 * @return The JSP version this plugin supports. Returns
	 * <tt>VERSION_UNDEFINED</tt> if there is no way to tell.
	 */
	public int getJSPVersion()
	{
		int servletVer = ((JavaWebApp)getWebApp()).getAppConfig().getVersion();
		// Example mapping: config version 1 gives VERSION_1_1, 2 gives VERSION_1_2, 3 or more
		// gives VERSION_2, and 0 or below gives VERSION_UNDEFINED; callers test with >= VERSION_2,
		// which works because the constants rise with the version.
		if(servletVer == 1)
		{
			return VERSION_1_1;
		}
		else if(servletVer == 2)
		{
			return VERSION_1_2;
		}
		else if(servletVer >= 3)
		{
			return VERSION_2;
		}
		else
		{
			return VERSION_UNDEFINED;
		}
	}

	/**
	 * Returns the scripting handler for EL expressions.
	 */
	public ELScriptingHandler getELScriptingHandler()
	{
		// Built once and reused, so every JSP scripting handler array shares this EL handler until
		// setELScriptingHandler replaces it.
		if(mELScriptingHandler == null)
		{
			mELScriptingHandler = new ELScriptingHandler(getWebApp());
		}
		return mELScriptingHandler;
	}

	/**
	 * Sets the EL scripting handler.
	 */
	public void setELScriptingHandler(ELScriptingHandler sh)
	{
		mELScriptingHandler = sh;
	}

	@Override
	public void initPlugin()
	{
		// The parent init runs first; then the tag lib handler is fetched through
		// getTagLibHandler, which creates it if needed, and initialised.
		super.initPlugin();

		((JspTagLibHandler)getTagLibHandler()).init();
	}

	public PluginTagLibHandler getTagLibHandler()
	{
		// Built with this plugin as owner; the casts in initPlugin and JspDocument rely on this
		// returning a JspTagLibHandler.
		if(mTagLibHandler == null)
		{
			mTagLibHandler = new JspTagLibHandler(this);
		}
		return mTagLibHandler;
	}

	@Override
	public DocumentBinder getDocBinder(String docType)
	{
		if(docType.equals(JSP_DOC_TYPE))
		{
			return new JspBinder(getWebApp());
		}
		else
		{
			return super.getDocBinder(docType);
		}
	}

	@Override
	public DocumentScriptingHandler[] getDocScriptingHandlers(String docType)
	{
		if(docType.equals(JSP_DOC_TYPE))
		{
			// Handlers are listed as JSP scripting, EL, then JSP comments; the first and last are
			// built anew on each call while the EL one is shared.
			return new DocumentScriptingHandler[]
				{
					new JspScriptingHandler(),
					getELScriptingHandler(),
					new JspCommentScriptingHandler()
				};
		}
		else
		{
			return super.getDocScriptingHandlers(docType);
		}
	}

	@Override
	public DocumentValidator getDocValidator(String docType)
	{
		if(docType.equals(JSP_DOC_TYPE))
		{
			String className =
				getMetaData().getParamValue(DOC_VALIDATOR_CLASS_PARAM);
			// With no parameter set, or when loading or instantiating the class throws, the
			// parent's validator is returned; only the failure case is logged.
			if(className != null)
			{
				try
				{
					Class c = Class.forName(className);
					// Needs an accessible no-argument constructor; a class that isn't a
					// DocumentValidator throws ClassCastException, which lands in the same catch.
					return (DocumentValidator)c.newInstance();
				}
				catch(Exception e)
				{
					LogMgr.getUnhandledExceptionLogger().error(
						"JspPlugin.getDocValidator: ", e);
				}
			}
		}

		return super.getDocValidator(docType);
	}

	public Collection getArtifactCollectors()
	{
		if(mArtifactCollectors == null)
		{
			// Holds one JspCollector; later calls return this same collection.
			mArtifactCollectors = new ArrayList(1);
			mArtifactCollectors.add(new JspCollector());
		}
		return mArtifactCollectors;
	}

	public Map getImplicitVars(String scriptId)
	{
		// Only the el-expression script id gets implicit variables; any other id yields the shared
		// immutable empty map.
		if(!scriptId.equals("el-expression"))
		{
			return Collections.EMPTY_MAP;
		}

		Map ivs = new HashMap(11);

		String mapType = Map.class.getName();
		addImplicitVar(ivs, "applicationScope", mapType);
		addImplicitVar(ivs, "cookie", mapType);
		addImplicitVar(ivs, "header", mapType);
		addImplicitVar(ivs, "headerValues", mapType);
		addImplicitVar(ivs, "initParam", mapType);
		// Dotted keys register the request and response types reached through pageContext,
		// alongside pageContext itself.
		addImplicitVar(ivs, "pageContext.request",
				"javax.servlet.http.HttpServletRequest");
		addImplicitVar(ivs, "pageContext.response",
				"javax.servlet.http.HttpServletResponse");
		addImplicitVar(ivs, "pageContext",
				"javax.servlet.jsp.PageContext");
		addImplicitVar(ivs, "pageScope", mapType);
		addImplicitVar(ivs, "param", mapType);
		addImplicitVar(ivs, "paramValues", mapType);
		addImplicitVar(ivs, "requestScope", mapType);
		addImplicitVar(ivs, "sessionScope", mapType);

		return ivs;
	}

	private void addImplicitVar(Map ivs, String varName, String varType)
	{
		// The type name is resolved to a DataType by the web app; entries are keyed by variable
		// name, so a repeated name would replace the earlier one, and each is marked IMPLICIT.
		DataType dt =
			getWebApp().getDataType(varType, null);
		ivs.put(varName,
			new Variable(varName,
				dt, Variable.IMPLICIT));
	}
}
