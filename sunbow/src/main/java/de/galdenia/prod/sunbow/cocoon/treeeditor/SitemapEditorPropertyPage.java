/*
 * Adds a property page to a file that lets the user choose another project file as its parent
 * sitemap. The choice is stored as the file's persistent property "parent-sitemap". createContents
 * builds a read-only text field and a browse button, then init loads the stored value. The browse
 * button opens a resource dialog, and the first file chosen there fills the field and marks the
 * page dirty. performOk writes the value back only when dirty, so confirming the page without a
 * change writes nothing.
 */
package de.galdenia.prod.sunbow.cocoon.treeeditor;

import de.galdenia.prod.sunbow.cocoon.CocoonPlugin;
import de.galdenia.prod.sunbow.core.PluginBase;

import org.eclipse.core.resources.IFile;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PropertyPage;
import org.eclipse.ui.dialogs.ResourceSelectionDialog;

/**
 * Property page for sitemap editor.
 */
public class SitemapEditorPropertyPage extends PropertyPage implements SelectionListener {

	private Text txtSitemap = null;
	private Button cmdSelect = null;
	private boolean dirty = false;

	public SitemapEditorPropertyPage() {
		super();
        // Hides the Defaults and Apply buttons, leaving OK as the only path to performOk.
        noDefaultAndApplyButton();
	}

	/**
	 * @see PreferencePage#createContents(Composite)
	 */
	protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.NULL);
		composite.setLayout(new GridLayout(3, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label label = new Label(composite, SWT.NULL);
		label.setText("Parent sitemap for sub-sitemap:");		
		txtSitemap = new Text(composite, SWT.SINGLE|SWT.BORDER|SWT.READ_ONLY);
		txtSitemap.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cmdSelect = new Button(composite, SWT.PUSH|SWT.CENTER);
		cmdSelect.setText("...");
		cmdSelect.addSelectionListener(this);
		// Must run after the widgets exist, because it either fills the text field or disables the
		// widgets.
		init();
		return composite;	
	}
	
	private void selectSitemap() {
		ResourceSelectionDialog dlg = new ResourceSelectionDialog(getShell(), 
							((IFile)getElement()).getProject(),
                            "Select parent sitemap");
		dlg.open();
		if (dlg.getResult() != null) {
			// The dialog can return folders or projects too; only the first IFile is taken and the
			// rest are ignored.
			for (int i = 0; i < dlg.getResult().length; i++)
				if (dlg.getResult()[i] instanceof IFile) {
					IFile file = (IFile)dlg.getResult()[i];
					txtSitemap.setText(file.getProjectRelativePath().toString());
					dirty = true;
					return;
				}
		}
	}

	private void init() {
		try {
			IFile file = (IFile)getElement();
			String parentSitemap = PluginBase.getPersistentProperty(CocoonPlugin.getPlugin(), file, "parent-sitemap");
			if (parentSitemap != null)
				txtSitemap.setText(parentSitemap);
			// Loading the stored value is not an edit, so the page starts clean.
			dirty = false;
		} catch (Exception e) {
			// If the element is not a file or the property cannot be read, the widgets are
			// disabled and the error is logged rather than shown.
			txtSitemap.setEnabled(false);
			cmdSelect.setEnabled(false);
            CocoonPlugin.log(e);
		}
	}
	
	public void widgetDefaultSelected(SelectionEvent e) {
	}

	
	public void widgetSelected(SelectionEvent e) {
		if (e.widget == cmdSelect)
			if (getElement() instanceof IFile)
				selectSitemap();
	}
	
	public boolean performOk() {
		if (dirty)
			PluginBase.setPersistentProperty(CocoonPlugin.getPlugin(), 
                                             (IFile)getElement(), "parent-sitemap",
                                             txtSitemap.getText());
		return super.performOk();
	}

}
