/*
 * Declares a byte-array SWT transfer type registered under a fixed type name and shared as one
 * static instance. It supplies only the type id and type name that SWT uses to match drag-and-drop
 * data formats.
 */
package de.galdenia.prod.sunbow.cocoon.treeeditor.dnd;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.Transfer;

public class ElementTransfer extends ByteArrayTransfer {
    private static final String TYPENAME = "de.galdenia.prod.sunbow.cocoon.treeeditor.dnd.ElementTransfer"; //$NON-NLS-1$

    /**
     * This is initialized before _instance because it is declared first, so the instance always
     * reports a registered id.
     */
    private static final int TYPEID = Transfer.registerType(TYPENAME);

    private static ElementTransfer _instance = new ElementTransfer();

    /**
     * Returns the singleton.
     */
    public static ElementTransfer getInstance() {
        return _instance;
    }

    protected int[] getTypeIds() {
        return new int[] { TYPEID };
    }

    protected String[] getTypeNames() {
        return new String[] { TYPENAME };
    }

}
