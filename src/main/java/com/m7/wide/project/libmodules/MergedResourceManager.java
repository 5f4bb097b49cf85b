/*
 * Presents the folders that the folder mapper of a workspace project's first web application
 * resolves as one tree addressed by web path. A MergedFolder holds only its mapper and web path
 * and recomputes everything on each call: getFolders asks the mapper for the local directories at
 * the path, and getChildren merges their entries with the folder names implied by deeper mappings.
 * Nothing is cached, so each call reflects the disk at that moment.
 */
package com.m7.wide.project.libmodules;

import com.bea.wlp.eclipse.common.project.libmodules.IMergedContainer;
import com.bea.wlp.eclipse.common.project.libmodules.IMergedResource;
import com.m7.util.UrlUtil;
import com.m7.wide.project.ProjectManager;
import com.m7.wide.project.WebProject;
import com.m7.wide.webapp.WebAppFolderMapper;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;

/**
 * Merged views of the web content of projects: the folders of a web application seen as one tree
 * of web paths. The projects here have no library modules, so the view holds the local folders
 * of the mappings of the project's first web application.
 */
public class MergedResourceManager {

    /**
     * @param project a workspace project
     * @return the merged view of its web content; an empty folder when the project is null or is
     * no web project
     */
    public static IMergedContainer getMergedWebAppView(IProject project) {
        // The project is looked up by its location on disk; a project without a location, or one
        // the ProjectManager does not know, leaves webProject null.
        WebProject webProject = null;
        if (project != null && project.getLocation() != null) {
            webProject = ProjectManager.getProjectManager().getProject(
                project.getLocation().toFile());
        }
        // A null mapper makes the root an empty folder, because getFolders and the mapping scan
        // then both find nothing; web applications after the first are not shown.
        WebAppFolderMapper mapper = webProject != null && webProject.getWebAppCount() > 0
            ? webProject.getWebApp(0).getFolderMapper() : null;
        return new MergedFolder(mapper, "", "");
    }

