/*
 * Extends the category tree so that stored fragments appear as well. Under each node it lists the
 * categories first and then the fragments, and it adds a third icon for fragment entries. That
 * icon is created and disposed alongside the inherited ones.
 */
package de.galdenia.prod.sunbow.cocoon.treeeditor.fragments;

import de.galdenia.prod.sunbow.cocoon.CocoonPlugin;
import de.galdenia.prod.sunbow.core.PluginBase;

import java.util.ArrayList;

import org.dom4j.Element;
import org.eclipse.swt.graphics.Image;

public class FragmentsContentProvider extends CategoriesContentProvider {
  private Image fragmentIcon = null;

  public FragmentsContentProvider(Fragments fragments) {
    super(fragments);
    fragmentIcon = PluginBase.createImageDescriptor(CocoonPlugin.getPlugin(), "icons/fragment.gif").createImage();
  }

  public void dispose() {
    super.dispose();
    fragmentIcon.dispose();
  }

  public Object[] getChildren(Object item) {
    // Categories always come before fragments, whatever their order in the document.
    ArrayList res = new ArrayList(((Element) item).elements("category"));
    res.addAll(((Element) item).elements("fragment"));
    return res.toArray();
  }

  public Image getImage(Object item) {
    // Only fragment entries get the fragment icon; the root and categories keep the icons of the
    // superclass.
    if (((Element) item).getName().equals("fragment"))
      return fragmentIcon;
    else
      return super.getImage(item);
  }

}
