package de.galdenia.prod.sunbow.cocoon.editors.contentprovider;

import java.util.ArrayList;

import org.dom4j.Element;

/**
 * Tree content and labels of the pool editor for cocoon.xconf: the components named in the list
 * stored by PoolableEditorPreferencePageXconf are marked poolable.
 */
public class ContentProviderXconf extends ContentProviderXmap {

	private ArrayList poolable = readCategories("poolable-xconf-categories");

	public String getText(Object element) {
		if (poolable.contains(((Element) element).getName()))
			return super.getText(element) + " [poolable]";
		return super.getText(element);
	}
}
