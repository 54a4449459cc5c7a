/*
 * Serves as both the tree content provider and the label provider over the categories of a
 * Fragments document. The single top-level item is the document root, labelled "Categories" with
 * its own icon. Below it only category elements are shown, each labelled by its name attribute.
 * The two images are created in the constructor and released in dispose.
 */
package de.galdenia.prod.sunbow.cocoon.treeeditor.fragments;

import de.galdenia.prod.sunbow.cocoon.CocoonPlugin;
import de.galdenia.prod.sunbow.core.PluginBase;

import org.dom4j.Element;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;

public class CategoriesContentProvider implements ITreeContentProvider, ILabelProvider {
    private Fragments fragments = null;

    private Image icon = null;

    private Image categoriesIcon = null;

    public CategoriesContentProvider(Fragments fragments) {
        super();
        this.fragments = fragments;

        icon = PluginBase.createImageDescriptor(CocoonPlugin.getPlugin(), "icons/category.gif").createImage();
        categoriesIcon = PluginBase.createImageDescriptor(CocoonPlugin.getPlugin(), "icons/categories.gif")
                .createImage();
    }

    public Object[] getChildren(Object item) {
        return ((Element) item).elements("category").toArray();
    }

    public Object getParent(Object item) {
        return ((Element) item).getParent();
    }

    public boolean hasChildren(Object item) {
        // Builds the full child array only to test its length, so in a subclass that overrides
        // getChildren it also counts what that subclass adds.
        if (getChildren(item).length > 0)
            return true;
        else
            return false;
    }

    public Image getImage(Object item) {
        // The root is matched by identity, so only the very Element instance the document
        // currently holds gets the root icon and label.
        if (item == fragments.document.getRootElement())
            return categoriesIcon;
        else
            return icon;
    }

    public String getText(Object item) {
        if (item == fragments.document.getRootElement())
            return "Categories";
        else
            return (((Element) item).attributeValue("name"));
    }

    public Object[] getElements(Object item) {
        // The viewer input is ignored, and the root always comes from the fragments document.
        Object[] res = { fragments.document.getRootElement() };
        return res;
    }

    public void dispose() {
        icon.dispose();
        categoriesIcon.dispose();
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }

    public void addListener(ILabelProviderListener listener) {
    }

    public boolean isLabelProperty(Object element, String property) {
        return false;
    }

    public void removeListener(ILabelProviderListener listener) {
    }

}
