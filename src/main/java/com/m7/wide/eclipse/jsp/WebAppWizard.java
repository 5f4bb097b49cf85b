/*
 * Runs new web project creation as an Eclipse wizard that wraps a Swing NewProjectWizard and
 * appends a Java project page after the Swing pages. For an example, the constructor finds the
 * newWizards extension whose id matches and hands it to setInitializationData, which points the
 * Swing wizard at the example content; with no match, getConfigurationElement stays null.
 * performFinish lets the Swing wizard finish first. Then, under a workspace root rule, it
 * configures the Java project in _finish, converts it into a dynamic web project and hands
 * listening and the first full build to a timer. setInitializationData must run before init so
 * that init does not replace the example setup.
 */
package com.m7.wide.eclipse.jsp;

import com.m7.util.UrlUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.WideEnv;
import com.m7.wide.dialog.MessageDialog;
import com.m7.wide.eclipse.EclipseHostProjectMgr;
import com.m7.wide.eclipse.Util;
import com.m7.wide.eclipse.dialog.SwingWizardPageWrapper;
import com.m7.wide.eclipse.dialog.SwingWizardWrapper;
import com.m7.wide.eclipse.jstudio.WebDecorator;
import com.m7.wide.eclipse.resources.ResourceKeys;
import com.m7.wide.eclipse.util.ExtensionPointUtil;
import com.m7.wide.jsp.JSPResourceUtil;
import com.m7.wide.jstudio.newwizards.NewProjectWizard;
import com.m7.wide.jwebapp.project.DynamicWebProjectConfigurator;
import com.m7.wide.jwebapp.project.DynamicWebProjectConverter;
import com.m7.wide.mldoc.internal.MutableBoolean;
import com.m7.wide.project.WebProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.Timer;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.wizards.newresource.BasicNewProjectResourceWizard;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;

/**
 * Web application creation wizard.
 */
