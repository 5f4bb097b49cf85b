/*
 * Builds a form-based editor for a tag library document as a set of panes: an overview pane, a tag
 * pane, and, for documents at version 2.0 or later, a function pane. The index getters report
 * where panes sit in the array getPaneCreationInfo returns, so the two must change together.
 */
package com.m7.wide.jsp.tld.editor;

import com.m7.wide.HostEditor;
import com.m7.wide.doceditor.EditorPane;
import com.m7.wide.doceditor.MultiPaneEditor;
import com.m7.wide.doceditor.form.FormBasedEditor;
import com.m7.wide.jsp.tld.TldDocument;
import com.m7.wide.mldoc.Document;

public class TldEditor extends FormBasedEditor {

	public TldEditor(Document document, HostEditor parentEditor) {
		super(document, parentEditor);
	}

	/**
	 * Index 1 holds because getPaneCreationInfo puts the tag pane second, after the overview pane,
	 * in both branches.
	 */
	public int getTagPaneIndex() {
		return 1;
	}

	public int getFunctionPaneIndex() {
		
		TldDocument document = (TldDocument) getDocument();
		// Must match getPaneCreationInfo: the function pane exists only for 2.0 tlds,
		// as the third pane; -1 means there is none.
		if (document.getVersion() >= TldDocument.VERSION_2_0) {
			return 2;
		} else {
			return -1;
		}
	}
	
	/**
	 * Every pane is built on the same document instance, and the version check decides whether
	 * three panes or two are created.
	 */
	protected MultiPaneEditor.EditorPaneCreationInfo[] getPaneCreationInfo() {
		TldDocument document = (TldDocument) getDocument();
		EditorPane overviewPane = new OverviewPane(document);
		EditorPane tagPane = new TagPane(document);
		if (document.getVersion() >= TldDocument.VERSION_2_0) {
			EditorPane functionPane = new FunctionPane(document);
			return new MultiPaneEditor.EditorPaneCreationInfo[] {
					new MultiPaneEditor.EditorPaneCreationInfo(overviewPane, true),
					new MultiPaneEditor.EditorPaneCreationInfo(tagPane, true),
					new MultiPaneEditor.EditorPaneCreationInfo(functionPane, true),
			};
		} else {
			return new MultiPaneEditor.EditorPaneCreationInfo[] {
					new MultiPaneEditor.EditorPaneCreationInfo(overviewPane, true),
					new MultiPaneEditor.EditorPaneCreationInfo(tagPane, true),
			};
		}
	}
}
