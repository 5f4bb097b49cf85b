/*
 * Resolves JSP tag library URIs, tag directories and namespaces to TLD or tag-file URLs for a Java
 * web app. It draws on web.xml taglib entries, TLDs under WEB-INF, TLDs inside jars and a tag file
 * manager. The two TLD mappers and the preferred-URI list are built lazily on first use and set
 * back to null when a relevant file or the plugin configuration changes, so the next call rebuilds
 * them. init registers the file tracking, after which fileChanged clears caches and forwards the
 * changed library URL to the web app's tag library handler. A resource listener that holds this
 * handler only by weak reference clears the WEB-INF mapper.
 */
package com.m7.wide.jsp;

import com.m7.util.FileUtil;
import com.m7.util.StringUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.FileChangeNotifier;
import com.m7.wide.LogMgr;
import com.m7.wide.Marker;
import com.m7.wide.UrlMarker;
import com.m7.wide.doceditor.DocRetriever;
import com.m7.wide.doceditor.marker.ElemMarker;
import com.m7.wide.eclipse.project.facet.FacetUtil;
import com.m7.wide.eclipse.util.ExtensionPointUtil;
import com.m7.wide.jsp.tagfile.TagFileManager;
import com.m7.wide.jsp.tld.TldAttributeElem;
import com.m7.wide.jsp.tld.TldDocument;
import com.m7.wide.jsp.tld.TldTagElem;
import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.jwebapp.config.ConfigTagLibElem;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentException;
import com.m7.wide.mldoc.TagDefinition;
import com.m7.wide.mldoc.TagLibrary;
import com.m7.wide.project.WebProject;
import com.m7.wide.webapp.PluginTagLibHandler;
import com.m7.wide.webapp.WebApp;
import com.m7.wide.webapp.WebAppPlugin;
import com.m7.wide.webapp.WebAppPluginMetaData;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

