/*
 * Edits the pool attributes (pool-max, pool-max-strict, pool-blocking, pool-timeout,
 * pool-trim-interval) of components in a dom4j document read in init. Selecting a tree node copies
 * that element's attributes into the form. A button click writes the form back to the selected
 * element, or to many elements through the subclass's changeGroup or changeAll, then refreshes the
 * tree and marks the editor dirty. doSave pretty-prints the document to the file and refreshes the
 * workspace resource. The widget fields are not assigned here, so whatever builds the form must
 * set them and register this editor as listener before events arrive.
 */
package de.galdenia.prod.sunbow.cocoon.editors;

import de.galdenia.prod.sunbow.cocoon.CocoonPlugin;

import java.io.FileOutputStream;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.ISaveablePart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

/**
 * The editor of the pool settings of components: reads the file into xmlDocument, fills the form
 * from the selected element's pool attributes and writes them back on Update (the selected
 * element), Update Group (changeGroup) and Update All (changeAll). Saving writes the document
 * back to the file.
 */
public abstract class AbstractPoolableEditor extends EditorPart implements ISelectionChangedListener,
    SelectionListener {

	/**
	 * Null when the input is not a file input or when the file could not be read.
	 */
	protected Document xmlDocument = null;
	protected TreeViewer treeView = null;

	protected Text poolMax = null;
	protected Button poolmaxStrict = null;
	protected Button poolBlocking = null;
	protected Text poolTimeout = null;
	protected Text pooltrimInterval = null;
	protected Text group = null;

	protected Button cmdUpdate = null;
	protected Button cmdUpdateGroup = null;
	protected Button cmdUpdateAll = null;

	private boolean dirty = false;

	/**
	 * Writes the form's values on the components below e.
	 */
	public abstract void changeAll(Element e);

	/**
	 * Writes the form's values on the components of the group below e.
	 */
	public abstract void changeGroup(Element e);

	public String getpoolMax() {
		return poolMax.getText();
	}

	public String getpoolmaxStrict() {
		return String.valueOf(poolmaxStrict.getSelection());
	}

	public String getpoolBlocking() {
		return String.valueOf(poolBlocking.getSelection());
	}

	public String getpoolTimeout() {
		return poolTimeout.getText();
	}

	public String getpooltrimInterval() {
		return pooltrimInterval.getText();
	}

	public String getGroup() {
		return group.getText();
	}

	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		setSite(site);
		setInput(input);
		if (input instanceof IFileEditorInput) {
			IFile file = ((IFileEditorInput) input).getFile();
			try {
				SAXReader reader = new SAXReader();
				// With external entities off, the parser does not load files or URLs that a
				// DOCTYPE names while it reads the workspace file.
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				xmlDocument = reader.read(file.getContents());
			} catch (Exception ex) {
				CocoonPlugin.log(ex);
				xmlDocument = null;
			}
			// The title is set only for file inputs; other inputs keep the default title.
			setTitle(file.getName());
		}
	}

	public void doSave(IProgressMonitor monitor) {
		try {
			IFile file = ((IFileEditorInput) getEditorInput()).getFile();
			OutputFormat format = OutputFormat.createPrettyPrint();
			format.setEncoding("ISO-8859-1");
			// The writer goes straight to the file-system path rather than through the workspace
			// API. That is why refreshLocal follows: it makes Eclipse see the new contents.
			XMLWriter writer = new XMLWriter(new FileOutputStream(file.getLocation().toString()), format);
			writer.write(xmlDocument);
			writer.close();
			file.refreshLocal(IResource.DEPTH_ZERO, null);
			// Clearing the flag and firing PROP_DIRTY lets the workbench drop the unsaved marker.
			// If any step above throws, the editor stays dirty.
			dirty = false;
			firePropertyChange(ISaveablePart.PROP_DIRTY);
		} catch (Exception ex) {
			CocoonPlugin.log(ex);
		}
	}

	public void doSaveAs() {
	}

	public boolean isDirty() {
		return dirty;
	}

	public boolean isSaveAsAllowed() {
		return false;
	}

	public void setFocus() {
		if (treeView != null)
			treeView.getControl().setFocus();
	}

	/**
	 * Fills the form from the pool attributes of the selected element.
	 */
	public void selectionChanged(SelectionChangedEvent event) {
		Element elem = getSelectedElement();
		if (elem == null)
			return;
		poolMax.setText(text(elem.attributeValue("pool-max")));
		// A checkbox is ticked only for the exact string "true"; a missing or different value
		// leaves it unticked.
		poolmaxStrict.setSelection("true".equals(elem.attributeValue("pool-max-strict")));
		poolBlocking.setSelection("true".equals(elem.attributeValue("pool-blocking")));
		poolTimeout.setText(text(elem.attributeValue("pool-timeout")));
		pooltrimInterval.setText(text(elem.attributeValue("pool-trim-interval")));
		// Shows the name of the enclosing element, such as generators for a component inside the
		// generators group, and is empty for the root element.
		group.setText(elem.getParent() == null ? "" : elem.getParent().getName());
	}

	public void widgetSelected(SelectionEvent e) {
		if (e.widget == cmdUpdate) {
			Element elem = getSelectedElement();
			if (elem == null)
				return;
			// Checkbox states are written as "true" or "false" and text fields verbatim, so an
			// empty field writes an empty attribute rather than removing it.
			elem.addAttribute("pool-max", getpoolMax());
			elem.addAttribute("pool-blocking", getpoolBlocking());
			elem.addAttribute("pool-max-strict", getpoolmaxStrict());
			elem.addAttribute("pool-timeout", getpoolTimeout());
			elem.addAttribute("pool-trim-interval", getpooltrimInterval());
		} else if (e.widget == cmdUpdateGroup) {
			changeGroup(xmlDocument.getRootElement());
		} else if (e.widget == cmdUpdateAll) {
			changeAll(xmlDocument.getRootElement());
		} else {
			// Events from any other widget change nothing and leave the dirty state as it is.
			return;
		}
		treeView.refresh();
		dirty = true;
		firePropertyChange(ISaveablePart.PROP_DIRTY);
	}

	private Element getSelectedElement() {
		// The tree holds dom4j elements. With nothing selected, getFirstElement returns null and
		// the callers return early.
		return (Element) ((IStructuredSelection) treeView.getSelection()).getFirstElement();
	}

	/**
	 * Maps an absent attribute to "", because SWT's Text.setText rejects null.
	 */
	private static String text(String value) {
		return value == null ? "" : value;
	}
}
