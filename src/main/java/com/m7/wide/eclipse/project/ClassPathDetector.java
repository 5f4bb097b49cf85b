/*
 * Walks the project folder once to find source roots. Each root comes from a .java file's folder
 * with the folders of its declared package stripped off. The classpath entries are then built in a
 * fixed order: source folders, the JRE container, then each .jar in the web root's WEB-INF/lib.
 * All results are computed in the constructor and kept in two fields that the getters only return,
 * so a detector shows the folder as it was when it was made. When no sources are found, a new
 * project gets the default source folder and an existing one gets no source entry.
 */
package com.m7.wide.eclipse.project;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;

/**
 * Guesses the Java build path of a web project from its contents: the source folders (the roots
 * of the packages the .java files declare), the JRE, the jars of the web root's WEB-INF/lib, and
 * the output folder build/classes. A new project without sources gets the source folder src.
 */
public class ClassPathDetector {

    /** the output folder, relative to the project */
    public static final String OUTPUT_FOLDER = "build/classes";

    /** the source folder of a new project, relative to the project */
    public static final String DEFAULT_SOURCE_FOLDER = "src";

    private static final String JRE_CONTAINER = "org.eclipse.jdt.launching.JRE_CONTAINER";

    /**
     * Captures the dotted name of the first package declaration that starts a line (MULTILINE); a
     * file without one counts as the default package.
     */
    private static final Pattern PACKAGE =
        Pattern.compile("^\\s*package\\s+([\\w.]+)\\s*;", Pattern.MULTILINE);

    private IClasspathEntry[] mClasspath;

    private IPath mOutputLocation;

    /**
     * Looks at the project's folder.
     *
     * @param project the project, open
     * @param projectUri the folder of the web root relative to the project, or null for the
     * project folder
     * @param isNewProject true when the project's contents are new rather than existing
     * @throws CoreException when the project folder cannot be read
     */
    public ClassPathDetector(IProject project, String projectUri, boolean isNewProject)
        throws CoreException {
        File projectDir = project.getLocation().toFile();
        IPath projectPath = project.getFullPath();
        // The output location is a workspace path, while the scan below gets the file-system
        // folder of the same place, so the scan can skip the output folder.
        mOutputLocation = projectPath.append(OUTPUT_FOLDER);
        List roots = new ArrayList();
        try {
            // roots collects project-relative strings with '/' separators; "" stands for the
            // project folder itself.
            findSourceRoots(projectDir, projectDir, new File(projectDir, OUTPUT_FOLDER), roots);
        }
        catch (IOException ex) {
            throw new CoreException(new Status(IStatus.ERROR, "com.m7.nitrox",
                                               "cannot read " + projectDir, ex));
        }
        // Only a new project gets src when nothing was found, so an existing project without
        // sources is not given a folder it does not have.
        if (roots.isEmpty() && isNewProject) {
            roots.add(DEFAULT_SOURCE_FOLDER);
        }
        List entries = new ArrayList();
        for (Iterator iter = roots.iterator(); iter.hasNext();) {
            entries.add(JavaCore.newSourceEntry(projectPath.append((String) iter.next())));
        }
        entries.add(JavaCore.newContainerEntry(new Path(JRE_CONTAINER)));
        // A null web root looks in <project>/WEB-INF/lib; a web root "web" looks in
        // <project>/web/WEB-INF/lib. The library path is built from the same segments, and a
        // missing folder lists as null, which the loop guard turns into no library entries.
        String webRoot = projectUri == null ? "" : projectUri;
        File[] jars = new File(new File(projectDir, webRoot), "WEB-INF/lib").listFiles();
        for (int i = 0; jars != null && i < jars.length; i++) {
            // The extension test ignores case, so LIB.JAR counts; the entry keeps the name as
            // listed.
            if (jars[i].getName().toLowerCase().endsWith(".jar")) {
                entries.add(JavaCore.newLibraryEntry(
                    projectPath.append(webRoot).append("WEB-INF/lib").append(jars[i].getName()), null, null));
            }
        }
        mClasspath = (IClasspathEntry[]) entries.toArray(new IClasspathEntry[entries.size()]);
    }

    /**
     * @return the entries: source folders, the JRE, then the jars of WEB-INF/lib
     */
    public IClasspathEntry[] getClasspath() {
        return mClasspath;
    }

    /**
     * @return the output folder, a workspace path
     */
    public IPath getOutputLocation() {
        return mOutputLocation;
    }

    /**
     * Adds the project-relative root folder of each .java file under dir: its folder less the
     * folders of its package. The output folder and hidden folders are skipped, and so is a folder
     * under a root found already.
     */
    private static void findSourceRoots(File projectDir, File dir, File outputDir, List roots)
        throws IOException {
        File[] files = dir.listFiles();
        // A folder that cannot be listed returns here, and so does the output folder, so nothing
        // under build/classes is read.
        if (files == null || dir.equals(outputDir)) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            // Folders whose names start with '.' are not entered; the listFiles order decides
            // which roots are found first.
            if (f.isDirectory() && !f.getName().startsWith(".")) {
                findSourceRoots(projectDir, f, outputDir, roots);
            }
            else if (f.getName().endsWith(".java")) {
                String root = getSourceRoot(projectDir, f);
                // A file whose folder disagrees with its package gives null and adds nothing; a
                // root equal to or under one already found is not added again.
                if (root != null && !isUnder(root, roots)) {
                    roots.add(root);
                }
            }
        }
    }

    /**
     * @return the root folder of a .java file relative to the project, or null when its folders
     * do not match its package
     */
    private static String getSourceRoot(File projectDir, File javaFile) throws IOException {
        // The whole file is read as UTF-8; an unreadable file throws IOException, which the
        // constructor turns into a CoreException for the whole detection.
        String text = new String(Files.readAllBytes(javaFile.toPath()), StandardCharsets.UTF_8);
        Matcher m = PACKAGE.matcher(text);
        // With no package match packagePath is "", so the file's own folder is its root.
        String packagePath = m.find() ? m.group(1).replace('.', '/') : "";
        String folder = projectDir.toPath().relativize(javaFile.getParentFile().toPath()).toString()
            .replace(File.separatorChar, '/');
        if (packagePath.length() == 0) {
            return folder;
        }
        // A file in com/a at the project top declaring package com.a makes the project folder
        // itself the root, written "".
        if (folder.equals(packagePath)) {
            return "";
        }
        // For src/com/a/B.java in package com.a, folder "src/com/a" ends with "/com/a", so the
        // root is the first 9 - 5 - 1 = 3 chars, "src"; folder "x/com/b" with package com.a gives
        // null.
        return folder.endsWith("/" + packagePath)
            ? folder.substring(0, folder.length() - packagePath.length() - 1) : null;
    }

    /**
     * A root covers a folder by whole segments only: "src2" is not under "src" because of the
     * added '/'. An empty root covers every folder, so after it no more roots are added.
     */
    private static boolean isUnder(String folder, List roots) {
        for (Iterator iter = roots.iterator(); iter.hasNext();) {
            String root = (String) iter.next();
            if (root.length() == 0 || folder.equals(root) || folder.startsWith(root + "/")) {
                return true;
            }
        }
        return false;
    }
}
