package com.m7.wide.jsp;

import com.m7.util.FileUtil;
import com.m7.util.SerializeUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.jsp.tld.TldDocument;
import com.m7.wide.jsp.tld.TldTagLibElem;
import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.mldoc.DocumentException;
import com.m7.wide.mldoc.DocumentFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Utility class for mapping uri's to tld files.
 */
abstract class TldMapper {

    /**
     * The mapping of URIs to tld URLs
     */
    private Map<String, URL> mMap = null;

    /**
     * this mapper's web app
     */
    private JavaWebApp mWebApp;

    /**
     * Return all files to be read for tlds. Their modification times
     * are also used to check whether the cached mapping is still valid.
     *
     * @return a Collection of File objects
     */
    protected abstract Collection<File> getFiles();

    /**
     * Return all the tld URLs contained within a given file.
     *
     * @param file the file to read for tlds
     * @return a Collection of URL objects
     */
    protected abstract Collection<URL> getTldUrls(File file);

    /**
     * @return the file name to associate with the cache file
     */
    protected abstract  String getCacheFileName();


    public TldMapper(JavaWebApp webApp) {
        mWebApp = webApp;
    }

    /**
     * Return this mapper's web app
     */
    public JavaWebApp getWebApp() {
        return mWebApp;
    }

    /**
     * Return the mapping of URIs to tld URLs
     */
    public synchronized Map<String, URL> getMap() {
        // The map is built once and kept, and the method is synchronized so concurrent callers
        // cannot build it twice or see a half-filled map.
        if (mMap != null)
            return mMap;

        Collection<File> files = getFiles();
        // Each entry records its file's modification time now, before any tld is parsed, so the
        // saved cache matches the files the mapping was built from.
        List<FileCacheEntry> cacheEntries = new ArrayList<FileCacheEntry>(files.size());

        Iterator<File> iter = files.iterator();
        while (iter.hasNext()) {
            File file = iter.next();
            cacheEntries.add(new FileCacheEntry(file));
        }

        //
        // first, try reading the mapping from our cache file
        //
        mMap = readMapFromCache(cacheEntries);
        // Null means there is no cache file, it is stale or unreadable, or reading it failed; in
        // each case the tlds are parsed again.
        if (mMap != null)
            return mMap;

        // This must be assigned before the loop because addTld puts straight into mMap.
        mMap = new HashMap<String, URL>(8);

        Iterator<FileCacheEntry> entryIter = cacheEntries.iterator();
        while (entryIter.hasNext()) {
            FileCacheEntry entry = entryIter.next();
            // Files are added in getFiles order, so for a uri declared twice the later file's URL
            // replaces the earlier one.
            addTld(entry.mFile);
        }
        // Entries are written before the map, in the order readMapFromCache reads them back.
        cacheMap(cacheEntries);
        return mMap;
    }

