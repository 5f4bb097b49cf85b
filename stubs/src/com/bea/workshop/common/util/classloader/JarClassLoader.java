/*
 * Stand-in for a class of another product that no registry serves: a class loader over a web
 * application's class folders and jars. Only the members the plug-in uses.
 */
package com.bea.workshop.common.util.classloader;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads classes from a list of class folders and jar files.
 */
public class JarClassLoader extends URLClassLoader {

    /**
     * @param urls the class folders and jars
     * @param parent the loader asked first
     */
    public JarClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    /**
     * Releases the jar files; the loader may not be used afterwards.
     */
    @Override
    public void close() {
        try {
            super.close();
        }
        catch (IOException ex) {
            // the files are released as far as they can be
        }
    }
}
