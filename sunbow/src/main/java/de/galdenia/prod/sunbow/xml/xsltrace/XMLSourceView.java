package de.galdenia.prod.sunbow.xml.xsltrace;

import org.apache.xml.dtm.ref.DTMNodeProxy;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.part.ViewPart;

/**
 * Im Wesentlichen eine Tree-View, die das XML Quell-
 * dokument zeigt.
 * 
 */
public class XMLSourceView extends ViewPart {
	/**
	 * Tree-Viewer des XML Quelldokuments
	 */
	TreeViewer view = null;
	
	/**
	 * TreeViewer initialisieren
	 */
	public void createPartControl(Composite parent) {
		parent.setLayout(new FillLayout());
		view = new TreeViewer(parent, SWT.SINGLE);
	}

	/**
	 * Fokus auf den Tree setzen
	 * 
	 */
	public void setFocus() {
		view.getControl().setFocus();
	}

	public void setContentProvider(DOMTreeContent content) {
		view.setContentProvider(content);
		view.setLabelProvider(content);
		view.setInput(content.getDocument());
		view.getTree().setRedraw(false);
		view.expandAll();
		TreeItem[] items = view.getTree().getItems();
		if (items.length > 0) {
			view.getTree().showItem(items[0]);
		}
		view.getTree().setRedraw(true);
	}

	/**
	 * Alles Deselektieren
	 * 
	 */	
	public void deselectAll() {
		view.getTree().deselectAll();
	}
	
	
	/**
	 * Selektierten Knoten in der View waehlen
	 * 
	 * @param node der selektierte Knoten
	 */
	public void setSelection(DTMNodeProxy node) {
		TreeItem[] items = view.getTree().getItems();
		
		if (items.length > 0) {
			TreeItem it = null;
			for (int i = 0; i < items.length && it == null; i++) { 
				DTMNodeProxy root = (DTMNodeProxy)items[i].getData(); 
				if ( root.sameNodeAs(node) ) {
					it = items[i];
				} else { // Suche in den Childs
					it = findNode(node, items[i]);
				}
			}
			if ( it != null ) {
				TreeItem[] sel = {it};
				view.getTree().setSelection(sel);
			} else {
				view.getTree().deselectAll();
			}
		}
	}

	/**
	 * Knoten im Quelldokument suchen
	 * 
	 * @param node Suche nach diesem Dom-Knoten
	 * @param treeItem den Knoten und deren Childs
	 */
	private TreeItem findNode(DTMNodeProxy node, TreeItem treeItem) {
		TreeItem[] childs = treeItem.getItems();
		
		for (int i = 0; i < childs.length; i++) {
			if (node.sameNodeAs((DTMNodeProxy)childs[i].getData())) {
				return childs[i];
			} else {
				TreeItem it = findNode(node, childs[i]);
				if ( it != null ) return it;
			}
		}
		return null;
	}
	
	/**
	 * Einfaches Initialisieren
	 * 
	 * @param fileName Name der XML Source
	 */
	public void init(String fileName) {		
		setTitle("XML Source-View: " + fileName);
		deselectAll();
		if ( view.getContentProvider() != null ) {
			view.setInput(null);
		}
	}
}
