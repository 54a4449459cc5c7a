/*
 * Builds one dialog field per attribute of an AttributeFormDescription, using the attribute name
 * as key and label along with its current value, type and choices. When OK is pressed and the form
 * passes isOK, each field's value goes back through description.setValue, which marks the
 * description dirty when a value changed. File paths inside the project are stored relative to it
 * with forward slashes.
 */
package de.galdenia.prod.sunbow.cocoon.treeeditor;

import de.galdenia.prod.sunbow.core.swtextension.DialogExt;
import de.galdenia.prod.sunbow.core.swtextension.Field;

import java.io.File;

import org.eclipse.swt.widgets.Shell;

/**
 * The dialog that edits the attributes of an element: a field per attribute, the choices where
 * there are some, and a file choice for file attributes, stored relative to the project.
 */
public class AttributeForm extends DialogExt
{
    /**
     * Becomes true only when OK was pressed and isOK accepted the input; callers check it before
     * saving the description.
     */
    public boolean valid = false;
    private AttributeFormDescription description = null;
    private String projectLocation = null;

    public AttributeForm (Shell shell,AttributeFormDescription description,String projectLocation)
    {
        super (shell,"Edit attributes");
        this.description = description;
        this.projectLocation = projectLocation;
        for (int i=0;i<description.attributes.size();i++)
        {
            AttributeFormDescription.Attribute att = (AttributeFormDescription.Attribute) description.attributes.get(i);
            addField (att.name,att.name,att.type,false,att.value,att.items);
        }
    }

    protected void okPressed ()
    {
        super.okPressed();
        valid = isOK();
        if (valid)
        {
            for (int i=0;i<description.attributes.size();i++)
            {
                AttributeFormDescription.Attribute att = (AttributeFormDescription.Attribute) description.attributes.get(i);
                String value = getFieldValue (att.name);
                // The separator in the prefix check keeps a sibling folder such as /work/projX
                // from matching /work/proj. For example, /work/proj/xsl/a.xsl becomes xsl/a.xsl,
                // and a file outside the project keeps its absolute path.
                if (att.type==Field.FILE_SELECTION_TYPE && value!=null && value.startsWith (projectLocation + File.separator))
                    value = value.substring (projectLocation.length()+1).replace (File.separatorChar,'/');
                description.setValue (att.name,value);
            }
        }
    }
}
