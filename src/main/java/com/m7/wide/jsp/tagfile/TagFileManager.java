package com.m7.wide.jsp.tagfile;

import com.bea.wlp.eclipse.common.project.libmodules.IMergedContainer;
import com.bea.wlp.eclipse.common.project.libmodules.IMergedResource;
import com.bea.workshop.common.util.ResourceLoader;
import com.m7.util.FileUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.FileChangeNotifier;
import com.m7.wide.LogMgr;
import com.m7.wide.jsp.JSPResourceUtil;
import com.m7.wide.jsp.JspPlugin;
import com.m7.wide.jsp.resources.ResourceKeys;
import com.m7.wide.jsp.tld.TagFileElem;
import com.m7.wide.jsp.tld.TldDocument;
import com.m7.wide.jsp.tld.TldTagLibElem;
import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentException;
import com.m7.wide.mldoc.DocumentFactory;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.project.libmodules.MergedResourceManager;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Maintains the handling of ".tag" files.
 * For each directory holding .tag files, a pseudo tld that maps tags to
 * the tag files is generated in the scratch folder.
 */
public class TagFileManager implements FileChangeNotifier.ChangeListener {

    /**
     * Initialize with java web app.
     * @param webApp the java web app
     */
    public TagFileManager(JavaWebApp webApp) {
        mWebApp = webApp;
        // The cast assumes the JSP plugin is registered under this id. The assertion below only
        // runs when assertions are enabled; otherwise a lower version is accepted silently.
        int jspVer = ((JspPlugin)webApp.getPlugin("com.m7.webapp.plugin.jsp")).getJSPVersion();
        assert jspVer >= JspPlugin.VERSION_2;
                
        // Registers for every ".tag" change so that fileChanged can delete the generated tld of
        // the affected directory.
        FileChangeNotifier.trackExtension("tag", this);
    }

    /**
     * Get the URL(s) for the root(s) to search for .tag files.
     * @param existingOnly if true, only return existing directories
     * @return an array of URL
     */
    public URL[] getTagFilesRootUrls(boolean existingOnly) {
        return mWebApp.getFolderMapper().resolveUriMultiple(TAG_FILES_ROOT_URI, existingOnly);
    }
    
    /**
     * Return whether the given URL denotes a .tag file.
     * The file does not need to exist.
     * @param url the URL
     * @return a boolean
     */
    public boolean isTagFile(URL url) {
        String extension = FileUtil.getFileExtension(UrlUtil.getUrlFileName(url));
        if (extension == null || !extension.equalsIgnoreCase("tag")) {
            return false;
        }
        // A jar-packaged tag file counts only if its entry is under META-INF/tags/. For jar URLs
        // the tag roots are never consulted.
        if (UrlUtil.isJarUrl(url)) {
            // is it a tag file packaged in a jar file?
            // e.g. jar:file:/tmp/test.jar!/META-INF/tags/my.tag
            String jarFileEntry = UrlUtil.getJarEntryFromJarUrl(url);
            return jarFileEntry != null &&
                jarFileEntry.startsWith("META-INF/tags/");
        }
        // Only existing roots are checked here, unlike getTagFilesMap, which also lists roots that
        // do not exist.
        if (isInTagFilesRoot(url)) {
            return true;
        }
        // check special case on path of url:
        return url.toExternalForm().contains("/WEB-INF/tags");      
    }

    /**
     * Return the tag lib associated with a given tag dir.
     * @param tagDir the tag directory
     * @return the URL to the tag lib
     */
    public URL getTagLibUrlByTagDir(String tagDir) {
        if (tagDir == null || tagDir.length() == 0) {
            return null;
        }
        String adjustedTagDir = tagDir;
        // Only the local lookup uses the slash-terminated form. The non-local map is keyed by the
        // unmodified tagDir, and its keys never end in "/" (e.g. "/WEB-INF/tags/xyz").
        if (!tagDir.endsWith("/")) {
            adjustedTagDir = tagDir + "/";
        }
        URL url = mWebApp.resolveUri(adjustedTagDir);
        if (url == null) {
            return null;
        }
        URL tagLibUrl = getTagFilesTld(UrlUtil.getUrlFile(url));
        // A local tld takes precedence; the non-local map is consulted only when none can be
        // produced.
        return tagLibUrl != null ? tagLibUrl : getNonLocalTagFilesTld(tagDir);
    }

