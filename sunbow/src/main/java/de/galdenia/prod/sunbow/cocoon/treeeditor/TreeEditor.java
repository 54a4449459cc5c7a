/*
 * Shows an XML file as a single-selection tree in an Eclipse editor and lets the user add, delete,
 * edit, drag, and store or insert fragments of elements. init creates the content provider only
 * for a file input, and createPartControl then binds that provider and its document to the
 * TreeViewer. Each edit goes through the content provider; on success the editor refreshes or
 * updates the affected node and marks itself dirty, and doSave clears the flag only when writing
 * succeeds. Every selection change recomputes which contributor actions are enabled, and a drag
 * keeps its element in a field from dragStart to dragFinished.
 */
package de.galdenia.prod.sunbow.cocoon.treeeditor;

import org.eclipse.ui.ide.IDE;
import de.galdenia.prod.sunbow.cocoon.CocoonPlugin;
import de.galdenia.prod.sunbow.cocoon.treeeditor.dnd.ElementDragSourceAdapter;
import de.galdenia.prod.sunbow.cocoon.treeeditor.dnd.ElementDropAdapter;
import de.galdenia.prod.sunbow.cocoon.treeeditor.dnd.ElementTransfer;
import de.galdenia.prod.sunbow.cocoon.treeeditor.fragments.StoreDialog;
import de.galdenia.prod.sunbow.core.PluginBase;

import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

/**
 * An editor
 */
