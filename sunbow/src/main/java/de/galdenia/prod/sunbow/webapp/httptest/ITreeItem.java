/*
 * Declares what each HTTP test tree node supplies: children, label, parent, and XML persistence.
 */
package de.galdenia.prod.sunbow.webapp.httptest;

import org.dom4j.Element;

public interface ITreeItem {

	public Object[] getChildren();
	public boolean hasChildren();
	public String getText();
	public Object getParent();
	
	public void saveState( Element parent );
}
