/*
 * Lets the user edit the schema associations stored as a persistent property on the selected file.
 * The widget is filled from that property when the page is built, and its content is written back
 * to the same property key when OK is pressed.
 */
package de.galdenia.prod.sunbow.xml.editor.preferences;

import de.galdenia.prod.sunbow.xml.XMLPlugin;

import org.eclipse.core.resources.IFile;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * 
 * The property - local setup page for the selected file
 */
public class XMLEditorPropertyPage extends PropertyPage {

    private ContentAssistAssociationsWidget grpAssociations = null;

    public XMLEditorPropertyPage() {

        super();
        // Without Default and Apply buttons, the property is only written through performOk.
        noDefaultAndApplyButton();
    }

    protected Control createContents(Composite parent) {

        grpAssociations = new ContentAssistAssociationsWidget(parent,
                SWT.NONE, false);
        // The widget must be created first, because initValues writes its loaded content straight
        // into grpAssociations.
        initValues();
        return grpAssociations;
    }

    private void initValues() {

        try {

            String val = ((IFile) getElement()).getPersistentProperty(XMLPlugin
                    .getQualifiedName(XMLPlugin.PRE_SCHEMA_ASSOCIATIONS,
                            "file"));
            if (val != null) {

                grpAssociations.setContent(new SchemaAssociations(val));
            } else {

                // The file has no stored associations yet, so the page starts from an empty
                // schemas document.
                grpAssociations.setContent(new SchemaAssociations(
                        "<schemas/>"));
            }
        } catch (Exception e) {

            // Any failure here, including a cast or read error, is logged and the widget is given
            // null content.
            XMLPlugin.log(e);
            grpAssociations.setContent(null);
        }
    }

    public boolean performOk() {

        try {

            ((IFile) getElement()).setPersistentProperty(XMLPlugin
                    .getQualifiedName(XMLPlugin.PRE_SCHEMA_ASSOCIATIONS,
                            "file"), grpAssociations.getContent()
                    .getString());
            return super.performOk();
        } catch (Exception e) {

            XMLPlugin.log(e);
            // Returning false tells the dialog that OK failed, so the dialog is not closed.
            return false;
        }
    }

}
