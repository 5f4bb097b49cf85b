/*
 * Implements the JSP compile helper on top of JDT internals: a page's Java source is loaded into a
 * working copy, and a JDT selection engine is built for it through reflection. Both steps use the
 * single working copy owner and problem requestor held by the CompilationUnitHelper singleton. As
 * a result, the selection engine's name environment resolves names against the working copies that
 * getCompilationUnit creates. releaseCompilationUnit discards such a working copy once the caller
 * is done with it.
 */
package com.m7.wide.eclipse.jsp;

import com.m7.wide.LogMgr;
import com.m7.wide.jsp.eclipse.source.JspSelectionEngine;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import org.eclipse.jdt.core.IBuffer;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.WorkingCopyOwner;
import org.eclipse.jdt.internal.codeassist.ISelectionRequestor;
import org.eclipse.jdt.internal.codeassist.SelectionEngine;
import org.eclipse.jdt.internal.core.JavaProject;
import org.eclipse.jdt.internal.core.NameLookup;
import org.eclipse.jdt.internal.core.Openable;
import org.eclipse.jdt.internal.core.SelectionRequestor;

public class Eclipse3JspCompileHelper extends JspCompileHelper
{
    public ICompilationUnit getCompilationUnit(
            IPackageFragment packageFragment, String fileName, String content)
    {
        try {
            // Opens the named unit as a working copy under the shared owner, with problems
            // reported to the shared requestor; the null monitor means no progress reporting.
            ICompilationUnit cu = packageFragment.getCompilationUnit(fileName).
                    getWorkingCopy(CompilationUnitHelper.getInstance().
                            getWorkingCopyOwner(),
                            CompilationUnitHelper.getInstance().
                                    getProblemRequestor(),
                            null);
            IBuffer buffer = null;
            // Holds the unit's monitor while its buffer is replaced and reconciled, so other code
            // that locks on this object does not see half-updated contents.
            synchronized(cu) {
                try {
                    buffer = cu.getBuffer();
                } catch (JavaModelException e) {
                    e.printStackTrace();
                }
                // If the buffer could not be obtained, the unit is returned with its previous
                // contents.
                if(buffer != null) {
                    buffer.setContents(content);
                    // The unit's elements are rebuilt from the new contents, so the selection
                    // engine finds the members declared in the page.
                    cu.makeConsistent(null);
                }
            }
            return cu;
        } catch (JavaModelException e) {
            LogMgr.getUnhandledExceptionLogger().error(e);
        }

        // Null is returned only when the working copy could not be created.
        return null;
    }

    public JspSelectionEngine createSelectionEngine(ICompilationUnit cu,
            IJavaProject javaProject)
    {
        Object environment = null;
        try {
            // newSearchableNameEnvironment(WorkingCopyOwner) is reached through reflection;
            // passing the shared owner makes the environment see the working copies created by
            // getCompilationUnit. Any failure, including a project that is not a JavaProject, is
            // logged and yields no engine.
            Method m = JavaProject.class.getMethod("newSearchableNameEnvironment", //$NON-NLS-1$
                        new Class[] { WorkingCopyOwner.class });
            environment = m.invoke(javaProject,
                        new Object[] { CompilationUnitHelper.getInstance().getWorkingCopyOwner() });
        } catch (Throwable e) {
            LogMgr.getUnhandledExceptionLogger().error(e);
            return null;
        }

        Class serchEnvClass = null;
        SelectionRequestor requestor = null;
        SelectionEngine engine = null;
        try {
            // The environment's private nameLookup field is read through reflection after being
            // made accessible, then handed to the requestor together with the unit's openable.
            Field nameLookupField = environment.getClass().getDeclaredField("nameLookup"); //$NON-NLS-1$
            nameLookupField.setAccessible(true);
            requestor = new JspSelectionRequestor((NameLookup)nameLookupField.get(environment), (Openable)cu.getOpenable());
        } catch (Throwable e) {
            LogMgr.getUnhandledExceptionLogger().error(e);
            return null;
        }

        try {
            // The constructor's first parameter type is resolved by name: the interface is tried
            // first, and the SearchableEnvironment class is used when the interface cannot be
            // loaded.
            serchEnvClass = Class.forName("org.eclipse.jdt.internal.codeassist.ISearchableNameEnvironment"); //$NON-NLS-1$
        } catch (Throwable t) { // ISearchableNameEnvironment is not visible
            try {
                serchEnvClass = Class.forName("org.eclipse.jdt.internal.core.SearchableEnvironment"); //$NON-NLS-1$
            } catch (ClassNotFoundException e) {
                // left null; the constructor lookup below then fails and is logged
            }
        }

        try {
            // Looks up the constructor (environment, requestor, options, working copy owner).
            // getOptions(true) includes the options inherited from JavaCore as well as the
            // project's own.
            Constructor ctr = SelectionEngine.class.getConstructor(
                    new Class[] { serchEnvClass,
                            ISelectionRequestor.class, Map.class, WorkingCopyOwner.class });
            engine = (SelectionEngine)
                    ctr.newInstance(new Object[] { environment, requestor, javaProject.getOptions(true),
                            CompilationUnitHelper.getInstance().getWorkingCopyOwner() });
            // The engine is wrapped together with the same requestor it reports to.
            return new JspSelectionEngine(engine, requestor);
        } catch (Throwable e) {
            LogMgr.getUnhandledExceptionLogger().error(e);
            return null;
        }
    }

    /**
     * Lazily creates and holds the one problem requestor and working copy owner shared by every
     * working copy and selection engine the helper creates.
     */
    public static class CompilationUnitHelper
    {
        /**
         * The problem requestor used to collect errors.
         */
        private JspCompilationUnit.JSPProblemRequestor fProblemRequestor = null;

        /**
         * The working copy owner used to get the name environment
         */
        private WorkingCopyOwner fWorkingCopyOwner = null;

        /**
         * Created on the first call to getInstance and kept for the life of the class.
         */
        private static CompilationUnitHelper instance = null;

        private CompilationUnitHelper()
        {
        }

        /**
         * Synchronized, so concurrent first calls still create only one instance.
         */
        public static final synchronized CompilationUnitHelper getInstance()
        {
            if(instance == null) {
                instance = new CompilationUnitHelper();
            }
            return instance;
        }

        /**
         * Returns the problem requestor
         *
         * @return JSPProblemRequestor
         */
        public JspCompilationUnit.JSPProblemRequestor getProblemRequestor()
        {
            if (fProblemRequestor == null) {
                fProblemRequestor = new JspCompilationUnit.JSPProblemRequestor();
            }
            return fProblemRequestor;
        }

        public WorkingCopyOwner getWorkingCopyOwner()
        {
            if (fWorkingCopyOwner == null) {
                // An anonymous subclass is needed because WorkingCopyOwner is abstract; its
                // toString adds nothing. This one owner object identifies all working copies made
                // here.
                fWorkingCopyOwner = new WorkingCopyOwner() {
                    public String toString()
                    {
                        return super.toString();
                    }
                };
            }
            return fWorkingCopyOwner;
        }

    }
    /**
     * Discards the working copy behind the openable. A null openable, or one without a compilation
     * unit, does nothing, and any exception thrown while discarding is ignored.
     */
    public void releaseCompilationUnit(Openable openable)
    {
        if (openable != null && openable.getCompilationUnit() != null) {
            try {
                ICompilationUnit unit = openable.getCompilationUnit();
                unit.discardWorkingCopy();
            }catch(Throwable t){

            }
        }
    }

}
