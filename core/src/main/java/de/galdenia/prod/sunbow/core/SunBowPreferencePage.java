/*
 * Builds a workbench preference page that, when PluginBase.CHECK_LICENCE is set, shows fields of
 * the licence file in a two-column table with a button to install a new licence. createContents
 * builds the widgets and fills the table through initContents. The page is the button's selection
 * listener, so widgetSelected copies the chosen file into the core plugin's state location as
 * licence.xml and then refills the table. When the flag is off, an empty composite is returned and
 * the table is never created.
 */
package de.galdenia.prod.sunbow.core;

import de.galdenia.prod.sunbow.core.licence.SunBowLicence;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class SunBowPreferencePage extends PreferencePage implements IWorkbenchPreferencePage, SelectionListener
{
	/**
	 * Set only when CHECK_LICENCE was true in createContents; initContents and addItem rely on it
	 * being non-null.
	 */
	private Table					lstLicence	= null;	

	/**
	 * Creates an instance of SunBow's preference page
	 */
	public SunBowPreferencePage()
	{
		super();
	}
	
	/**
	 * Creates an instance of SunBow's preference page
	 * @param title The title of the creating page 
	 */
	public SunBowPreferencePage(String title)
	{
		super(title);
	}
	
	/**
	 * Creates an instance of SunBow's preference page
	 * @param title The title of the creating page 
	 * @param image The image of the creating page 
	 */
	public SunBowPreferencePage(String title, ImageDescriptor image)
	{
		super(title, image);
	}
	
	/**
	 * @see PreferencePage#createContents(Composite)
	 */
	protected Control createContents(Composite parent)
	{
		// Hides the Restore Defaults and Apply buttons; the page stores no preference values.
		noDefaultAndApplyButton();
		//		Create base composite
		Composite outer = new Composite(parent, SWT.NULL);
		outer.setLayout(new GridLayout(1, false));
		//		Create licence informetion group
		if(PluginBase.CHECK_LICENCE)
		{
			Group grpLicence = new Group(outer, SWT.NULL);
			grpLicence.setText("Licence information");
			grpLicence.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			grpLicence.setLayout(new GridLayout(1, false));
			
			lstLicence = new Table(grpLicence, SWT.NO_FOCUS | SWT.BORDER | SWT.FULL_SELECTION);				
			lstLicence.setLayoutData(new GridData(GridData.FILL_BOTH));		
			// Column 0 holds the label and column 1 the value, matching addItem; the header is
			// hidden so the columns need no titles.
			new TableColumn(lstLicence, SWT.NONE);
			new TableColumn(lstLicence, SWT.NONE);
			lstLicence.setLinesVisible(true);
			lstLicence.setHeaderVisible(false);
			
			Button cmd = new Button(grpLicence, SWT.PUSH);
			cmd.setText("&Install new licence");
			cmd.setLayoutData(Globals.computeButtonGridData(cmd, 
					getFont(), GridData.HORIZONTAL_ALIGN_END));
			// Clicks go to this page's widgetSelected.
			cmd.addSelectionListener(this);
			
			initContents();
		}
		return outer;
	}
	
	private void initContents()
	{
		// Clearing first lets a refill after installing replace the rows instead of appending to
		// them.
		lstLicence.removeAll();
		SunBowLicence lic = new SunBowLicence();
		lic.readFile();
		addItem("Product", lic.getLicenceField("product"));
		addItem("Expires Date", lic.getLicenceField("expires"));
		addItem("IP", lic.getLicenceField("ip"));
		addItem("Serialnumber", lic.getLicenceField("serialnumber"));
		// Joins the two version fields with a dot, e.g. "2" and "1" give "2.1".
		addItem("Version", lic.getLicenceField("majorversion") + "." + lic.getLicenceField("minorversion"));
		// Packing after the rows are added sizes each column to its widest entry.
		lstLicence.getColumn(0).pack();
		lstLicence.getColumn(1).pack();
	}

	private void addItem(String label, String val)
	{
		TableItem item = new TableItem(lstLicence, SWT.NONE);
		item.setText(0, label);
		item.setText(1, val);
	}
	
	/**
	 * @see IWorkbenchPreferencePage#init(IWorkbench)
	 */
	public void init(IWorkbench workbench)
	{
	}
	
	/**
	 * @see SelectionListener#widgetDefaultSelected(SelectionEvent)
	 */
	public void widgetDefaultSelected(SelectionEvent e)
	{
		// not implemented
	}
	
	/**
	 * @see SelectionListener#widgetSelected(SelectionEvent)
	 */
	public void widgetSelected(SelectionEvent e)
	{
		try
		{
			FileDialog fd = new FileDialog(getShell(), SWT.OPEN);
			// The first filter shows only files named licence.xml, the second shows any file.
			fd.setFilterExtensions(new String[] { "licence.xml", "*.*" });
			String fileName = fd.open();
			if(fileName != null)
			{
				FileReader reader = new FileReader(fileName);
				// FileWriter truncates any licence.xml already in the state location, so the new
				// licence replaces it.
				File outFile = CorePlugin.getPlugin().getStateLocation().append("licence.xml").toFile();
				FileWriter writer = new FileWriter(outFile);
				// Copies one character at a time until read returns -1 at end of stream.
				for (int ch = reader.read(); ch > -1 ; ch = reader.read())
				{
					writer.write(ch);
				}
				writer.close();
				reader.close();
				initContents();
				// The licence check runs in startup when the plugin starts, so the new file takes
				// effect only after a restart.
				MessageDialog.openInformation(getShell(), "sunBow", "Licence file installed. Please restart the workbench.");
			}
		}
		catch (Exception ex)
		{
			// PluginBase.log writes the exception to the plugin log and shows its message in an
			// error dialog.
			CorePlugin.log(ex);
		}
	}

}
