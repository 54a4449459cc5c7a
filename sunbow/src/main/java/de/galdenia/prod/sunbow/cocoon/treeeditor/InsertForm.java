/*
 * Shows a dialog where the user picks where to insert a new XML element and which element name to
 * insert. The caller supplies three lists of candidate names, one for each position. A null list
 * disables the matching radio button in the PositionGroupWidget. Choosing a position refills the
 * element list from the matching candidates, and OK is enabled once that list holds at least one
 * name. On OK or a double-click, the chosen name and position go into the public fields
 * selectedElement and selectedPosition for the caller to read once the dialog closes.
 */
package de.galdenia.prod.sunbow.cocoon.treeeditor;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

public class InsertForm extends Dialog implements SelectionListener {
	
	/**
	 * Candidate element names for each insert position; null means that position is not offered.
	 */
	private ArrayList childItems = null;
	private ArrayList nextSiblingItems = null;
	private ArrayList prevSiblingItems = null;
	private List lstElements = null;
	private Button cmdOK = null;
	private PositionGroupWidget grpPosition = null;

	/**
	 * Results for the caller; they keep null and -1 if the dialog is cancelled.
	 */
	public String selectedElement = null;
	public int selectedPosition = -1;

	public InsertForm(Shell shell, ArrayList childItems, ArrayList nextSiblingItems, ArrayList prevSiblingItems) {
		super(shell);
		this.childItems = childItems;
		this.nextSiblingItems = nextSiblingItems;
		this.prevSiblingItems = prevSiblingItems;
		// Adds resizing to the default dialog style so the element list can be enlarged.
		setShellStyle(getShellStyle()|SWT.RESIZE);
	}
	
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("New element");
	}
	
	protected Control createDialogArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NULL);
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        composite.setLayout(layout);
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.widthHint = 300;
        gd.heightHint = 250;
        composite.setLayoutData(gd);

		// No radio button starts selected, so the list stays empty and OK stays disabled until the
		// user picks a position.
		grpPosition = new PositionGroupWidget(composite, SWT.NULL);
		grpPosition.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		grpPosition.setEnabled(PositionGroupWidget.POS_AFTER, nextSiblingItems != null); // enable "insert after" option only if there are following elements (not the last child)
		grpPosition.setEnabled(PositionGroupWidget.POS_BEFORE, prevSiblingItems != null); // enable "insert before" option only if there are preceding elements (not the first child)
		grpPosition.setEnabled(PositionGroupWidget.POS_APPEND, childItems != null); // disable "append child" option if element is a leaf element
		grpPosition.addSelectionListener(this);

        lstElements = new List(composite, SWT.SINGLE);
        lstElements.setLayoutData(new GridData(GridData.FILL_BOTH));
        lstElements.addSelectionListener(this);

		return composite;
	}

	/**
	 * JFace calls this for each button-bar button after the dialog area is built; keeping the OK
	 * button lets showElements enable it once there is a name to choose.
	 */
	protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
		Button res = super.createButton(parent, id, label, defaultButton);
		if (id == IDialogConstants.OK_ID) {
			cmdOK = res;
			cmdOK.setEnabled(false);
		}
		return res;
	}
	
	protected void okPressed() {
        // The list is single-select, so the first selected entry is the only one.
        selectedElement = lstElements.getSelection()[0];
        selectedPosition = grpPosition.getSelection();
		super.okPressed();
	}

	private void showElements() {
		ArrayList l = null;
		// Maps the current radio choice to its candidate list; any value other than append or
		// after falls to the preceding-sibling list.
		switch (grpPosition.getSelection()) {
			case PositionGroupWidget.POS_APPEND:
				l = childItems;
				break;
			case PositionGroupWidget.POS_AFTER:
				l = nextSiblingItems;
				break;
			default:
				l = prevSiblingItems;
				break;
		}
		lstElements.removeAll();
		if (l != null) {
        	for (int i = 0; i < l.size(); i++) {
            	lstElements.add((String)l.get(i));
        	}
        	// Selecting the first entry ensures okPressed finds a selection.
        	if (lstElements.getItemCount() > 0) {
	        	lstElements.select(0);
	        	cmdOK.setEnabled(true);
        	} else
        		cmdOK.setEnabled(false);
		}
	}

	public void widgetSelected(SelectionEvent e) {
		// SWT also fires a selection event for the radio button that loses its selection, so
		// checking getSelection refreshes the list only for the newly chosen button. Events from
		// the element list are not Buttons and are ignored here.
		if (e.widget instanceof Button && ((Button)e.widget).getSelection())
			showElements();
	}

	public void widgetDefaultSelected(SelectionEvent e) {
		// A double-click or Enter in the list accepts the highlighted name as if OK were pressed.
		if (e.widget == lstElements && lstElements.getSelectionCount() > 0)
			okPressed();
	}

}
