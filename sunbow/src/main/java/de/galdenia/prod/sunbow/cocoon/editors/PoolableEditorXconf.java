/*
 * Shows an XML document as a tree beside a form of five pool settings, and writes those settings
 * as attributes onto matching elements. createPartControl builds the tree and the form, and
 * registers this editor as listener on the tree selection and on the buttons. changeAll and
 * changeGroup walk the document recursively and take each attribute value from the inherited
 * getters. The document, the tree and the widget fields are inherited from AbstractPoolableEditor
 * and are shared with it.
 */
package de.galdenia.prod.sunbow.cocoon.editors;

import de.galdenia.prod.sunbow.cocoon.editors.contentprovider.ContentProviderXconf;
import de.galdenia.prod.sunbow.cocoon.editors.contentprovider.ContentProviderXmap;

import java.util.Iterator;

import org.dom4j.Element;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Editor for InMemoryPool Options in cocoon.xconf files.
 * 
 * hints: components and categories are simply selected by there parents name.
 * 
 * @category Editors
 * @category Cocoon
 * @category MultiPageEditor
 */
public class PoolableEditorXconf extends AbstractPoolableEditor {

	/**
	 * Default selection on the buttons, such as pressing Enter, does nothing here.
	 */
	public void widgetDefaultSelected(SelectionEvent e) {
	}

	/**
	 * changes all components under <categories> branch
	 *
	 */
	public void changeAll(Element e) {
		// Depth-first walk: each child element is tested and then descended into, so every element
		// below e is visited once, and the recursion depth equals the nesting depth of the
		// document.
		Iterator i = e.elementIterator();
		while (i.hasNext()) {
			Element elem = (Element) i.next();
			// The parent of elem is always e, so this test really depends only on e's name: if e
			// is named in ContentProviderXmap.categories, every direct child of e gets all five
			// attributes.
			if (ContentProviderXmap.categories.contains(elem.getParent().getName())) {
				// dom4j's addAttribute replaces an attribute that already has this name, so
				// running the update again overwrites the earlier values instead of adding more.
				elem.addAttribute("pool-max", getpoolMax());
				elem.addAttribute("pool-blocking", getpoolBlocking());
				elem.addAttribute("pool-max-strict", getpoolmaxStrict());
				elem.addAttribute("pool-timeout", getpoolTimeout());
				elem.addAttribute("pool-trim-interval", getpooltrimInterval());
			}
			// The walk descends whether or not elem matched, so category elements nested deeper
			// are reached too.
			changeAll(elem);
		}
	}
	
	/**
	 * changes all components whose parent is named like the Group field
	 *
	 */
	public void changeGroup(Element e) {
		// Same depth-first walk as changeAll; only the test that picks the elements differs.
		Iterator i = e.elementIterator();
		while (i.hasNext()) {
			Element elem = (Element) i.next();
			// Matches the children of any element, at any depth, whose name equals the Group text;
			// if getGroup() returned null, equals would be false everywhere and nothing would
			// change.
			if (elem.getParent().getName().equals(getGroup())) {
				elem.addAttribute("pool-max", getpoolMax());
				elem.addAttribute("pool-blocking", getpoolBlocking());
				elem.addAttribute("pool-max-strict", getpoolmaxStrict());
				elem.addAttribute("pool-timeout", getpoolTimeout());
				elem.addAttribute("pool-trim-interval", getpooltrimInterval());
			}
			changeGroup(elem);
		}
	}
	