    /**
     * Return the tag dir associated with a given tag lib,
     * or null if the given tag lib is not for a tag dir in this webapp.
     * @param url the URL to the tag lib
     * @return the tag directory
     */
    public String getTagLibTagDir(URL url) {
        // Generated tlds always live in the scratch directory, so any other URL cannot belong to a
        // tag dir here.
        if (!UrlUtil.isParentUrl(FileUtil.getFileUrl(getScratchDir()), url)) {
            // tag lib only associated with tag dir in this webapp
            return null;
        }
        Map map = getTagFilesMap();
        // This is a linear search by value. Directories whose tld is not generated yet hold null
        // and never match.
        for (Iterator iter = map.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iter.next();
            if (url.equals(entry.getValue())) {
                File directory = (File) entry.getKey();
                return mWebApp.makeAbsoluteUri(FileUtil.getFileUrl(directory));
            }
        }
        return null;
    }
    
    /**
     * Get the URLs of all "tag libs".
     * This causes all tld files to be created for all tag dirs;
     * use with care...
     * @return a Collection of URL
     */
    public Collection getAllTagLibUrls() {
        // Keys are copied first because getTagFilesTld removes directories without .tag files,
        // which would break an iterator over the live key set.
        Collection directories = new ArrayList(getTagFilesMap().keySet());
        for (Iterator iter = directories.iterator(); iter.hasNext(); ) {
            File directory = (File) iter.next();
            getTagFilesTld(directory);
        }
        Set allTagLibUrls = new HashSet();
        // Local and non-local URLs are merged into a set, so a URL found in both appears once.
        allTagLibUrls.addAll(getTagFilesMap().values());
        allTagLibUrls.addAll(getNonLocalTagFilesMap().values());
        return allTagLibUrls;
    }
    
    /*
     * Return all tag directories.
     */
    public Collection getAllTagFileDirs() {
        Map map = getTagFilesMap();
        Collection result = new ArrayList(map.size());
        for (Iterator iter = map.keySet().iterator(); iter.hasNext(); ) {
            File directory = (File) iter.next();
            // Local directories are reported as web-app-absolute URIs, the same form the non-local
            // map uses as keys.
            result.add(mWebApp.makeAbsoluteUri(FileUtil.getFileUrl(directory)));
        }
        result.addAll(getNonLocalTagFilesMap().keySet());
        return result;
    }
    
    /*
     * Get the map from directory to tag lib URL.
     */
    private synchronized Map getTagFilesMap() {
        // Built once per instance. Roots are resolved without requiring existence. Each root and
        // every directory returned beneath it starts as null, meaning "tld not generated yet".
        if (mTagFilesMap == null) {
            mTagFilesMap = new HashMap();
            URL[] roots = getTagFilesRootUrls(false);
            for (int i = 0; i < roots.length; i++) {
                File rootFile = UrlUtil.getUrlFile(roots[i]);
                mTagFilesMap.put(rootFile, null);
                List directories = FileUtil.getDirectories(rootFile, true);
                for (int j = 0, n = directories.size(); j < n; j++) {
                    File directory = (File) directories.get(j);
                    mTagFilesMap.put(directory, null);
                }
            }
        }
        return mTagFilesMap;
    }
    
    private synchronized Map<String, URL> getNonLocalTagFilesMap() {
        // Built once per instance. When WEB-INF/tags is absent from the merged view, the map stays
        // empty until this manager is replaced.
        if (mNonLocalTagFilesMap == null) {
            mNonLocalTagFilesMap = new HashMap<String, URL>();
            IMergedContainer webInfTagsDir = getNonLocalTagFileRoot();
            if (webInfTagsDir == null) {
                return mNonLocalTagFilesMap;
            }
            processNonLocalTagDir(webInfTagsDir, ABS_TAG_FILES_ROOT_URI);
        }
        return mNonLocalTagFilesMap;
    }