public class TreeEditor extends EditorPart implements SelectionListener, KeyListener {

private IEditorSite site = null;
private IEditorInput input = null;
/**
 * Model that owns the dom4j document; the viewer, the drop adapter and all edit methods share this
 * one instance.
 */
private XMLContentProvider content = null;
private TreeViewer view = null;
/**
 * Set by markDirty after any successful change and cleared only by a successful doSave.
 */
private boolean dirty = false;
/**
 * Element being dragged; set by dragStart, cleared by dragFinished, and exposed through
 * getDragAndDropElement.
 */
private Element dragAndDropElement = null;

/**
 * Constructor
 *
 * @see EditorPart#EditorPart()
 */
public TreeEditor ()
{
}

/**
 * Saves the contents of this editor
 *
 * @see IEditorPart#doSave()
 */
public void doSave (IProgressMonitor monitor)
{
    // The flag and the PROP_DIRTY event are only reset when the write succeeded, so after a failed
    // save the editor stays dirty and can be saved again.
    if (content.doSave())
    {
        dirty=false;
        firePropertyChange (PROP_DIRTY);
    }
}

/**
 * Passes the selected element, or null when nothing is selected, to the store dialog; the tree is
 * not changed, so nothing is marked dirty.
 */
public void storeFragment ()
{
    StoreDialog dlg = new StoreDialog(this.getSite().getShell(),getSelectedElement());
    dlg.open();
}

public void insertFragment ()
{
    Element newElem = content.insertFragment(this.getSelectedElement (),
                this.getSite().getShell());
    if (newElem!=null)
    {
         // A full refresh first makes the new node exist in the viewer, so that it can then be
         // expanded one level and selected with reveal.
         view.refresh ();
         expandElement (newElem,true,1);
         this.view.setSelection (new StructuredSelection (newElem),true);
         markDirty();
    }
}

/**
 * Saving under a new name is not supported
 *
 * @see IEditorPart#doSaveAs()
 */
public void doSaveAs ()
{
}

/**
 * Answers whether the file in the editor has been changed
 *
 * @see IEditorPart#isDirty
 */
public boolean isDirty ()
{
    return dirty;
}

/**
 * Answers whether the contents of this editor can be saved to another file
 *
 * @see IEditorPart#isSaveAsAllowed 
 */
public boolean isSaveAsAllowed ()
{
    return false;
}

/**
 * Markers are not supported
 *
 */
public void gotoMarker (IMarker marker)
{
}

/**
 * Initializes this editor with the given editor site and input
 *
 * @see EditorPart#init
 */
public void init (IEditorSite site, IEditorInput input) throws PartInitException
{
    // The EditorPart base class needs the site and input registered; the fields below keep
    // separate copies for this class.
    setSite (site);
    setInput (input);
    try {
        this.site=  site;
        this.input = input;
        // Only a file input gets a content provider, and the editor title becomes the file's name.
        if ( input instanceof IFileEditorInput)
        {
            content = new XMLContentProvider( ((IFileEditorInput) input).getFile() ,
                    CocoonPlugin.getPlugin().getBundle().getEntry("/"));
            setTitle (((IFileEditorInput) input).getFile().getName());
        }
        else
            content=null;
     }
     catch (Exception e)
     {
         // Any failure while reading the file or the schema becomes a PartInitException that
         // carries only the message.
         throw new PartInitException (e.getMessage());
     }
}

/**
 * Creates the SWT controls for this workbench part
 *
 * @see EditorPart#createPartControl
 */
public void createPartControl (Composite parent)
{
    // SWT.SINGLE matches getSelectedElement, which only looks at the first selected element.
    view = new TreeViewer (parent,SWT.SINGLE);
    view.setContentProvider (content);
    view.setLabelProvider (new LabelProvider());
    // Hash lookup lets the viewer find the tree item for a given dom4j element, which
    // refresh(element) and update(element, null) rely on.
    view.setUseHashlookup (true);
    view.setInput (content.getDocument());
    view.getTree().addSelectionListener (this);
    view.getTree().addKeyListener (this);
    // Drag and drop both use ElementTransfer; the drop adapter receives the content provider so it
    // can perform the move or copy.
    view.addDragSupport (DND.DROP_COPY | DND.DROP_MOVE,
                        new Transfer[]{ElementTransfer.getInstance()},
                        new ElementDragSourceAdapter (this));
    view.addDropSupport (DND.DROP_COPY | DND.DROP_MOVE,
                        new Transfer[]{ElementTransfer.getInstance()},
                        new ElementDropAdapter (view,this,content));
    MenuManager menuMgr = new MenuManager();
    // The menu is emptied on every show and rebuilt by fillContextMenu, so its entries follow the
    // current selection.
    menuMgr.setRemoveAllWhenShown(true);
    menuMgr.addMenuListener(new IMenuListener() {
                public void menuAboutToShow(IMenuManager manager) {
                    fillContextMenu(manager);
                }
            });
    Menu menu = menuMgr.createContextMenu(view.getControl());
    view.getControl().setMenu(menu);
    getSite().registerContextMenu(menuMgr, view);
    // Nothing is selected yet, so this call disables all actions.
    enable ();
}

public void fillContextMenu (IMenuManager manager)
{
    // Only a TreeActionContributor supplies entries; with any other contributor the menu stays
    // empty.
    if (getEditorSite().getActionBarContributor() instanceof TreeActionContributor)
    {
        TreeActionContributor contributor = ((TreeActionContributor)
                getEditorSite().getActionBarContributor());
        contributor.fillContextMenu (manager);
    }
}

/**
 * @see IWorkbenchPart#setFocus()
 */
public void setFocus()
{
    view.getControl().setFocus();
}

/**
 * Returns the first selected object cast to Element, or null when the selection is empty.
 */
private Element getSelectedElement ()
{
    if (view.getSelection() instanceof IStructuredSelection)
    {
    	IStructuredSelection sel = (IStructuredSelection) view.getSelection();
        if (sel.getFirstElement() != null)
           return ((Element)sel.getFirstElement());
   }
   return null;
}

public void widgetSelected (org.eclipse.swt.events.SelectionEvent e)
{
    this.enable();
}

/**
 * Double-click or Enter opens the attribute form for the selected element.
 */
public void widgetDefaultSelected (org.eclipse.swt.events.SelectionEvent e)
{
    editElement ();
}

public void keyPressed(org.eclipse.swt.events.KeyEvent e)
{
    // Key commands act on the selection, so they are ignored when nothing is selected.
    if (view.getSelection().isEmpty()) return;
    // Insert adds an element, Delete (matched by character) deletes one, and F2 edits attributes.
    if (e.keyCode == SWT.INSERT)
        addElement();
    else
    if (e.character == SWT.DEL)
        deleteElement();
    else
    if (e.keyCode == SWT.F2)
        editElement();
}

public void keyReleased(org.eclipse.swt.events.KeyEvent e) {}


/**
 * Firing PROP_DIRTY lets the workbench update the save state shown for this editor.
 */
private void markDirty()
{
    dirty=true;
    firePropertyChange(PROP_DIRTY);
}

public void addElement ()
{
    // The provider asks the user for a name and a position; null means the dialog was cancelled or
    // nothing was selected.
    Element newElem = content.addElement(this.getSelectedElement (),
                this.getEditorSite().getShell());
    if (newElem !=null)
    {
        this.refreshAndSelect (newElem,false);
        markDirty ();
    }
}

public void deleteElement()
{
    // The provider refuses the root and asks for confirmation; the whole tree is refreshed because
    // the removed node has no item to update.
    if (content.deleteElement (this.getSelectedElement(),
                this.getEditorSite().getShell()))
    {
        this.view.refresh();
        markDirty();
    }
}

public void editElement ()
{
    Element elem = this.getSelectedElement ();
    if (elem!=null)
    {
        if (content.editElement (elem,this.getEditorSite().getShell()))
        {
            // Only attributes changed, so updating this element's label is enough; afterwards
            // focus returns to the tree.
            view.update (elem,null);
            markDirty();
        }
        this.setFocus();        
    }
}

public void expandElement (boolean expand)
{
    Element elem = this.getSelectedElement ();
    if (elem!=null)
        expandElement (elem,expand,-1);    
}

private void expandElement (Element element,boolean expand,int level)
{
    // Redraw is suspended so that expanding many nodes paints once, and the selection is then
    // scrolled into view.
    view.getTree().setRedraw(false);
    if (expand)
        this.view.expandToLevel (element, level);
    else
        this.view.collapseToLevel (element,level);
    view.getTree().setRedraw(true);
    view.getTree().showSelection();
    
}


private void enable ()
{
     // Edit is enabled only if the schema lists attributes for the element, expand and collapse
     // only if it has any content nodes, and open file only if its src attribute names an existing
     // project member.
     TreeActionContributor actionContrib =  ((TreeActionContributor)
        this.getEditorSite().getActionBarContributor());
    Element elem = getSelectedElement ();
    if (elem==null)
        actionContrib.enableAll (false);
    else
    {
        actionContrib.enable (TreeAction.ID_EDIT,content.hasAttributes (elem));
        actionContrib.enable (TreeAction.ID_EXPAND, elem.nodeCount()>0);
        actionContrib.enable (TreeAction.ID_COLLAPSE, elem.nodeCount()>0);
        actionContrib.enable (TreeAction.ID_ADD,true);
        actionContrib.enable (TreeAction.ID_DEL,true);
        actionContrib.enable (TreeAction.ID_INSERT_FRAGMENT,true);
        actionContrib.enable (TreeAction.ID_STORE_FRAGMENT,true);
        actionContrib.enable (TreeAction.ID_OPEN_FILE, getSrcFile (elem)!=null );
    }
 }

