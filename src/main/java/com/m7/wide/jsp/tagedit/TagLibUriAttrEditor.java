/*
 * Provides the editor for a taglib directive's uri attribute. It gathers the tag library URIs that
 * the web app's JSP plugin handler reports, grouped by source, and offers them either as
 * code-assist values or in a tree dialog. customEdit builds one node each for the "web.xml" and
 * "web-inf" groups and one node per jar file. It uses createTreeItems to turn a URI-to-URL map
 * into sorted leaves and splitJarsMap to regroup jar entries by jar. getUris flattens all groups
 * for code assist, and navigateAttr opens the directive's resolved library URL.
 */
package com.m7.wide.jsp.tagedit;

import com.m7.swing.SimpleTree;
import com.m7.util.CollectionUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.UrlMarker;
import com.m7.wide.doceditor.ImageCache;
import com.m7.wide.jsp.JSPResourceUtil;
import com.m7.wide.jsp.JspTagLibHandler;
import com.m7.wide.jsp.TagLibDirectiveElem;
import com.m7.wide.jsp.resources.ResourceKeys;
import com.m7.wide.jstudio.tags.DefaultAttrEditor;
import com.m7.wide.jstudio.util.SimpleTreeDialog;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.TagAttribute;
import com.m7.wide.mldoc.TagLibBinding;
import com.m7.wide.webapp.WebApp;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TagLibUriAttrEditor extends DefaultAttrEditor
{
	public TagLibUriAttrEditor(DocumentElement elem, TagAttribute ta)
	{ super(elem, ta); }

	
	/**
	 * Flattens the handler's per-source maps into one URI-to-URL map; if two sources list the same
	 * URI, the one iterated later overwrites the earlier. With filterImported, the URI of each
	 * library the document already binds is removed, so only unbound libraries remain.
	 */
	private Map
		getUris(boolean filterImported)
		// Map<String,URL>
		{
		Document document = getElement().getDocument();
		WebApp webApp = document.getWebApp();
		JspTagLibHandler tlHandler = (JspTagLibHandler)
			webApp.getPlugin("com.m7.webapp.plugin.jsp").getTagLibHandler();
		
		Map uris = new HashMap();
		// Map<String,URL>
		
		Map map = tlHandler.getAvailableTagLibUris();
		Iterator iter = map.values().iterator();
		while(iter.hasNext())
			uris.putAll( (Map)iter.next() );
			
		if(filterImported)
			{
			List tlbList = document.getTagLibBindings();
			int count = tlbList.size();
			for(int i = 0; i < count; ++i)
				{
				TagLibBinding tlb = (TagLibBinding)tlbList.get(i);
				URL tlUrl = tlb.getTagLibrary().getUrl();
				uris.remove( tlHandler.getTagLibUri( tlUrl ) );
				}
			}
		return uris;
		}

	
	// createTreeItems() and splitJarsMap() operate on Map<String, URL>:
	private List createTreeItems(Map uriMap)
		{
		// When the element is not adopted, libraries the document already binds (looked up by URL)
		// are left out of the tree.
		boolean filterOutUsed = ! getElement().isAdopted();
	
		List items = new ArrayList();
		// Sorting the keys gives children an alphabetical order, since HashMap iteration order is
		// unspecified.
		List uris = CollectionUtil.sort( uriMap.keySet() );
		Iterator iter = uris.iterator();
		while(iter.hasNext())
			{
			String uri = (String)iter.next();
			URL url = (URL) uriMap.get(uri);
			if(filterOutUsed)
				{
				TagLibBinding binding =
					DocumentUtil.getTagLibBinding( getElement().getDocument(), url );
				if( binding != null )
					continue;
				}
			// Each leaf has no children; its value is the URI returned on selection and its
			// tooltip shows the URL it resolves to.
			SimpleTree.TreeItem item = new SimpleTree.TreeItem(null);
			item.setValue(uri);
			item.setToolTip( url.toExternalForm() );
			items.add(item);
			}
		return items;
		}

	
	/**
	 * Regroups URIs by the jar holding them, keyed by the jar's web-app-absolute URI or, failing
	 * that, its file name. Entries whose URL is not inside a jar (getJarFileUrl returns null) are
	 * dropped. For example, two URIs from the same jar end up in one inner map under that jar's
	 * key.
	 */
	private Map
		splitJarsMap(Map uriMap)
		// Map<String,URL> -> Map<String, Map<String,URL>>
		{
		WebApp webApp = getElement().getDocument().getWebApp();
		
		Map map = new HashMap();
		// <String, Map<String,URL>>
		
		Iterator iter = uriMap.entrySet().iterator();
		while(iter.hasNext())
			{
			Map.Entry entry = (Map.Entry)iter.next();
			String uri = (String) entry.getKey();
			URL url = (URL) entry.getValue();
			
			URL jarFileUrl = UrlUtil.getJarFileUrl(url);
			if(jarFileUrl == null)
				continue;
			String name = webApp.makeAbsoluteUri(jarFileUrl);
			if(name == null)
				name = UrlUtil.getUrlFileName( jarFileUrl );
			
			// Creates the inner map the first time a jar key is seen, so later entries for the
			// same jar are added to it.
			Map jarMap = (Map)map.get(name);
			if(jarMap == null)
				{
				jarMap = new HashMap();
				map.put(name, jarMap);
				}
			jarMap.put(uri, url);
			}
		return map;
		}


	public boolean hasCustomEditor()
	{ return true; }
	
	/**
	 * Shows a tree dialog of the available URIs and returns the chosen one as a new
	 * AttributeValue, or null if the dialog is cancelled or nothing is selected.
	 */
	public AttributeValue customEdit()
		{
		Document document = getElement().getDocument();
		WebApp webApp = document.getWebApp();
		JspTagLibHandler tlHandler = (JspTagLibHandler)
			webApp.getPlugin("com.m7.webapp.plugin.jsp").getTagLibHandler();

		Map map = tlHandler.getAvailableTagLibUris(); // Map<String, Map<String,URL>>
		List treeItems = new ArrayList();
		
		/* web.xml */
		Map webxmlMap = (Map)map.get("web.xml"); // Map<String,URL>
		
		// Only create item, if it has subitems:
		if( ! webxmlMap.isEmpty() )
			{
			SimpleTree.TreeItem webxmlItem =
				new SimpleTree.TreeItem( createTreeItems(webxmlMap) );
			
			// createTreeItems may filter out every entry, so the group node is added only if it
			// still has children; the same check guards the web-inf and jar nodes.
			if( ! webxmlItem.getChildren().isEmpty() )
				{
				String msg = "taglib.directive-taglib.webxmlUris";
				String label = JSPResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), msg);
				webxmlItem.setLabel(label);
				
				webxmlItem.setImage( ImageCache.getImage( null,
					"tagimg/tld/taglib.gif", ResourceKeys.baseClass() ) );
				
				treeItems.add( webxmlItem );
				}
			}
		
		/* web-inf */
		Map webinfMap = (Map)map.get("web-inf"); // Map<String,URL>
		
		// Only create item, if it has subitems:
		if( ! webinfMap.isEmpty() )
			{
			SimpleTree.TreeItem webinfItem =
				new SimpleTree.TreeItem( createTreeItems(webinfMap) );
			
			if( ! webinfItem.getChildren().isEmpty() )
				{
				String msg = "taglib.directive-taglib.webinfUris";
				String label = JSPResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), msg);
				webinfItem.setLabel(label);
				
				webinfItem.setImage( ImageCache.getImage( null,
					"folder.gif", com.m7.swing.resources.ResourceKeys.baseClass() ) );
				
				treeItems.add( webinfItem );
				}
			}
		
		/* jars */
		Map jarsMap = (Map)map.get("jars"); // Map<String,URL>
		
		// Only create items, if they have subitems:
		if( ! jarsMap.isEmpty() )
		{
		// The jars group is reshaped from URI->URL into jar name -> (URI->URL), so each jar gets
		// its own node.
		jarsMap = splitJarsMap(jarsMap);
		// Map<String, Map<String,URL>>
			
		List paths = CollectionUtil.sort( jarsMap.keySet() );
		// Jar nodes appear sorted by jar name.
		Iterator iter = paths.iterator();
		while( iter.hasNext() )
			{
			String path = (String) iter.next();
			Map jarMap = (Map)jarsMap.get(path); // Map<String,URL>
			SimpleTree.TreeItem jarItem =
				new SimpleTree.TreeItem( createTreeItems(jarMap) );
			
			if( ! jarItem.getChildren().isEmpty() )
				{
				String msg = "taglib.directive-taglib.jarUris";
				// The jar path is passed as a message argument so each jar node's label names its
				// jar.
				String label = JSPResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), msg, path);
				jarItem.setLabel(label);
	
				jarItem.setImage( ImageCache.getImage( null,
					"images/jar-lib.gif", ResourceKeys.baseClass() ) );
				
				treeItems.add( jarItem );
				}
			}
		}
		
		SimpleTree tree = new SimpleTree(treeItems, true);
		String msg = "taglib.directive-taglib.chooseUri";
		String title = JSPResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), msg);
		SimpleTreeDialog dlg = new SimpleTreeDialog(tree, title);
		// Preselects the current attribute value in the tree, if one is set.
		AttributeValue attrVal = getValue();
		if(attrVal != null)
			tree.setSelectedValue( attrVal.getString() );
		dlg.setVisible(true);
		if( ! dlg.isCancelled() )
			{
			// A null selection gives null, the same result as cancelling.
			String uri = (String)tree.getSelectedValue();
			if(uri != null)
				return new AttributeValue(uri);
			}
		return null;
		}
	
	/**
	 * Code assist lists only URIs that the document has not yet bound.
	 */
	public Collection getCodeAssistEnum()
	{ return getUris(true).keySet(); }
	
	
	// ### Navigable
		
	public boolean isNavigable()
	{ return true; }

	@Override
	public void
		navigateAttr()
		{
		// The cast requires the edited element to be a TagLibDirectiveElem.
		TagLibDirectiveElem elem = (TagLibDirectiveElem) getElement();
		URL url = elem.getTaglibUrl();
		// Without a resolved URL there is nothing to open.
		if(url == null)
			return;
		WebApp webApp = elem.getDocument().getWebApp();
		new UrlMarker(url, webApp).open();
		}
}
