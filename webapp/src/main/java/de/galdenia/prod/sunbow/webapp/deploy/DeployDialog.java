/*
 * Shows a resizable modal dialog that lists the changed resources of one project, one row per map
 * key, each with an icon chosen by its delta kind. The caller's map is used directly and is
 * changed in place. Remove drops the selected entries from it after the user confirms, and Deploy
 * sets deploy on the selected items and sets okPressed for the caller. The Deploy, Remove and All
 * buttons are enabled or disabled as the table selection changes. The icons are created in open,
 * before the dialog area is built, and disposed in close.
 */
package de.galdenia.prod.sunbow.webapp.deploy;

import de.galdenia.prod.sunbow.core.PluginBase;
import de.galdenia.prod.sunbow.webapp.WebAppPlugin;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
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

public class DeployDialog extends Dialog implements SelectionListener
{
	/**
	 * Read by the caller after open returns; it is true only when Deploy was pressed.
	 */
	public boolean okPressed = false;
	private Button cmdDeploy = null;
	private Table tblFiles = null;
	/**
	 * The caller's map, not a copy, so both removals and deploy flags are visible to the caller.
	 */
	private HashMap resources = null;
	private Button cmdAll = null;
	private Button cmdRemove = null;
	/**
	 * These three images exist only between open and close.
	 */
	private Image imgAdd = null;
	private Image imgCopy = null;
	private Image imgDel = null;

	protected DeployDialog(Shell parentShell, HashMap resources)
	{
		super(parentShell);

		// allow the shell to be resized
		this.setShellStyle(this.getShellStyle() | SWT.RESIZE);
		this.resources = resources;
	}

	/**
	 * Configures the shell
	 */
	protected void configureShell(Shell shell)
	{
		super.configureShell(shell);

		shell.setText("sunShine Deployment");
	}