 /**
  * Returning false vetoes the drag when nothing is selected.
  */
 public boolean dragStart ()
 {
    dragAndDropElement = getSelectedElement ();
    if (dragAndDropElement !=null)
        return true;
    else
        return false;
 }

 /**
  * The document is marked dirty only when the drop reported a change.
  */
 public void dragFinished (boolean markDirty)
 {
     dragAndDropElement = null;
     PluginBase.setStatusLineMessage ("");
     if (markDirty)
         markDirty();
 }

 public Element getDragAndDropElement ()
 {
     return dragAndDropElement;
 }

 public void refreshAndSelect (Element elem,boolean refreshAll)
 {
     // Refreshes just the parent's subtree; the root, or refreshAll, forces a full refresh before
     // the element is selected and revealed.
     if (elem.getParent()==null || refreshAll)
        this.view.refresh();
     else
        this.view.refresh (elem.getParent());
    view.setSelection (new StructuredSelection (elem),true);
 }


 /**
  * Opens the file named by the selected element's src attribute in a workbench editor; an open
  * failure is only logged.
  */
 public void openFile()
 {
     try {
         IFile file = getSrcFile (getSelectedElement());
         IDE.openEditor (this.getSite().getPage(),file);
     }
     catch (PartInitException e)
     {
         CocoonPlugin.log (e);
     }
 }

 /**
  * Resolves src relative to the edited file's project, for example src="a/b.xml" gives that file
  * in the project; returns null when the attribute is missing or no such member exists.
  */
 private IFile getSrcFile (Element elem)
 {
     String name = elem.attributeValue ("src");
     if (name!=null && content.getFile().getProject().findMember(name)!=null)
         return content.getFile().getProject().getFile (name);
     else
         return null;
 }

}
