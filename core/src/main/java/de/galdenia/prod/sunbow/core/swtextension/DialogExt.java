/*
 * Builds a modal form from field definitions registered by name before opening, then reads the
 * entered values back when OK is pressed. addField records Field objects in insertion order,
 * createDialogArea turns each into a label plus a widget stored on the Field, readValues copies
 * widget contents into Field.value and enforces required fields, and getFieldValue exposes the
 * result. The dialog listens to its own file chooser buttons, which carry the target field name in
 * their widget data.
 */
package de.galdenia.prod.sunbow.core.swtextension;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DialogExt extends Dialog implements SelectionListener {

    private String title = null;
    /**
     * Keyed by field name; adding a name twice replaces the earlier Field but keeps its original
     * position, since a LinkedHashMap keeps the first insertion order.
     */
    private HashMap fields = null;
    private boolean ok = false;
    /**
     * Marker set as a button's data so widgetSelected can tell file chooser buttons apart.
     */
    private final String ACTION_SELECT_FILE = "selectFile";

    public DialogExt(Shell shell, String title) {
        super(shell);
        this.title = title;
        // the fields show in the order they were added
        fields = new LinkedHashMap();
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    public void addField(String name, String label, int type, boolean required) {
        addField(name, label, type, required, null, null);
    }

    public void addField(String name, String label, int type, boolean required, String value) {
        addField(name, label, type, required, value, null);
    }

    /**
     * value is the initial content shown; items only matter for drop-down fields.
     */
    public void addField(String name, String label, int type, boolean required, String value, String[] items) {
        fields.put(name, new Field(name, label, type, required, value, items));
    }

    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(title);
    }

    /**
     * Lays out two columns, one label and one input per field, and resets ok so reopening the
     * dialog starts unconfirmed.
     */
    protected Control createDialogArea(Composite parent) {
        ok = false;

        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        layout.marginHeight = 15;
        layout.marginWidth = 15;
        layout.horizontalSpacing = 15;
        composite.setLayout(layout);
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.widthHint = 350;
        composite.setLayoutData(gd);

        Iterator iterator = fields.values().iterator();

        while (iterator.hasNext()) {
            createWidget((Field) iterator.next(), composite);
        }

        return composite;
    }

    private void createWidget(Field field, Composite parent) {
        Label label = new Label(parent, SWT.NONE);
        label.setText(field.label + ":");

        // A type other than the four known ones gets only its label and leaves the widget null.
        if (field.type == Field.TEXT_TYPE) {
            createTextWidget(field, parent);
        } else if (field.type == Field.BOOLEAN_TYPE) {
            createBoolWidget(field, parent);
        } else if (field.type == Field.DROP_DOWN_LIST_TYPE) {
            createComboWidget(field, parent);
        } else if (field.type == Field.FILE_SELECTION_TYPE) {
            createFileSelectionWidget(field, parent);
        }
    }

    /**
     * The text and its chooser button share a nested two-column composite so both fit in the
     * single input column.
     */
    private void createFileSelectionWidget(Field field, Composite parent) {
        Composite comp = new Composite(parent, SWT.NONE);
        comp.setLayout(new GridLayout(2, false));
        comp.setLayoutData(getGridData(false));
        Text t = new Text(comp, SWT.BORDER | SWT.SINGLE);
        t.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        if (field.value != null)
            t.setText(field.value);

        field.widget = t;
        Button cmd = new Button(comp, SWT.PUSH | SWT.CENTER);
        cmd.setText("...");
        cmd.setData(ACTION_SELECT_FILE);
        // The field name travels with the button, so one listener serves every file field.
        cmd.setData("FieldName", field.name); // pass name of field
        cmd.addSelectionListener(this);
    }

    private void createTextWidget(Field field, Composite parent) {
        Text t = new Text(parent, SWT.BORDER | SWT.SINGLE);

        if (field.value != null)
            t.setText(field.value);

        t.setLayoutData(getGridData(true));
        field.widget = t;
    }

    /**
     * Read-only, so the user can only pick from the items.
     */
    private void createComboWidget(Field field, Composite parent) {
        Combo cbo = new Combo(parent, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
        cbo.setLayoutData(getGridData(true));
        field.widget = cbo;

        if (field.items != null)
            cbo.setItems(field.items);

        if (field.value != null) {
            // A preset value missing from the items is appended so the read-only combo can show it
            // as selected.
            if (cbo.indexOf(field.value) == -1)
                cbo.add(field.value);
            cbo.setText(field.value);
        }
    }

    private void createBoolWidget(Field field, Composite parent) {
        Button b = new Button(parent, SWT.CHECK);

        if (field.value != null)
            b.setSelection((new Boolean(field.value)).booleanValue());

        b.setLayoutData(getGridData(true));
        field.widget = b;
    }

    private GridData getGridData(boolean indent) {
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        if (indent)
            gd.horizontalIndent = 5;
        return gd;
    }

    /**
     * Copies each widget's content into its Field in display order; trimmed empty text becomes
     * null. Stops at the first required field still null, shows an error and returns false,
     * leaving earlier fields already updated.
     */
    private boolean readValues() {
        Iterator iterator = fields.values().iterator();
        Field f = null;
        while (iterator.hasNext()) {
            f = (Field) iterator.next();

            switch (f.type) {
            case Field.TEXT_TYPE:
            case Field.DROP_DOWN_LIST_TYPE:
            case Field.FILE_SELECTION_TYPE:
                String val = null;
                if (f.type == Field.DROP_DOWN_LIST_TYPE)
                    val = ((Combo) f.widget).getText().trim();
                else
                    val = ((Text) f.widget).getText().trim();

                if (val.length() > 0)
                    f.value = val;
                else
                    f.value = null;

                break;

            case Field.BOOLEAN_TYPE:
                // Stored as the string true or false, so a required boolean field never fails the
                // check.
                f.value = (new Boolean(((Button) f.widget).getSelection())).toString();
                break;
            default:
                break;
            }

            // check required fields
            if (f.required && f.value == null) {
                MessageDialog.openError(getShell(), "Error", "Required field '" + f.label + "' must be filled!");
                return false;
            }

        }
        return true;
    }

    /**
     * The dialog closes only when every required field is filled; otherwise it stays open after
     * the error message.
     */
    protected void okPressed() {
        if (readValues()) {
            ok = true;
            super.okPressed();
        }
    }

    /**
     * True only after a successful OK; a cancelled dialog keeps false and its fields keep their
     * initial values.
     */
    public boolean isOK() {
        return ok;
    }

    /**
     * Returns null both for an unknown name and for a field left empty.
     */
    public String getFieldValue(String fieldName) {
        Field f = (Field) fields.get(fieldName);
        if (f != null) {
            return f.value;
        }
        return null;
    }

    public void widgetDefaultSelected(SelectionEvent event) {
    }

    public void widgetSelected(SelectionEvent event) {
        if (event.widget instanceof Button) {
            if (event.widget.getData() != null && event.widget.getData().equals(ACTION_SELECT_FILE)) {
                doSelectFile((String) event.widget.getData("FieldName"));
            }
        }
    }

    /**
     * Offers XSD files first, with all files as the second filter; cancelling the chooser returns
     * null and leaves the text unchanged.
     */
    private void doSelectFile(String fieldName) {
        Field field = (Field) fields.get(fieldName);

        FileDialog fd = new FileDialog(getShell(), SWT.OPEN);
        fd.setFilterExtensions(new String[] { "*.xsd", "*.*" });

        String fileName = fd.open();

        if (fileName != null) {
            ((Text) field.widget).setText(fileName);
        }
    }
}
