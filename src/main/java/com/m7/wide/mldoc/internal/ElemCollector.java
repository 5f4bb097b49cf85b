/*
 * For a value reference in a document of a Java web app, finds the class file of each Java type
 * the reference passes through and records with the manager that the element depends on that file.
 * The app's class loader locates the files and is closed once the reference's types are handled.
 */
package com.m7.wide.mldoc.internal;

import com.m7.util.UrlUtil;
import com.m7.wide.jwebapp.JavaDataType;
import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.project.artifact.collectors.IArtifactCollectionMgr;
import com.m7.wide.webapp.DataType;
import com.m7.wide.webapp.ValueReference;

import java.io.File;
import java.net.URL;

import com.bea.workshop.common.util.classloader.JarClassLoader;

/**
 * Records the artifacts an element depends on.
 */
public class ElemCollector {

    /** the dependency of a document on the class file of a Java type it uses */
    private static final byte TYPE_DEPENDENCY = 2;

    /**
     * Records that an element depends on the class files of the Java types a value reference goes
     * through: its variable's type and the types of its fields.
     */
    public static void createValueRefDependencies(File fileBeingCollected, IArtifactCollectionMgr mgr,
                                                  ValueReference ref, DocumentElement from) {
        // Nothing is recorded for a null reference or for a web app that is not a JavaWebApp.
        if (ref == null || !(from.getDocument().getWebApp() instanceof JavaWebApp)) {
            return;
        }
        JarClassLoader loader = ((JavaWebApp) from.getDocument().getWebApp()).getAppClassLoader();
        try {
            addTypeDependency(fileBeingCollected, mgr, ref.getVariable().getType(), from, loader);
            DataType.Field[] fields = ref.getFieldPath();
            // A null field path leaves the variable's own type as the only one.
            for (int i = 0; fields != null && i < fields.length; i++) {
                addTypeDependency(fileBeingCollected, mgr, fields[i].getType(), from, loader);
            }
        }
        finally {
            // Runs even when a lookup throws.
            loader.close();
        }
    }

    private static void addTypeDependency(File fileBeingCollected, IArtifactCollectionMgr mgr, DataType type,
                                          DocumentElement from, JarClassLoader loader) {
        // Types without a Java class are skipped.
        if (!(type instanceof JavaDataType)) {
            return;
        }
        // The class name becomes a resource path, so a.b.C is looked for as a/b/C.class.
        URL url = loader.findResource(((JavaDataType) type).getJavaClass().getName().replace('.', '/') + ".class");
        File file = url == null ? null : UrlUtil.getUrlFile(url);
        // No dependency when the class file is not found as a file, or when it is the very file
        // being collected.
        if (file != null && !file.equals(fileBeingCollected)) {
            mgr.addDocumentToFileDependancy(file, from, null, TYPE_DEPENDENCY);
        }
    }
}
