/*
 * Shows a resizable dialog listing a project's changed resources under its webapp directory, each
 * with an icon for added, removed or changed. The user selects rows, can select all of them, or
 * can drop entries from the resources map after confirming; Deploy and Remove stay disabled until
 * a row is selected. On Deploy, each selected entry's Item is marked for deployment and the public
 * okPressed flag is set, and the caller reads that flag after open returns.
 */
package de.galdenia.prod.sunbow.webapp.deploy;

import de.galdenia.prod.sunbow.core.PluginBase;
import de.galdenia.prod.sunbow.webapp.WebAppPlugin;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * The Deployment dialog. Lists modified resources and offers buttons to
 * select files for deployment.
 */
public class DeployDialog extends Dialog implements SelectionListener {

	/**
	 * Stays false on Cancel or when the dialog is closed, so the caller only deploys after Deploy
	 * was pressed.
	 */
	public boolean okPressed = false;

	private IProject project = null;
	private Button cmdDeploy = null;
	private Table tblFiles = null;
	/**
	 * The map object the caller passed in, keyed by project-relative path; removals and deploy
	 * flags made here change it directly.
	 */
	private HashMap resources = null;
	private Button cmdAll = null;
	private Button cmdRemove = null;
	/**
	 * Created in open before super.open builds the table that uses them, and disposed in close;
	 * null before open.
	 */
	private Image imgAdd = null;
	private Image imgCopy = null;
	private Image imgDel = null;


	protected DeployDialog( Shell shell, HashMap resources, IProject project ) {
		super( shell );
		// RESIZE is added to the default style so the table can grow with the window.
		setShellStyle( getShellStyle() | SWT.RESIZE );
		this.resources = resources;
		this.project = project;
	}

	protected void configureShell( Shell shell ) {
		super.configureShell( shell );
		shell.setText( "sunShine Deployment" );
	}

	protected Control createDialogArea( Composite parent ) {
		// Main composite. Two columns.
		Composite composite = new Composite( parent, SWT.NONE );
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		composite.setLayout( layout );
		GridData gd = new GridData( GridData.FILL_BOTH );
		gd.widthHint = 300;
		gd.heightHint = 250;
		composite.setLayoutData( gd );
		
		// Label
		Label label = new Label( composite, SWT.LEFT );
		label.setText( "Changed files:" );
		gd = new GridData( GridData.HORIZONTAL_ALIGN_FILL );
		gd.horizontalSpan = 2;
		label.setLayoutData( gd );
		
		// List of files.
		tblFiles = new Table( composite, SWT.MULTI | SWT.FULL_SELECTION );
		tblFiles.setLayoutData( new GridData( GridData.FILL_BOTH ) );
		tblFiles.addSelectionListener( this );
		TableColumn col1 = new TableColumn( tblFiles, SWT.LEFT );
		// The rows are filled before the column is packed, so the column width fits the longest
		// listed path.
		showResources();
		col1.pack();
		
		// Buttons
		Composite buttonBar = new Composite( composite, SWT.NONE );
		buttonBar.setLayout( new GridLayout() );
		buttonBar.setLayoutData( new GridData( GridData.VERTICAL_ALIGN_FILL ) );
		cmdAll = new Button( buttonBar, SWT.PUSH | SWT.CENTER );
		cmdAll.setText( "All" );
		gd = new GridData( GridData.HORIZONTAL_ALIGN_FILL );
		gd.heightHint = convertVerticalDLUsToPixels( IDialogConstants.BUTTON_HEIGHT );
		int widthHint = convertHorizontalDLUsToPixels( IDialogConstants.BUTTON_WIDTH );
		gd.widthHint = Math.max( widthHint, cmdAll.computeSize( SWT.DEFAULT, SWT.DEFAULT, true ).x );
		cmdAll.setLayoutData( gd );
		cmdAll.addSelectionListener( this );

		cmdRemove = new Button( buttonBar, SWT.PUSH | SWT.CENTER );
		cmdRemove.setText( "Remove" );
		gd = new GridData( GridData.HORIZONTAL_ALIGN_FILL );
		gd.heightHint = convertVerticalDLUsToPixels( IDialogConstants.BUTTON_HEIGHT );
		widthHint = convertHorizontalDLUsToPixels( IDialogConstants.BUTTON_WIDTH );
		gd.widthHint = Math.max( widthHint, cmdRemove.computeSize( SWT.DEFAULT, SWT.DEFAULT, true ).x );
		cmdRemove.setLayoutData( gd );
		cmdRemove.setEnabled( false );
		cmdRemove.addSelectionListener( this );
				
		return composite;
	}