    /**
     * @return the root IMergedContainer for discovering non-local tag files
     */
    protected IMergedContainer getNonLocalTagFileRoot() {
        IMergedContainer mergedContainer = 
            MergedResourceManager.getMergedWebAppView(mWebApp.getProject().getEclipseProject()); 
        // Returns null unless both WEB-INF and WEB-INF/tags are containers in the merged view.
        IMergedResource webInf = mergedContainer.findByName(WEB_INF);
        if (!(webInf instanceof IMergedContainer)) {
            return null;
        }

        IMergedResource root = ((IMergedContainer)webInf).findByName(TAGS);
        return root instanceof IMergedContainer ? (IMergedContainer)root : null;
    }
    
    /**
     * Recursively processes the non-local tag directories
     * @param tagDir - IMergedContainer, the tag directory
     * @param tagDirPath - String, path of the tag directory; e.g. /WEB-INF/tags/xyz
     */
    private void processNonLocalTagDir(IMergedContainer tagDir, String tagDirPath) {
        boolean tagFilesProcessed = false;
        for (IMergedResource resource : tagDir.getChildren()) {
            if (resource.isResource()) {
                continue;
            }
            
            // The first .tag child triggers one tld for the whole directory, and the flag skips
            // the remaining .tag children.
            if (!tagFilesProcessed && 
                IMergedResource.Type.FILE.equals(resource.getType()) &&
                resource.getName().toLowerCase().endsWith(TAG_EXT)) {
                // the tag files of this directory are processed only once
                processNonLocalTagFiles(tagDir, tagDirPath);
                tagFilesProcessed = true;
            } else if (resource instanceof IMergedContainer) {
                // The child path is the parent path plus "/" plus the name, e.g. "/WEB-INF/tags"
                // gives "/WEB-INF/tags/xyz".
                processNonLocalTagDir(((IMergedContainer)resource), tagDirPath + "/" + resource.getName());      
            }
        }
    }