    /**
     * "/a/b/" gives "a/b".
     */
    static String trimSlashes(String s) {
        // Null becomes empty and surrounding blanks are removed first, so " /a/b/ " gives "a/b"
        // and "///" gives an empty string.
        s = s == null ? "" : s.trim();
        while (s.startsWith("/")) {
            s = s.substring(1);
        }
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /**
     * @return true when a workspace resource is at the file's location
     */
    static boolean isWorkspaceResource(File file) {
        if (file == null) {
            return false;
        }
        try {
            IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
            // A location may map to several workspace resources; one that exists is enough.
            IResource[] resources = file.isDirectory()
                ? root.findContainersForLocationURI(file.toURI())
                : root.findFilesForLocationURI(file.toURI());
            for (int i = 0; i < resources.length; i++) {
                if (resources[i].exists()) {
                    return true;
                }
            }
        }
        catch (IllegalStateException ex) {
            // no workspace: nothing is a workspace resource
        }
        return false;
    }

    /**
     * A folder of the merged view: every existing folder at its web path.
     */
    static class MergedFolder implements IMergedContainer {

        private WebAppFolderMapper mMapper;

        /** web path without leading or trailing "/", "" for the root */
        private String mWebPath;

        private String mName;

        MergedFolder(WebAppFolderMapper mapper, String webPath, String name) {
            mMapper = mapper;
            mWebPath = webPath;
            mName = name;
        }

        public String getName() {
            return mName;
        }

        public Type getType() {
            return Type.FOLDER;
        }

        /**
         * True as soon as one folder at the web path lies in the workspace; a folder reached only
         * through deeper mappings has no folders and gives false.
         */
        public boolean isResource() {
            File[] folders = getFolders();
            for (int i = 0; i < folders.length; i++) {
                if (isWorkspaceResource(folders[i])) {
                    return true;
                }
            }
            return false;
        }

        /**
         * @return the first folder at the web path, or null when the folder only leads to a
         * deeper mapping
         */
        public File getUnderlyingFile() {
            File[] folders = getFolders();
            return folders.length > 0 ? folders[0] : null;
        }

        public IMergedResource[] getChildren() {
            // Children are keyed by name in insertion order, so the first folder the mapper lists
            // wins a name clash and the result keeps the order in which entries were found.
            Map children = new LinkedHashMap();
            File[] folders = getFolders();
            for (int i = 0; i < folders.length; i++) {
                // listFiles gives null for a folder it cannot read, and the files != null check
                // skips that folder.
                File[] files = folders[i].listFiles();
                for (int j = 0; files != null && j < files.length; j++) {
                    String name = files[j].getName();
                    if (children.containsKey(name)) {
                        continue;
                    }
                    children.put(name, files[j].isDirectory()
                        ? (IMergedResource) new MergedFolder(mMapper, childPath(name), name)
                        : new MergedFile(files[j]));
                }
            }
            // folders that exist only as the parents of deeper mappings
            WebAppFolderMapper.MappingInfo[] mappings =
                mMapper != null ? mMapper.getMappings() : new WebAppFolderMapper.MappingInfo[0];
            // Example: at web path "a" the prefix is "a/", and a mapping "/a/b/c/" trims to
            // "a/b/c" and yields the child "b". A mapping of "a" itself fails the length test, and
            // "ab/c" fails startsWith. At the root the prefix is empty, so every mapping
            // contributes its first segment.
            String prefix = mWebPath.length() == 0 ? "" : mWebPath + "/";
            for (int i = 0; i < mappings.length; i++) {
                String webPath = trimSlashes(mappings[i].getWebUri());
                if (webPath.length() > prefix.length() && webPath.startsWith(prefix)) {
                    String name = webPath.substring(prefix.length());
                    if (name.indexOf('/') >= 0) {
                        name = name.substring(0, name.indexOf('/'));
                    }
                    // A mapped name replaces a plain file of the same name with a folder, and
                    // LinkedHashMap keeps the key's original position; an existing folder is kept.
                    if (!(children.get(name) instanceof MergedFolder)) {
                        children.put(name, new MergedFolder(mMapper, childPath(name), name));
                    }
                }
            }
            List list = new ArrayList(children.values());
            return (IMergedResource[]) list.toArray(new IMergedResource[list.size()]);
        }

        public IMergedResource findByName(String name) {
            // Builds the whole child list, mapping scan included, and returns the first match by
            // case-sensitive name, or null.
            IMergedResource[] children = getChildren();
            for (int i = 0; i < children.length; i++) {
                if (children[i].getName().equals(name)) {
                    return children[i];
                }
            }
            return null;
        }

        /**
         * @return the same web path of the same web application
         */
        public boolean equals(Object o) {
            // The mapper is compared by identity, so folders of different web applications never
            // match, even at the same path; hashCode uses the path alone, which equal folders
            // share.
            return o instanceof MergedFolder && ((MergedFolder) o).mMapper == mMapper
                && ((MergedFolder) o).mWebPath.equals(mWebPath);
        }

        /**
         * @return the hash code of the web path, the same in every session
         */
        public int hashCode() {
            return ("/" + mWebPath).hashCode();
        }

        /**
         * @return the web path
         */
        public String toString() {
            return "/" + mWebPath;
        }

        private String childPath(String name) {
            // At the root, child "b" gives "b"; under "a" it gives "a/b", which keeps the no-slash
            // form of mWebPath.
            return mWebPath.length() == 0 ? name : mWebPath + "/" + name;
        }

        private File[] getFolders() {
            if (mMapper == null) {
                return new File[0];
            }
            // Only URLs backed by a local directory are kept, in the mapper's order, and that
            // order decides precedence in getChildren and getUnderlyingFile.
            URL[] urls = mMapper.resolveUriMultiple("/" + mWebPath + "/", true);
            List folders = new ArrayList();
            for (int i = 0; i < urls.length; i++) {
                File f = UrlUtil.getUrlFile(urls[i]);
                if (f != null && f.isDirectory()) {
                    folders.add(f);
                }
            }
            return (File[]) folders.toArray(new File[folders.size()]);
        }
    }

    /**
     * A file of the merged view.
     */
    static class MergedFile implements IMergedResource {

        private File mFile;

        MergedFile(File file) {
            mFile = file;
        }

        public String getName() {
            return mFile.getName();
        }

        public Type getType() {
            return Type.FILE;
        }

        public boolean isResource() {
            return isWorkspaceResource(mFile);
        }

        public File getUnderlyingFile() {
            return mFile;
        }

        /**
         * @return true for the same file
         */
        public boolean equals(Object o) {
            // Equality and hashCode both rest on the File, so they agree.
            return o instanceof MergedFile && ((MergedFile) o).mFile.equals(mFile);
        }

        /**
         * @return the hash code of the file
         */
        public int hashCode() {
            return mFile.hashCode();
        }

        /**
         * @return the file's path
         */
        public String toString() {
            return mFile.getPath();
        }
    }
}
