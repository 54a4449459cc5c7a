/*
 * Dialog for picking a stored fragment and an insert position. The caller passes three lists of
 * element names allowed as children, following siblings and preceding siblings, and a null list
 * disables the matching position button. Choosing a fragment entry in the left tree shows its
 * first stored element in the right tree. Each selection or position change then rechecks whether
 * that element's name is in the list for the chosen position, which enables Insert and sets the
 * status text. After OK, the caller reads currentFragment and selectedPosition.
 */
package de.galdenia.prod.sunbow.cocoon.treeeditor.fragments;

import de.galdenia.prod.sunbow.cocoon.treeeditor.LabelProvider;
import de.galdenia.prod.sunbow.cocoon.treeeditor.PositionGroupWidget;
import de.galdenia.prod.sunbow.core.jface.DOMTreeContentProvider;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Lets the user select a sitemap fragment from the fragment collection and the
 * position to insert it at.
 */
public class InsertDialog extends Dialog implements
    ISelectionChangedListener, SelectionListener {
  private Fragments fragments = null;

  /**
   * First child element of the selected fragment entry. It is null when a category or an empty
   * fragment is selected, and this is what the caller inserts.
   */
  public Element currentFragment = null;

  /**
   * Stays -1 until okPressed copies the choice from the position group.
   */
  public int selectedPosition = -1;

  private TreeViewer lstCategories = null;

  private TreeViewer lstFragment = null;

  private Button cmdInsert = null;

  private PositionGroupWidget grpPosition = null;

  private Label lblStatus = null;

  /**
   * Each of these name lists answers whether an element name may go at one position, and null
   * means that position is unavailable.
   */
  private ArrayList childs = null;

  private ArrayList nextSiblings = null;

  private ArrayList prevSiblings = null;

  public InsertDialog(Shell shell, ArrayList childs, ArrayList nextSiblings, ArrayList prevSiblings) {
    super(shell);
    this.setShellStyle(getShellStyle() | SWT.RESIZE);
    // Loads its own copy of the collection from disk. This dialog never writes it back.
    fragments = new Fragments();
    this.childs = childs;
    this.nextSiblings = nextSiblings;
    this.prevSiblings = prevSiblings;
  }

  /* (non-Javadoc)
   * @see org.eclipse.jface.dialogs.Dialog#configureShell(org.eclipse.swt.widgets.Shell)
   */
  protected void configureShell(Shell shell) {
    super.configureShell(shell);
    shell.setText("Insert Fragment");
  }

  protected Control createDialogArea(Composite parent) {
    Composite top = new Composite(parent, SWT.NONE);

    GridData gd = new GridData(GridData.FILL_BOTH);
    gd.widthHint = 500;
    gd.heightHint = 300;
    top.setLayoutData(gd);

    // Create the layout for this dialog
    GridLayout gl = new GridLayout(1, false);
    top.setLayout(gl);

    // group to select the position of the fragment
    grpPosition = new PositionGroupWidget(top, SWT.NONE);
    grpPosition.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    grpPosition.setEnabled(2, (nextSiblings != null));
    grpPosition.setEnabled(1, (prevSiblings != null));
    grpPosition.setEnabled(0, (childs != null));
    grpPosition.addSelectionListener(this);

    SashForm sForm1 = new SashForm(top, SWT.HORIZONTAL);
    sForm1.setLayoutData(new GridData(GridData.FILL_BOTH));
    // tree of categories and fragments
    lstCategories = new TreeViewer(sForm1, SWT.SINGLE | SWT.BORDER);

    lstCategories.setContentProvider(new FragmentsContentProvider(fragments));
    // The same object serves as the label provider because FragmentsContentProvider implements
    // both interfaces.
    lstCategories.setLabelProvider((ILabelProvider) lstCategories.getContentProvider());
    lstCategories.setInput(fragments);
    lstCategories.expandAll();
    
    lstCategories.addSelectionChangedListener(this);

    // content of the selected fragment
    lstFragment = new TreeViewer(sForm1, SWT.BORDER);
    // The content provider is set only in selectionChanged, once there is something to show.
    lstFragment.setLabelProvider(new LabelProvider());

    sForm1.setWeights(new int[] { 40, 60 });

    lblStatus = new Label(top, SWT.NONE);
    lblStatus.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
    return top;
  }

  public void selectionChanged(SelectionChangedEvent event) {
    // Reset first, so that selecting a category or an empty fragment leaves nothing to insert.
    currentFragment = null;
    Element e = getSelectedElement();
    if (e != null) {
      if (e.getName().equals("fragment")) {
        List childs = e.elements();
        if (childs.size() > 0) {
          // Only the first element under a fragment entry is used, and any further children are
          // ignored.
          currentFragment = (Element) childs.get(0);
        }
      }
    }
    if (currentFragment != null) {
      // Redraw is off while the provider is replaced and the tree is expanded, so the tree
      // repaints once.
      lstFragment.getTree().setRedraw(false);
      lstFragment.setContentProvider(new DOMTreeContentProvider(currentFragment));
      // The input is the fragment entry, while the provider is built around its stored element,
      // which is then preselected.
      lstFragment.setInput(e);
      lstFragment.expandAll();
      lstFragment.setSelection(new StructuredSelection(currentFragment), true);
      lstFragment.getTree().setRedraw(true);
     } else {
      // A JFace viewer needs a content provider before setInput, so a placeholder is set once
      // before the input is cleared.
      if(lstFragment.getContentProvider()==null) {
        lstFragment.setContentProvider(new DOMTreeContentProvider(null));
      }
      lstFragment.setInput(null);
    }
    // enable/disable insert button
    enable();
  }

  /**
   * Returns the first selected tree item, or null when nothing is selected.
   */
  private Element getSelectedElement() {

    Element res = null;
    if (lstCategories.getSelection() instanceof IStructuredSelection) {
      IStructuredSelection sel = (IStructuredSelection) lstCategories.getSelection();
      if (sel.getFirstElement() != null) res = (Element) sel.getFirstElement();
    }
    return res;
  }

  /* (non-Javadoc)
   * @see org.eclipse.jface.dialogs.Dialog#createButton(org.eclipse.swt.widgets.Composite, int, java.lang.String, boolean)
   */
  protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
    // Only the default button, which is OK in a standard dialog, is relabelled Insert. It starts
    // disabled until enable finds an allowed fragment.
    if (defaultButton) {
      cmdInsert = super.createButton(parent, id, "Insert", defaultButton);
      cmdInsert.setEnabled(false);
      return cmdInsert;
    } else {
      return super.createButton(parent, id, label, defaultButton);
    }
  }

  protected void okPressed() {
    setReturnCode(Window.OK);
    // Read before super.okPressed closes the dialog and disposes the position group.
    selectedPosition = grpPosition.getSelection();
    super.okPressed();
  }

  /* (non-Javadoc)
   * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
   */
  public void widgetDefaultSelected(SelectionEvent event) {
    enable();
  }

  /* (non-Javadoc)
   * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
   */
  public void widgetSelected(SelectionEvent event) {
    enable();
  }

  /**
   * Compares the name exactly against the list for the selected position. With position after and
   * nextSiblings holding "match", a fragment whose element is match passes. A null list or an
   * unrecognized selection means not allowed.
   */
  private boolean isFragmentAllowed(String fragmentName) {
    ArrayList lst = null;

    // find out the currently selected list
    switch (grpPosition.getSelection()) {
    case PositionGroupWidget.POS_AFTER:
      lst = nextSiblings;
      break;
    case PositionGroupWidget.POS_BEFORE:
      lst = prevSiblings;
      break;
    case PositionGroupWidget.POS_APPEND:
      lst = childs;
      break;
    }

    if (lst != null) {
      for (int i = 0; i < lst.size(); ++i) {
        if (fragmentName.equals((String) lst.get(i))) { return true; }
      }
      return false;
    } else {
      return false;
    }
  }

  /**
   * Uses cmdInsert and lblStatus, so it must run only after the dialog area and buttons exist, as
   * the event listeners do.
   */
  private void enable() {
    boolean state = false;
    String status = "";

    if (currentFragment != null) {
      if (isFragmentAllowed(currentFragment.getName()))
        state = true;
      else
        status = "Fragment not allowed at this position!";
    } else {
      status = "Select a fragment from the list.";
    }

    cmdInsert.setEnabled(state);
    lblStatus.setText(status);
  }
}