    /**
     * Processes non-local tag files in the given tag directory in an IMergedResource.
     * @param tagDir - IMergedContainer, the tag directory in an IMergedResource
     * @param tagDirPath - String, path of the local tag directory; e.g. /WEB-INF/tags/xyz
     */
    private void processNonLocalTagFiles(IMergedContainer tagDir, String tagDirPath) {
        File tldFile = getNonLocalTagFilesTldFile(tagDir);
        // Unlike local tlds, a non-local tld is always regenerated. If the delete fails, the
        // directory is left out of the map rather than keeping the stale file.
        if (tldFile.exists()) {
            // Delete the tld file so we can recreate it later
            if (!tldFile.delete()) {
                LogMgr.getUnhandledExceptionLogger().error(
                    _resourceLoader.resource("cannotDeleteScratchTldFile", tldFile.getName()));
                return;
            }
        }

        File scratchDir = getScratchDir();
        if (!scratchDir.exists() && !scratchDir.mkdirs()) {
            LogMgr.getUnhandledExceptionLogger().error(
                _resourceLoader.resource("cannotCreateScratchDir", scratchDir.getName()));
            return;
        }
        try {
            // The boolean result is ignored; the file was deleted above, so only an IOException
            // aborts.
            tldFile.createNewFile();
        } catch (IOException ioe) {
            LogMgr.getUnhandledExceptionLogger().error(
                _resourceLoader.resource("cannotCreateScratchTldFile", tldFile.getName()), ioe);
            return;
        }
        // Create TLD Document
        URL tldUrl = FileUtil.getFileUrl(tldFile);
        TldDocument tldDoc = null;
        try {
            tldDoc = (TldDocument)DocumentFactory.createDocument(tldUrl, mWebApp);
        } catch (DocumentException de) {
            LogMgr.getUnhandledExceptionLogger().error(
                _resourceLoader.resource("cannotCreateDocument", tldUrl.toExternalForm()), de);
            return;
        }

        // Create the tag lib
        TldTagLibElem tagLibElem = (TldTagLibElem)
            tldDoc.createTagElement(DocumentElement.START_TAG, null, "taglib");
        for (IMergedResource resource : tagDir.getChildren()) {
            if (resource.isResource()) {
                continue;
            }
            if (IMergedResource.Type.FILE.equals(resource.getType()) &&
                resource.getName().toLowerCase().endsWith(TAG_EXT)) {
                TagFileElem tagFileElem = (TagFileElem)
                    tldDoc.createTagElement(DocumentElement.START_TAG, null, "tag-file");
                // The tag name is the file name without its extension, with spaces turned into
                // hyphens: "my tag.tag" becomes "my-tag".
                String tagName =
                    FileUtil.removeFileExtension(resource.getName()).replace(' ', '-');
                tagFileElem.setName(tagName);
                URL underlyingFileUrl = null;
                try {
                    underlyingFileUrl = resource.getUnderlyingFile().toURI().toURL();
                } catch (MalformedURLException mue) {
                    LogMgr.getUnhandledExceptionLogger().error(
                        _resourceLoader.resource("cannotGetLibModUrl"), mue);
                    continue;
                }
                // Non-local paths are absolute file URLs of the underlying file, whereas local
                // tlds use web-app URIs.
                tagFileElem.setPath(underlyingFileUrl.toExternalForm());
                ElementUtil.appendEndedTag(tagLibElem, tagFileElem);
            }
        }
        // determine tag directory relative to /WEB-INF/tags
        String relativeDir = tagDirPath;
        if (tagDirPath.startsWith("/")) {
            relativeDir = tagDirPath.substring(1);
        }
        String shortName = null;
        // TAG_FILES_ROOT_URI is 13 characters long. "WEB-INF/tags/a/b" gives "a-b", while
        // "WEB-INF/tags" itself (12 characters) falls back to "tags".
        if (relativeDir.length() > TAG_FILES_ROOT_URI.length()) {
            shortName =
                relativeDir.substring(TAG_FILES_ROOT_URI.length()).replace('/', '-');
        } else {
            shortName = TAGS;
        }
        tagLibElem.setShortName(shortName);

        String displayName =
            JSPResourceUtil.getInstance().getMessage(
            ResourceKeys.tldBaseName(), "tagfile.tagLibDisplayName", shortName);
        tagLibElem.setDisplayName(displayName);
        String description =
            JSPResourceUtil.getInstance().getMessage(
            ResourceKeys.tldBaseName(), "tagfile.tagLibDesc", relativeDir);
        tagLibElem.setDescription(description);

        // Add tag lib element to tld document
        DocFragmentElem fragment = new DocFragmentElem(tagLibElem);
        // The whole document content, from 0 to its length, is replaced by the taglib fragment.
        tldDoc.getModifier().replace(new Range(0, tldDoc.getLength()), fragment);

        // Write out the tld file
        try {
            FileUtil.writeTextFile(tldFile, tldDoc.getText(0, tldDoc.getLength()));
        } catch (IOException ioe) {
            LogMgr.getUnhandledExceptionLogger().error(
                _resourceLoader.resource("unableToWriteDocument", tldFile.getName()), ioe); 
            return;
        }
        
        // Add tld URL to map
        mNonLocalTagFilesMap.put(tagDirPath, tldUrl);
    }

    /*
     * Get the URL of the pseudo tag references tld, or null.
     * Create the tld if it does not already exist.
     */
    private synchronized URL getTagFilesTld(File directory) {
        if (directory == null) {
            return null;
        }
        Map map = getTagFilesMap();
        URL url = (URL) map.get(directory);
        // Null means the tld has not been generated or was invalidated by fileChanged. A directory
        // without .tag files is removed, so it is no longer listed as a tag dir.
        if (url == null) {
            url = ensureTagFilesTld(directory);
            if (url != null) {
                map.put(directory, url);
            } else {
                map.remove(directory);
            }
        }
        return url;
    }
    
