package com.m7.wide.eclipse.jsp;

import com.m7.wide.dialog.MessageDialog;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * Action to launch the new project wizard.
 */
public class NewExampleProjectAction extends Action {
   private String mExampleWizardId;
   
   /**
    * Creates a new example project action.
    */
   public NewExampleProjectAction(String exampleWizardId) {
      mExampleWizardId = exampleWizardId;
   }
   
   /**
    * Run the action.
    */
   public void run() {
      // The constructor looks up a new-wizard extension with this id.
      WebAppWizard wizard = new WebAppWizard(mExampleWizardId);
      // A null element means no new-wizard extension with that id was found.
      if ( wizard.getConfigurationElement() == null ) {
         // this means the user is not licensed for the example
         MessageDialog.showError("This example is not available with the current product license.");
         return;
      }
      IWorkbench workbench = PlatformUI.getWorkbench();
      // init must run after the check so the example setup from the constructor is kept.
      wizard.init(workbench, StructuredSelection.EMPTY);
      WizardDialog wizardDialog = new WizardDialog(workbench.getActiveWorkbenchWindow().getShell(), wizard);
      wizardDialog.open();
   }
}
