/*
 * Dialog that saves a given element into the fragment collection under a chosen name and category.
 * It loads its own Fragments, shows the category tree, and lets the user add a subcategory under
 * the selected node through a small name prompt. OK stays enabled only while the name is non-blank
 * and a category other than the root is selected. Pressing OK adds the fragment in memory, and
 * close writes the collection to disk. Because close stores in every case, categories created
 * before a cancel are saved too.
 */
package de.galdenia.prod.sunbow.cocoon.treeeditor.fragments;

import de.galdenia.prod.sunbow.core.swtextension.DialogExt;
import de.galdenia.prod.sunbow.core.swtextension.Field;

import org.dom4j.Element;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class StoreDialog extends Dialog implements SelectionListener, ISelectionChangedListener, ModifyListener {
  private Button cmdOK = null;

  private Text txtName = null;

  private TreeViewer treeView = null;

  private Button cmdNewCategory = null;

  private Fragments fragments = null;

  /**
   * The element to save. addFragment stores a copy of it, so this element is never attached to the
   * collection.
   */
  private Element fragment = null;

  public StoreDialog(Shell shell, Element fragment) {
    super(shell);
    this.setShellStyle(getShellStyle() | SWT.RESIZE);
    fragments = new Fragments();
    this.fragment = fragment;
  }

  /**
   * Whitespace-only names and the root selection both disable OK, since a fragment must sit inside
   * a real category. This method reads cmdOK, txtName and treeView, so all three must already
   * exist.
   */
  private void enable() {
    cmdOK.setEnabled(txtName.getText().trim().length() > 0 && getSelectedElement() != null
        && getSelectedElement() != fragments.document.getRootElement());
  }

  /**
   * Returns the first selected tree item, or null when nothing is selected.
   */
  private Element getSelectedElement() {
    Element res = null;
    if (treeView.getSelection() instanceof IStructuredSelection) {
      IStructuredSelection sel = (IStructuredSelection) treeView.getSelection();
      if (sel.getFirstElement() != null) res = (Element) sel.getFirstElement();
    }
    return res;
  }

  protected void configureShell(Shell shell) {
    super.configureShell(shell);
    shell.setText("Store Fragment");
  }

  protected Control createDialogArea(Composite parent) {
    Composite composite = new Composite(parent, SWT.NONE);
    composite.setLayout(new GridLayout(2, false));
    GridData gd = new GridData(GridData.FILL_BOTH);

    gd.widthHint = 300;
    gd.heightHint = 250;
    composite.setLayoutData(gd);

    Label lbl = new Label(composite, SWT.WRAP);
    lbl.setText("Name:");
    lbl.setLayoutData(new GridData());

    txtName = new Text(composite, SWT.BORDER);
    txtName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    txtName.addModifyListener(this);

    lbl = new Label(composite, SWT.WRAP);
    lbl.setText("Category:");
    gd = new GridData();
    gd.horizontalSpan = 2;
    lbl.setLayoutData(gd);

    Composite treePane = new Composite(composite, SWT.NONE);
    treePane.setLayout(new GridLayout(2, false));
    gd = new GridData(GridData.FILL_BOTH);
    gd.horizontalSpan = 2;
    treePane.setLayoutData(gd);

    // create the treeview
    treeView = new TreeViewer(treePane);
    treeView.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));

    // The provider shows categories only, so stored fragments are hidden and cannot be chosen as a
    // parent.
    treeView.setContentProvider(new CategoriesContentProvider(fragments));
    // The same object serves as the label provider because CategoriesContentProvider implements
    // both interfaces.
    treeView.setLabelProvider((ILabelProvider) treeView.getContentProvider());
    treeView.setInput(fragments);
    treeView.addSelectionChangedListener(this);
    treeView.expandAll();

    // and the new category button
    Composite buttonBar = new Composite(treePane, SWT.NONE);
    buttonBar.setLayout(new GridLayout());
    buttonBar.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL));

    cmdNewCategory = new Button(buttonBar, SWT.PUSH | SWT.CENTER);
    cmdNewCategory.setText("&New Category");
    gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
    gd.heightHint = convertVerticalDLUsToPixels(IDialogConstants.BUTTON_HEIGHT);
    int widthHint = convertHorizontalDLUsToPixels(IDialogConstants.BUTTON_WIDTH);
    // Uses the larger of the standard dialog button width and the label's preferred width, so a
    // long label is not clipped.
    gd.widthHint = Math.max(widthHint, cmdNewCategory.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
    cmdNewCategory.setLayoutData(gd);
    cmdNewCategory.addSelectionListener(this);

    return composite;
  }

  /**
   * The framework calls this once per button. The OK button is kept and disabled, and enable then
   * sets its real state from the current name and selection.
   */
  protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
    Button res = super.createButton(parent, id, label, defaultButton);

    if (id == IDialogConstants.OK_ID) {
      cmdOK = res;
      cmdOK.setEnabled(false);
    }

    enable();

    return res;
  }

  /* (non-Javadoc)
   * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
   */
  public void widgetDefaultSelected(SelectionEvent event) {

  }

  /* (non-Javadoc)
   * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
   */
  public void widgetSelected(SelectionEvent event) {
    // Only the New Category button is handled, and other widgets reporting here are ignored.
    if (event.widget == cmdNewCategory) {
      newCategory();
    }

  }

  /**
   * Create a new category child
   */
  private void newCategory() {
    // With nothing selected, the new category goes to the top level, because addCategory treats a
    // null parent as the root. Selecting the new node afterwards fires selectionChanged, which
    // rechecks OK.
    DialogExt dlg = new DialogExt(getShell(), "New Category");
    dlg.addField("name", "Name", Field.TEXT_TYPE, true);
    dlg.open();
    if (dlg.isOK()) {
      Element nc = fragments.addCategory(getSelectedElement(), dlg.getFieldValue("name"));
      // The selection has not changed yet, so this refreshes the parent that just received the new
      // category.
      treeView.refresh(getSelectedElement());
      treeView.setSelection(new StructuredSelection(nc));
      treeView.getTree().setFocus();
    }

  }

  /* (non-Javadoc)
   * @see org.eclipse.jface.dialogs.Dialog#close()
   */
  public boolean close() {
    // Runs for OK, Cancel and closing the window alike, so every in-memory change is written. On
    // OK the fragment is already in the document, because okPressed adds it before super.okPressed
    // calls close.
    fragments.store();
    return super.close();
  }

  /* (non-Javadoc)
   * @see org.eclipse.jface.viewers.ISelectionChangedListener#selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent)
   */
  public void selectionChanged(SelectionChangedEvent event) {
    enable();
  }

  /* (non-Javadoc)
   * @see org.eclipse.swt.events.ModifyListener#modifyText(org.eclipse.swt.events.ModifyEvent)
   */
  public void modifyText(ModifyEvent event) {
    enable();
  }

  /* (non-Javadoc)
   * @see org.eclipse.jface.dialogs.Dialog#okPressed()
   */
  protected void okPressed() {
    // Stores the fragment under the selected category with the trimmed name. While OK is enabled,
    // both a name and a non-root category are present.
    fragments.addFragment(txtName.getText().trim(), getSelectedElement(), fragment);
    super.okPressed();
  }

}
