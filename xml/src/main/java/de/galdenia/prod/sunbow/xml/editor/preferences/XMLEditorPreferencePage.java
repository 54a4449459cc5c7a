/*
 * Holds the preference page for the XML editor. It covers auto-inserted closing tags, formatting
 * options (new lines between attributes, maximum line length, indent spaces) and schema
 * associations edited in a ContentAssistAssociationsWidget. The controls are filled from the
 * plugin's preference store when the page is built, or from the store's defaults on Restore
 * Defaults. They are written back only on OK. The number fields are parsed leniently, so text that
 * does not parse is stored as 0.
 */
package de.galdenia.prod.sunbow.xml.editor.preferences;

import de.galdenia.prod.sunbow.xml.XMLPlugin;

import java.io.IOException;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class XMLEditorPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
    private ContentAssistAssociationsWidget grpAssociations = null;
    private Button chkClosingTags = null;
    private Button chkFormat_NewLine = null;
    private Text txtFormat_Length = null;
    private Text txtFormat_Spaces = null;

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
        // Adds 15 pixels between the top-level sections.
        gl.verticalSpacing += 15;
        contents.setLayout(gl);

        chkClosingTags = new Button(contents, SWT.CHECK);
        chkClosingTags.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        chkClosingTags.setText("I&nsert closing tags");

        createFormatGroup(contents);

        grpAssociations = new ContentAssistAssociationsWidget(contents, SWT.NONE, true);
        grpAssociations.setLayoutData(new GridData(GridData.FILL_BOTH));

        // initValues writes into every control, so it must run after they have all been created.
        initValues(false);
        return contents;
    }

    private void createFormatGroup(Composite parent) {
        Group grp = new Group(parent, SWT.NONE);
        grp.setText("Format XML");
        grp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Two columns hold a label and its text field, and the new-line checkbox spans both.
        grp.setLayout(new GridLayout(2, false));

        chkFormat_NewLine = new Button(grp, SWT.CHECK);
        chkFormat_NewLine.setText("Insert ne&w lines between attributes");
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        chkFormat_NewLine.setLayoutData(gd);

        Label lblFormat_Length = new Label(grp, SWT.NONE);
        lblFormat_Length.setText("&Maximum line length:");
        txtFormat_Length = new Text(grp, SWT.BORDER);
        txtFormat_Length.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Label lblFormat_Spaces = new Label(grp, SWT.NONE);
        lblFormat_Spaces.setText("Indent &spaces:");
        txtFormat_Spaces = new Text(grp, SWT.BORDER);
        txtFormat_Spaces.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    }

    public void init(IWorkbench workbench) {
    }

    /**
     * PreferencePage.getPreferenceStore uses this override, so every get and set below goes to the
     * plugin's store.
     */
    protected IPreferenceStore doGetPreferenceStore() {
        return XMLPlugin.getPlugin().getPreferenceStore();
    }

    /**
     * Returns true even if storeValues failed and marked the page invalid.
     */
    public boolean performOk() {
        storeValues();
        return true;
    }

    /**
     * With defaults true, the store's default values are shown; otherwise its current values. Any
     * exception marks the page invalid and is logged, and controls filled before the failure keep
     * their new values.
     */
    private void initValues(boolean defaults) {
        try {
            String associations = null;
            if (defaults) {
                associations = getPreferenceStore().getDefaultString(XMLPlugin.PRE_SCHEMA_ASSOCIATIONS);
                chkClosingTags.setSelection(getPreferenceStore().getDefaultBoolean(
                        XMLPlugin.PRE_AUTO_CLOSING_TAGS));
                chkFormat_NewLine.setSelection(getPreferenceStore().getDefaultBoolean(
                        XMLPlugin.PRE_FORMAT_NEW_LINES));
                txtFormat_Length.setText(String.valueOf(getPreferenceStore().getDefaultInt(
                        XMLPlugin.PRE_FORMAT_MAX_LINE_LENGTH)));
                txtFormat_Spaces.setText(String.valueOf(getPreferenceStore().getDefaultInt(
                        XMLPlugin.PRE_FORMAT_INDENT_SPACES)));

            } else {
                associations = getPreferenceStore().getString(XMLPlugin.PRE_SCHEMA_ASSOCIATIONS);
                chkClosingTags
                        .setSelection(getPreferenceStore().getBoolean(XMLPlugin.PRE_AUTO_CLOSING_TAGS));
                chkFormat_NewLine.setSelection(getPreferenceStore().getBoolean(XMLPlugin.PRE_FORMAT_NEW_LINES));
                txtFormat_Length.setText(String.valueOf(getPreferenceStore().getInt(
                        XMLPlugin.PRE_FORMAT_MAX_LINE_LENGTH)));
                txtFormat_Spaces.setText(String.valueOf(getPreferenceStore().getInt(
                        XMLPlugin.PRE_FORMAT_INDENT_SPACES)));
            }
            // The stored string is parsed into SchemaAssociations for the widget, and parse errors
            // are caught below.
            grpAssociations.setContent(new SchemaAssociations(associations));
        } catch (Exception e) {
            setValid(false);
            XMLPlugin.log(e);
        }
    }

    /**
     * The associations are serialized first, so if that throws IOException, none of the values are
     * stored.
     */
    private void storeValues() {
        try {
            String val = grpAssociations.getContent().getString();
            getPreferenceStore().setValue(XMLPlugin.PRE_SCHEMA_ASSOCIATIONS, val);
            getPreferenceStore().setValue(XMLPlugin.PRE_AUTO_CLOSING_TAGS, chkClosingTags.getSelection());
            getPreferenceStore().setValue(XMLPlugin.PRE_FORMAT_INDENT_SPACES,
                    getInt(txtFormat_Spaces.getText()));
            getPreferenceStore().setValue(XMLPlugin.PRE_FORMAT_MAX_LINE_LENGTH,
                    getInt(txtFormat_Length.getText()));
            getPreferenceStore().setValue(XMLPlugin.PRE_FORMAT_NEW_LINES,
                    chkFormat_NewLine.getSelection());
        } catch (IOException e) {
            setValid(false);
            XMLPlugin.log(e);
        }
    }

    /**
     * This only refills the controls; the store keeps its values until OK is pressed.
     */
    protected void performDefaults() {
        super.performDefaults();
        initValues(true);
    }

    /**
     * For example, "12" gives 12, while "" or "abc" makes Integer.parseInt throw a
     * NumberFormatException, which gives 0. There is no range check, so "-3" is stored as -3.
     */
    private int getInt(String str) {
        try {
            return Integer.parseInt(str);
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
