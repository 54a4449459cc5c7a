/*
 * Adapts a dom4j element tree to a JFace tree viewer, so that each node shown is an Element and
 * its children are its child elements, leaving out text and attributes. The root given to the
 * constructor is the viewer's single top node whatever input object is set, and dispose drops it.
 */
package de.galdenia.prod.sunbow.core.jface;

import org.dom4j.Element;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class DOMTreeContentProvider implements ITreeContentProvider {

    /**
     * Top node shown by the viewer; it becomes null after dispose.
     */
    private Element root = null;

    public DOMTreeContentProvider(Element root) {
        this.root = root;
    }

    public Object[] getChildren(Object element) {
        return ((Element) element).elements().toArray();
    }

    public Object getParent(Object element) {
        return ((Element) element).getParent();
    }

    /**
     * An element with only text content and no child elements counts as a leaf.
     */
    public boolean hasChildren(Object element) {
        if (((Element) element).elements().size() > 0)
            return true;
        else
            return false;
    }

    /**
     * The input value itself is ignored except for its null check; a null input or a disposed
     * provider yields null instead of an empty array.
     */
    public Object[] getElements(Object input) {
        if (root != null && input != null)
            return new Object[] { root };
        return null;
    }

    public void dispose() {
        root = null;
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        // do nothing
    }

}
