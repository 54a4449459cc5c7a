/*
 * Accepts drops of the editor's current drag-and-drop element onto XML elements in a JFace viewer.
 * While the pointer moves, validateDrop shows a status-line description of the pending action and
 * asks the XMLContentProvider whether the element may go at that spot. On drop, performDrop has
 * the provider insert it, and the editor then refreshes and selects the result. The dragged
 * element is taken from the editor, not from the transfer data, so the editor must hold it before
 * any drop arrives.
 */
package de.galdenia.prod.sunbow.cocoon.treeeditor.dnd;

import de.galdenia.prod.sunbow.cocoon.treeeditor.TreeEditor;
import de.galdenia.prod.sunbow.cocoon.treeeditor.XMLContentProvider;
import de.galdenia.prod.sunbow.core.PluginBase;

import org.dom4j.Element;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TransferData;

public class ElementDropAdapter extends ViewerDropAdapter {
    private TreeEditor editor = null;

    private XMLContentProvider content = null;

    public ElementDropAdapter(Viewer cv, TreeEditor editor, XMLContentProvider content) {
        super(cv);
        this.editor = editor;
        this.content = content;
    }

    /**
     * The data argument is ignored. Only DROP_MOVE passes true as the move flag, so copies and
     * other operations pass false. A null result from dropElement means nothing was inserted, so
     * the drop reports failure and leaves the viewer as it is.
     */
    public boolean performDrop(Object data) {
        Element newElem = content.dropElement(editor.getDragAndDropElement(), (Element) getCurrentTarget(),
                translateCurrentPosition(), getCurrentOperation() == DND.DROP_MOVE);
        if (newElem != null) {
            editor.refreshAndSelect(newElem, true);
            return true;
        } else
            return false;
    }

    public boolean validateDrop(Object target, int operation, TransferData tdata) {
        // Targets that are not dom4j Elements, null included, are rejected without touching the
        // status line.
        if ((target != null) && (target instanceof Element)) {
            PluginBase.setStatusLineMessage(getActionString((Element) target));
            return content.isElementAllowed(editor.getDragAndDropElement(), (Element) target, translateCurrentPosition());
        } else
            return false;
    }

    /**
     * Builds a message such as move 'match' before 'generate'. An operation other than copy or
     * move adds no verb. A location other than before, after or on adds nothing between the names,
     * giving 'match''generate'.
     */
    private String getActionString(Element target) {
        String res = new String();
        switch (getCurrentOperation()) {
            case DND.DROP_COPY:
                res += "copy ";
                break;
            case DND.DROP_MOVE:
                res += "move ";
                break;
            default:
                break;
        }
        res += "'" + editor.getDragAndDropElement().getName() + "'";
        switch (getCurrentLocation()) {
            case ViewerDropAdapter.LOCATION_BEFORE:
                res += " before ";
                break;
            case ViewerDropAdapter.LOCATION_AFTER:
                res += " after ";
                break;
            case ViewerDropAdapter.LOCATION_ON:
                res += " as child of ";
                break;
        }
        res += "'" + target.getName() + "'";
        return res;
    }

    /**
     * Maps the viewer's drop location to the content provider's position codes. LOCATION_NONE and
     * any other value fall back to POS_CHILD.
     */
    private int translateCurrentPosition() {
        switch (getCurrentLocation()) {
            case ViewerDropAdapter.LOCATION_AFTER:
                return XMLContentProvider.POS_AFTER;
            case ViewerDropAdapter.LOCATION_BEFORE:
                return XMLContentProvider.POS_BEFORE;
            case ViewerDropAdapter.LOCATION_ON:
                return XMLContentProvider.POS_CHILD;
        }
        return XMLContentProvider.POS_CHILD;
    }

}
