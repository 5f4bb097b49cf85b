/*
 * Builds the uninstall panel: a wrapping message label and a hyperlink that opens a checked list
 * of the library's jar names. When the user confirms with OK, the checked names replace the
 * selected jar names in the shared DownloadableLibProviderUninstallConfig. The uninstall operation
 * later reads that same list to decide which jars to delete. setOperationConfig must be called
 * before the link is activated, because the listener reads mConfig on each click. getControl
 * returns null until createControl has run.
 */
package com.m7.wide.jsp.facet;

import com.bea.workshop.common.ui.util.SwtUtil;
import com.bea.workshop.common.ui.widgets.EnhancedComposite;
import com.bea.workshop.common.ui.widgets.EnhancedHyperlink;
import com.bea.workshop.common.wtp.java.ui.libprov.ILibrariesProviderOperationPanel;
import com.m7.wide.eclipse.project.facet.CheckedListDialog;
import com.m7.wide.eclipse.resources.ResourceKeys;
import com.m7.wide.jsp.JSPResourceUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;

public class DownloadableLibProviderUninstallPanel
                implements ILibrariesProviderOperationPanel
{
    /**
     * Set the configuration object to use as the backing
     * data for this panel
     * 
     * @param config
     */
    public void
            setOperationConfig( Object config )
    {
        // Any other config type fails here with a ClassCastException. The stored config is the
        // object that the link listener edits.
        mConfig = (DownloadableLibProviderUninstallConfig)config;
    }
    
    /**
     * @return the configuration object that is the
     *         backing data for this panel
     */
    public DownloadableLibProviderUninstallConfig
            getOperationConfig( )
    {
        return mConfig;
    }
    
    /**
     * Create all controls for this panel
     */
    public void
            createControl( Composite parent )
    {
        Composite composite = new EnhancedComposite( parent, SWT.NONE );
        composite.setLayout( SwtUtil.glayout( 1, 0, 0 ) );
        
        // SWT.WRAP together with the filling layout data lets a long message break across lines
        // instead of widening the panel.
        Label messageLabel = new Label( composite, SWT.WRAP );
        messageLabel.setLayoutData( SwtUtil.gdfill( ) );
        messageLabel.setText( JSPResourceUtil.getInstance( ).getMessage(
                                  ResourceKeys.facetBaseName( ),
                                  "library.uninstall.message" ) );
        
        mViewLink = new EnhancedHyperlink( composite, SWT.NONE );
        mViewLink.setLayoutData( SwtUtil.gdhindent( SwtUtil.gdfill( ), 30 ) );
        mViewLink.addHyperlinkListener( new HyperlinkAdapter( )
                {
                    public void linkActivated( HyperlinkEvent e )
                    {
                        String title = JSPResourceUtil.getInstance( ).getMessage(
                                                 ResourceKeys.facetBaseName( ),
                                                 "library.uninstall.list.title" );
                        String description = JSPResourceUtil.getInstance( ).getMessage(
                                                       ResourceKeys.facetBaseName( ),
                                                       "library.uninstall.list.description" );
                        // The dialog receives all library jar names as its items and the current
                        // selection as the pre-checked entries. Its parent is the active workbench
                        // window's shell.
                        CheckedListDialog dialog
                            = new CheckedListDialog( getShell( ),
                                                     mConfig.getLibraryJarNames( ).toArray( ),
                                                     mConfig.getSelectedJarNames( ).toArray( ),
                                                     title,
                                                     description );
                        
                        int status = dialog.open( );
                        // Cancel or close leaves the config's selection exactly as it was.
                        if( status == Window.OK )
                        {
                            Object[] selectedElements = dialog.getSelectedList( );

                            // Change current selection
                            List newSelectedList = new ArrayList( selectedElements.length );
                            // The new list replaces the whole selection, so an entry the user
                            // unchecks is dropped. For example, [a.jar, b.jar] with b.jar
                            // unchecked becomes [a.jar]. Each element is cast to String.
                            for( int i = 0; i < selectedElements.length; i++ )
                                newSelectedList.add( (String) selectedElements[ i ] );

                            mConfig.setSelectedJarNames( newSelectedList );
                        }
                    }
                } );
        mViewLink.setText( JSPResourceUtil.getInstance( ).getMessage(
                               ResourceKeys.facetBaseName( ),
                               "library.uninstall.list.view" ) );
        
        // Kept so that getControl can hand the top-level composite to the hosting page.
        mControl = composite;
    }

    /**
     * @return the top-level control for this panel
     */
    public Control
            getControl( )
    {
        return mControl;
    }
    
    private Shell
                getShell( )
    {
        // Relies on an active workbench window, so this is meant to run on the UI thread while
        // such a window exists.
        return PlatformUI.getWorkbench( ).getActiveWorkbenchWindow( ).getShell( );
    }
    
    /**
     * Set by setOperationConfig and read again by the link listener each time the link is
     * activated.
     */
    protected DownloadableLibProviderUninstallConfig mConfig;
    private EnhancedHyperlink mViewLink;
    private Control mControl;
}
