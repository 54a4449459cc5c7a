/*
 * Shows dom4j sitemap elements in the DebugView tree as an icon plus a one-line label. The two
 * icons are made once in the constructor from the Cocoon plugin's files and released in dispose().
 * getImage marks elements that carry a debugger attribute. getText lists the element's name,
 * trimmed text and non-debugger attributes. Listener methods do nothing and isLabelProperty is
 * always false, so labels are never refreshed for a property change.
 */
package de.galdenia.prod.sunbow.cocoon.debug;

import de.galdenia.prod.sunbow.cocoon.CocoonPlugin;
import de.galdenia.prod.sunbow.core.PluginBase;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Image;

/**
 * Label provider to be used by the DebugView
 */
public class SitemapLabelProvider implements ILabelProvider {
    private Image imageProcessed = null;
    private Image imageElement = null;

    /**
     * Each instance owns two SWT images, so dispose() must run when the viewer is done with it.
     */
    public SitemapLabelProvider() {
        this.imageProcessed = PluginBase.createImageDescriptor(CocoonPlugin.getPlugin(), "icons/processedstatement.gif").createImage();
        this.imageElement = PluginBase.createImageDescriptor(CocoonPlugin.getPlugin(), "icons/element.gif").createImage();
    }

    private String getAttributes(Element e) {
        String res = "";
        for (int i = 0; i < e.attributeCount(); i++) {
            Attribute a = e.attribute(i);
            // Attributes whose qualified name starts with "sunBowDebugger" are hidden from the
            // label. For example, pattern="*" and sunBowDebuggerMarked="x" give " (pattern='*')".
            if (!a.getQualifiedName().startsWith("sunBowDebugger")) {
                if (res.length() > 0)
                    res += ", ";
                res += a.getQualifiedName() + "='" + a.getValue() + "'";
            }
        }
        // The parentheses are added even when every attribute was skipped, which gives " ()".
        res = " (" + res + ")";
        return res;
    }

    public Image getImage(Object element) {
        // The viewer's input must be dom4j Elements; any other object throws ClassCastException.
        Element e = (Element) element;
        if (e.attribute("sunBowDebuggerMarked") != null) {
            return imageProcessed;
        } else {
            return imageElement;
        }
    }

    public String getText(Object element) {
        Element e = (Element) element;
        // dom4j getName gives the local name, so <map:match pattern="*">  is shown as "match
        // (pattern='*')".
        String s = e.getName();
        if (e.getTextTrim().length() > 0)
            s += ": " + e.getTextTrim();
        if (e.attributeCount() > 0)
            s += getAttributes(e);
        return s;
    }

    public void addListener(ILabelProviderListener listener) {
    }

    /**
     * Both images are released together when the processed image still needs freeing.
     */
    public void dispose() {
        if (imageProcessed != null && !imageProcessed.isDisposed()) {
            imageProcessed.dispose();
            imageElement.dispose();
        }
    }

    public boolean isLabelProperty(Object element, String property) {
        return false;
    }

    public void removeListener(ILabelProviderListener listener) {
    }
}
