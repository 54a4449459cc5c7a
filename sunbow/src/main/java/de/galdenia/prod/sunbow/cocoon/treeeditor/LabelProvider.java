/*
 * Supplies the tree editor's labels for dom4j elements: every node shares one element icon, and
 * its text joins the element name, any trimmed text content and its attributes.
 */
package de.galdenia.prod.sunbow.cocoon.treeeditor;

import de.galdenia.prod.sunbow.cocoon.CocoonPlugin;
import de.galdenia.prod.sunbow.core.PluginBase;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Image;

public class LabelProvider implements ILabelProvider {
	
	/**
	 * Created once in the constructor and owned here; dispose releases it.
	 */
	private Image image = null;
	
	public LabelProvider() {
		image = PluginBase.createImageDescriptor(CocoonPlugin.getPlugin(),
            "icons/element.gif").createImage();
	}
	
	/**
	 * Builds the attribute suffix; for example, attributes type='xslt' and src='a.xsl' give "
	 * (type='xslt', src='a.xsl')", because the separator is added only before the second and later
	 * pairs.
	 */
	private String getAttributes(Element e) {
		String res = "";
		for (int i = 0; i < e.attributeCount(); i++) {
			Attribute a = e.attribute(i);
			if (res.length() > 0)
				res += ", ";
			res += a.getQualifiedName() + "=" + "'" + a.getValue() + "'";
		}
		res = " (" + res + ")";
		return res; 
	}
	
	public void addListener(ILabelProviderListener listener) {
	}

	public void dispose() {
		if (image != null)
			image.dispose();
	}

	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	public void removeListener(ILabelProviderListener listener) {
	}
	
	public Image getImage(Object element) {
		return image;
	}

	public String getText(Object element) {
		// The cast means the viewer may supply only dom4j Element nodes.
		Element e = (Element)element;
        String s = e.getName();
        if (e.getTextTrim().length() > 0)
        	s += ": " + e.getTextTrim();
        if (e.attributeCount() > 0)
        	s += getAttributes(e);
		return s;
	}

}
