/*
 * Preference page that edits a list of names and stores it as one string in the plugin's
 * preference store under its own key. createContents builds the widgets and then loads the saved
 * list. On OK the list is serialized through a DialogSettings section, and it is read back from
 * either the current value or the default. This class listens to its own widgets to enable or
 * disable Add and Remove. Remove only needs a selection here, so the list can be emptied
 * completely.
 */
package de.galdenia.prod.sunbow.cocoon.editors;

import de.galdenia.prod.sunbow.cocoon.CocoonPlugin;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * This class provides a preference-page for the poolable components of sitemaps.
 */
public class PoolableEditorPreferencePageXmap extends 
	PreferencePage 
		implements ModifyListener,
					IWorkbenchPreferencePage, SelectionListener {

		private Label labCat = null;
		private Text txtCat = null;
		private Button cmdCat = null;
		private Button cmdCatRemove = null;
		private List lstCat = null;

		private Label labNode = null;
		private Text txtNode = null;
		private Button cmdNode = null;
		private Button cmdNodeRemove = null;
		private List lstNode = null;
		

		private DialogSettings dialogSettings = null;
		private StringWriter stringWriter = null;
		private StringReader stringReader = null;
		
		/**
		 * Constructor for PreferencePage.
		 */
		public PoolableEditorPreferencePageXmap() {
			super();
		}


	/**
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(IWorkbench)
	 */
	public void init(IWorkbench workbench) {
	}

	/**
	 * @see org.eclipse.jface.preference.PreferencePage#createContents(Composite)
	 */
	protected Control createContents(Composite parent) {
		// The section name becomes the root of the serialized settings text.
		dialogSettings = new DialogSettings("poolable-sitemap-editor");

		Composite composite = new Composite(parent,SWT.NONE);
		
		composite.setLayout(new GridLayout(1,false));

		GridData gdLayout = new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(gdLayout);
		
	 	createCategoryGroup(composite);
		
		// Must follow createCategoryGroup, because loading fills lstCat.
		loadProperties(false);
			
		return composite;
	}

	private void createCategoryGroup(Composite composite) {
		Group grp = new Group(composite,SWT.NONE);
		
		grp.setText("Poolable Components");
		grp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				
		// Three columns put the text field, Add and Remove on one row; the list spans all three
		// columns below them.
		grp.setLayout(new GridLayout(3,false));

		GridData gd1 = new GridData();
		gd1.widthHint = 200;

		txtCat = new Text(grp,SWT.SINGLE | SWT.BORDER);
		txtCat.setLayoutData(gd1);
		txtCat.addModifyListener(this);
		
		cmdCat = new Button(grp,SWT.PUSH);
		cmdCat.setText("Add");
		cmdCat.addSelectionListener(this);

		cmdCatRemove = new Button(grp,SWT.PUSH);
		cmdCatRemove.setText("Remove");
		cmdCatRemove.addSelectionListener(this);
				
		lstCat = new List(grp,SWT.BORDER | 
									SWT.V_SCROLL | 
										SWT.SINGLE
										);
		
		GridData gd2 = new GridData(GridData.FILL_HORIZONTAL);
		gd2.horizontalSpan = 3;
		gd2.heightHint = 150;
		lstCat.setLayoutData(gd2);
		lstCat.addSelectionListener(this);
		
		// Both buttons start disabled until text is typed or entries are added or selected.
		cmdCat.setEnabled(false);
		cmdCatRemove.setEnabled(false);
	}

	/**
	 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(SelectionEvent)
	 */
	public void widgetSelected(SelectionEvent e) {
		if (e.widget == cmdCat)
		{
			// All three checks reject empty text, which modifyText already blocks by disabling
			// Add.
			if (		txtCat.getText() != null
					&&	txtCat.getText().equals("") == false
					&&	txtCat.getText().length() != 0
			)
			{
				lstCat.add(txtCat.getText());
				txtCat.setText("");
				// Adding enables Remove only once the list holds at least two entries.
				if (lstCat.getItemCount() > 1) 
				{
					cmdCatRemove.setEnabled(true);
				}
			}
		}
		
		if (e.widget == lstCat)
		{
			if (lstCat.getSelectionCount() > 0)
			{
				// Selecting any entry enables Remove, even when it is the only one.
				cmdCatRemove.setEnabled(true);
			}
		}

		if (e.widget == cmdCatRemove)
		{
			// Only a selection is required here, so the last entry can be removed; when fewer than
			// two items remain, the button is disabled, for example after removing from two.
			if (		lstCat.getSelectionCount() > 0
			)
			{
				lstCat.remove(lstCat.getSelectionIndex());
				if (lstCat.getItemCount() < 2) 
				{
					cmdCatRemove.setEnabled(false);
				}
			}
		}

	}

	/**
	 * @see org.eclipse.swt.events.ModifyListener#modifyText(ModifyEvent)
	 */
	public void modifyText(ModifyEvent e) {
		if (e.widget == txtCat)
		{
			if (txtCat.getText().length() > 0)
			{
				// setText("") after an add also fires this method, which disables Add again.
				cmdCat.setEnabled(true);
			}
			else
			{
				cmdCat.setEnabled(false);
			}
		}
	}

	/**
	 * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(SelectionEvent)
	 */
	public void widgetDefaultSelected(SelectionEvent e) {
	}

	private void readProperties() {
				
	}
	
	public boolean performOk() {
						
		// The items are stored as an array under "categories", and then the whole settings object
		// is written out as a string.
		dialogSettings.put("categories",lstCat.getItems());
					
		stringWriter = new StringWriter();
		try {
			dialogSettings.save(stringWriter);
			String save = stringWriter.toString();
	
			// On IOException nothing is stored and the previous preference value stays.
			getPreferenceStore().setValue("poolable-xmap-categories",save);
		} catch(IOException e)
		{
		}
		
		return super.performOk();
			
	}

	private void loadProperties(boolean def) {
		try {
			String key = "poolable-xmap-categories";
			String cat = null;
			if (key != null)
			{
				// Restore Defaults passes true, which reads the store's default value instead of
				// the current one.
				if (def)
				{
					cat = getPreferenceStore().getDefaultString(key);
				}
				else
				{
					cat = getPreferenceStore().getString(key);
				}
			}
		    		
			if (cat != null) 
			{
				stringReader = new StringReader(cat);
				dialogSettings.load(stringReader);
			
				// The list is replaced only when the loaded settings contain the array.
				if (dialogSettings.getArray("categories")!= null)
					lstCat.setItems(dialogSettings.getArray("categories")); 

			}
		}
		
		catch(Exception ex)
		{
			// A parse failure is logged here and the list keeps its current items.
			CocoonPlugin.log(ex);
		}
		
	}
		
	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#doGetPreferenceStore()
	 */
	protected IPreferenceStore doGetPreferenceStore() {
		// The page uses the plugin's own preference store.
		return CocoonPlugin.getPlugin().getPreferenceStore();
	}	
	
	
	protected void performDefaults() {
		super.performDefaults();
			
		// Reloads the list from the default value after the superclass restores its defaults.
		loadProperties(true);
	}

}
