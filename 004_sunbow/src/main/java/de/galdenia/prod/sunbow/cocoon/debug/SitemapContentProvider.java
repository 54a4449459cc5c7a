package de.galdenia.prod.sunbow.cocoon.debug;

import org.dom4j.Element;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Content provider of the DebugView tree: the root element of the sitemap and its child elements.
 */
public class SitemapContentProvider implements ITreeContentProvider {

    public Object[] getElements(Object input) {
        return new Object[] { ((Sitemap) input).root };
    }

    public Object[] getChildren(Object element) {
        return ((Element) element).elements().toArray();
    }

    public Object getParent(Object element) {
        return ((Element) element).getParent();
    }

    public boolean hasChildren(Object element) {
        return ((Element) element).elements().size() > 0;
    }

    public void dispose() {
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }
}
