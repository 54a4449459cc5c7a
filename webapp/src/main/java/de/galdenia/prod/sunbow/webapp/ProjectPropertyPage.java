/*
 * Shows an Eclipse project property page for viewing and editing a deployment root directory held
 * as a persistent project property. createContents builds a label, text field and browse button,
 * then fills the field through readProperties. The browse button opens a directory dialog that
 * starts at the field's current path. performOk trims the path, drops one trailing separator and
 * writes it back, passing null when the field is blank.
 */
package de.galdenia.prod.sunbow.webapp;

import de.galdenia.prod.sunbow.core.PluginBase;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PropertyPage;

public class ProjectPropertyPage extends PropertyPage implements
	SelectionListener
{
	private Text txtRootDir = null;
	private Button cmdRootDir = null;

	/**
	 * Constructor for ProjectPropertyPage.
	 */
	public ProjectPropertyPage()
	{
		super();
		// Hides the Restore Defaults and Apply buttons, so the value is saved only through OK and
		// performOk.
		noDefaultAndApplyButton();
	}

	/**
	 * @see org.eclipse.jface.preference.PreferencePage#createContents(Composite)
	 */
	protected Control createContents(Composite parent)
	{
		Composite composite = new Composite(parent, SWT.NONE);

		// create layout
		GridLayout gl = new GridLayout();
		// Three columns keep the label, text field and button on one row.
		gl.numColumns = 3;
		gl.makeColumnsEqualWidth = false;
		composite.setLayout(gl);

		// define composite
		GridData gd = new GridData(GridData.GRAB_HORIZONTAL
				| GridData.GRAB_VERTICAL);
		gd.horizontalAlignment = GridData.FILL;
		gd.verticalAlignment = GridData.FILL;
		composite.setLayoutData(gd);

		// label
		Label label = new Label(composite, SWT.NONE);
		label.setText("Deployment root directory:");

		// text
		this.txtRootDir = new Text(composite, SWT.BORDER | SWT.SINGLE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalAlignment = GridData.FILL;
		this.txtRootDir.setLayoutData(gd);

		// button
		this.cmdRootDir = new Button(composite, SWT.PUSH | SWT.CENTER);
		this.cmdRootDir.setText("...");
		this.cmdRootDir.addSelectionListener(this);

		// read properties
		this.readProperties();

		return composite;
	}

	public void widgetSelected(org.eclipse.swt.events.SelectionEvent e)
	{
		if (e.widget == this.cmdRootDir)
			this.selectDeployDir();
	}

	public void widgetDefaultSelected(
			org.eclipse.swt.events.SelectionEvent selectionEvent)
	{
		// not needed
	}

	private void selectDeployDir()
	{
		DirectoryDialog dlg = new DirectoryDialog(this.getShell());
		dlg.setMessage("Please select a directory:");
		dlg.setFilterPath(this.txtRootDir.getText());
		String val = dlg.open();

		// open returns null when the dialog is cancelled, which leaves the field unchanged.
		if (val != null)
			this.txtRootDir.setText(val);
	}

	private void readProperties()
	{
		try
		{
			// Any failure here, including a cast failure or a property read error, is caught
			// below.
			IProject project = (IProject) this.getElement();
			String deploydir = PluginBase.getPersistentProperty(WebAppPlugin
					.getPlugin(), project, WebAppPlugin.PROP_DEPLOY_DIR);

			// set deploy dir
			if (deploydir != null)
				this.txtRootDir.setText(deploydir);
		}
		catch (Exception e)
		{
			// disable the controls and log the error
			this.txtRootDir.setEnabled(false);
			this.cmdRootDir.setEnabled(false);
			WebAppPlugin.log(e);

		}
	}

	/**
	 * @see org.eclipse.jface.preference.IPreferencePage#performOk()
	 */
	public boolean performOk()
	{
		// store the value as persistent project property
		String val = null;

		if (this.txtRootDir.getText().trim().length() > 0)
		{
			// Example: "  C:\deploy\  " becomes "C:\deploy"; only one separator is removed, so
			// "/a//" becomes "/a/".
			val = this.txtRootDir.getText().trim();

			// check for trailing slashes
			if (val.endsWith("/") || val.endsWith("\\"))
				val = val.substring(0, val.length() - 1);
		}

		PluginBase.setPersistentProperty(WebAppPlugin.getPlugin(),
				(IProject) this.getElement(), WebAppPlugin.PROP_DEPLOY_DIR,
				val);
		return super.performOk();
	}

}
