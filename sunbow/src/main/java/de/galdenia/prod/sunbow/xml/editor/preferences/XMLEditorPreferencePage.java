/*
 * Preference page for the XML editor that edits closing-tag insertion, formatting limits, schema
 * associations for content assist and an entity catalog location, all kept in the XML plugin's
 * preference store. createContents builds the widgets into fields and then fills them through
 * initValues, which reads either stored or default values. performDefaults reuses initValues with
 * defaults, and performOk writes every widget back through storeValues. The widget fields are null
 * until createContents has run, so both helpers depend on that order.
 */
package de.galdenia.prod.sunbow.xml.editor.preferences;

import de.galdenia.prod.sunbow.xml.XMLPlugin;

import java.io.IOException;

import org.eclipse.jface.preference.IPreferenceStore;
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * 
 * The preference - default setup page for the editor
 */
public class XMLEditorPreferencePage extends PreferencePage implements
		IWorkbenchPreferencePage, SelectionListener {

	/**
	 * Edits the schema associations, which the store holds as one string converted through
	 * SchemaAssociations in both directions.
	 */
	private ContentAssistAssociationsWidget grpAssociations = null;

	/**
	 * Master switch for closing tags; its listener enables or disables the two mode radio buttons.
	 */
	private Button chkClosingTags = null;

	/**
	 * Selected means the mode-one flag is true; only this button's state is written back.
	 */
	private Button mode1ClosingTags = null;

	private Button mode2ClosingTags = null;

	private Button chkFormat_NewLine = null;

	/**
	 * Both format text fields are free text that storeValues converts with getInt, so non-numeric
	 * input is stored as 0.
	 */
	private Text txtFormat_Length = null;

	private Text txtFormat_Spaces = null;

	/**
	 * Catalog location, filled either by typing or through the file dialog opened by cmdCat.
	 */
	private Text txtCat = null;

	private Button cmdCat = null;

	public XMLEditorPreferencePage() {
		super();
	}

	public XMLEditorPreferencePage(String title) {
		super(title);
	}

	public XMLEditorPreferencePage(String title, ImageDescriptor image) {
		super(title, image);
	}

	protected Control createContents(Composite parent) {
		Composite contents = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		// Adds 15 pixels to the layout's default spacing between the stacked groups.
		gl.verticalSpacing += 15;
		contents.setLayout(gl);

		createClosingTagsGroup(contents);
		createFormatGroup(contents);

		grpAssociations = new ContentAssistAssociationsWidget(contents,
				SWT.NONE, true);
		grpAssociations.setLayoutData(new GridData(GridData.FILL_BOTH));

		this.createCatalogGroup(contents);

		// Runs after every group is built, since it writes into all the widget fields.
		initValues(false);

		return contents;
	}

	/**
	 * Two-column row: a stretching text field and a browse button whose clicks reach
	 * widgetSelected on this page.
	 */
	public void createCatalogGroup(Composite parent) {
		Group grp = new Group(parent, SWT.NONE);
		grp.setText("Entity Catalog");
		grp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		grp.setLayout(new GridLayout(2, false));
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);

		this.txtCat = new Text(grp, SWT.BORDER | SWT.SINGLE);
		this.txtCat.setLayoutData(gd);

		this.cmdCat = new Button(grp, SWT.PUSH);
		this.cmdCat.setText("...");
		this.cmdCat.addSelectionListener(this);
	}

	private void createClosingTagsGroup(Composite parent) {
		Group grp = new Group(parent, SWT.NONE);
		grp.setText("Insertion of closing tags");
		grp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		grp.setLayout(new GridLayout(1, false));

		chkClosingTags = new Button(grp, SWT.CHECK);
		chkClosingTags.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		chkClosingTags.setText("I&nsert closing tags");
		// Keeps the radio buttons' enabled state in step with the checkbox as the user toggles it;
		// initValues does the same when values are loaded.
		chkClosingTags.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				mode1ClosingTags.setEnabled(chkClosingTags.getSelection());
				mode2ClosingTags.setEnabled(chkClosingTags.getSelection());
			}
		});

		// The two radio buttons share a parent group, so SWT lets only one of them be selected at
		// a time.
		mode1ClosingTags = new Button(grp, SWT.RADIO);
		mode1ClosingTags.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		mode1ClosingTags.setText("I&nsert closing tag after closing opening tag");

		mode2ClosingTags = new Button(grp, SWT.RADIO);
		mode2ClosingTags.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		mode2ClosingTags.setText("I&nsert closing tag after starting the closing tag ('</')");

		Label note = new Label(grp, SWT.NONE);
		note.setText("These changes only take affect after restarting the editor.");
	}

	private void createFormatGroup(Composite parent) {
		Group grp = new Group(parent, SWT.NONE);
		grp.setText("Format XML");
		grp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		grp.setLayout(new GridLayout(2, false));

		chkFormat_NewLine = new Button(grp, SWT.CHECK);
		chkFormat_NewLine.setText("Insert ne&w lines between attributes");
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		// Spans both columns so the label and text pairs below line up as rows of two.
		gd.horizontalSpan = 2;
		chkFormat_NewLine.setLayoutData(gd);

		new Label(grp, SWT.NONE).setText("&Maximum line length:");
		txtFormat_Length = new Text(grp, SWT.BORDER);
		txtFormat_Length.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		new Label(grp, SWT.NONE).setText("Indent &spaces:");
		txtFormat_Spaces = new Text(grp, SWT.BORDER);
		txtFormat_Spaces.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}

	public void init(IWorkbench workbench) {

	}

	/**
	 * getPreferenceStore falls back to this, so every read and write on the page goes to the XML
	 * plugin's store.
	 */
	protected IPreferenceStore doGetPreferenceStore() {
		return XMLPlugin.getPlugin().getPreferenceStore();
	}

	/**
	 * Returning isValid means a failed store, which marks the page invalid, keeps the dialog from
	 * accepting OK.
	 */
	public boolean performOk() {
		storeValues();
		return isValid();
	}

	/**
	 * With defaults true every widget gets the store's default value, otherwise the current value;
	 * the two branches differ only in getDefault versus get calls. Mode two is always set to the
	 * negation of the mode-one flag, so exactly one radio is selected, e.g. a stored false selects
	 * mode two. Any exception marks the page invalid and is logged, leaving the widgets after the
	 * failing call unfilled.
	 */
	private void initValues(boolean defaults) {
		try {
			String associations = null;
			if (defaults) {
				associations = getPreferenceStore().getDefaultString(
						XMLPlugin.PRE_SCHEMA_ASSOCIATIONS);
				chkClosingTags
						.setSelection(getPreferenceStore().getDefaultBoolean(
								XMLPlugin.PRE_AUTO_CLOSING_TAGS));
				mode1ClosingTags
						.setEnabled(getPreferenceStore().getDefaultBoolean(
								XMLPlugin.PRE_AUTO_CLOSING_TAGS));
				mode2ClosingTags
						.setEnabled(getPreferenceStore().getDefaultBoolean(
								XMLPlugin.PRE_AUTO_CLOSING_TAGS));
				mode1ClosingTags
						.setSelection(getPreferenceStore().getDefaultBoolean(
								XMLPlugin.PRE_AUTO_CLOSING_TAGS_MODE_ONE));
				mode2ClosingTags
						.setSelection(!getPreferenceStore().getDefaultBoolean(
								XMLPlugin.PRE_AUTO_CLOSING_TAGS_MODE_ONE));
				
				chkFormat_NewLine
						.setSelection(getPreferenceStore().getDefaultBoolean(
								XMLPlugin.PRE_FORMAT_NEW_LINES));
				txtFormat_Length
						.setText(String
								.valueOf(getPreferenceStore()
										.getDefaultInt(
												XMLPlugin.PRE_FORMAT_MAX_LINE_LENGTH)));
				txtFormat_Spaces
						.setText(String
								.valueOf(getPreferenceStore()
										.getDefaultInt(
												XMLPlugin.PRE_FORMAT_INDENT_SPACES)));
				this.txtCat
						.setText(getPreferenceStore()
								.getDefaultString(
										XMLPlugin.CATALOG_LOCATION));
			} else {
				associations = getPreferenceStore().getString(
						XMLPlugin.PRE_SCHEMA_ASSOCIATIONS);
				chkClosingTags.setSelection(getPreferenceStore().getBoolean(
						XMLPlugin.PRE_AUTO_CLOSING_TAGS));
				mode1ClosingTags.setEnabled(getPreferenceStore().getBoolean(
						XMLPlugin.PRE_AUTO_CLOSING_TAGS));
				mode2ClosingTags.setEnabled(getPreferenceStore().getBoolean(
						XMLPlugin.PRE_AUTO_CLOSING_TAGS));
				mode1ClosingTags
						.setSelection(getPreferenceStore().getBoolean(
								XMLPlugin.PRE_AUTO_CLOSING_TAGS_MODE_ONE));
				mode2ClosingTags
						.setSelection(!getPreferenceStore().getBoolean(
								XMLPlugin.PRE_AUTO_CLOSING_TAGS_MODE_ONE));
				
				chkFormat_NewLine
						.setSelection(getPreferenceStore().getBoolean(
								XMLPlugin.PRE_FORMAT_NEW_LINES));
				txtFormat_Length
						.setText(String
								.valueOf(getPreferenceStore()
										.getInt(
												XMLPlugin.PRE_FORMAT_MAX_LINE_LENGTH)));
				txtFormat_Spaces
						.setText(String
								.valueOf(getPreferenceStore()
										.getInt(
												XMLPlugin.PRE_FORMAT_INDENT_SPACES)));
				this.txtCat
						.setText(getPreferenceStore()
								.getString(
										XMLPlugin.CATALOG_LOCATION));
			}

			// The associations string is parsed only after all the simple widgets are set, so a
			// parse failure here still leaves them filled.
			grpAssociations.setContent(new SchemaAssociations(associations));
		} catch (Exception e) {
			setValid(false);
			XMLPlugin.log(e);
		}
	}

	/**
	 * Writes the widgets to the store in one pass; an IOException stops the writes after it, marks
	 * the page invalid and is logged, so performOk reports failure.
	 */
	private void storeValues() {
		try {
			String val = grpAssociations.getContent().getString();
			getPreferenceStore().setValue(
					XMLPlugin.PRE_SCHEMA_ASSOCIATIONS, val);
			getPreferenceStore().setValue(
					XMLPlugin.PRE_AUTO_CLOSING_TAGS,
					chkClosingTags.getSelection());
			// Only the mode-one selection is stored; since the radios are exclusive, false stands
			// for mode two.
			getPreferenceStore().setValue(XMLPlugin.PRE_AUTO_CLOSING_TAGS_MODE_ONE, mode1ClosingTags.getSelection());
			getPreferenceStore().setValue(
					XMLPlugin.PRE_FORMAT_INDENT_SPACES,
					getInt(txtFormat_Spaces.getText()));
			getPreferenceStore().setValue(
					XMLPlugin.PRE_FORMAT_MAX_LINE_LENGTH,
					getInt(txtFormat_Length.getText()));
			getPreferenceStore()
					.setValue(
							XMLPlugin.PRE_FORMAT_NEW_LINES,
							chkFormat_NewLine.getSelection());
			getPreferenceStore()
					.setValue(
							XMLPlugin.CATALOG_LOCATION,
							txtCat.getText());
		} catch (IOException e) {
			setValid(false);
			XMLPlugin.log(e);
		}
	}

	/**
	 * Lets the superclass reset its own state first, then reloads every widget from the store's
	 * defaults without writing them; they reach the store only when OK is pressed.
	 */
	protected void performDefaults() {
		super.performDefaults();
		initValues(true);
	}

	/**
	 * Integer.parseInt throws NumberFormatException, a RuntimeException, on non-numeric, empty or
	 * null text, so e.g. "12" yields 12 while "12px" or "" yields 0.
	 */
	private int getInt(String str) {
		try {
			return Integer.parseInt(str);
		} catch (RuntimeException e) {
			return 0;
		}
	}

	public void widgetDefaultSelected(SelectionEvent e) {

	}

	/**
	 * The page is registered only on the catalog button, and the widget check keeps any other
	 * source from opening the dialog.
	 */
	public void widgetSelected(SelectionEvent e) {
		if (e.widget == this.cmdCat) {
			this.selectCatalog();
		}
	}

	/**
	 * open returns null when the dialog is cancelled, in which case the existing catalog text is
	 * kept.
	 */
	private void selectCatalog() {

		FileDialog dialog = new FileDialog(getShell());
		dialog.setText("Please select a directory:");
		String name = dialog.open();
		if (name != null) {
			this.txtCat.setText(name);
		}
	}

}
