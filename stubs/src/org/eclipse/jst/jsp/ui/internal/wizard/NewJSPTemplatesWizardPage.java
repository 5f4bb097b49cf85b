/*
 * Stand-in for the JST class org.eclipse.jst.jsp.ui.internal.wizard.NewJSPTemplatesWizardPage
 * (JST is served by no registry): a plain JFace page choosing the template of a new JSP file.
 * Only the members the plug-in uses (getTemplateString and saveLastSavedPreferences are called by
 * name).
 */
package org.eclipse.jst.jsp.ui.internal.wizard;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.jst.jsp.core.internal.JSPCorePlugin;
import org.eclipse.jst.jsp.ui.internal.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Chooses the template of a new JSP file, or none. The choice last saved is offered first. A
 * template's ${encoding} becomes the preference "outputCodeset" of the JSP core plug-in, and its
 * ${cursor} is dropped.
 */
public class NewJSPTemplatesWizardPage extends WizardPage {

    /** preference of the JSP UI plug-in: the name of the template last used */
    public static final String TEMPLATE_NAME = "newFileTemplateName";

    /** preference of the JSP UI plug-in: whether a template was used last */
    public static final String USE_TEMPLATE = "newFileUseTemplate";

    /** the templates: name, then pattern */
    private static final String[][] TEMPLATES = {
        {"New JSP File (html)",
         "<%@ page language=\"java\" contentType=\"text/html; charset=${encoding}\"\n"
         + "    pageEncoding=\"${encoding}\"%>\n"
         + "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" "
         + "\"http://www.w3.org/TR/html4/loose.dtd\">\n"
         + "<html>\n<head>\n"
         + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=${encoding}\">\n"
         + "<title>Insert title here</title>\n</head>\n<body>\n${cursor}\n</body>\n</html>\n"},
        {"New JSP File (xhtml)",
         "<%@ page language=\"java\" contentType=\"text/html; charset=${encoding}\"\n"
         + "    pageEncoding=\"${encoding}\"%>\n"
         + "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" "
         + "\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n"
         + "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n<head>\n"
         + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=${encoding}\" />\n"
         + "<title>Insert title here</title>\n</head>\n<body>\n${cursor}\n</body>\n</html>\n"},
    };

    private int mTemplateIndex;

    private boolean mUseTemplate;

    private Text mPreview;

    /**
     * Makes the page with the choice last saved.
     */
    public NewJSPTemplatesWizardPage() {
        super("NewJSPTemplatesWizardPage", "Select JSP Template", null);
        setDescription("Select a template as initial content in the JSP page.");
        IEclipsePreferences preferences = getPreferences();
        mUseTemplate = preferences.getBoolean(USE_TEMPLATE, true);
        mTemplateIndex = Math.max(0, indexOf(preferences.get(TEMPLATE_NAME, null)));
    }

    /**
     * Makes the check box "Use JSP Template", the list of templates and the preview.
     */
    public void createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout());
        final Button useTemplate = new Button(composite, SWT.CHECK);
        useTemplate.setText("&Use JSP Template");
        useTemplate.setSelection(mUseTemplate);
        final List list = new List(composite, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
        list.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // The list holds only the two fixed templates of this stub. The real page lists the JSP
        // templates of the template store, including those the user adds in the preferences.
        for (int i = 0; i < TEMPLATES.length; i++) {
            list.add(TEMPLATES[i][0]);
        }
        list.select(mTemplateIndex);
        list.setEnabled(mUseTemplate);
        mPreview = new Text(composite, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL);
        mPreview.setLayoutData(new GridData(GridData.FILL_BOTH));
        useTemplate.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                mUseTemplate = useTemplate.getSelection();
                list.setEnabled(mUseTemplate);
                updatePreview();
            }
        });
        list.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                mTemplateIndex = Math.max(0, list.getSelectionIndex());
                updatePreview();
            }
        });
        updatePreview();
        setControl(composite);
    }

    /**
     * @return the text of the chosen template with its variables resolved, or null when no
     *      template is to be used
     */
    String getTemplateString() {
        if (!mUseTemplate) {
            return null;
        }
        String encoding = JSPCorePlugin.getDefault().getPluginPreferences()
            .getString(JSPCorePlugin.OUTPUT_CODESET);
        // The stub resolves the variables by plain text replacement. The real page resolves the
        // template through the JFace template framework.
        return TEMPLATES[mTemplateIndex][1].replace("${encoding}", encoding)
            .replace("${cursor}", "");
    }

    /**
     * Remembers the choice, to be offered first next time.
     */
    void saveLastSavedPreferences() {
        IEclipsePreferences preferences = getPreferences();
        preferences.put(TEMPLATE_NAME, TEMPLATES[mTemplateIndex][0]);
        preferences.putBoolean(USE_TEMPLATE, mUseTemplate);
        try {
            preferences.flush();
        }
        catch (BackingStoreException ex) {
            Logger.log(Logger.WARNING, "cannot save the new JSP file template", ex);
        }
    }

    private void updatePreview() {
        String text = getTemplateString();
        mPreview.setText(text != null ? text : "");
    }

    private static int indexOf(String name) {
        for (int i = 0; i < TEMPLATES.length; i++) {
            if (TEMPLATES[i][0].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private static IEclipsePreferences getPreferences() {
        return InstanceScope.INSTANCE.getNode(Logger.PLUGIN_ID);
    }
}
