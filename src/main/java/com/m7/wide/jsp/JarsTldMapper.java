/*
 * Supplies TldMapper with two things: the jar files on the web app project's class path, and the
 * tag library descriptor URLs found inside each jar. getFiles narrows the class path URLs to
 * existing files ending in ".jar". getTldUrls opens one jar, collects URLs for the .tld entries
 * under META-INF/, and always closes the jar. getCacheFileName returns a fixed name for the cache.
 */
package com.m7.wide.jsp;

import com.m7.util.UrlUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.WideEnv;
import com.m7.wide.jwebapp.JavaWebApp;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

// Subclass of TldMapper that maps tld files in jar files
public class JarsTldMapper extends TldMapper
{
    public JarsTldMapper(JavaWebApp pWebApp)
    {
        super(pWebApp);
    }
    
    // @see TldMapper
    protected Collection getFiles()
    {
        // Get the jar files
        List urls = WideEnv.getEnv().getHostProjectMgr()
        					.getProjectClassPathUrls(getWebApp().getProject().getProjectFolder(), false);
        // The list is sized to the URL count because at most every URL can be kept.
        List jarFiles = new ArrayList(urls.size());
        for (Iterator iter = urls.iterator(); iter.hasNext();)
        {
            File file = UrlUtil.getUrlFile((URL)iter.next());
            // isFile drops directories and missing paths. The extension test is case-sensitive, so
            // "lib.JAR" is skipped.
            if (file.isFile() && file.getName().endsWith(".jar"))
                jarFiles.add(file);
        }
        return jarFiles;
    }
    
    // @see TldMapper
    protected Collection getTldUrls(File pFile)
    {
        Collection urls = new ArrayList();
        
        final String TLD_EXT = ".tld";
        JarFile jarFile = null;
        try
        {
            // If the jar cannot be opened or read, the IOException is logged and the URLs
            // collected so far are returned, possibly none.
            jarFile = new JarFile(pFile);
            for (Enumeration entries = jarFile.entries(); entries.hasMoreElements();)
            {
                JarEntry jarEntry = (JarEntry)entries.nextElement();
                String entryName = jarEntry.getName();
                // The prefix is matched exactly, but the extension is matched in lowercase:
                // "META-INF/c.TLD" is taken, while "meta-inf/c.tld" and "WEB-INF/c.tld" are not.
                if (entryName.startsWith("META-INF/") && entryName.toLowerCase().endsWith(TLD_EXT))
                {
                    URL url = UrlUtil.getJarEntryUrl(pFile, entryName);
                    // Entries for which no URL can be built are silently skipped.
                    if (url != null)
                        urls.add(url);
                }
            }
        }
        catch (IOException ex)
        {
            LogMgr.getUnhandledExceptionLogger().error("JarsTldMapper.getTldUrls", ex);
        }
        finally
        {
            // Closing in finally releases the jar even after a read failure; errors from close are
            // ignored.
            if (jarFile != null)
            {
                try
                {
                    jarFile.close();
                }
                catch (IOException ex)
                {
                    // ignore
                }
            }
        }
        return urls;
    }


    protected String getCacheFileName()
    {
        return "jarstld";
    }
}