	/**
	 * The default button, which is OK, becomes a Deploy button that starts disabled; other buttons
	 * such as Cancel keep their label.
	 */
	protected Button createButton( Composite parent, int id, String label, boolean defaultButton ) {
		// Create the default button.
		if ( defaultButton ) {
			cmdDeploy = super.createButton( parent, id, "Deploy", defaultButton );
			cmdDeploy.setEnabled( false );

			return cmdDeploy;
		}

		return super.createButton( parent, id, label, defaultButton );
	}

	protected void okPressed() {
		// Promise only to upload selected files.
		TableItem[] sel = tblFiles.getSelection();
		for ( int i = 0; i < sel.length; i++ ) {
			// The text in column 0 is the map key. Every listed row has an entry, because the
			// table is rebuilt from the map after each removal.
			ChangedResources.Item item = ( ChangedResources.Item ) resources.get( sel[i].getText( 0 ) );
			item.deploy = true;
		}
		okPressed = true;

		super.okPressed();
	}
	
	// Lists all files that have changed and are to be deployed.
	private void showResources() {
		// Clear the table.
		tblFiles.removeAll();
		
		// Fill with resources to be deployed.
		String webappdir = WebAppPlugin.getWebappDirectory( project );
		Iterator i = resources.entrySet().iterator();		
		while ( i.hasNext() ) {
			Map.Entry e = ( Map.Entry ) i.next();
			
			// Nur Resourcen im Webroot anzeigen.
			String label = ( String ) e.getKey();
			// With webappdir null, every entry is listed. Otherwise only keys under webappdir plus
			// a slash are listed: for web, web/index.jsp is shown, but web2/x and web itself are
			// not.
			if ( !( label.startsWith( webappdir+"/" ) || webappdir == null ) ) continue;
			
			TableItem ti = new TableItem( tblFiles, SWT.NONE );
			ti.setText( 0, ( String ) e.getKey() );
									
			// Bild setzen je nach Status.
			switch ( ( ( ChangedResources.Item ) e.getValue() ).kind ) {
				case IResourceDelta.ADDED:
					ti.setImage( imgAdd );
					break;
				case IResourceDelta.REMOVED:
					ti.setImage( imgDel );
					break;
				case IResourceDelta.CHANGED:
					ti.setImage( imgCopy );
					break;
			}
		}
	}
	
	public boolean close() {
		// Release images.
		if ( imgAdd != null ) imgAdd.dispose();
		if ( imgCopy != null ) imgCopy.dispose();
		if ( imgDel != null ) imgDel.dispose();
		
		return super.close();
	}

	public int open() {
		// Create images.
		imgAdd = PluginBase.createImageDescriptor( WebAppPlugin.getPlugin(), "icons/deploy_add.gif" ).createImage();
		imgCopy = PluginBase.createImageDescriptor( WebAppPlugin.getPlugin(), "icons/deploy_copy.gif" ).createImage();
		imgDel = PluginBase.createImageDescriptor( WebAppPlugin.getPlugin(), "icons/deploy_del.gif" ).createImage();
		
		return super.open();
	}

	public void widgetDefaultSelected( SelectionEvent event ) {
	}

	public void widgetSelected( SelectionEvent event ) {
		
		// Selection in list of files.
		if ( event.widget == tblFiles ) {
			setEnabled();
		} else
		// Select all
		if ( event.widget == cmdAll ) {
			// Selecting from code fires no selection event, so the button states are updated
			// directly here.
			this.tblFiles.selectAll();
			setEnabled();
			this.cmdDeploy.setFocus();
		} else
		// Remove files from list.
		if ( event.widget == cmdRemove ) {
			if ( removeSelected() ) {
				// Rebuilding the table clears its selection, so the following setEnabled disables
				// Deploy and Remove.
				showResources();	// repaint
				setEnabled();
			}
		}		
	}
	
  // Enabled/disable buttons.
	private void setEnabled() {
		this.cmdDeploy.setEnabled( tblFiles.getSelectionCount() > 0 );
		this.cmdRemove.setEnabled( tblFiles.getSelectionCount() > 0 );
		// All is enabled while at least one row is unselected; on an empty table both counts are
		// zero, so it is disabled.
		this.cmdAll.setEnabled( tblFiles.getItemCount() != tblFiles.getSelectionCount() );
	}
	
	// Removes the selected files from the list of changed resources.
	// Returns true if modifications have been removed.
	private boolean removeSelected() {
		// Only map entries are removed; no file in the project or in the deployment directory is
		// touched.
		boolean res = MessageDialog.openQuestion( this.getShell(), "Deployment", 
																							"Delete modification markers for the selected files?" );
		if ( res ) {
			TableItem[] sel = this.tblFiles.getSelection();
			for ( int i = 0; i < sel.length; i++ ) {
				resources.remove( sel[i].getText( 0 ) );
			}
		}
		return res;
	}

}