    /**
     * Get the non-local tag file tld for a given tag directory.
     * @param tagDir the tag directory
     * @return the tag file tld for the tag directory
     */
    private synchronized URL getNonLocalTagFilesTld(String tagDir) {
        return getNonLocalTagFilesMap().get(tagDir);
    }
    
    /*
     * Ensure the pseudo tag references tld exists.
     * Return the URL, or null.
     */
    private URL ensureTagFilesTld(File directory)
    {
        // create tld file that maps pseudo tags to underlying tag files
        List files = FileUtil.getFiles(directory, TAG_EXT, false);
        int count = files.size();
        // A directory with no .tag files gets no tld.
        if (count == 0) {
            return null;
        }
        
        File tldFile = getTagFilesTldFile(directory);
        URL tldUrl = FileUtil.getFileUrl(tldFile);
        // This trust relies on fileChanged deleting the tld whenever a .tag file in the directory
        // changes.
        if (tldFile.exists()) {
            // an existing tld is assumed to be up to date
            return tldUrl;
        }
        File scratchDir = getScratchDir();
        if (!scratchDir.exists() && !scratchDir.mkdirs()) {
            return null;
        }
        try {
            tldFile.createNewFile();
        } catch (IOException ex) {
            LogMgr.getUnhandledExceptionLogger().error("TagFileManager.ensureTagFilesTld", ex);
            return null;
        }
        
        // build a tld with a tag-file entry for each tag file
        TldDocument tldDoc;
        try {
            tldDoc = (TldDocument) DocumentFactory.createDocument(tldUrl, mWebApp);
        } catch (DocumentException ex) {
            LogMgr.getUnhandledExceptionLogger().error("TagFileManager.ensureTagFilesTld", ex);
            // an empty tld left behind would pass for an up-to-date one
            tldFile.delete();
            return null;
        }
        TldTagLibElem tagLibElem = (TldTagLibElem)
            tldDoc.createTagElement(
                DocumentElement.START_TAG, null, "taglib");
        for (int i = 0; i < count; i++) {
            File tagFile = (File) files.get(i);
            TagFileElem tagFileElem = (TagFileElem)
                tldDoc.createTagElement(
                    DocumentElement.START_TAG, null, "tag-file");
            String tagName =
                FileUtil.removeFileExtension(tagFile.getName()).replace(' ', '-');
            tagFileElem.setName(tagName);
            // Local tag-file paths are web-app-absolute URIs, e.g. "/WEB-INF/tags/a/my.tag".
            tagFileElem.setPath(mWebApp.makeAbsoluteUri(FileUtil.getFileUrl(tagFile)));
            ElementUtil.appendEndedTag(tagLibElem, tagFileElem);
        }
        // tag directory relative to the web app root
        String relativeDir = mWebApp.makeAbsoluteUri(FileUtil.getFileUrl(directory));
        if (relativeDir.startsWith("/")) {
            relativeDir = relativeDir.substring(1);
        }
        String shortName;
        if (relativeDir.length() > TAG_FILES_ROOT_URI.length()) {
            shortName =
                relativeDir.substring(TAG_FILES_ROOT_URI.length()).replace('/', '-');
        } else {
            shortName = TAGS;
        }
        tagLibElem.setShortName(shortName);
        String displayName =
            JSPResourceUtil.getInstance().getMessage(
                ResourceKeys.tldBaseName(), "tagfile.tagLibDisplayName", shortName);
        tagLibElem.setDisplayName(displayName);
        String description =
            JSPResourceUtil.getInstance().getMessage(
                ResourceKeys.tldBaseName(), "tagfile.tagLibDesc", relativeDir);
        tagLibElem.setDescription(description);

        DocFragmentElem fragment = new DocFragmentElem(tagLibElem);
        tldDoc.getModifier().replace(new Range(0, tldDoc.getLength()), fragment);
        // write out the tld file
        try {
            FileUtil.writeTextFile(tldFile, tldDoc.getText(0, tldDoc.getLength()));
            return tldUrl;
        } catch (IOException ex) {
            LogMgr.getUnhandledExceptionLogger().error("TagFileManager.ensureTagFilesTld", ex);
            tldFile.delete();
            return null;
        }
    }
    