    /**
     * Return the first uri found that corresponds to the given
     * tag file or tld file URL, or null, if none found
     */
    public String getUriByUrl(URL url) {
        // This is a linear scan. If several uris map to the same URL, the one returned depends on
        // the map's iteration order.
        Iterator iter = getMap().entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            if (((URL) entry.getValue()).equals(url))
                return (String) entry.getKey();
        }
        return null;
    }


    /**
     * Return this mapper's cache file in the project's scratch folder.
     */
    private File getCacheFile() {
        return new File(
            mWebApp.getProject().getScratchFolder(mWebApp),
            getCacheFileName()
            );
    }

    /**
     * Read the cache file and if it indicates none of the associated
     * non-cache files have been modified since they were last parsed,
     * return the uri mapping, otherwise return null.
     */
    private Map<String, URL> readMapFromCache(List<FileCacheEntry> cacheEntries) {
        File cacheFile = getCacheFile();
        if (!cacheFile.exists())
            return null;

        InputStream istream = null;
        ObjectInputStream ois = null;
        try {
            //
            // read bytes from cache file into memory since
            // the file could be locked later
            //
            byte[] bytes = FileUtil.readFile(cacheFile);
            istream = new ByteArrayInputStream(bytes);
            ois = SerializeUtil.getObjectInputStream(
                istream, SerializeUtil.getDeserializePluginIds());
            List savedEntries = (List) SerializeUtil.deSerialize(ois);
            // List equality compares entries pairwise in order, so adding, removing, reordering or
            // touching any file makes the cache miss.
            if (savedEntries.equals(cacheEntries))
                return (Map) SerializeUtil.deSerialize(ois);
        }
        catch (Exception ex) {
            // ignore errors. we'll just end up
            // reading the tld files as usual
        }
        finally {
            if (istream != null) {
                try { istream.close(); } catch (IOException ex) { }
            }
            if (ois != null) {
                try { ois.close(); } catch (IOException ex) { }
            }
        }
        return null;
    }

    /**
     * Cache the mapping of URIs to tld URLs to this mapper's
     * cache file. The cache file will contain non-cache files'
     * modification times followed by the uri mapping.
     */
    private void cacheMap(List cacheEntries) {
        File cacheFile = getCacheFile();
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        // This stays true unless both objects were written, so a partly written cache file is
        // deleted rather than kept.
        boolean deleteIt = true;
        try {
            if (cacheFile.exists() || cacheFile.createNewFile()) {
                fos = new FileOutputStream(cacheFile);
                oos = new ObjectOutputStream(fos);
                oos.writeObject(cacheEntries);
                oos.writeObject(mMap);
                deleteIt = false;
            }
        }
        catch (Exception ex) {
            LogMgr.getUnhandledExceptionLogger().error
                ("unable to save the jars tld cache file: " +
                    cacheFile, ex
                    );
        }
        finally {
            try {
                if (oos != null)
                    oos.close();
                if (fos != null)
                    fos.close();
                if (deleteIt)
                    cacheFile.delete();
            }
            catch (IOException ex) { }
        }
    }

    /**
     * Add a tld file to this mapper.
     */
    private void addTld(File file) {
        Collection tldUrls = getTldUrls(file);

        Iterator iter = tldUrls.iterator();
        while (iter.hasNext()) {
            URL url = (URL) iter.next();
            try {
                TldDocument tldDoc =
                    (TldDocument) DocumentFactory.createDocument(
                        url, mWebApp
                        );
                TldTagLibElem tldTagLib = tldDoc.getTldTagLib();
                String uri =
                    tldTagLib != null ?
                        tldTagLib.getUri() :
                        null;
                // A tld with no uri is mapped only if it is a plain file URL; a uri-less tld
                // anywhere else is skipped.
                if (uri == null && UrlUtil.isFileUrl(url)) {
                    //
                    // this is a jar-less tld file, so create
                    // the absolute uri from its location
                    //
                    uri = mWebApp.makeAbsoluteUri(url);
                }
                if (uri != null)
                    mMap.put(uri, url);
            }
            catch (DocumentException ex) {
                LogMgr.getUnhandledExceptionLogger().error("TldMapper.addTld", ex);
            }
        }
    }

    /**
     * A cache entry for a File object that is Serializable,
     * implements equals as both the file and its modification
     * time being the same, and implements hashCode by adding
     * the file's hashCode and the int value of the modification time.
     */
    private static class FileCacheEntry implements Serializable {

        File mFile;
        long mModTime;

        public FileCacheEntry(File file) {
            mFile = file;
            // File.lastModified returns 0 for a missing file, so a file that has vanished still
            // yields a comparable entry.
            mModTime = file.lastModified();
        }

        public FileCacheEntry() {
        }

        public boolean equals(Object obj) {
            if (!(obj instanceof FileCacheEntry))
                return false;
            FileCacheEntry entry2 = (FileCacheEntry) obj;
            if (mModTime != entry2.mModTime)
                return false;
            if (!mFile.equals(entry2.mFile))
                return false;
            return true;
        }

        public int hashCode() {
            // The cast keeps only the low 32 bits of the time: 0x100000005L gives 5. This still
            // agrees with equals, since equal entries have equal fields.
            return mFile.hashCode() + ((int) mModTime);
        }
    }

}
