/*
 * Supplies TldMapper with the tld files of the web app's WEB-INF folders, mapping each file to
 * exactly one URL and caching the result under "webinftld". getFiles first gathers tld files
 * directly inside each WEB-INF directory. It then adds tld files at any depth below that
 * directory's other subdirectories, except lib, classes and src. Last come tld entries from the
 * project's merged WEB-INF view. TldMapper compares these files' modification times with its
 * cache, so the set returned here decides when the mapping is rebuilt.
 */
package com.m7.wide.jsp;

import com.bea.wlp.eclipse.common.project.libmodules.IMergedContainer;
import com.bea.wlp.eclipse.common.project.libmodules.IMergedResource;
import com.m7.util.FileUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.project.libmodules.MergedResourceManager;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class WebInfTldMapper extends TldMapper {

    public WebInfTldMapper(JavaWebApp webApp) {
        super(webApp);
    }

    /**
     * Return all the files to be read for tlds.
     */
    protected Collection getFiles() {
        URL[] webInfUrls = getWebApp().getFolderMapper().getWebInfUrls(true);
        final String DOT_TLD = ".tld";
        List files = new ArrayList();

        //
        // collect the tld files directly under each web-inf directory
        //
        for (int i = 0; i < webInfUrls.length; i++) {

            File webInfDir = UrlUtil.getUrlFile(webInfUrls[i]);
            files.addAll(FileUtil.getFiles(webInfDir, DOT_TLD, false));

            //
            // add deep tld files for anything not in lib, classes and src
            //
            List directories = FileUtil.getDirectories(webInfDir, false);
            int n = directories.size();
            for (int j = 0; j < n; j++) {

                File dir = (File) directories.get(j);
                String dirName = dir.getName();
                // The comparison is case-sensitive, so a folder named Lib or SRC is still searched
                // deeply.
                if (dirName.equals("lib") ||
                    dirName.equals("classes") ||
                    dirName.equals("src"))
                    continue;

                files.addAll(FileUtil.getDeepFiles(dir, DOT_TLD));
            }
        }

        files.addAll(getNonLocalTldFiles());

        return files;
    }

    protected List<File> getNonLocalTldFiles() {

        List<File> nonLocalTldFiles = new ArrayList<File>();

        IMergedContainer webInf = getNonLocalWebInfDir();

        // Returning an empty list rather than null lets getFiles call addAll unconditionally.
        if (webInf == null) {
            return nonLocalTldFiles;
        }

        for (IMergedResource candidate : webInf.getChildren()) {

            // The name is lower-cased first, so .TLD and .Tld suffixes also match.
            if (!candidate.getName().toLowerCase().endsWith(".tld") || candidate.isResource()) {
                continue;
            }
            nonLocalTldFiles.add(candidate.getUnderlyingFile());
        }
        return nonLocalTldFiles;
    }

    protected IMergedContainer getNonLocalWebInfDir() {
        IMergedContainer mergedContainer =
            MergedResourceManager.getMergedWebAppView(getWebApp().getProject().getEclipseProject());

        IMergedResource webInf = mergedContainer.findByName("WEB-INF");
        // findByName can return a resource that is not a container; that case and a missing
        // WEB-INF both yield null, which the caller treats as no files.
        return (webInf instanceof IMergedContainer) ? (IMergedContainer) webInf : null;
    }

    /**
     * Return the URL of the given tld file.
     */
    protected Collection getTldUrls(File file) {
        // Each tld file holds a single tld, so the collection always has one URL, and the capacity
        // is sized to match.
        Collection result = new ArrayList(1);
        result.add(FileUtil.getFileUrl(file));
        return result;
    }

    /**
     * @return the file name to associate with the cache file
     */
    protected String getCacheFileName() {
        // The cache file is created in the project's scratch folder under this name. Another
        // mapper using the same name for the same web app would overwrite this cache.
        return "webinftld";
    }

}