public class JspTagLibHandler extends PluginTagLibHandler
	implements FileChangeNotifier.ChangeListener {
	private JavaWebApp mWebApp;
	private TldMapper mJarsTldMapper;
	private TldMapper mWebInfTldMapper;
	private TagFileManager mTagFileManager;
	/**
	 * Preferred URIs from the extension point, as a collection of lists; each list holds
	 * alternative URIs in priority order, and null means not yet loaded.
	 */
	private Collection mPreferredTagLibUris;
	/**
	 * URIs hidden from JSP completion; built once from the docType of the first call (always
	 * "text/jsp" in this class) and not cleared by pluginConfigurationChanged.
	 */
	private Set mFilteredTagLibUris;

	/**
	 * These three keys name the groups in the map returned by getAvailableTagLibUris.
	 */
	public static final String WEB_XML_URI = "web.xml";
	public static final String JARS_URI = "jars";
	public static final String WEB_INF_URI = "web-inf";
	
	
	/**
	 * The listener is registered only when there is an Eclipse project; because it holds this
	 * handler weakly, it unregisters itself on the first event after the handler has been
	 * collected.
	 */
	public JspTagLibHandler(WebAppPlugin plugin) {
		super(plugin);

		mWebApp = (JavaWebApp)plugin.getWebApp();
		
		// Watch the project's "weblogic.xml" so the WEB-INF TLD mapping can be reset
		IProject project = mWebApp.getProject().getEclipseProject();
		if (project != null) {
			WeblogicXmlResourceChangeListener listener = 
				new WeblogicXmlResourceChangeListener(project, this);
			IWorkspace ws = ResourcesPlugin.getWorkspace();
			ws.addResourceChangeListener(listener,
				IResourceChangeEvent.POST_CHANGE);
		}	
	}
	
	/**
	 * The tag file manager is synced before tracking starts, so a web.xml notification finds it
	 * already in the right state.
	 */
	protected void init() {
		syncTagFileManager();

		FileChangeNotifier.trackExtension("tld", this);
		FileChangeNotifier.trackExtension("tlei", this);
		FileChangeNotifier.trackExtension("classpath", this); // IMPROVE: PERFORMANCE This also get notifications when the classpath file of other projects is changed
		FileChangeNotifier.trackExtension("jar", this); // TODO: PERFORMANCE This also get notifications when non classpath packages are modified
		FileChangeNotifier.track(mWebApp.getAppConfig().getDocumentUrl(), this);
	}

	public TagFileManager getTagFileManager() {
		return mTagFileManager;
	}

	/**
	 * Lookup order: a web.xml taglib whose location is a .tld, then a literal .tld path, then the
	 * WEB-INF mapper, then the jars mapper; the first hit wins.
	 */
	public URL getTagLibUrlByUri(String uri) {
		if (uri == null || uri.length() == 0) {
			return null;
		}

		ConfigTagLibElem taglib = mWebApp.getAppConfig().getTagLibByUri(uri); 
		if (taglib != null) {
			String location = taglib.getTagLibLocation();
			// A web.xml entry whose location is not a .tld, such as a jar, falls through to the
			// later steps.
			if(location.endsWith(".tld")) {
				return mWebApp.resolveUri(location);
			}
		}
		
		// A relative TLD path is forced under WEB-INF: "tags/my.tld" becomes
		// "WEB-INF/tags/my.tld", while "/META-INF/x.tld" becomes "META-INF/x.tld"; charAt(0) is
		// safe because empty URIs returned earlier.
		if (uri.endsWith(".tld") && !uri.startsWith("http:")) {
			if (uri.charAt(0) == '/') {
				uri = uri.substring(1);
			}
			if (!uri.startsWith("WEB-INF/") && !uri.startsWith("META-INF/")) {
				uri = "WEB-INF/" + uri;
			}
			return mWebApp.resolveUri(uri);
		}
		URL url = getWebInfTldMapper().getMap().get(uri);
		if (url != null) {
			return url;
		}
		return getJarsTldMapper().getMap().get(uri);
	}

	/**
	 * Reverse of getTagLibUrlByUri: the web.xml URI if one is configured for the URL, the jar
	 * mapper's URI for jar URLs, and otherwise the web app's absolute URI for the location.
	 */
	public String getTagLibUri(URL url) {
		ConfigTagLibElem configTaglib = mWebApp.getAppConfig().getTagLibByUrl(url);
		if (configTaglib != null) {
			return configTaglib.getTagLibUri();
		} else if (UrlUtil.isJarUrl(url)) {
			return getJarsTldMapper().getUriByUrl(url);
		}
		return mWebApp.makeAbsoluteUri(url);
	}
	
	public URL getTagLibUrlByTagDir(String tagDir) {
		// The manager is null when the JSP version is below 2, so the tag-file lookups return null
		// or false.
		if (mTagFileManager == null) {
			return null;
		}
		return mTagFileManager.getTagLibUrlByTagDir(tagDir);
	}
	
	public String getTagLibTagDir(URL url) {
		if (mTagFileManager == null) {
			return null;
		}
		return mTagFileManager.getTagLibTagDir(url);
	}
	
	public boolean isTagFile(URL url) {
		if (mTagFileManager == null) {
			return false;
		}
		return mTagFileManager.isTagFile(url);
	}
	
	/**
	 * Builds one map per source, keyed by WEB_XML_URI, WEB_INF_URI and JARS_URI, each mapping a
	 * tag library URI to its TLD URL.
	 */
	public Map<String, Map<String, URL>> getAvailableTagLibUris() {
		Map<String, Map<String, URL>> result = new HashMap<String, Map<String, URL>>();

		// Tag libraries declared in web.xml
		Map<String, URL> webxmlUris = new HashMap<String, URL>();
		List<ConfigTagLibElem> taglibs = mWebApp.getAppConfig().getTagLibs();
		int count = taglibs.size();
		for (int i = 0; i < count; i++) {
			ConfigTagLibElem taglib = taglibs.get(i);
			URL taglibUrl = mWebApp.resolveUri(taglib.getTagLibLocation());
			webxmlUris.put(taglib.getTagLibUri(), taglibUrl);		
		}
		result.put(WEB_XML_URI, webxmlUris);
		
		// TLD files under WEB-INF not already declared in web.xml
		Map<String, URL> webInfUris = new HashMap<String, URL>();		
		URL[] webInfUrls = mWebApp.getFolderMapper().getWebInfUrls(true);
		for (int i = 0; i < webInfUrls.length; i++) {
			File webInfDir = UrlUtil.getUrlFile(webInfUrls[i]);
			List files =  FileUtil.getDeepFiles(webInfDir, ".tld");
			count = files.size();
			for (int j = 0; j < count; j++) {
				File f = (File)files.get(j);
				try {
					URL url = f.toURL();
					// For a plain file this gives the web.xml URI or the absolute URI, so a file
					// already declared in web.xml is skipped just below.
					String uri = getTagLibUri(url);
					if ((uri != null) && (!webxmlUris.containsKey(uri))) {
						webInfUris.put(uri, url);
					}
				} catch (MalformedURLException ex) {
					//Nothing
				}
			}
		}
		result.put(WEB_INF_URI, webInfUris);

		// TLD files found in jars
		result.put(JARS_URI, getJarsTldMapper().getMap());
		
		return result;		
	}
	
	public Collection getAvailableTagFileDirs() {
		if (mTagFileManager == null) {
			return Collections.EMPTY_LIST;
		}
		return mTagFileManager.getAllTagFileDirs();
	}
	
	private TldMapper getWebInfTldMapper() {
		// Read once, so a change notification that clears the field meanwhile returns no null.
		TldMapper mapper = mWebInfTldMapper;
		if (mapper == null) {
			mWebInfTldMapper = mapper = new WebInfTldMapper(mWebApp);
		}
		return mapper;
	}

	/**
	 * Same lazy pattern as getWebInfTldMapper: one read of the field, so a concurrent reset cannot
	 * lead to a null return.
	 */
	private TldMapper getJarsTldMapper() {
		TldMapper mapper = mJarsTldMapper;
		if (mapper == null) {
			mJarsTldMapper = mapper = new JarsTldMapper(mWebApp);
		}
		return mapper;
	}
		
	/**
	 * Loads the library's TLD through DocRetriever and finds the named tag; on a load failure it
	 * logs and returns null, so callers fall back to a coarser marker.
	 */
	private TldTagElem getTldTag(TagLibrary tagLib, String tagName) {
		TldDocument tldDoc;
		try {
			tldDoc = 
				(TldDocument) new DocRetriever(tagLib.getUrl(), mWebApp).getDocument();
		} catch (DocumentException ex) {
			LogMgr.getUnhandledExceptionLogger().error("JspTagLibHandler.getTldTag", ex);
			return null;
		}
		return tldDoc.getTldTag(tagName);
	}
	
	/**
	 * Only tag definitions backed by a tag file with a path yield a document; for a TLD inside a
	 * jar, the path is resolved as an entry of that same jar file, otherwise through the web app.
	 */
	private Document getTagFileDoc(TagLibrary tagLib, String tagName) {
		TagDefinition td = tagLib.getTagDefinition(tagName);
		if (td instanceof TagFileDefinition) {
			String path = ((TagFileDefinition)td).getTagFilePath();
			if (path != null) {
				URL url;
				URL tagLibUrl = tagLib.getUrl();
				if (UrlUtil.isJarUrl(tagLibUrl)) {
					URL jarFileUrl = UrlUtil.getJarFileUrl(tagLibUrl);
					url = UrlUtil.getJarEntryUrl(UrlUtil.getUrlFile(jarFileUrl), path);
				} else {
					url = mWebApp.resolveUri(path);				
				}
				try {
					return new DocRetriever(url, mWebApp).getDocument();
				} catch (DocumentException ex) {
					LogMgr.getUnhandledExceptionLogger().error("JspTagLibHandler.getTagFileDoc", ex);
				}
			}
		}
		return null;
	}
	
	/**
	 * Tag files are supported only when the JSP plugin reports JSP 2 or higher. An existing
	 * manager is kept, and otherwise dropped, so every user must check for null.
	 */
	private void syncTagFileManager() {
		int jspVer = 
		    ((JspPlugin)mWebApp.getPlugin("com.m7.webapp.plugin.jsp")).getJSPVersion();		
		if (jspVer >= JspPlugin.VERSION_2) {
			if (mTagFileManager == null) {
				mTagFileManager = new TagFileManager(mWebApp);
			}
		} else {
			mTagFileManager = null;
		}
	}
	
	//Interface PluginTagLibHandler
	@Override
	public Collection getAvailableTagLibUrls(String docType) {
		if (!docType.equals("text/jsp")) {
			return super.getAvailableTagLibUrls(docType);
		}

		// A copy, so that filtering leaves the mapper's cached map whole.
		Map webinfMap = new HashMap(getWebInfTldMapper().getMap());
		
		Set filteredUris = getFilteredTagLibUris(docType);
		Iterator iter = filteredUris.iterator();
		while (iter.hasNext()) {
			webinfMap.remove(iter.next());
		}
		
		List urls = new ArrayList(webinfMap.values());
		
		if (mTagFileManager != null) {
			urls.addAll(mTagFileManager.getAllTagLibUrls());
		}
		
		Collection c = getPreferredTagLibUris(docType);
		Iterator iter1 = c.iterator();
		while (iter1.hasNext()) {
			// Each list is tried in order; the walk stops at the first URI already present in
			// WEB-INF or at the first one found in jars. For a list ["a","b"], when "a" is in
			// neither map and "b" is in jars, the jar URL of "b" is added.
			List uids = (List)iter1.next();
			int n = uids.size();
			for (int j = 0; j < n; j++) {
				String uid = (String)uids.get(j);
				// Since the map was filtered above, a filtered URI does not count as present here.
				if (webinfMap.containsKey(uid)) { 
					break; //Already available in the web project
				}
				URL url = getJarsTldMapper().getMap().get(uid);
				if (url != null) {
					urls.add(url); //Add preferred URL from jars
					break;
				}
			}		
		}
		return urls;
	}

	//Interface PluginTagLibHandler
	@Override
	public URL getTagLibUrlFromNameSpace(String docType, 
			String nameSpace, String schemaLocation) 
	{
		// TLD documents always get the fixed schema URL; if building it fails, the call falls
		// through to the superclass.
		if (docType.equals("text/xml/tld")) {
			try {
				return new URL("http://java.sun.com/xml/ns/j2ee/" +
					"web-jsptaglibrary_2_0.xsd");
			} catch (MalformedURLException ex) {
				LogMgr.getUnhandledExceptionLogger().error(
					"JspTagLibHandler.getTagLibUrlFromNameSpace:", ex);				
			}
		} else if (docType.equals("text/jsp")) {
			String URN_TLD_PREFIX = "urn:jsptld:";
			String URN_TAGDIR_PREFIX = "urn:jsptagdir:";
			// "urn:jsptagdir:" names a tag directory; "urn:jsptld:" is stripped, so
			// "urn:jsptld:/WEB-INF/a.tld" is looked up as "/WEB-INF/a.tld"; any other namespace is
			// used as the URI as is.
			if (nameSpace.startsWith(URN_TAGDIR_PREFIX)) {
				String tagDir = nameSpace.substring(URN_TAGDIR_PREFIX.length());
				return getTagLibUrlByTagDir(tagDir);
			} else {
				String uri;
				if (nameSpace.startsWith(URN_TLD_PREFIX)) {
					uri = nameSpace.substring(URN_TLD_PREFIX.length());
				} else {
					uri = nameSpace;
				}
				return getTagLibUrlByUri(uri);				
			}
		}
		return super.getTagLibUrlFromNameSpace(docType, nameSpace,
			schemaLocation);
	}	

	public URL getTagLibExtraInfoUrl(URL tagLibUrl, 
			String tagLibUniqueId, String docType) {

		if (tagLibUniqueId == null) {
			return null;
		}
		
		// Enabled plugins are asked in array order, and the first non-null extra-info URL wins.
		WebAppPlugin[] plugins = getPlugin().getWebApp().getPlugins();

		for (int i = 0; i < plugins.length; i++) {
			WebAppPlugin plugin = plugins[i];
			if (plugin.isEnabled()) {
				URL url = plugin.getMetaData().
					getTagLibExtraInfoUrl(tagLibUniqueId);
				if (url != null) {
					return url;
				}
			}			
		}
		return null;
	}			

	//Interface PluginTagLibHandler
	@Override
	public TagLibrary createTagLibrary(URL url) {
		// The extension test ignores case, so ".TLD" files also become TldTagLibrary instances.
		String fileExtension = FileUtil.getFileExtension(UrlUtil.getUrlFileName(url));
		if ("tld".equalsIgnoreCase(fileExtension)) {
			return new TldTagLibrary(url, mWebApp);
		}
		return super.createTagLibrary(url);
	}

	//Interface PluginTagLibHandler
	public Marker getTagMarker(TagLibrary tagLib, String tagName) {
		// Navigation target, from most to least precise: the tag file, then the TLD tag element,
		// then the whole library file.
		if (!(tagLib instanceof TldTagLibrary)) {
			return null;
		}
		
		Document tagFileDoc = getTagFileDoc(tagLib, tagName);
		if (tagFileDoc != null) {
			return new UrlMarker(tagFileDoc.getDocumentUrl(), mWebApp);
		}
	
		TldTagElem tldTag = getTldTag(tagLib, tagName);
		if (tldTag != null) {
			return new ElemMarker(tldTag);
		}
		
		return new UrlMarker(tagLib.getUrl(), mWebApp);
	}

	//Interface PluginTagLibHandler
	public Marker getTagAttrMarker(TagLibrary tagLib, String tagName, String attrName) {
		if (!(tagLib instanceof TldTagLibrary)) {
			return null;
		}
				
		// A tag file takes precedence; within it, the attribute directive is used when the
		// document is a JspDocument that has one, otherwise the whole tag file.
		Document tagFileDoc = getTagFileDoc(tagLib, tagName);
		if (tagFileDoc != null) {
			if (tagFileDoc instanceof JspDocument) {
				DocumentElement attrDirective = ((JspDocument)tagFileDoc).getAttributeDirective(attrName);
				if (attrDirective != null) {
					return new ElemMarker(attrDirective);
				}
			}
			return new UrlMarker(tagFileDoc.getDocumentUrl(), mWebApp);
		}
			
		// The TLD attribute element is used if present, else the tag element, else the library
		// file.
		TldTagElem tldTag = getTldTag(tagLib, tagName);
		if (tldTag != null) {
			TldAttributeElem attributeElem = tldTag.getAttribute(attrName);
			if (attributeElem != null) {
				return new ElemMarker(attributeElem);
			}
			return new ElemMarker(tldTag);
		}

		return new UrlMarker(tagLib.getUrl(), mWebApp);			
	}
	
	//Interface PluginTagLibHandler
	@Override
	public void pluginConfigurationChanged() {
		// Dropping these caches makes the next lookup rebuild them from the new configuration.
		mPreferredTagLibUris = null;
		mJarsTldMapper = null;
		mWebInfTldMapper = null;
		super.pluginConfigurationChanged();
	}	

	//Interface FileChangeNotifier.ChangeListener
	public void fileChanged(URL url, int changeKind) {
		// .classpath and .jar changes count from anywhere; every other file counts only when it
		// lies inside the web app.
		String fileName = UrlUtil.getUrlFileName(url);
		boolean isClassPathFile = 
			fileName.endsWith(".classpath") || fileName.endsWith(".jar");
			
		if (isClassPathFile || (mWebApp.getFolderMapper().isInWebApp(url))) {
			URL newUrl;
			// A changed TLD invalidates the WEB-INF map and is reported itself; a .tlei is
			// reported as the library it describes, or ignored when none is found.
			if (fileName.endsWith(".tld")) {
				mWebInfTldMapper = null;
				newUrl = url;
			} else if (fileName.endsWith(".tlei")) {
				newUrl = TagLibrary.getTagLibUrlByTlei(url);
				if (newUrl == null) {
					return;
				}				
			} else if(isClassPathFile) { 
				// Classpath changes invalidate the jar TLD map and report null rather than a
				// single library.
				mJarsTldMapper = null;
				newUrl = null;
			} else {
				// A web.xml change invalidates the WEB-INF map and re-syncs the tag file manager
				// with the JSP version; any other file in the web app is reported as is.
				if (url.equals(mWebApp.getAppConfig().getDocumentUrl())) {
					mWebInfTldMapper = null;
					syncTagFileManager();
					newUrl = null;
				} else {
					newUrl = url;
				}
			}
			mWebApp.getTagLibHandler().tagLibChanged(newUrl);
		}
	}
	
	/**
	 * Called from the resource listener; the next lookup rebuilds the WEB-INF mapper.
	 */
	void handleWeblogicXmlChanged() {
		mWebInfTldMapper = null;
	}
	
	/**
	 * Built once from extension-point elements whose docType matches and whose optional facet is
	 * active; later calls return the cached list whatever the docType.
	 */
	private Collection getPreferredTagLibUris(String docType) {
		
		//Cache the result
		if (mPreferredTagLibUris != null) {
			return mPreferredTagLibUris;
		}
		
		Map facetsMap = new HashMap();
		WebApp webApp = getPlugin().getWebApp();
		WebProject project = webApp.getProject();
	
		mPreferredTagLibUris = new ArrayList();
		
		IConfigurationElement[] confs =
			ExtensionPointUtil.getConfigurationElementsFor(
			"com.m7.nitrox.tagLibs", "preferredTagLib");
										
		for (int i = 0; i < confs.length; i++) {
			IConfigurationElement ce = confs[i];
			
			String docType2 = ce.getAttribute("docType");
			assert docType2 != null;
			
			if (docType.equals(docType2)) {
				//Attribute "docType" matches
				
				String facetId = ce.getAttribute("facet");
				if (facetId != null) {
					boolean isFacetInstalled = false;
					// Facet results are cached per call. An enabled web app plugin tied to the
					// facet decides the result; only when no such plugin exists is the project's
					// facet installation checked.
					if (facetsMap.containsKey(facetId)) {
						isFacetInstalled = ((Boolean)facetsMap.get(facetId)).booleanValue();
					} else {
						boolean hasPlugin = false;
						WebAppPluginMetaData wapmd = 
							WebAppPluginMetaData.getMetaDataByFacetId(facetId);
						if (wapmd != null) {
							WebAppPlugin plugin = 
								webApp.getPlugin(wapmd.getPluginType());
							if (plugin != null) {
								isFacetInstalled = plugin.isEnabled();
								hasPlugin = true;
							}
						}
						if (! hasPlugin) {
							isFacetInstalled = FacetUtil.isFacetInstalled(project, facetId);
						}
						facetsMap.put(facetId, Boolean.valueOf(isFacetInstalled));
					}
					if (! isFacetInstalled) {
						continue;
					}
				}
				
				String listStr = ce.getAttribute("uri");
				// The uri attribute is split on commas into one list of alternatives.
				List list = StringUtil.strToList(listStr, ',', true);
				assert list != null;
				if (list != null) {
					mPreferredTagLibUris.add(list);
				}
			}
		}
		return mPreferredTagLibUris;
	}
	
	private Set getFilteredTagLibUris(String docType) {
		//Cache the result
		if (mFilteredTagLibUris == null) {
			// Each matching extension element contributes one URI to the filtered set.
			mFilteredTagLibUris = new HashSet();
			
			IConfigurationElement[] confs =
				ExtensionPointUtil.getConfigurationElementsFor(
				"com.m7.nitrox.tagLibs", "filteredTagLib");
											
			for (int i = 0; i < confs.length; i++) {
				IConfigurationElement ce = confs[i];
				
				String docType2 = ce.getAttribute("docType");
				assert docType2 != null;
				
				if (docType.equals(docType2)) {
					//Attribute "docType" matches
					String uri = ce.getAttribute("uri"); //TODO: Move to constant
					assert uri != null;
					if (uri != null) {
						mFilteredTagLibUris.add(uri); 
					}
				}
			}
		}
		return mFilteredTagLibUris;		
	}

	/**
	 * Listens for workspace POST_CHANGE events and clears the handler's WEB-INF mapper when a file
	 * of the watched name changes in the given project.
	 */
	private static final class WeblogicXmlResourceChangeListener 
		implements IResourceChangeListener, IResourceDeltaVisitor {
		private final IProject project;
		private final WeakReference<JspTagLibHandler> handlerReference;
	
		WeblogicXmlResourceChangeListener(IProject project, JspTagLibHandler handler) {
			this.project = project;
			handlerReference = new WeakReference<JspTagLibHandler>(handler);
		}
		
		public void resourceChanged(IResourceChangeEvent event) {		
			JspTagLibHandler handler = handlerReference.get();
			if(handler == null) {
				IWorkspace ws = ResourcesPlugin.getWorkspace();
				ws.removeResourceChangeListener(this);
				return;
			}
			// Errors raised while walking the delta are ignored.
			try {
				event.getDelta().accept(this);
			} catch (CoreException ce) {
				// do nothing
			}		
		}
		
		/**
		 * Returning true for folders and projects makes the walk descend; files return false. Only
		 * a file with the watched name in the same project resets the mapper.
		 */
		public boolean visit(IResourceDelta delta) throws CoreException {
			if (delta != null) {
				IResource res = delta.getResource();
				if (! (res instanceof IFile)) {
					return true;
				}		
				JspTagLibHandler handler = handlerReference.get();
				if (handler != null) {
					if (res.getProject().equals(project)) {
						if (res.getName().equals("weblogic.xml")) {
							handler.handleWeblogicXmlChanged();
						}
					}
				}					
			}
			return false;			
		}		
	}
}
