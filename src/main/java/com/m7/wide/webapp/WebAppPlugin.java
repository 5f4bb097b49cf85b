package com.m7.wide.webapp;

import com.m7.wide.mldoc.DocumentBinder;
import com.m7.wide.mldoc.DocumentValidator;
import com.m7.wide.mldoc.assist.DocumentScriptingHandler;

import java.util.Collection;
import java.util.Map;

/**
 * One plug-in (feature set, e.g. JSP) of a web application, made from its
 * {@link WebAppPluginMetaData}. The web application asks its plug-ins, in priority order, for the
 * services of its documents.
 */
public interface WebAppPlugin {

    /**
     * @return the web application of the plug-in
     */
    WebApp getWebApp();

    /**
     * @return the registered description of the plug-in
     */
    WebAppPluginMetaData getMetaData();

    /**
     * @return true when the plug-in serves this web application (e.g. its facet is installed)
     */
    boolean isEnabled();

    /**
     * @return the plug-in's tag-library handler
     */
    PluginTagLibHandler getTagLibHandler();

    /**
     * Re-reads the configuration of the plug-in, e.g. after a facet was installed.
     */
    void configurationChanged();

    /**
     * Starts the plug-in; the web application calls it once, after it made all its plug-ins.
     */
    void initPlugin();

    /**
     * @param docType a document type
     * @return the binder of value references into documents of that type, or null
     */
    DocumentBinder getDocBinder(String docType);

    /**
     * @param docType a document type
     * @return the scripting handlers of documents of that type, never null
     */
    DocumentScriptingHandler[] getDocScriptingHandlers(String docType);

    /**
     * @param docType a document type
     * @return the validator of documents of that type, or null
     */
    DocumentValidator getDocValidator(String docType);

    /**
     * @return the artifact collectors of the plug-in (ICollector objects), never null
     */
    Collection getArtifactCollectors();

    /**
     * @param scriptId the id of a scripting language, e.g. "el-expression"
     * @return the implicit variables of that language, a map of name to {@link Variable}, never
     * null
     */
    Map getImplicitVars(String scriptId);
}
