/*
 * Edits an attribute that names a file of the element's web app. The web root, found from the web
 * app's root URL, anchors both the file chooser of customEdit and the recursive listing behind
 * code assist. getFileExtensions, which subclasses override, filters both through isAccepted. The
 * web app turns chosen and listed files into web-app URIs, and navigateAttr maps a URI back to a
 * file to open it.
 */
package com.m7.wide.jstudio.tags.attredit;

import com.m7.util.FileUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.UrlMarker;
import com.m7.wide.jstudio.tags.DefaultAttrEditor;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.TagAttribute;
import com.m7.wide.webapp.WebApp;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * The editor of an attribute holding the URI of a file of the web app: a file chooser, the
 * web app's files of the right extensions as code assist, and navigation that opens the file.
 */
public class UriAttrEditor extends DefaultAttrEditor {

    public UriAttrEditor(DocumentElement elem, TagAttribute ta) {
        super(elem, ta);
    }

    /**
     * @return the extensions of the files the attribute may name, comma-separated and without
     * dots; null for any file
     */
    protected String getFileExtensions() {
        // The default accepts every file.
        return null;
    }

    private boolean isAccepted(File file) {
        String exts = getFileExtensions();
        if (exts == null) {
            return true;
        }
        String name = file.getName();
        // Compares the text after the last dot, case included: with "jsp,html", "page.jsp" is
        // accepted and "page.JSP" is not. A name with no dot is compared whole.
        return Arrays.asList(exts.split(",")).contains(name.substring(name.lastIndexOf('.') + 1));
    }

    private File getWebRoot() {
        // Code assist checks this for null and then offers no files.
        return UrlUtil.getUrlFile(getElement().getDocument().getWebApp().getRootUrl());
    }

    public boolean hasCustomEditor() {
        return true;
    }

    /**
     * Lets the user choose a file of the web app.
     *
     * @return its web-app URI ("/dir/page.jsp"), or null when cancelled
     */
    public AttributeValue customEdit() {
        JFileChooser chooser = new JFileChooser(getWebRoot());
        chooser.setFileFilter(new FileFilter() {
            public boolean accept(File f) {
                // Directories always pass, so the user can browse into them.
                return f.isDirectory() || isAccepted(f);
            }

            public String getDescription() {
                return getFileExtensions() == null ? "*" : getFileExtensions();
            }
        });
        // Anything but approval, such as cancelling or closing, gives no value.
        if (chooser.showOpenDialog(getEditorComponent()) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        // A file the web app gives no URI for yields no value.
        String uri = getElement().getDocument().getWebApp().makeAbsoluteUri(
            FileUtil.getFileUrl(chooser.getSelectedFile()));
        return uri == null ? null : new AttributeValue(uri);
    }

    /**
     * @return the web-app URIs of the web app's files of the right extensions, sorted
     */
    public Collection getCodeAssistEnum() {
        List uris = new ArrayList();
        File root = getWebRoot();
        // Without a local web root, the list is empty.
        if (root != null) {
            collect(root, getElement().getDocument().getWebApp(), uris);
        }
        // Sorted in natural string order.
        Collections.sort(uris);
        return uris;
    }

    private void collect(File dir, WebApp webApp, List uris) {
        File[] files = dir.listFiles();
        // listFiles can return null, and then the directory adds nothing.
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory()) {
                collect(files[i], webApp, uris);
            }
            else if (isAccepted(files[i])) {
                String uri = webApp.makeAbsoluteUri(FileUtil.getFileUrl(files[i]));
                if (uri != null) {
                    uris.add(uri);
                }
            }
        }
    }

    public boolean isNavigable() {
        return true;
    }

    /**
     * Opens the file the value names (from the web root when it starts with '/', else from the
     * document); else navigates by default.
     */
    public void navigateAttr() {
        // Expects a value; the tag editor calls this only after isValueNavigable has confirmed
        // one.
        String uri = getValue().getString();
        // "/dir/page.jsp" resolves against the web app, while "page.jsp" resolves against the
        // document's own URL.
        URL url = uri.startsWith("/") ? getElement().getDocument().getWebApp().resolveUri(uri)
            : UrlUtil.resolveUri(getElement().getDocument().getDocumentUrl(), uri);
        File file = url == null ? null : UrlUtil.getUrlFile(url);
        // Only an existing regular file is opened.
        if (file != null && file.isFile()) {
            new UrlMarker(url, getElement().getDocument().getWebApp()).open();
            return;
        }
        // Otherwise falls back to showing the element itself.
        super.navigateAttr();
    }
}
