/*
 * Preference widget for editing a SchemaAssociations model: an optional list of file extensions
 * and a two-column table of namespace prefix and schema name for the selected extension, each with
 * its own button bar. Every button carries its command id as widget data, so widgetSelected routes
 * clicks through performButtonClick and list selections to a table refill, then calls enable to
 * recompute which buttons may be used. Commands edit content and then refill the list or table
 * from it. Without the extension list, all schema edits go to the '*' entry.
 */
package de.galdenia.prod.sunbow.xml.editor.preferences;

import de.galdenia.prod.sunbow.core.Globals;
import de.galdenia.prod.sunbow.core.swtextension.DialogExt;
import de.galdenia.prod.sunbow.core.swtextension.Field;
import de.galdenia.prod.sunbow.xml.XMLPlugin;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class ContentAssistAssociationsWidget extends Composite implements SelectionListener {

	private List lstExtensions = null;

	private Table lstSchemas = null;

	private Button cmdRemoveExtension = null;

	private Button cmdRemoveSchema = null;

	private Button cmdAddSchemaInternal = null;

	private Button cmdAddSchemaFile = null;

	private Group group = null;

	private SchemaAssociations content = null;

	private boolean showExtensions = false;

	/**
	 * Command ids stored on each button via setData and read back in widgetSelected; the
	 * add-extension button is not kept in a field because enable never changes it.
	 */
	private final int CMD_ADD_EXTENSION = 1;

	private final int CMD_REMOVE_EXTENSION = 2;

	private final int CMD_ADD_SCHEMA_INTERNAL = 3;

	private final int CMD_ADD_SCHEMA_FILE = 4;

	private final int CMD_REMOVE_SCHEMA = 5;

	/**
	 * This is the default constructor
	 *
	 * @param parent
	 * @param swtStyle
	 * @param showExtensions show add/remove extensions
	 */
	public ContentAssistAssociationsWidget(Composite parent, int swtStyle, boolean showExtensions) {
		super(parent, swtStyle);
		setLayout(new FillLayout());
		this.showExtensions = showExtensions;
		group = new Group(this, SWT.NONE);
		group.setText("Content-Assist Schema Associations");
		group.setLayout(new GridLayout(2, false));
		// With showExtensions false, lstExtensions and cmdRemoveExtension stay null, which is why
		// enable and getSelectedExtension test the flag before touching them.
		if (showExtensions) {
			createLabel(group, "File Extensions:");
			lstExtensions = new List(group, SWT.SINGLE | SWT.BORDER);
			lstExtensions.setLayoutData(new GridData(GridData.FILL_BOTH));
			lstExtensions.addSelectionListener(this);

			Composite exButtonBar = new Composite(group, SWT.NONE);
			exButtonBar.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL));
			exButtonBar.setLayout(new GridLayout());
			createButton(exButtonBar, "&Add...", CMD_ADD_EXTENSION);
			cmdRemoveExtension = createButton(exButtonBar, "&Remove", CMD_REMOVE_EXTENSION);

		}

		createLabel(group, "Associated Schemas:");
		lstSchemas = new Table(group, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
		lstSchemas.setLayoutData(new GridData(GridData.FILL_BOTH));
		lstSchemas.setHeaderVisible(true);
		lstSchemas.addSelectionListener(this);
		TableColumn col1 = new TableColumn(lstSchemas, SWT.LEFT);
		col1.setText("Namespace-Prefix");
		col1.pack();
		TableColumn col2 = new TableColumn(lstSchemas, SWT.LEFT);
		col2.setText("Schema");
		col2.pack();

		Composite schemaButtonBar = new Composite(group, SWT.NONE);
		schemaButtonBar.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL));
		schemaButtonBar.setLayout(new GridLayout());
		cmdAddSchemaInternal = createButton(schemaButtonBar, "Add &Internal...", CMD_ADD_SCHEMA_INTERNAL);
		cmdAddSchemaFile = createButton(schemaButtonBar, "Add &File...", CMD_ADD_SCHEMA_FILE);
		cmdRemoveSchema = createButton(schemaButtonBar, "R&emove", CMD_REMOVE_SCHEMA);
		// Runs before any content is set: no rows are selected, so the remove buttons and, with
		// extensions shown, the add-schema buttons start disabled.
		enable();

	}


	private Button createButton(Composite parent, String label, int id) {
		Button cmd = new Button(parent, SWT.PUSH | SWT.CENTER);
		cmd.setLayoutData(Globals.computeButtonGridData(cmd, getFont(), GridData.HORIZONTAL_ALIGN_FILL));
		cmd.setText(label);
		cmd.setData(new Integer(id));
		cmd.addSelectionListener(this);
		return cmd;
	}

	private void createLabel(Group parent, String label) {
		Label lbl = new Label(parent, SWT.NONE);
		lbl.setText(label);
		GridData gd = new GridData();
		// Spans both grid columns so the caption gets a row of its own above its list and button
		// bar.
		gd.horizontalSpan = 2;
		lbl.setLayoutData(gd);
	}

	public SchemaAssociations getContent() {
		return content;
	}

	/**
	 * With extensions shown, the extension list is refilled and the table emptied until an
	 * extension is picked; otherwise the table is filled at once with the '*' schemas. A null
	 * model disables the group and the schema controls instead.
	 */
	public void setContent(SchemaAssociations content) {
		if (content != null) {
			this.content = content;
			if (showExtensions)
				fillExtensionsList();
			else
				fillSchemaTable(getSelectedExtension());
			enable();
		} else {
			group.setEnabled(false);
			lstSchemas.setEnabled(false);
			cmdAddSchemaFile.setEnabled(false);
			cmdAddSchemaInternal.setEnabled(false);
		}
	}

	private void fillSchemaTable(String extensionName) {
		lstSchemas.removeAll();
		// Null when the extension has no entry, leaving the table empty; each row is the prefix,
		// name, internal array from getSchemas, and the two columns take prefix and name.
		ArrayList schemas = content.getSchemas(extensionName);
		if (schemas != null) {
			for (int i = 0; i < schemas.size(); i++) {
				String[] val = (String[]) schemas.get(i);
				new TableItem(lstSchemas, SWT.NONE).setText(val);

			}
		}
		lstSchemas.getColumn(0).pack();
		lstSchemas.getColumn(1).pack();
		// Stretches the schema column over the width the prefix column leaves, less 5 pixels, but
		// never below its packed width. Example: a table 400 wide with a prefix column of 100 and
		// a packed schema column of 180 gives 295.
		lstSchemas.getColumn(1).setWidth(
			Math.max(
				lstSchemas.getColumn(1).getWidth(),
				lstSchemas.getBounds().width - lstSchemas.getColumn(0).getWidth() - 5));
	}
	private void fillExtensionsList() {
		lstExtensions.setItems(content.getExtensionNames());
		lstSchemas.removeAll();
	}
	/*
	 * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(SelectionEvent)
	 */
	public void widgetDefaultSelected(SelectionEvent event) {
	}
	/*
	 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(SelectionEvent)
	 */
	public void widgetSelected(SelectionEvent event) {
		if (event.widget == lstExtensions && showExtensions) {
			lstSchemas.removeAll();
			if (lstExtensions.getSelectionCount() > 0)
				fillSchemaTable(getSelectedExtension());

		} else if (event.widget instanceof Button && event.widget.getData() != null) {
			performButtonClick(((Integer) event.widget.getData()).intValue());
		}
		// Runs after every event, including button commands, so button states follow selections
		// changed by a command, such as the one addExtension makes.
		enable();
	}

	private void enable() {
		if (showExtensions) {
			// Adding schemas needs a selected extension, so the add buttons follow the
			// remove-extension button's state.
			cmdRemoveExtension.setEnabled(lstExtensions.getSelectionCount() > 0);
			cmdRemoveSchema.setEnabled(lstSchemas.getSelectionCount() > 0);
			cmdAddSchemaInternal.setEnabled(cmdRemoveExtension.getEnabled());
			cmdAddSchemaFile.setEnabled(cmdRemoveExtension.getEnabled());
		} else {
			cmdRemoveSchema.setEnabled(lstSchemas.getSelectionCount() > 0);
		}

	}

	private void performButtonClick(int buttonID) {
		switch (buttonID) {
			case CMD_ADD_EXTENSION :
				addExtension();
				break;
			case CMD_ADD_SCHEMA_FILE :
				addSchemaFile();
				break;
			case CMD_ADD_SCHEMA_INTERNAL :
				addSchemaInternal();
				break;
			case CMD_REMOVE_EXTENSION :
				removeExtension();
				break;
			case CMD_REMOVE_SCHEMA :
				removeSchema();
				break;
				
		}
	}

	// ========================================
	//                Button - Commands
	// ========================================
	/** add a extension */
	private void addExtension() {
		DialogExt dlg = new DialogExt(getShell(), "Add Extension");
		dlg.addField("extension", "File Extension", Field.TEXT_TYPE, true);
		dlg.open();
		if (dlg.isOK()) {
			if (content.addExtension(dlg.getFieldValue("extension"))) {
				fillExtensionsList();
				// The new extension is appended as the last child of the root element, so it is
				// the last list item; selecting it in code sends no selection event, and the table
				// is already empty from fillExtensionsList.
				lstExtensions.setSelection(lstExtensions.getItemCount() - 1);
			}
		}

	}
	/** remove selected extension */
	private void removeExtension() {
		if (content.removeExtension(getSelectedExtension()))
			fillExtensionsList();
	}
	/** add internal schema */
	private void addSchemaInternal() {
		DialogExt dlg = new DialogExt(getShell(), "Add Internal Schema");
		dlg.addField("01prefix", "Namespace Prefix", Field.TEXT_TYPE, false);
		dlg.addField("02schema", "Schema File", Field.DROP_DOWN_LIST_TYPE, true, null, getSchemaNames());
		dlg.open();
		if (dlg.isOK()) {
			// The true flag marks the schema as taken from the plugin's schema directory; an
			// existing entry with the same name is updated instead of duplicated.
			content.addSchema(getSelectedExtension(), dlg.getFieldValue("02schema"), true, dlg.getFieldValue("01prefix"));
			fillSchemaTable(getSelectedExtension());
		}
	}
	/** add external schema */
	private void addSchemaFile() {
		DialogExt dlg = new DialogExt(getShell(), "Add schema from file");
		dlg.addField("01prefix", "Namespace Prefix", Field.TEXT_TYPE, false);
		dlg.addField("02schema", "Schema File", Field.FILE_SELECTION_TYPE, true);
		dlg.open();
		if (dlg.isOK()) {
			content.addSchema(getSelectedExtension(), dlg.getFieldValue("02schema"), false, dlg.getFieldValue("01prefix"));
			fillSchemaTable(getSelectedExtension());
		}
	}
	/** remove schema */
	private void removeSchema() {
		// Column 1 holds the schema name, the key SchemaAssociations uses to find the entry; the
		// remove button is only enabled while a row is selected.
		if (content.removeSchema(getSelectedExtension(), lstSchemas.getSelection()[0].getText(1)))
			fillSchemaTable(getSelectedExtension());
	}

	/**
	 * get file names of available schemas
	 *
	 * @return names
	 */
	private String[] getSchemaNames() {
		try {
			// Resolves the plugin's 'schemas' folder to a local URL so its path can be listed as a
			// directory; names ending in 'xsd' are offered. Any failure is logged and null is
			// returned.
			URL url= Platform.resolve(new URL(XMLPlugin.getPlugin().getBundle().getEntry("/"), "schemas"));
			File dir = new File(url.getPath());
			File[] files = dir.listFiles();
			ArrayList res = new ArrayList();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile() && files[i].getName().endsWith("xsd"))
					res.add(files[i].getName());
			}
			return (String[]) res.toArray(new String[] {});
		} catch (Exception e) {
			XMLPlugin.log(e);
			return null;
		}
	}

	private String getSelectedExtension() {
		// Requires a selected extension when the list is shown, since indexing an empty selection
		// throws; enable keeps the commands that call this disabled until then.
		if (showExtensions)
			return lstExtensions.getSelection()[0];
		else
			return "*";
	}

} // @jve:decl-index=0:visual-constraint="10,10"
