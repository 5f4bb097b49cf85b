/*
 * Routes file change events from the host to listeners registered per file extension or per file
 * URL. Two static maps hold weak-reference lists keyed by extension and by normalized file key,
 * and all access to them goes through the class lock. fireFileChanged gathers the live listeners
 * of both keys under the lock and calls them after releasing it. Cleared references are pruned
 * whenever a list is walked, in addListener and in collectListeners, and a key whose list empties
 * is dropped.
 */
package com.m7.wide;

import com.m7.util.UrlUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Delivers the changes of files (added, removed, changed) to the listeners that track them, by
 * file extension or by file URL. The host feeds it with {@link #fireFileChanged(URL, int)}.
 * Listeners are held weakly: nothing unregisters, and a listener that is no longer used elsewhere
 * drops out by itself.
 */
public class FileChangeNotifier {

    /** change kind: the file was created */
    public static final int ADDED = 1;

    /** change kind: the file was deleted */
    public static final int REMOVED = 2;

    /** change kind: the content of the file changed */
    public static final int CHANGED = 4;

    /** extension (without the dot) to the list of WeakReference to its listeners */
    private static final Map sExtensionListeners = new HashMap();

    /** key of a file URL (see urlKey) to the list of WeakReference to its listeners */
    private static final Map sUrlListeners = new HashMap();

    /**
     * Listens to file changes.
     */
    public interface ChangeListener {

        /**
         * A tracked file changed.
         *
         * @param url the URL of the file
         * @param changeKind {@link FileChangeNotifier#ADDED}, {@link FileChangeNotifier#REMOVED}
         * or {@link FileChangeNotifier#CHANGED}
         */
        void fileChanged(URL url, int changeKind);
    }

    /**
     * Notifies a listener of the changes of every file, in any project, whose name ends with "."
     * and the extension. The listener is held weakly; tracking twice notifies once.
     *
     * @param ext the extension without its dot, e.g. "tld"
     * @param l the listener
     */
    public static void trackExtension(String ext, ChangeListener l) {
        // Null arguments are ignored rather than stored.
        if (ext == null || l == null) {
            return;
        }
        synchronized (FileChangeNotifier.class) {
            // The extension is compared as an exact, case-sensitive string, so "tld" does not
            // match "a.TLD".
            addListener(sExtensionListeners, ext, l);
        }
    }

    /**
     * Notifies a listener of the changes of one file. The file need not exist yet. The listener
     * is held weakly; tracking twice notifies once.
     *
     * @param url the URL of the file; nothing is tracked for null
     * @param l the listener
     */
    public static void track(URL url, ChangeListener l) {
        if (url == null || l == null) {
            return;
        }
        synchronized (FileChangeNotifier.class) {
            // urlKey lets different spellings of the same file share one entry, for example
            // "file:/a/./b.jsp" and "file:/a/b.jsp".
            addListener(sUrlListeners, urlKey(url), l);
        }
    }

    /**
     * Tells the listeners that track a file that it changed. Called by the host for each changed
     * file; the listeners run in the calling thread, and one that fails is logged and skipped.
     *
     * @param url the URL of the file
     * @param changeKind {@link #ADDED}, {@link #REMOVED} or {@link #CHANGED}
     */
    public static void fireFileChanged(URL url, int changeKind) {
        if (url == null) {
            return;
        }
        List listeners = new ArrayList();
        // Taken from the last path segment, so for "x.tar.gz" the extension looked up is "gz". A
        // name without a dot gets no extension lookup.
        String fileName = UrlUtil.getUrlFileName(url);
        synchronized (FileChangeNotifier.class) {
            int dot = fileName.lastIndexOf('.');
            if (dot >= 0) {
                collectListeners(sExtensionListeners, fileName.substring(dot + 1), listeners);
            }
            // A listener that tracks both the extension and the URL is collected once, because
            // collectListeners skips one already in the list.
            collectListeners(sUrlListeners, urlKey(url), listeners);
        }
        // Listeners are called after the lock is released, from a private snapshot. A listener
        // that calls track or trackExtension therefore does not change a list being walked, and
        // other threads are not held up by slow listeners.
        for (int i = 0; i < listeners.size(); i++) {
            ChangeListener l = (ChangeListener) listeners.get(i);
            try {
                l.fileChanged(url, changeKind);
            }
            catch (RuntimeException ex) {
                // Only RuntimeException is caught; an Error thrown by a listener stops delivery to
                // the ones after it.
                LogMgr.getUnhandledExceptionLogger().error("FileChangeNotifier.fireFileChanged", ex);
            }
        }
    }

    private static void addListener(Map map, String key, ChangeListener l) {
        List refs = (List) map.get(key);
        if (refs == null) {
            // A list is made the first time a key is tracked.
            refs = new ArrayList(2);
            map.put(key, refs);
        }
        for (Iterator iter = refs.iterator(); iter.hasNext(); ) {
            Object tracked = ((WeakReference) iter.next()).get();
            // Cleared references are removed while scanning, so lists of keys that are tracked
            // again do not grow with dead entries.
            if (tracked == null) {
                iter.remove();
            }
            else if (tracked == l) {
                return;
            }
        }
        refs.add(new WeakReference(l));
    }

    /**
     * Adds the live listeners of a key to a list (once each) and forgets the collected ones.
     */
    private static void collectListeners(Map map, String key, List listeners) {
        List refs = (List) map.get(key);
        if (refs == null) {
            return;
        }
        // Live references stay in the list, so a listener keeps getting later changes. Only
        // references whose listener was collected by the garbage collector are removed.
        for (Iterator iter = refs.iterator(); iter.hasNext(); ) {
            Object l = ((WeakReference) iter.next()).get();
            if (l == null) {
                iter.remove();
            }
            else if (!listeners.contains(l)) {
                listeners.add(l);
            }
        }
        if (refs.isEmpty()) {
            // Dropping an emptied key keeps the maps from holding keys that no longer have
            // listeners.
            map.remove(key);
        }
    }

    /**
     * A file URL becomes its normalized absolute path, so that differently spelled URLs of the
     * same file meet; other URLs stay as they are.
     */
    private static String urlKey(URL url) {
        File f = UrlUtil.getUrlFile(url);
        if (f != null) {
            // Absolute and normalized, so relative parts and "." or ".." segments do not make two
            // keys for one file.
            return f.getAbsoluteFile().toPath().normalize().toString();
        }
        // Other URLs, such as jar: ones, match only when spelled identically.
        return url.toExternalForm();
    }
}
