/*
 * Shows an XML document as a tree, through ContentProviderXmap, next to a form of five pool
 * settings, and copies those settings onto elements as attributes. createPartControl builds the
 * tree, the form and three buttons, and registers this editor as listener on all of them.
 * changeAll updates the children of every element whose name is in ContentProviderXmap.categories,
 * and changeGroup does the same for the element whose name equals the Group field. Both walks are
 * recursive and take their values from getters inherited from AbstractPoolableEditor, which also
 * holds the shared document and widget fields.
 */
package de.galdenia.prod.sunbow.cocoon.editors;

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
 * Editor for InMemoryPool Options in sitemap.xmaps files.
 * 
 * hints: components and categories are simply selected by there parents name.
 * 
 * @category Editors
 * @category Cocoon
 * @category MultiPageEditor
 */
public class PoolableEditorXmap extends AbstractPoolableEditor {

	/**
	 * Default selection events, such as Enter on a focused button, are ignored.
	 */
	public void widgetDefaultSelected(SelectionEvent e) {
	}

	/**
	 * changes all components under <categories> branch
	 *
	 */
	public void changeAll(Element e) {
		// Each child is checked and then recursed into, so the whole subtree under e is covered
		// exactly once, depth first.
		Iterator i = e.elementIterator();
		while (i.hasNext()) {
			Element elem = (Element) i.next();
			// elem came from e's own iterator, so its parent is e, and the test reads e's name:
			// when e is a listed category, all of its direct children are updated together.
			if (ContentProviderXmap.categories.contains(elem.getParent().getName())) {
				// dom4j's addAttribute overwrites an attribute of the same name, so applying new
				// values replaces the old ones rather than stacking copies.
				elem.addAttribute("pool-max", getpoolMax());
				elem.addAttribute("pool-blocking", getpoolBlocking());
				elem.addAttribute("pool-max-strict", getpoolmaxStrict());
				elem.addAttribute("pool-timeout", getpoolTimeout());
				elem.addAttribute("pool-trim-interval", getpooltrimInterval());
			}
			// Descending even after a match lets categories nested inside other elements be
			// reached as well.
			changeAll(elem);
		}
	}
	
	/**
	 * changes all components whose parent is named like the Group field
	 *
	 */
	public void changeGroup(Element e) {
		// Same traversal as changeAll; only the selection test differs.
		Iterator i = e.elementIterator();
		while (i.hasNext()) {
			Element elem = (Element) i.next();
			// Compares against the current Group text at every level, so same-named elements
			// anywhere in the tree all get the values; a null getGroup() makes equals false for
			// every element, and nothing is changed.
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

    	
		// Children of the sash are laid out in the order they are created: the tree first, then
		// the form.
		SashForm sash = new SashForm(parent,SWT.HORIZONTAL);

		if (xmlDocument != null) {
			// SWT.SINGLE limits the tree to one selected node, which reaches this editor through
			// the selection listener.
			treeView = new TreeViewer(sash,SWT.BORDER | SWT.SINGLE);
			treeView.setContentProvider(new ContentProviderXmap());
			treeView.setLabelProvider(new ContentProviderXmap());
			treeView.addSelectionChangedListener(this);
			// The whole document becomes the tree input, and expandAll makes every node visible at
			// once.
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
		    // A label in column one plus a control spanning two columns fills the three columns,
		    // giving one property per row.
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
			// READ_ONLY keeps the group name out of the user's hands, since changeGroup matches
			// element names against it exactly.
			group = new Text(composite, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
			group.setLayoutData(gridData4);			

			
			// set Button
			cmdUpdate = new Button(composite, SWT.PUSH);
			cmdUpdate.setText("Update");
			cmdUpdate.addSelectionListener(this);

//	      Set Button
			cmdUpdateGroup = new Button(composite, SWT.PUSH);
			cmdUpdateGroup.setText("Update Group");
			cmdUpdateGroup.addSelectionListener(this);
			
//	        Set Button
			cmdUpdateAll = new Button(composite, SWT.PUSH);
			cmdUpdateAll.setText("Update All");
			cmdUpdateAll.addSelectionListener(this);
			
			// A 3 to 2 weighting gives the tree 60% of the width and the form 40%; the array must
			// have one weight per sash child, and only this branch has two children.
			sash.setWeights(new int[] { 3, 2 });
		}
		else {
	        // When there is no document, the sash gets just this label, and none of the form or
	        // button fields are created.
	        Label label = new Label(sash, SWT.CENTER);
	        label.setText("Error!");			
		}
    }
}
