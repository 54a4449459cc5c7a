/*
 * Defines one toolbar or menu command of the tree editor, chosen by an ID_ constant. The
 * constructor gives the command its text and tooltip, plus an icon for the first five IDs. run
 * later sends the command to the editor part set through setEditorPart. The same id therefore
 * fixes both how the action looks and which TreeEditor method it calls.
 */
package de.galdenia.prod.sunbow.cocoon.treeeditor;

import de.galdenia.prod.sunbow.cocoon.CocoonPlugin;
import de.galdenia.prod.sunbow.core.PluginBase;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IEditorPart;

public class TreeAction extends Action {

	/**
	 * TreeActionContributor.enable also uses these IDs to pick an action.
	 */
	public static final int ID_ADD = 1;
	public static final int ID_DEL = 2;
	public static final int ID_EDIT = 3;
	public static final int ID_EXPAND = 4;
	public static final int ID_COLLAPSE = 5;
	public static final int ID_STORE_FRAGMENT = 6;
	public static final int ID_INSERT_FRAGMENT = 7;
	public static final int ID_OPEN_FILE = 8;
	
	/**
	 * An id with no matching case leaves the action without text and makes run do nothing.
	 */
	private int id = -1;
	/**
	 * Set by the contributor whenever the active editor changes; null until then.
	 */
	private IEditorPart editorPart = null;

	public TreeAction(int id) {
		this.id = id;
		switch (id) {
			case ID_ADD:
				setText("Add Element");
				setToolTipText("Add new xml element");
				setImageDescriptor(PluginBase.createImageDescriptor(CocoonPlugin.getPlugin(), 
                                "icons/addelement.gif"));
				break;
			case ID_DEL:
				setText("Delete Element");
				setToolTipText("Delete xml element");
                setImageDescriptor(PluginBase.createImageDescriptor(CocoonPlugin.getPlugin(), 
                                "icons/delelement.gif"));
				break;
			case ID_EDIT:
				setText("Edit Element");
				setToolTipText("Edit xml element");
                setImageDescriptor(PluginBase.createImageDescriptor(CocoonPlugin.getPlugin(), 
                                "icons/editelement.gif"));
				break;
			case ID_EXPAND:
				setText("Expand Children");
				setToolTipText("Expand all children");
                setImageDescriptor(PluginBase.createImageDescriptor(CocoonPlugin.getPlugin(), 
                                "icons/expand.gif"));
				break;
			case ID_COLLAPSE:
				setText("Collapse Children");
				setToolTipText("Collapse all children");
                setImageDescriptor(PluginBase.createImageDescriptor(CocoonPlugin.getPlugin(), 
                                "icons/collapse.gif"));
				break;
			case ID_STORE_FRAGMENT:
				setText("Store Fragment...");
				setToolTipText("Store new fragment template");
				break;
			case ID_INSERT_FRAGMENT:
				setText("Insert Fragment...");
				setToolTipText("Insert fragment to sitemap");
				break;
			case ID_OPEN_FILE:
				// The ampersand marks O as the menu mnemonic.
				setText("&Open file in editor");
				setToolTipText("Open source file in the editor");
				break;
		}
	}
	
	public void setEditorPart(IEditorPart part) {
		editorPart = part;
	}

	public void run() {
		// Commands go only to a TreeEditor; with no editor or any other kind of part, the action
		// does nothing. Expand and collapse share one editor method and are told apart by its
		// boolean argument.
		if (editorPart != null && editorPart instanceof TreeEditor)
			switch (id) {
				case ID_ADD:
					((TreeEditor)editorPart).addElement();
					break;
				case ID_DEL:
					((TreeEditor)editorPart).deleteElement();
					break;
				case ID_EDIT:
					((TreeEditor)editorPart).editElement();
					break;
				case ID_EXPAND:
					((TreeEditor)editorPart).expandElement(true);
					break;
				case ID_COLLAPSE:
					((TreeEditor)editorPart).expandElement(false);
					break;
				case ID_STORE_FRAGMENT:
					((TreeEditor)editorPart).storeFragment();
					break;
				case ID_INSERT_FRAGMENT:
					((TreeEditor)editorPart).insertFragment();
					break;
				case ID_OPEN_FILE:
					((TreeEditor)editorPart).openFile();
					break;
			}
	}

}