	/**
	 * Creates the dialog area
	 */
	protected Control createDialogArea(Composite parent)
	{
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout();
		// Table in the left column, button bar in the right; the label spans both.
		gl.numColumns = 2;
		composite.setLayout(gl);
		GridData gd = new GridData(GridData.GRAB_HORIZONTAL
				| GridData.GRAB_VERTICAL);
		gd.horizontalAlignment = GridData.FILL;
		gd.verticalAlignment = GridData.FILL;
		// These hints set the initial size of the area, which grows with the resizable shell.
		gd.widthHint = 300;
		gd.heightHint = 250;
		composite.setLayoutData(gd);

		// label
		Label label = new Label(composite, SWT.LEFT);
		label.setText("Changed files:");
		gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gd.horizontalSpan = 2;
		label.setLayoutData(gd);

		// MULTI lets several rows be selected for deploying or removing together.
		this.tblFiles = new Table(composite, SWT.FULL_SELECTION | SWT.MULTI);
		gd = new GridData(GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL);
		gd.horizontalAlignment = GridData.FILL;
		gd.verticalAlignment = GridData.FILL;
		this.tblFiles.setLayoutData(gd);
		// Table selection events go to widgetSelected, which refreshes the button states.
		this.tblFiles.addSelectionListener(this);

		// columns
		TableColumn tc1 = new TableColumn(this.tblFiles, SWT.LEFT);
		// The rows are filled before pack so that the single column is sized to the longest path.
		this.showResources();
		tc1.pack();

		// button bar
		Composite buttonBar = new Composite(composite, SWT.NONE);
		buttonBar.setLayout(new GridLayout());
		buttonBar.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL));

		// select all button
		this.cmdAll = new Button(buttonBar, SWT.PUSH | SWT.CENTER);
		this.cmdAll.setText("All");
		gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);

		gd.heightHint = this.convertVerticalDLUsToPixels(IDialogConstants.BUTTON_HEIGHT);

		int widthHint = this.convertHorizontalDLUsToPixels(IDialogConstants.BUTTON_WIDTH);
		// The button is at least the standard dialog button width, and wider if its text needs
		// more.
		gd.widthHint = Math.max(widthHint, this.cmdAll.computeSize(SWT.DEFAULT,
				SWT.DEFAULT, true).x);

		this.cmdAll.setLayoutData(gd);
		this.cmdAll.addSelectionListener(this);

		// remove button
		this.cmdRemove = new Button(buttonBar, SWT.PUSH | SWT.CENTER);
		this.cmdRemove.setText("Remove");
		gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);

		gd.heightHint = this.convertVerticalDLUsToPixels(IDialogConstants.BUTTON_HEIGHT);

		widthHint = this.convertHorizontalDLUsToPixels(IDialogConstants.BUTTON_WIDTH);
		gd.widthHint = Math.max(widthHint, this.cmdRemove.computeSize(
				SWT.DEFAULT, SWT.DEFAULT, true).x);

		this.cmdRemove.setLayoutData(gd);
		// No row is selected at first, so Remove starts disabled.
		this.cmdRemove.setEnabled(false);
		this.cmdRemove.addSelectionListener(this);

		return composite;
	}

	/* (non-Javadoc)
	 * Creates a button; the default button becomes the disabled deploy button.
	 */
	protected Button createButton(Composite parent, int id, String label,
			boolean defaultButton)
	{
		// In the standard button bar the default button is OK, so it is relabelled Deploy and
		// starts disabled until a row is selected. Pressing it therefore runs okPressed.
		if (defaultButton)
		{
			this.cmdDeploy = super.createButton(parent, id, "Deploy",
					defaultButton);
			this.cmdDeploy.setEnabled(false);
			return this.cmdDeploy;
		}
		else
			return super.createButton(parent, id, label, defaultButton);
	}

	/**
	 * Each selected row's text is its map key, and the item found by it is flagged for deployment.
	 * Unselected items keep whatever flag they already had.
	 */
	protected void okPressed()
	{
		// set flag for deployment
		TableItem[] sel = this.tblFiles.getSelection();
		ChangedResources.Item item;

		for (int i = 0; i < sel.length; i++)
		{
			// fetch the related item
			item = (ChangedResources.Item) this.resources
					.get(sel[i].getText(0));

			// set deploy flag
			item.deploy = true;
		}

		// The flag is set before super.okPressed closes the dialog, so the caller sees it once
		// open returns.
		this.okPressed = true;
		super.okPressed();
	}

	private void showResources()
	{
		Map.Entry e;
		TableItem ti;
		ChangedResources.Item item;

		// The table is cleared first, so calling this again after a removal rebuilds it from the
		// current map.
		this.tblFiles.removeAll();

		// add locations
		Iterator it = this.resources.entrySet().iterator();

		while (it.hasNext())
		{
			e = (Map.Entry) it.next();

			// add item
			ti = new TableItem(this.tblFiles, SWT.NONE);
			ti.setText(0, (String) e.getKey());

			// add image depending on the delta kind
			item = (ChangedResources.Item) e.getValue();

			// Kinds other than these three get no image.
			switch (item.kind)
			{
				case IResourceDelta.ADDED:
					ti.setImage(this.imgAdd);
					break;
				case IResourceDelta.CHANGED:
					ti.setImage(this.imgCopy);
					break;
				case IResourceDelta.REMOVED:
					ti.setImage(this.imgDel);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * The null checks cover a dialog closed without open having created the images.
	 */
	public boolean close()
	{
		// cleanup images
		if (this.imgAdd != null)
			this.imgAdd.dispose();
		if (this.imgCopy != null)
			this.imgCopy.dispose();
		if (this.imgDel != null)
			this.imgDel.dispose();

		return super.close();
	}

	/**
	 * The images must exist before super.open, because building the contents calls showResources,
	 * which assigns them to rows.
	 */
	public int open()
	{
		// create images
		this.imgAdd = PluginBase.createImageDescriptor(WebAppPlugin.getPlugin(),
				"icons/deploy_add.gif").createImage();
		this.imgCopy = PluginBase.createImageDescriptor(
				WebAppPlugin.getPlugin(), "icons/deploy_copy.gif")
				.createImage();
		this.imgDel = PluginBase.createImageDescriptor(WebAppPlugin.getPlugin(),
				"icons/deploy_del.gif").createImage();

		return super.open();
	}

	public void widgetDefaultSelected(
			org.eclipse.swt.events.SelectionEvent event)
	{
		// no need
	}

	/**
	 * One listener serves the table and both side buttons, so the event's widget says which one
	 * fired.
	 */
	public void widgetSelected(org.eclipse.swt.events.SelectionEvent event)
	{
		if (event.widget == this.tblFiles)
			this.setEnabled();
		else if (event.widget == this.cmdAll)
		{
			this.tblFiles.selectAll();
			this.setEnabled();
			// Focus moves to Deploy so that pressing Enter deploys every row.
			this.cmdDeploy.setFocus();
		}
		else if (event.widget == this.cmdRemove)
			if (this.removeSelected())
			{
				this.showResources();
				this.setEnabled();
			}
	}

	/**
	 * Deploy and Remove need at least one selected row. All is disabled once every row is
	 * selected: with 3 rows and 3 selected it is off, and with an empty table (0 == 0) it is off
	 * too.
	 */
	private void setEnabled()
	{
		this.cmdDeploy.setEnabled(this.tblFiles.getSelectionCount() > 0);
		this.cmdRemove.setEnabled(this.tblFiles.getSelectionCount() > 0);
		this.cmdAll.setEnabled(this.tblFiles.getItemCount() != this.tblFiles
				.getSelectionCount());
	}

	/**
	 * Asks for confirmation, and if the user agrees, removes the selected keys from the shared
	 * map. It returns whether the user agreed.
	 */
	private boolean removeSelected()
	{
		boolean res;

		res = MessageDialog.openQuestion(this.getShell(), "Deployment",
				"Delete modification markers for the selected files?");

		// remove resources
		if (res)
		{
			TableItem[] sel = this.tblFiles.getSelection();

			for (int i = 0; i < sel.length; i++)
				this.resources.remove(sel[i].getText(0));
		}

		return res;
	}
}
