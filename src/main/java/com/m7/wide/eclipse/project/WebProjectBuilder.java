/*
 * Eclipse calls build or clean, and both lead to validate. validate finds the web project for the
 * builder's project and the first web app that accepts the file's URL. It then parses the file as
 * a document and replaces the file's problem markers with those of its validation messages. A full
 * build, or one without a delta, walks every file of the project; other builds visit only the
 * files the delta added or changed. mark alone creates markers, turning message types into
 * severities and element messages into character ranges.
 */
package com.m7.wide.eclipse.project;

import com.m7.util.FileUtil;
import com.m7.wide.FileMessage;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentException;
import com.m7.wide.mldoc.DocumentFactory;
import com.m7.wide.mldoc.ElementMessage;
import com.m7.wide.project.ProjectManager;
import com.m7.wide.project.WebProject;
import com.m7.wide.webapp.WebApp;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * The framework's builder ({@value #BUILDER_ID}): it validates the documents of a web project's
 * web applications (pages, tag files, TLDs, web.xml) and shows their problems as markers
 * ({@value #PROBLEM_MARKER}) of their files. A clean build drops every marker and validates all
 * the documents again; a full build validates all of them, other builds those that changed.
 * Projects without a web project, or whose validation is off, are left alone.
 */
public class WebProjectBuilder extends IncrementalProjectBuilder {

    /** the id of the builder */
    public static final String BUILDER_ID = "com.m7.nitrox.nitroxbuilder";

    /** the type of the markers of problems */
    public static final String PROBLEM_MARKER = "com.m7.nitrox.problem";

    protected IProject[] build(int kind, Map args, IProgressMonitor monitor) throws CoreException {
        // getDelta can give null, for example with no earlier build state, and that case validates
        // everything as a full build does.
        IResourceDelta delta = kind == FULL_BUILD ? null : getDelta(getProject());
        if (delta == null) {
            validateAll(monitor);
            return null;
        }
        // The visitor returns true to go down into every folder; removed files are skipped because
        // there is nothing left to read.
        delta.accept(d -> {
            if (d.getResource().getType() == IResource.FILE && d.getKind() != IResourceDelta.REMOVED) {
                validate((IFile) d.getResource());
            }
            return true;
        });
        return null;
    }

    protected void clean(IProgressMonitor monitor) throws CoreException {
        // Deleting with subtypes at infinite depth clears stale markers on every file, even those
        // no longer validated, before validating again.
        getProject().deleteMarkers(PROBLEM_MARKER, true, IResource.DEPTH_INFINITE);
        validateAll(monitor);
    }

    private void validateAll(IProgressMonitor monitor) throws CoreException {
        // Files are gathered first so the monitor knows the total before work starts; each file is
        // one unit.
        final List files = new ArrayList();
        getProject().accept(resource -> {
            if (resource.getType() == IResource.FILE) {
                files.add(resource);
            }
            return true;
        });
        SubMonitor progress = SubMonitor.convert(monitor, files.size());
        for (Iterator iter = files.iterator(); iter.hasNext();) {
            validate((IFile) iter.next());
            progress.worked(1);
        }
    }

    /**
     * Validates a file of a web application that has a document type, and marks its problems.
     */
    private void validate(IFile file) throws CoreException {
        // A file without a local location gets no web project and is skipped; the web project is
        // keyed by the project's folder, and validation counts as on when the property is unset.
        WebProject webProject = file.getLocation() == null ? null
            : ProjectManager.getProjectManager().getProject(getProject().getLocation().toFile());
        if (webProject == null || !webProject.getBooleanProperty(WebProject.VALIDATION_PROP, true)) {
            return;
        }
        URL url = FileUtil.getFileUrl(file.getLocation().toFile());
        for (int i = 0; i < webProject.getWebAppCount(); i++) {
            WebApp webApp = webProject.getWebApp(i);
            // A null absolute URI means the file lies outside this web app. The first web app that
            // accepts the file is the only one used, since every path after this returns.
            if (webApp.makeAbsoluteUri(url) == null) {
                continue;
            }
            Document doc;
            try {
                doc = DocumentFactory.createDocument(url, webApp);
            }
            catch (DocumentException ex) {
                // not a document the framework knows
                return;
            }
            // Only this file's own markers are cleared (no subtypes, depth zero), and only once it
            // parsed as a document, so a file that is not a document keeps whatever markers it
            // has.
            file.deleteMarkers(PROBLEM_MARKER, false, IResource.DEPTH_ZERO);
            for (Iterator iter = doc.doValidate().iterator(); iter.hasNext();) {
                mark(file, (FileMessage) iter.next());
            }
            return;
        }
    }

    /**
     * Every type other than FileMessage.ERROR becomes a warning. An element message marks offset
     * to offset plus its error length, e.g. offset 120 with length 5 marks chars 120 to 125; other
     * messages carry no position.
     */
    private static void mark(IFile file, FileMessage message) throws CoreException {
        IMarker marker = file.createMarker(PROBLEM_MARKER);
        marker.setAttribute(IMarker.MESSAGE, message.getMessage());
        marker.setAttribute(IMarker.SEVERITY, message.getType() == FileMessage.ERROR
            ? IMarker.SEVERITY_ERROR : IMarker.SEVERITY_WARNING);
        if (message instanceof ElementMessage) {
            ElementMessage elementMessage = (ElementMessage) message;
            marker.setAttribute(IMarker.CHAR_START, elementMessage.getOffset());
            marker.setAttribute(IMarker.CHAR_END,
                                elementMessage.getOffset() + elementMessage.getElementErrorLen());
        }
    }
}
