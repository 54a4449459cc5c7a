/*
 * Gives the pool editor's tree the document's root element as its only top-level node and labels
 * each element by its name, adding the name attribute and pool-max when present. For example, a
 * generator named file with pool-max 32 reads generator 'file' (pool-max: 32). It also reads the
 * poolable category lists that the preference pages store as serialized DialogSettings.
 */
package de.galdenia.prod.sunbow.cocoon.editors.contentprovider;

import de.galdenia.prod.sunbow.cocoon.CocoonPlugin;
import de.galdenia.prod.sunbow.core.jface.DOMTreeContentProvider;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;

import org.dom4j.Document;
import org.dom4j.Element;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Image;

/**
 * Tree content and labels of the pool editor for sitemaps.
 */
public class ContentProviderXmap extends DOMTreeContentProvider implements ILabelProvider {

	/**
	 * The names of the elements whose children are the poolable components, as stored by
	 * PoolableEditorPreferencePageXmap.
	 */
	public static ArrayList categories = readCategories("poolable-xmap-categories");

	/**
	 * Re-reads the shared static list on every construction, so a newly opened editor sees
	 * categories changed on the preference page since the class was loaded.
	 */
	public ContentProviderXmap() {
		super(null);
		categories = readCategories("poolable-xmap-categories");
	}

	/**
	 * Reads a category list as the preference pages store it.
	 */
	protected static ArrayList readCategories(String key) {
		ArrayList res = new ArrayList();
		try {
			DialogSettings settings = new DialogSettings("categories");
			// The preference value is the XML text of a DialogSettings section, as CocoonPlugin
			// writes its defaults. Loading it and reading the categories array gives names such as
			// generators and transformers.
			settings.load(new StringReader(CocoonPlugin.getPlugin().getPreferenceStore().getString(key)));
			if (settings.getArray("categories") != null)
				res.addAll(Arrays.asList(settings.getArray("categories")));
		} catch (Exception e) {
			// no list stored
		}
		// An unset or unreadable preference yields an empty list instead of an error.
		return res;
	}

	public Object[] getElements(Object input) {
		return new Object[] { ((Document) input).getRootElement() };
	}

	public String getText(Object element) {
		Element e = (Element) element;
		StringBuffer res = new StringBuffer(e.getName());
		if (e.attributeValue("name") != null)
			res.append(" '").append(e.attributeValue("name")).append("'");
		if (e.attributeValue("pool-max") != null)
			res.append(" (pool-max: ").append(e.attributeValue("pool-max")).append(")");
		return res.toString();
	}

	public Image getImage(Object element) {
		return null;
	}

	public void addListener(ILabelProviderListener listener) {
	}

	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	public void removeListener(ILabelProviderListener listener) {
	}
}
