/*
 * Wires the tree editor's commands into the workbench. It builds one TreeAction per ID, places
 * five of them on the toolbar and all eight in a context menu, and keeps them pointed at the
 * active editor. The workbench shares one contributor among editors of the same type, so
 * setActiveEditor must re-target every action when the editor changes; otherwise run would call
 * the previously active editor. enable and enableAll let the editor switch commands on and off by
 * their TreeAction IDs.
 */
package de.galdenia.prod.sunbow.cocoon.treeeditor;

import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.part.EditorActionBarContributor;

/**
 * Contributor for the actions of the tree editor.
 */
public class TreeActionContributor extends EditorActionBarContributor {

	private TreeAction addAction = null;
	private TreeAction delAction = null;
	private TreeAction editAction = null;
	private TreeAction expandAction = null;
	private TreeAction collapseAction = null;
	private TreeAction storeFragmentAction = null;
	private TreeAction insertFragmentAction = null;
	private TreeAction openFileAction = null;

	/**
	 * The actions are created once here and reused for the contributor's lifetime, so their
	 * enabled state carries over from one editor to the next.
	 */
	public TreeActionContributor() {
		super();
		addAction = new TreeAction(TreeAction.ID_ADD);
		delAction = new TreeAction(TreeAction.ID_DEL);
		editAction = new TreeAction(TreeAction.ID_EDIT);
		expandAction = new TreeAction(TreeAction.ID_EXPAND);
		collapseAction = new TreeAction(TreeAction.ID_COLLAPSE);
		storeFragmentAction = new TreeAction(TreeAction.ID_STORE_FRAGMENT);
		insertFragmentAction = new TreeAction(TreeAction.ID_INSERT_FRAGMENT);
		openFileAction = new TreeAction(TreeAction.ID_OPEN_FILE);
	}
	
	// add commands to toolbar
	public void contributeToToolBar(IToolBarManager toolBarManager) {
		super.contributeToToolBar(toolBarManager);
		// The named separator sets the editor's buttons apart from those added by the superclass.
		toolBarManager.add(new Separator("XMLTreeEditor"));
		toolBarManager.add(addAction);
		toolBarManager.add(delAction);
		toolBarManager.add(editAction);
		toolBarManager.add(expandAction);
		toolBarManager.add(collapseAction);
	}

	/**
	 * Passes the given editor to all actions.
	 */
	public void setActiveEditor(IEditorPart editor) {
		super.setActiveEditor(editor);
		addAction.setEditorPart(editor);
		delAction.setEditorPart(editor);
		editAction.setEditorPart(editor);
		expandAction.setEditorPart(editor);
		collapseAction.setEditorPart(editor);
		storeFragmentAction.setEditorPart(editor);
		insertFragmentAction.setEditorPart(editor);
		openFileAction.setEditorPart(editor);
	}

	// add commands to context menu
	public void fillContextMenu(IMenuManager manager) {
		// Adding the standard "additions" group first places any contributed entries above these
		// commands.
		manager.add(new GroupMarker("additions"));
		manager.add(addAction);
		manager.add(editAction);
		manager.add(expandAction);
		manager.add(collapseAction);
		manager.add(delAction);
		manager.add(new Separator());
		manager.add(storeFragmentAction);
		manager.add(insertFragmentAction);
		manager.add(new Separator());
		manager.add(openFileAction);
	}
	
	/**
	 * An unknown ID changes nothing.
	 */
	public void enable(int actionID, boolean state) {
		switch (actionID) {
			case TreeAction.ID_ADD:
				addAction.setEnabled(state);
				break;
			case TreeAction.ID_DEL:
				delAction.setEnabled(state);
				break;
			case TreeAction.ID_EDIT:
				editAction.setEnabled(state);
				break;
			case TreeAction.ID_EXPAND:
				expandAction.setEnabled(state);
				break;
			case TreeAction.ID_COLLAPSE:
				collapseAction.setEnabled(state);
				break;
			case TreeAction.ID_STORE_FRAGMENT:
				storeFragmentAction.setEnabled(state);
				break;
			case TreeAction.ID_INSERT_FRAGMENT:
				insertFragmentAction.setEnabled(state);
				break;
			case TreeAction.ID_OPEN_FILE:
				openFileAction.setEnabled(state);
				break;
		}
	}

	/**
	 * Covers all eight actions, including the three shown only in the context menu.
	 */
	public void enableAll(boolean state) {
		addAction.setEnabled(state);
		editAction.setEnabled(state);
		delAction.setEnabled(state);
		expandAction.setEnabled(state);
		collapseAction.setEnabled(state);
		storeFragmentAction.setEnabled(state);
		insertFragmentAction.setEnabled(state);
		openFileAction.setEnabled(state);
	} 

	
}
