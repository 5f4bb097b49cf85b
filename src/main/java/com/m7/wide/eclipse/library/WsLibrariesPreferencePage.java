/*
 * Lists every library of every WsLibraryManager, one row per library. The manager name is the Kind
 * column, and the rows come from the folders on disk. Remove deletes the selected libraries
 * immediately, not on OK, and then rebuilds the table from disk.
 */
package com.m7.wide.eclipse.library;

import java.util.List;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * The preference page of the downloaded libraries: every library of every
 * {@link WsLibraryManager}, with its facet version and exact version; selected libraries can be
 * removed.
 */
public class WsLibrariesPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

    private Table mTable;

    /**
     * Nothing is taken from the workbench.
     */
    public void init(IWorkbench workbench) {
        // Removal takes effect at once, so the Restore Defaults and Apply buttons would have
        // nothing to do.
        noDefaultAndApplyButton();
    }

    protected Control createContents(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(2, false));
        Label label = new Label(composite, SWT.WRAP);
        label.setText("Libraries downloaded or made for project facets:");
        label.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
        mTable = new Table(composite, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION);
        mTable.setHeaderVisible(true);
        mTable.setLayoutData(new GridData(GridData.FILL_BOTH));
        String[] titles = {"Library", "Kind", "Facet version", "Version"};
        for (int i = 0; i < titles.length; i++) {
            new TableColumn(mTable, SWT.NONE).setText(titles[i]);
        }
        Button remove = new Button(composite, SWT.PUSH);
        remove.setText("Remove");
        remove.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
        remove.addListener(SWT.Selection, event -> {
            TableItem[] selected = mTable.getSelection();
            for (int i = 0; i < selected.length; i++) {
                // Column 1 holds the manager name and column 0 the library name, as fill writes
                // them. The order of the columns in fill must stay in step with this.
                new WsLibraryManager(selected[i].getText(1)).removeWsLibrary(selected[i].getText(0));
            }
            // Rebuilding from disk rather than removing rows means the table shows what really
            // remained.
            fill();
        });
        fill();
        return composite;
    }

    private void fill() {
        // The table is cleared first so that refilling after a removal does not duplicate rows.
        mTable.removeAll();
        List managers = WsLibraryManager.getAllManagerNames();
        for (int i = 0; i < managers.size(); i++) {
            WsLibraryManager manager = new WsLibraryManager((String) managers.get(i));
            List names = manager.getAllWsLibraryNames();
            for (int j = 0; j < names.size(); j++) {
                WsLibrary library = manager.getWsLibrary((String) names.get(j));
                new TableItem(mTable, SWT.NONE).setText(new String[] {library.getName(),
                    (String) managers.get(i), library.getLibraryVersion(), library.getLibraryExactVersion()});
            }
        }
        // Columns are sized after the rows are in, so each one fits its widest text.
        for (int i = 0; i < mTable.getColumnCount(); i++) {
            mTable.getColumn(i).pack();
        }
    }
}