public class WebAppWizard
      extends SwingWizardWrapper
      implements INewWizard, IExecutableExtension {
   
   private IWorkbench mWorkbench;
   /**
    * Created with the wizard and handed to the Swing controller in init, so both work on the same
    * page.
    */
   private WebProjectJavaPage mJavaProjectPage = new WebProjectJavaPage();
   private IConfigurationElement mConfigElement;
   /**
    * Set by init or by a resolved example, so initForExistingSource runs at most once and never
    * after example setup.
    */
   private boolean mInited;
   
   /**
    * The platform creates executable extensions through this form; the configuration then arrives
    * through setInitializationData.
    */
   public WebAppWizard() {
      this(null);
   }
   
   public WebAppWizard(final String exampleWizardId) {
      super(new NewProjectWizard(new EclipseNewProjectController()));
      // get configuration element for example wizard if an id was supplied
      if ( exampleWizardId != null ) {
         // Only the first wizard whose id attribute matches is used; with no match nothing is
         // initialized.
         WideEnv.getEnv().runBusy(new Runnable() {
            public void run() {
               IConfigurationElement[] ces = ExtensionPointUtil.getConfigurationElementsFor(
                     "org.eclipse.ui.newWizards", "wizard");
               for (int i = 0; i < ces.length; i++) {
                  if (exampleWizardId.equals(ces[i].getAttribute("id"))) {
                     setInitializationData(ces[i], "class", null);
                     break;
                  }
               }
            }
         });
      }
   }
   
   public IConfigurationElement getConfigurationElement() {
      return mConfigElement;
   }
   
   /**
    * Returns false when configuration throws, after showing the error text, or when the user
    * declines to create a missing source folder; the project is then not revealed or announced.
    */
   private boolean _finish(IProgressMonitor monitor) {
      try {
         mJavaProjectPage.configureJavaProject(null);
         final String RESOURCE_BUNDLE = "com.m7.wide.eclipse.project.messages"; //$NON-NLS-1$
         if (!mJavaProjectPage.hasSourceFolder()) {
            MessageBox box = new MessageBox(getShell(), SWT.SYSTEM_MODAL | SWT.YES | SWT.NO | SWT.ICON_ERROR);
            box.setMessage(ResourceBundle.getBundle(RESOURCE_BUNDLE).getString("NewWebApp.noSrcFolder")); //$NON-NLS-1$
            String title = ResourceBundle.getBundle(RESOURCE_BUNDLE).getString("NewWebApp.noSrcFolderTitle"); //$NON-NLS-1$
            box.setText(title);
            int result = box.open();
            // Answering No aborts the finish; Yes adds the default source folder and carries on.
            if (result == SWT.NO) {
               return false;
            }
            else {
               mJavaProjectPage.createDefaultSrcFolder();
            }
         }
      }
      catch(Exception ex) {
         MessageDialog.showError(ex.getMessage());
         ex.printStackTrace();
         return false;
      }
      // Update the perspective if required
      BasicNewProjectResourceWizard.updatePerspective(mConfigElement);
      
      // Select and reveal the new project
      IProject project = mJavaProjectPage.getJavaProject().getProject();
      BasicNewResourceWizard.selectAndReveal(project, mWorkbench.getActiveWorkbenchWindow());
      
      EclipseHostProjectMgr projectMgr = (EclipseHostProjectMgr) WideEnv.getEnv().getHostProjectMgr();
      projectMgr.notifyNewProjectOpen( project );

      WebDecorator.refresh();
      
      return true;
   }
   
   public void init(IWorkbench workbench, IStructuredSelection selection) {
      super.init(workbench, selection);
      mWorkbench = workbench;
      
      NewProjectWizard w = (NewProjectWizard) getSwingWizard();
      // Keeps an example already loaded by setInitializationData from being replaced; the
      // controller still gets the Java page on every init.
      if (!mInited) {
         w.initForExistingSource();
         mInited = true;
      }
      ((EclipseNewProjectController) w.getController()).setJavaProjectPage(mJavaProjectPage);
   }
   
   public void addPages() {
      super.addPages();
      addPage(mJavaProjectPage);
   }
   
   /**
    * Any Swing-backed page leads straight to the Java page; from the Java page the default order
    * applies.
    */
   public IWizardPage getNextPage(IWizardPage page) {
      if (page instanceof SwingWizardPageWrapper) {
         return mJavaProjectPage;
      }
      return super.getNextPage(page);
   }
   
   public boolean performFinish() {
      
      // A mutable holder lets the anonymous runnables below clear the flag, which they could not
      // do with a captured local variable.
      MutableBoolean created = new MutableBoolean();
      created.value = super.performFinish();
      
      if (!created.value) return false;
      
      // The root rule keeps other jobs from changing any resource until endRule runs in the
      // finally block.
      ISchedulingRule rule = ResourcesPlugin.getWorkspace().getRoot();
      
      try {
         // prevent concurrent resource tree modifications
         Job.getJobManager().beginRule(rule, null);
      
         IRunnableWithProgress op = new IRunnableWithProgress() {
            
            public void run(IProgressMonitor monitor) {
               try {
                  IWorkspaceRunnable runnable = new IWorkspaceRunnable() {
                     public void run(IProgressMonitor monitor) throws CoreException {
                       String message = JSPResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "newProject.configuring");
                       try {
                          // A total of -1 requests indeterminate progress.
                          monitor.beginTask(message, -1);
                          boolean done = WebAppWizard.this._finish(monitor);
                          if ( !done ) {
                             created.value = false;
                          }
                       }
                       finally {
                          monitor.done();
                       } 
                     }
                  };
                  IWorkspace workspace = ResourcesPlugin.getWorkspace();
                  // workspace.run batches resource change notifications until the runnable
                  // returns.
                  workspace.run(runnable, null);
               }
               catch (CoreException ex) {
                  // notify user
                  MessageDialog.showError(ex);
               }
            }
         };
         
         try {
            // fork is false, so the operation runs in the UI thread, which _finish needs for its
            // message box.
            getContainer().run(false /*fork*/, true /*cancellable*/, op);
         }
         catch (Exception ex) {
            MessageDialog.showError(ex);
         }
         
         // Stops when _finish returned false; the project is then not converted.
         if ( !created.value ) return false;
         
         NewProjectWizard w = (NewProjectWizard) getSwingWizard();
         final WebProject webProject = w.getWebProject();
         String compliance  = w.getCompilerCompliance();
         // The compliance level chosen in the Swing wizard is passed on with the web project to
         // the conversion.
         DynamicWebProjectConfigurator config = new DynamicWebProjectConfigurator();
         config.setWebProject(webProject);
         config.setCompilerCompliance(compliance);
   
         String taskName = JSPResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "project.newwizard.finalize.message");
         try {       
            DynamicWebProjectConverter.convert(config, getContainer(), taskName);
         } catch (CoreException ex) {
            MessageDialog.showError(ex);
            return false;
         }
         
         // postpone webProject file change notifications and build until
         // dust has settled
         new Timer(600, new ActionListener() {
            // A Swing Timer fires on the AWT event thread; stopping it on the first call makes
            // this run once, 600 ms after the timer starts.
            public void actionPerformed(ActionEvent e) {
               ((Timer) e.getSource()).stop();
               webProject.startListening();
               WideEnv.getEnv().getHostProjectMgr().fullBuild(webProject.getProjectFolder());
            }
         }).start();
      } finally {
         // uninstall protection from resource tree modifications
         if (rule != null) {
            Job.getJobManager().endRule(rule);
         }
      }
      
      return true;
   }
   
   public void dispose() {
      super.dispose();
   }
   
   /**
    * @see IExecutableExtension#setInitializationData(IConfigurationElement, String, Object)
    */
   public void setInitializationData(IConfigurationElement config, String propertyName, Object data) {
      // The element is stored first, even when null; without an example.uri property the Swing
      // wizard is left as it was.
      mConfigElement = config;
      if ( config != null ) {
         // initialize wizard for example
         NewProjectWizard w = (NewProjectWizard) getSwingWizard();
         IConfigurationElement[] props = config.getChildren("property");
         String exampleUri = ExtensionPointUtil.getPropertyValue(props, "example.uri");
         String exampleNamespace = ExtensionPointUtil.getPropertyNamespaceId(props, "example.uri");
     
         if ( exampleUri != null ) {
            String defaultProjName = ExtensionPointUtil.getPropertyValue(props, "example.defaultProjectName");
            URL url = null;
            // A remote URI is parsed directly, and a malformed one is logged and leaves url null;
            // other URIs are resolved inside the plugin named by the property's namespace.
            if ( UrlUtil.isRemote(exampleUri) ) {
               try {
                  url = new URL(exampleUri);
               }
               catch(MalformedURLException ex) {
                  LogMgr.getUnhandledExceptionLogger().error("setInitializationData("+exampleUri+')', ex);
               }
            }
            else {
               url = Util.resolvePluginUri(exampleUri, exampleNamespace);
            }
            assert url != null;
            
            String licenseUri = ExtensionPointUtil.getPropertyValue(props, "license.uri");
            String licenseNamespaceId = ExtensionPointUtil.getPropertyNamespaceId(props, "license.uri");
            URL licenseUrl = Util.resolvePluginUri(licenseUri, licenseNamespaceId);
            
            // Only a resolved URL sets up the example and marks the wizard inited; otherwise the
            // failure is logged and init will still call initForExistingSource.
            if ( url != null ) {
               w.initForExample(url,
                                licenseUrl,
                                config.getAttribute("name"),
                                defaultProjName);

               w.setCompilerCompliance(ExtensionPointUtil.getPropertyValue(props, "example.compilerCompliance"));
               mInited = true;
            }
            else {
               LogMgr.getInfoLogger().error("The example uri "+exampleUri+" could not be resolved.");
            }
         }
      }
   }
}
