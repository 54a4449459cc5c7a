/*
 * Forwards SWT drag-source events for tree elements to the TreeEditor. The editor decides whether
 * a drag may start, and when the drag ends it is told whether any drop happened, passed as its
 * move flag.
 */
package de.galdenia.prod.sunbow.cocoon.treeeditor.dnd;

import de.galdenia.prod.sunbow.cocoon.treeeditor.TreeEditor;

import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;

public class ElementDragSourceAdapter implements DragSourceListener {
    private TreeEditor editor = null;

    public ElementDragSourceAdapter(TreeEditor editor) {
        super();
        this.editor = editor;
    }

    public void dragStart(DragSourceEvent event) {
        event.doit = editor.dragStart();
    }

    public void dragSetData(DragSourceEvent event) {
        ElementTransfer.getInstance().isSupportedType(event.dataType);
    }

    public void dragFinished(DragSourceEvent event) {
        // Any outcome other than DROP_NONE counts as a move here, a copy included. A cancelled
        // drag yields false.
        boolean move = event.detail != DND.DROP_NONE;

        editor.dragFinished(move);
    }
}