    /* (non-Javadoc)
     * @see org.eclipse.ui.part.WorkbenchPart#createPartControl(org.eclipse.swt.widgets.Composite)
     */
    public void createPartControl(Composite parent) {

    	
		// Sash children are placed in creation order, so the tree lands on the left and the form
		// on the right.
		SashForm sash = new SashForm(parent,SWT.HORIZONTAL);

		if (xmlDocument != null) {
			// SWT.SINGLE allows only one selected node, and the listener registered below delivers
			// that selection to this editor.
			treeView = new TreeViewer(sash,SWT.BORDER | SWT.SINGLE);
			treeView.setContentProvider(new ContentProviderXconf());
			treeView.setLabelProvider(new ContentProviderXconf());
			treeView.addSelectionChangedListener(this);
			// setInput passes the whole document to the content provider, and expandAll then opens
			// every node.
			treeView.setInput(xmlDocument);
			treeView.expandAll();

			
			GridData gridData1 = null;
			GridData gridData2 = null;
			GridData gridData3 = null;
			GridData gridData4 = null;
			GridData gridData5 = null;
			GridData gridData6 = null;
			GridData gridData7 = null;
			Label lblpoolBlocking = null;
			Label lblpoolmaxStrict = null;
			Label lblpoolTimeout = null;
			Label lblpoolMax = null;
	
			Label lblGroup = null;
			Label lblpooltrimInterval = null;
			
			Composite composite = new Composite(sash, SWT.BORDER);
		    GridLayout gridlayout = new GridLayout();
		    // Three columns: each property row is a label in column one plus a control spanning
		    // two columns, and 1 + 2 = 3, so each property fills exactly one row.
		    gridlayout.numColumns = 3;
		    composite.setLayout(gridlayout);
		    
			//      Create a data that takes up the extra space in the dialog .
			gridData1 = new GridData();
			gridData1.horizontalAlignment = GridData.FILL;
			gridData1.horizontalSpan = 2;
			gridData2 = new GridData();
			gridData2.horizontalAlignment = GridData.FILL;
			gridData2.horizontalSpan = 2;
			gridData3 = new GridData();
			gridData3.horizontalAlignment = GridData.FILL;
			gridData3.horizontalSpan = 2;
			gridData4 = new GridData();
			gridData4.horizontalAlignment = GridData.FILL;
			gridData4.horizontalSpan = 2;
			gridData5 = new GridData();
			gridData5.horizontalAlignment = GridData.FILL;
			gridData5.horizontalSpan = 2;
			gridData6 = new GridData();
			gridData6.horizontalAlignment = GridData.FILL;
			gridData6.horizontalSpan = 2;
			gridData7 = new GridData();
			gridData7.horizontalAlignment = GridData.FILL;
			gridData7.horizontalSpan = 2;
			

		    // pool-max Property
			lblpoolMax = new Label(composite, SWT.SINGLE);
			lblpoolMax.setText("pool-max:");
			poolMax = new Text(composite, SWT.BORDER | SWT.SINGLE);
			poolMax.setLayoutData(gridData2);
			
		    // pool-max-strict Property
			lblpoolmaxStrict = new Label(composite, SWT.SINGLE);
			lblpoolmaxStrict.setText("pool-max-strict:");
			poolmaxStrict = new Button(composite, SWT.CHECK);
			poolmaxStrict.setLayoutData(gridData3);
			
		    // pool-blocking Property
			lblpoolBlocking = new Label(composite, SWT.SINGLE);
			lblpoolBlocking.setText("pool-blocking:");
			poolBlocking = new Button(composite, SWT.CHECK);
			poolBlocking.setLayoutData(gridData5);
			
		    // pool-timeout Property
			lblpoolTimeout = new Label(composite, SWT.SINGLE);
			lblpoolTimeout.setText("pool-timeout");
			poolTimeout = new Text(composite, SWT.BORDER | SWT.SINGLE);
			poolTimeout.setLayoutData(gridData6);

		    // pool-trim-interval Property
			lblpooltrimInterval = new Label(composite, SWT.SINGLE);
			lblpooltrimInterval.setText("pool-trim-interval:");
			pooltrimInterval = new Text(composite, SWT.BORDER | SWT.SINGLE);
			pooltrimInterval.setLayoutData(gridData7);
			
			
			// Group Property
			lblGroup = new Label(composite, SWT.SINGLE);
			lblGroup.setText("Group:");
			// READ_ONLY stops the user from typing here, so the name that changeGroup compares
			// against can only be set by the program.
			group = new Text(composite, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
			group.setLayoutData(gridData4);			

			
			// set Button
			cmdUpdate = new Button(composite, SWT.PUSH);
			cmdUpdate.setText("Update");
			cmdUpdate.addSelectionListener(this);

//	      Set Button
			cmdUpdateGroup = new Button(composite, SWT.PUSH);
			cmdUpdateGroup.setText("Update All");
			cmdUpdateGroup.addSelectionListener(this);
			
			
			// Weights 3 and 2 split the width 3/5 (60%) for the tree and 2/5 (40%) for the form;
			// setWeights needs one weight per sash child, and that holds only on this branch,
			// which has two children.
			sash.setWeights(new int[] { 3, 2 });
		}
		else {
	        // Without a document only this label is created, so none of the form widgets or
	        // buttons exist after this path.
	        Label label = new Label(sash, SWT.CENTER);
	        label.setText("Error!");			
		}
    }
}
