/*
 * Eclipse view that shows Content as a single-selection tree of base URLs, their requests and the
 * requests' parameters. Content acts as both content provider and label provider. Add actions open
 * a dialog, insert the new node into Content, refresh the tree and select that node. Edit dialogs
 * change the selected object in place. enable() switches the actions on and off according to the
 * type of the selected node. Double-click or Enter, Delete and F2 trigger the same operations as
 * the actions, and the tree is saved when the view is disposed.
 */
package de.galdenia.prod.sunbow.webapp.httptest;

import de.galdenia.prod.sunbow.core.PluginBase;
import de.galdenia.prod.sunbow.core.swtextension.DialogExt;
import de.galdenia.prod.sunbow.webapp.WebAppPlugin;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.part.ViewPart;

public class UrlView extends ViewPart
	implements SelectionListener, KeyListener {

	private TreeViewer view = null;
	private Content content = null;
	private Action addBaseAction = null;
	private Action addRequestAction = null;
	private Action addParameterAction = null;
	private Action editAction = null;
	private Action removeAction = null;
	private Action performAction = null;

	public UrlView() {
		// Created here so it exists before createPartControl sets it as the viewer input.
		content = new Content();
	}

	final void performRequest() {
		Object sel = getSelection();
		// Performing is only possible on a Request or a BaseURL.
		if (sel != null && ((sel instanceof Request) || (sel instanceof BaseURL))) {
			// The request runs synchronously on the UI thread, so the wait cursor stays up until
			// it returns.
			Cursor curs = new Cursor(view.getControl().getDisplay(), SWT.CURSOR_WAIT);
			view.getControl().setCursor(curs);
			if (sel instanceof Request)
				((Request)sel).perform();
			else
				((BaseURL)sel).perform(view.getControl(), curs);
			// Clears the cursor before disposing it, so the control never holds a disposed cursor.
			view.getControl().setCursor(null);
			curs.dispose();
		}
	}

	final void remove() {
		// The selection changes after removal, so the whole tree is refreshed and the actions are
		// recomputed.
		content.remove(getSelection());
		view.refresh();
		enable();
	}

	final void edit() {
		Object sel = getSelection();
		if (sel != null) {
			DialogExt dlg = null;
			// Each dialog writes its changes into sel on OK, so only that node needs refreshing.
			if (sel instanceof BaseURL)
				dlg = new BaseDialog(getSite().getShell(), (BaseURL)sel);
			else
			if (sel instanceof Request)
				dlg = new RequestDialog(getSite().getShell(), (Request)sel);
			else
			if (sel instanceof RequestParam)
				dlg = new ParameterDialog(getSite().getShell(), (RequestParam)sel);
			if (dlg != null) {
				dlg.open();
				if (dlg.isOK())
					view.refresh(sel);
			}
		}
	}

	/**
	 * Starts from all disabled and then enables by type. A BaseURL allows adding a request and
	 * performing; a Request allows adding a parameter and performing; a RequestParam allows only
	 * edit and remove. addBaseAction is never disabled.
	 */
	private void enable() {
		addRequestAction.setEnabled(false);
		addParameterAction.setEnabled(false);
		editAction.setEnabled(false);
		removeAction.setEnabled(false);
		performAction.setEnabled(false);
		Object sel = getSelection();
		if (sel != null) {
			editAction.setEnabled(true);
			removeAction.setEnabled(true);
			if (sel instanceof BaseURL) {
				addRequestAction.setEnabled(true);
				performAction.setEnabled(true);
			} else
			if (sel instanceof Request) {
				addParameterAction.setEnabled(true);
				performAction.setEnabled(true);
			}
		}
	}

	/**
	 * An empty selection gives null, and the SINGLE tree style keeps at most one element selected.
	 */
	private Object getSelection() {
		ISelection sel = view.getSelection();
		if ((sel instanceof IStructuredSelection))
			return ((IStructuredSelection)sel).getFirstElement();
		else
			return null;
	}

	public void createPartControl(Composite parent) {
		parent.setLayout(new FillLayout());
		view = new TreeViewer(parent, SWT.SINGLE);
		view.getTree().addSelectionListener(this);
		view.getTree().addKeyListener(this);
		view.setContentProvider(content);
		view.setLabelProvider(content);
		// The content provider must be set before setInput, which asks it for the roots.
		view.setInput(content);
		view.expandAll();
		addBaseAction = new Action("Add Base URL...") {
			public void run () {
				addBase();
			}
		};
		addBaseAction.setImageDescriptor(PluginBase.createImageDescriptor(WebAppPlugin.getPlugin(), "icons/baseurl-item.gif"));
		addRequestAction = new Action("Add Request...") {
			public void run () {
				addRequest();
			}
		};
		addRequestAction.setImageDescriptor(PluginBase.createImageDescriptor(WebAppPlugin.getPlugin(), "icons/request-item.gif"));
		addParameterAction = new Action("Add Parameter...") {
			public void run () {
				addParameter();
			}
		};
		addParameterAction.setImageDescriptor(PluginBase.createImageDescriptor(WebAppPlugin.getPlugin(), "icons/requestparam-item.gif"));
		editAction = new Action("Edit...") {
			public void run () {
				edit();
			}
		};
		editAction.setImageDescriptor(PluginBase.createImageDescriptor(WebAppPlugin.getPlugin(), "icons/editelement.gif"));
		editAction.setToolTipText("Edit Item");
		removeAction = new Action("Remove") {
			public void run () {
				remove();
			}
		};
		removeAction.setImageDescriptor(PluginBase.createImageDescriptor(WebAppPlugin.getPlugin(), "icons/delete.gif"));
		removeAction.setToolTipText("Remove Item");
		performAction = new Action("Perform Request") {
			public void run () {
				performRequest();
			}
		};
		performAction.setImageDescriptor(PluginBase.createImageDescriptor(WebAppPlugin.getPlugin(), "icons/perform.gif"));
		performAction.setToolTipText("Perform Request");
		MenuManager menuMgr = new MenuManager();
		// The menu is cleared and rebuilt by fillContextMenu each time it opens.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				fillContextMenu(manager);
			}


		});
		Menu menu = menuMgr.createContextMenu(view.getControl());
		view.getControl().setMenu(menu);
		// Registration lets other plugins contribute items at the "additions" group marker.
		getSite().registerContextMenu(menuMgr, view);
		IToolBarManager tbMgr = getViewSite().getActionBars().getToolBarManager();
		tbMgr.add(editAction);
		tbMgr.add(removeAction);
		tbMgr.add(performAction);
		// Runs last because it uses every action field created above.
		enable();
	}

	private void fillContextMenu(IMenuManager manager) {
		manager.add(new GroupMarker("additions"));
		manager.add(addBaseAction);
		manager.add(addRequestAction);
		manager.add(addParameterAction);
		manager.add(new Separator());
		manager.add(editAction);
		manager.add(removeAction);
		manager.add(new Separator());
		manager.add(performAction);
	}

	public void addBase() {
		BaseDialog dlg = new BaseDialog(getSite().getShell());
		dlg.open();
		if (dlg.isOK()) {
			BaseURL base = new BaseURL(dlg.getFieldValue("URL"));
			content.addBase(base);
			view.refresh();
			view.setSelection(new StructuredSelection(base));
			enable();
		}
	}

	public void addRequest() {
		// enable() allows this action only when a BaseURL is selected, so the cast holds.
		BaseURL base = (BaseURL)getSelection();
		RequestDialog dlg = new RequestDialog(getSite().getShell(), base.getURL());
		dlg.open();
		if (dlg.isOK()) {
			Request req = new Request(base, dlg.getFieldValue("URL"), Boolean.valueOf(dlg.getFieldValue("openBrowser")).booleanValue());
			content.addRequest(base, req);
			view.refresh(base);
			view.setExpandedState(base, true);
			view.setSelection(new StructuredSelection(req));
			enable();
		}
	}

	public void addParameter() {
		ParameterDialog dlg = new ParameterDialog(getSite().getShell());
		dlg.open();
		if (dlg.isOK()) {
			// The selection is read after the dialog closes; enable() ensures it is a Request.
			Request req = (Request)getSelection();
			RequestParam param = new RequestParam(req, dlg.getFieldValue("Name"), dlg.getFieldValue("Value"));
			content.addParameter(req, param);
			view.refresh(getSelection());
			view.setExpandedState(req, true);
			view.setSelection(new StructuredSelection(param));
			enable();
		}
	}

	public void setFocus() {
		view.getControl().setFocus();
	}

	/**
	 * Content is persisted here when the view closes.
	 */
	public void dispose() {
		super.dispose();
		content.saveState();
	}

	/**
	 * A default selection, such as a double-click or Enter, opens the edit dialog.
	 */
	public void widgetDefaultSelected(SelectionEvent event) {
		edit();
	}

	public void widgetSelected(SelectionEvent event) {
		enable();
	}

	// Delete removes the selected item, F2 edits it
	public void keyPressed(KeyEvent event) {
		if (event.character == SWT.DEL)
			remove();
		else
		if (event.keyCode == SWT.F2)
			edit();
	}

	/**
	 * Required by KeyListener; releases need no handling.
	 */
	public void keyReleased(KeyEvent keyevent) {
	}
}
