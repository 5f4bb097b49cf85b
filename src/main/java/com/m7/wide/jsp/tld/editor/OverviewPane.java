package com.m7.wide.jsp.tld.editor;

import com.m7.util.SwingUtil;
import com.m7.wide.FormUIManager;
import com.m7.wide.WideEnv;
import com.m7.wide.doceditor.form.FormUtil;
import com.m7.wide.doceditor.form.MonoTagFormPane;
import com.m7.wide.doceditor.form.TitleLabel;
import com.m7.wide.jsp.JSPResourceUtil;
import com.m7.wide.jsp.resources.ResourceKeys;
import com.m7.wide.jsp.tld.TldTagLibElem;
import com.m7.wide.mldoc.Document;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * The pane used to display an overview of a tag library descriptor.
 *
 */
public class OverviewPane extends MonoTagFormPane {

    /**
     * Constructs a {@code OverviewPane} for the given document.
     *
     * @param doc the TLD to edit
     */
    public OverviewPane(Document doc) {
        super(doc, TldTagLibElem.class, TldTagLibElem.TAG_NAME);
    }

    /**
     * The pane's title, which is used in the pane list shown in the upper part
     * of the editor.
     */
    public String getTitle() {
        return JSPResourceUtil.getInstance().getMessage(
			ResourceKeys.tldBaseName(), 
			"editor.overview.title");
    }
    
    /**
     * Title for the pane which appears at the top of the {@code mono-tag}
     * form associated with this pane.
     *
     * @return the title of this pane which appears at the top
     * of the associated form
     */
    protected String getFormTitle() {
    	return getTitle();
    }

    /**
     * Creates the content component for this pane.
     *
     * @return a {@code JComponent} to use as the content component of this element
     */
    protected JComponent createContentComponent() {
        // Two equal columns: the standard tag form on the left and the descriptive text on the
        // right.
        final JPanel panel = new JPanel(new GridLayout(1,2));

        FormUIManager formManager = WideEnv.getEnv().getFormUIManager();
        formManager.adapt(panel);

        // Standard mono-tag panel.
        final JPanel innerPanel = new JPanel();
        formManager.adapt(innerPanel);
        // The standard mono-tag fields are placed into innerPanel.
        setTagPanelContainer(innerPanel);
        panel.add(innerPanel);

        // Additional content panel.
        final JPanel contentPanel = new JPanel(new BorderLayout());
        contentPanel.setBorder(getTagPanelBorder());
        formManager.adapt(contentPanel);
        panel.add(contentPanel);

        TitleLabel titleLabel = new TitleLabel(
				JSPResourceUtil.getInstance().getMessage(
				ResourceKeys.tldBaseName(), 
				"editor.overview.content.title"),
			null,
         	true,
         	false,
         	null);
        formManager.adapt(titleLabel);
		contentPanel.add(titleLabel, BorderLayout.NORTH);
			
         // Creates the label used to display the content.
		String contentDesc;
         // The cast requires this pane to be hosted by a TldEditor.
         final TldEditor tldEditor = (TldEditor)getEditor();
	   
         String formIconUrl = FormUtil.getFormIconUrl();
	   
	   // A negative function pane index selects the message that links only to the tags pane.
	   if (tldEditor.getFunctionPaneIndex() >= 0) {
			// The argument order (icon, tag pane index, icon, function pane index) must match the
			// placeholders in the message.
			contentDesc = JSPResourceUtil.getInstance().getMessage(
				ResourceKeys.tldBaseName(),
				"editor.overview.content2.description",
				new Object [] {
					     formIconUrl,
						 String.valueOf(tldEditor.getTagPaneIndex()),
						 formIconUrl,
						 String.valueOf(tldEditor.getFunctionPaneIndex())});	     
		}
		else {
			contentDesc = JSPResourceUtil.getInstance().getMessage(
				ResourceKeys.tldBaseName(),
				"editor.overview.content.description",
				formIconUrl,
				String.valueOf(tldEditor.getTagPaneIndex()));		 
         }

         final JTextPane label = SwingUtil.createHtmlPane(contentDesc);
         
         // Each link's description is the index of the pane to activate.
         label.addHyperlinkListener(new HyperlinkListener() {
         	public void hyperlinkUpdate(HyperlinkEvent e) {
				// Hover enter and exit events are ignored; only a click switches panes.
				if (e.getEventType()!=HyperlinkEvent.EventType.ACTIVATED) {
					return;
				}
				// The link description must be the pane index as a decimal number; any other text
				// makes parseInt throw.
				String indexStr = e.getDescription();
				final TldEditor tldEditor = (TldEditor)getEditor();
				tldEditor.activatePane(Integer.parseInt(indexStr));	
			}
         });
         contentPanel.add(label, BorderLayout.CENTER);
         formManager.adapt(label);
         // Adjusts the border
		label.setBorder(null);
        
        return panel;
    }
    
}//end of class