    /*
     * Return whether the given URL is in a tag files root.
     */
    private boolean isInTagFilesRoot(URL url) {
        URL[] roots = getTagFilesRootUrls(true);
        for (int i = 0; i < roots.length; i++) {
            if (UrlUtil.isParentUrl(roots[i], url)) {
                return true;
            }
        }
        return false;
    }
    
    /*
     * Return the location of the pseudo tag references tld.
     */ 
    private File getTagFilesTldFile(File directory) {
        // The name is derived from the directory's hashCode, so the same File always maps to the
        // same tld; fileChanged depends on this to find the file to delete.
        String fileName = "tagfiles" + directory.hashCode() + TLD_EXT;   //$NON-NLS-1$
        return new File(getScratchDir(), fileName);
    }
    
    /**
     * Get the tld file that maps to pseudo tags for tag files.
     * @param directory the tag directory
     * @return the non local tag files tld file 
     */
    private File getNonLocalTagFilesTldFile(IMergedContainer directory) {
        // Non-local tlds use a different prefix, so their names cannot coincide with local
        // "tagfiles" names.
        String fileName = NON_LOCAL_TLD_FILE_PREFIX + directory.hashCode() + TLD_EXT;   
        return new File(getScratchDir(), fileName);
    }

    /*
     * Return the scratch subdir.
     */
    private File getScratchDir() {
        // Both local and non-local tlds are written here. getTagLibTagDir uses this folder to
        // recognise generated tlds.
        return new File(mWebApp.getProject().getScratchFolder(mWebApp), "tags/"); //$NON-NLS-1$
    }

    /**
     * @see com.m7.wide.FileChangeNotifier.ChangeListener#fileChanged(URL, int)
     */
    public void fileChanged(URL url, int changeKind) {
        // a .tag file has been created, deleted, or changed;
        // remove the pseudo-tag tld, if it exists, from file system and map.
        if (!isInTagFilesRoot(url)) {
            return;
        }
        File directory = UrlUtil.getUrlFile(url).getParentFile();
        File tldFile = getTagFilesTldFile(directory);
        if (tldFile.exists()) {
            tldFile.delete();
        }
        // The entry is reset to null rather than removed, so the directory stays listed and its
        // tld is rebuilt on the next request. Only local tlds are invalidated; the non-local map
        // is left as is. The map is written under the lock the other methods take.
        synchronized (this) {
            if (mTagFilesMap != null) {
                mTagFilesMap.put(directory, null);
            }
        }
        // Listeners are notified with the tld URL even if no tld existed.
        mWebApp.getTagLibHandler().tagLibChanged(FileUtil.getFileUrl(tldFile));
    }
    
    private static final ResourceLoader _resourceLoader = new ResourceLoader(TagFileManager.class);
    
    /*
     * Values assume "/" path separator.
     */
    private static final String TAG_FILES_ROOT_URI    = "WEB-INF/tags/"; //$NON-NLS-1$
    /**
     * Has a leading slash and no trailing one; it matches the form of non-local map keys.
     */
    private static final String ABS_TAG_FILES_ROOT_URI   = "/WEB-INF/tags"; //$NON-NLS-1$
    private static final String WEB_INF               = "WEB-INF"; //$NON-NLS-1$
    private static final String TAGS                  = "tags"; //$NON-NLS-1$
    private static final String TAG_EXT   = ".tag";  //$NON-NLS-1$
    private static final String TLD_EXT   = ".tld";  //$NON-NLS-1$
    private static final String NON_LOCAL_TLD_FILE_PREFIX = "nonLocalTagFiles";
    
    private JavaWebApp mWebApp;

    /**
     * Map from directory (File) to tag file's tag lib (URL, null
     * until it has been computed).
     */
    private Map mTagFilesMap;
    /**
     * Maps a web-app path such as "/WEB-INF/tags/xyz" to its generated tld URL. Built once by
     * getNonLocalTagFilesMap.
     */
    private Map<String, URL> mNonLocalTagFilesMap;
}
