/*
 * Shows the category elements of an XML file as a tree and lets the user change each category's
 * log-level attribute from a context menu, then writes the changed dom4j document back to the
 * file. init parses the file into xmlDocument, and createPartControl builds the tree with this
 * editor as its own content and label provider. Each time the menu opens it is rebuilt from two
 * fixed action lists. Each LogAction calls back into runAction, which edits attributes, refreshes
 * the tree and sets the dirty flag. doSave writes the document and clears the flag. init must run
 * before createPartControl, because a null document yields only a text label.
 */
package de.galdenia.prod.sunbow.cocoon.editors;

import de.galdenia.prod.sunbow.cocoon.CocoonPlugin;
import de.galdenia.prod.sunbow.core.PluginBase;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.ISaveablePart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

/**
 * This class provides a simple XML editor for editing Log-Categories of
 * logkit.xconf. The editor provides a context-menu with which the user is able
 * to set the priority-level of a log-category.
 */
public class LogLevelEditor extends EditorPart implements ITreeContentProvider,
    ILabelProvider, ISaveablePart {
	
	/**
	 * Reported by isDirty; markDirty sets it after any attribute change, and doSave clears it.
	 */
	private boolean dirty = false;
	private IEditorSite site = null;
	private IEditorInput input = null;
	private TreeViewer treeView = null;
	/**
	 * Stays null when the file is missing or cannot be parsed, which makes createPartControl show
	 * a label instead of the tree.
	 */
	private Document xmlDocument = null;

	private Image imgCategories = null;
	private Image imgCategory = null;
	
	/**
	 * Built once in the constructor and reused every time the menu is shown; actions change the
	 * selected element, actionsall change the whole document.
	 */
	private ArrayList actions = null;
	private ArrayList actionsall = null;
	
	/**
	 * Single-element ids stay below 10, and runAction uses that threshold to tell them apart from
	 * the ALL ids.
	 */
	private final int INFO 	= 1;
	private final int WARN 	= 2;
	private final int DEBUG = 3;
	private final int ERROR = 4;
	private final int FATAL_ERROR = 5;

	/**
	 * Each ALL id is its single id plus 10, so runAction recovers the level by subtracting 10; for
	 * example WARN_ALL 12 - 10 = 2 = WARN.
	 */
	private final int INFO_ALL 	= 11;
	private final int WARN_ALL 	= 12;
	private final int DEBUG_ALL = 13;
	private final int ERROR_ALL = 14;
	private final int FATAL_ERROR_ALL = 15;
	
	/**
	 * Constructor for LogLevelEditor.
	 */
	public LogLevelEditor() {
		super();
		actions = new ArrayList();
		actionsall = new ArrayList();
		
		// The lists must be allocated before createActions fills them.
		createActions();

		// Both images are created once, shared by getImage for every tree node and disposed with
		// the editor.
		imgCategories 	= PluginBase.createImageDescriptor(CocoonPlugin.getPlugin(),
			"icons/categories.gif").createImage();
			
		imgCategory 	= PluginBase.createImageDescriptor(CocoonPlugin.getPlugin(),
			"icons/category.gif").createImage();
	}

	/**
	 * Save this editor.
	 * 
	 * @see org.eclipse.ui.ISaveablePart#doSave(IProgressMonitor)
	 */
	public void doSave(IProgressMonitor monitor) {
		// save the file
		try {
			// getEditorInput and the input field hold the same object, since init sets both.
			if (getEditorInput() instanceof IFileEditorInput) {
				IFile logkitFile = ((IFileEditorInput)input).getFile();
				
				// Output is pretty-printed with ISO-8859-1 declared as the encoding and is written
				// straight to the file's location on disk.
				OutputFormat format = OutputFormat.createPrettyPrint();
				format.setEncoding("ISO-8859-1");
				XMLWriter writer = new XMLWriter(
					new FileOutputStream(logkitFile.getLocation().toString()),
					format
				);
				writer.write( xmlDocument );
				writer.close();
				
				// The workspace is refreshed because the file was written outside its resource
				// API; DEPTH_ZERO limits the refresh to this one file.
				logkitFile.refreshLocal(IResource.DEPTH_ZERO, null);
			}
			// The flag is cleared only after the write, so a failed save leaves the editor dirty.
			dirty = false;
			firePropertyChange(ISaveablePart.PROP_DIRTY);
			
		} catch(Exception ex) {
			CocoonPlugin.log(ex);
		}
	}

	/**
	 * @see org.eclipse.ui.IWorkbenchPart#dispose()
	 */
	public void dispose() {
		imgCategories.dispose();
		imgCategory.dispose();
		super.dispose();
	}

	/**
	 * @see org.eclipse.ui.IWorkbenchPart#setFocus()
	 */
	public void setFocus() {
	}

	/**
	 * @see org.eclipse.ui.ISaveablePart#doSaveAs()
	 */
	public void doSaveAs() {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.ISaveablePart#isDirty()
	 */
	public boolean isDirty() {
		return dirty;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.ISaveablePart#isSaveAsAllowed()
	 */
	public boolean isSaveAsAllowed() {
		return false;
	}

	/**
	 * @see org.eclipse.ui.IGotoMarker#gotoMarker(IMarker)
	 */
	public void gotoMarker(IMarker marker) {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IEditorPart#init(org.eclipse.ui.IEditorSite, org.eclipse.ui.IEditorInput)
	 */
	public void init(IEditorSite site, IEditorInput input)
		throws PartInitException {
		
		// Registers the site and input with EditorPart so that getEditorInput works; the fields
		// keep copies for local use.
		this.setSite(site);
		this.setInput(input);

		try {
			this.site 	= site;
			this.input	= input;
			
			if (input instanceof IFileEditorInput)
			{
				IFile logkitFile = ((IFileEditorInput)input).getFile();
				
				if (logkitFile.exists())			
				{
					try {
						SAXReader reader = new SAXReader();
						// do not resolve external entities
						reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
						reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						// External entity resolution was turned off above before the file contents
						// are parsed.
						xmlDocument = reader.read(logkitFile.getContents());
					} catch (Exception ex) {
						CocoonPlugin.log(ex);
						// A null document makes createPartControl show the not-found label instead
						// of the tree.
						xmlDocument 	= null;
					}
				}
				else
				{
					xmlDocument 	= null;
					logkitFile 		= null;				
				}
				// The title is set from the file name even when the file does not exist.
				setTitle(((IFileEditorInput)input).getFile().getName());
			}
		} catch(Exception ex) {
			// Any other failure is rethrown with its message, so the workbench does not open the
			// editor.
			throw new PartInitException(ex.getMessage());
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchPart#createPartControl(Composite)
	 */
	public void createPartControl(Composite parent) {
		Composite composite = new Composite(parent,SWT.NONE);

		composite.setLayout(new FillLayout());
		
		if (xmlDocument != null)
		{	
			// SWT.SINGLE allows only one selected element, so getSelectedElement only has to look
			// at the first one.
			treeView = new TreeViewer(composite,SWT.SINGLE);
			treeView.setContentProvider(this);
			treeView.setLabelProvider(this);
			// getElements ignores this input object and reads xmlDocument directly.
			treeView.setInput(xmlDocument);
			treeView.expandAll();
		
			// Context-Menu
			MenuManager menuMgr = new MenuManager();
			// The menu is emptied before each showing, so fillContextMenu can rebuild it with
			// check marks that match the current selection.
			menuMgr.setRemoveAllWhenShown(true);
			menuMgr.addMenuListener(new IMenuListener() {
				public void menuAboutToShow(IMenuManager manager) {
					fillContextMenu(manager);
				}
			});
			Menu menu = menuMgr.createContextMenu(treeView.getControl());
			treeView.getControl().setMenu(menu);
		}
		else
		{
			Label label = new Label(composite,SWT.CENTER);
			label.setText("File 'logkit.xconf' not found in project!");
		}
	}
	
	public void changeAll() {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#getChildren(Object)
	 */
	public Object[] getChildren(Object element) {
		// Only child elements named category become tree nodes; all other children stay hidden.
		return ((Element) element).elements("category").toArray();
    }

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#getParent(Object)
	 */
	public Object getParent(Object element) {
		return((Element) element).getParent();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#hasChildren(Object)
	 */
	public boolean hasChildren(Object element) {
		// Agrees with getChildren: it is true exactly when at least one category child exists.
		if (((Element) element).element("category") != null)
			return true;
		else
			return false;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(Object)
	 */
	public Object[] getElements(Object inputElement) {
		// The top-level nodes are the root's categories children, and their category descendants
		// are reached through getChildren.
		return xmlDocument.getRootElement().elements("categories").toArray();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(Viewer, Object, Object)
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ILabelProvider#getImage(Object)
	 */
	public Image getImage(Object element) {
		// The icon is chosen by element name: category elements get imgCategory, and every other
		// node, such as categories, gets imgCategories.
		if (((Element) element).getName().equals("category"))
			return imgCategory;
		else
			return imgCategories;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ILabelProvider#getText(Object)
	 */
	public String getText(Object element) {
		if (((Element) element).getName().equals("category"))
		{
			// Builds a "name: level" label; for example name="core" and log-level="DEBUG" give
			// "core: DEBUG".
			return ((Element) element).attributeValue("name")
						+ ": " + ((Element) element).attributeValue("log-level");
		}
		else
		{
			return ((Element) element).getName();
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IBaseLabelProvider#addListener(ILabelProviderListener)
	 */
	public void addListener(ILabelProviderListener listener) {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IBaseLabelProvider#isLabelProperty(Object, String)
	 */
	public boolean isLabelProperty(Object element, String property) {
		// Returning false means property changes do not relabel nodes; runAction refreshes the
		// tree explicitly instead.
		return false;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IBaseLabelProvider#removeListener(ILabelProviderListener)
	 */
	public void removeListener(ILabelProviderListener listener) {
	}

	/**
	 * Fills the context menu with the actions to set the appropriate log-levels.
	 * 
	 * @param manager The popup-menu.
	 */
    public void fillContextMenu(IMenuManager manager) {
    	Element elem = getSelectedElement();
    	// With no selection the menu stays empty.
    	if (elem == null) return;
    	
    	// categories nodes get no menu, because only category elements carry a log-level.
    	if (	elem.getName().equals("categories")
    	) return;
    	
    	MenuManager sub = new MenuManager("Set Log Level", 
    										"group.add");
        sub.add(new Separator("additions"));
    
        manager.add(sub);    
        manager.add(new Separator("additions"));
        
        for(int i=0; i<actions.size(); i++) {
            Action act = (Action) actions.get(i);
            // Checks the action whose label equals the element's current log-level, so the menu
            // shows the active level.
            act.setChecked(
            		act.getText().equals(elem.attributeValue("log-level")));
           
            // The same Action objects are added again each time, which is possible because the
            // manager removes all items before showing.
            sub.add(act);
        }
        
    	MenuManager suball = new MenuManager("Set Log Level for all", 
													"group.add");
	    suball.add(new Separator("additions"));
	
	    manager.add(suball);    
	    manager.add(new Separator("additions"));
        
        for(int i=0; i<actionsall.size(); i++) {
            Action actall = (Action) actionsall.get(i);
            // The ALL items are also checked by the selected element's level, not by any state of
            // the whole document.
            actall.setChecked(
            		actall.getText().equals(elem.attributeValue("log-level")));
            suball.add(actall);
        }
         
    }
	
    /**
     * Returns the element which was right-clicked on.
     * 
     * @return The element.
     */
    private Element getSelectedElement() {
    	
    	// Returns the first element of a structured selection, or null when nothing is selected.
    	if (treeView.getSelection() instanceof IStructuredSelection)
    	{
	    	IStructuredSelection sel 	= (IStructuredSelection) treeView.getSelection();
	    	
    		if (sel.getFirstElement() != null)
    		{
       			return (Element) sel.getFirstElement();
    		}
    	}
	    
	    return null; 
    }

	/**
	 * Creates actions for the log-level menu-items.
	 */
	private void createActions() {
		// Menu order is DEBUG, INFO, WARN, ERROR, FATAL_ERROR, which is independent of the numeric
		// ids.
		actions.add(new LogAction(
			this,getLevelName(DEBUG),DEBUG));
		actions.add(new LogAction(
			this,getLevelName(INFO),INFO));
		actions.add(new LogAction(
			this,getLevelName(WARN),WARN));
		actions.add(new LogAction(
			this,getLevelName(ERROR),ERROR));
		actions.add(new LogAction(
			this,getLevelName(FATAL_ERROR),FATAL_ERROR));
			
		// Same labels as the single actions, but with ids offset by 10.
		actionsall.add(new LogAction(
			this,getLevelName(DEBUG),DEBUG_ALL));
		actionsall.add(new LogAction(
			this,getLevelName(INFO),INFO_ALL));
		actionsall.add(new LogAction(
			this,getLevelName(WARN),WARN_ALL));
		actionsall.add(new LogAction(
			this,getLevelName(ERROR),ERROR_ALL));
		actionsall.add(new LogAction(
			this,getLevelName(FATAL_ERROR),FATAL_ERROR_ALL));
	}
	
	/**
	 * One action class serves all ten menu items by carrying its id and forwarding it to the
	 * editor.
	 */
	private static class LogAction extends Action {
		int id = -1;
		final LogLevelEditor editor;
		
		public LogAction(
			LogLevelEditor editor, String text, int id)
		{
			super(text);
			this.editor = editor;
			this.id = id;
		}
		
		public void run() {
			editor.runAction(id);
	    }
	}
	
	private void runAction(int id) {
		// Ids below 10 change only the selected element; higher ids are applied to every category
		// in the document.
		if (id < 10)
		{	
			Element elem = getSelectedElement();
			// dom4j addAttribute replaces an existing value of the same name.
			elem.addAttribute("log-level",getLevelName(id));	
			treeView.refresh(elem);
		}
		else
		{
			Element root = xmlDocument.getRootElement();
			// id-10 turns the ALL id back into a level id that getLevelName understands.
			changeAll(root,id-10,"category","log-level"); 			
			// The whole tree is refreshed because any node may have changed.
			treeView.refresh(xmlDocument);
		}
		// Runs after either branch, so every change marks the editor dirty.
		markDirty();		
	}
	
	/**
	 * Maps ids 1 to 5 to the attribute text that is also used as the menu label; any other id,
	 * including the ALL ids, gives null.
	 */
	private String getLevelName(int id) {
		switch(id)
		{
			case INFO : return "INFO";
			case DEBUG : return "DEBUG";
			case ERROR : return "ERROR";
			case FATAL_ERROR : return "FATAL_ERROR";
			case WARN : return "WARN";
			default : return null;
		}
	}
	
	/**
	 * Changes the attribute of all elements with the name <code>name</code>.
	 *  
	 * @param element Element.
	 * @param id LogLevel ID.
	 * @param name Element-name
	 * @param attribute Attribute-name 
	 */	
	public void changeAll(
		Element element, int id, String name, String attribute
	) {
		Element child = null;
		// Walks every descendant depth first and keeps recursing below matching elements too.
		for (Iterator i = element.elementIterator(); i.hasNext();) {
			child = (Element) i.next();
			if (child.getName().equals(name))
				child.addAttribute(attribute,getLevelName(id));
			changeAll(child,id,name,attribute);
		}
	}	

	private void markDirty() {
		dirty = true;
		// Notifies the workbench so that its save state and dirty marker update.
		firePropertyChange(ISaveablePart.PROP_DIRTY);
	}	
}
