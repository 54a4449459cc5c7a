/*
 * Holds one form entry for DialogExt: its key, label text, input kind, whether it must be filled,
 * the widget built for it, its value and optional drop-down choices. The dialog sets widget while
 * building the form and overwrites value when OK is pressed, so value starts as the preset and
 * ends as the user's entry.
 */
package de.galdenia.prod.sunbow.core.swtextension;

import org.eclipse.swt.widgets.Widget;

public class Field {
    protected String name = null;
    protected String label = null;
    /**
     * Must match one of the type constants below for a widget to be built.
     */
    protected int type = -1;
    protected boolean required = false;
    protected Widget widget = null;
    /**
     * Preset before the dialog opens; null or a trimmed non-empty string after OK.
     */
    protected String value = null;
    protected String[] items = null;

    public static final int TEXT_TYPE = 1;
    public static final int BOOLEAN_TYPE = 2;
    public static final int DROP_DOWN_LIST_TYPE = 3;
    public static final int FILE_SELECTION_TYPE = 4;

    public Field(String name, String label, int type, boolean required, String value, String[] items) {
        this.name = name;
        this.label = label;
        this.type = type;
        this.required = required;
        this.value = value;
        this.items = items;
    }
}
