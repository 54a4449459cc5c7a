/*
 * Edits two per-project settings as an Eclipse property page: a deployment root directory, typed
 * or picked with a directory dialog, and a webapp directory, picked from the project's folders or
 * reset to empty. createContents builds the widgets and then calls readProperties to fill them
 * from the plugin's persistent project properties. widgetSelected sends each button press to the
 * matching picker or to the reset. performOk writes both values back. When the project is closed,
 * only a notice label is built and nothing is stored.
 */
package de.galdenia.prod.sunbow.webapp;

import de.galdenia.prod.sunbow.core.PluginBase;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PropertyPage;
import org.eclipse.ui.dialogs.ResourceListSelectionDialog;

/**
 * Property Page for the project.
 */
public class ProjectPropertyPage extends PropertyPage implements SelectionListener {

  private Text txtRootDir = null;
  private Button cmdRootDir = null;
  
  private Text txtWebappDir = null;
  private Button cmdWebappDir = null;
  private Button cmdResetWebappDir = null;

  /**
   * Constructor
   */
  public ProjectPropertyPage() {
    super();
    // Hides the Restore Defaults and Apply buttons, so values are only saved through performOk
    // when the dialog is confirmed.
    noDefaultAndApplyButton();
  }

  /* 
   * @see PreferencePage#createContents(Composite)
   */
  protected Control createContents(Composite parent) {
    
    // The page's element is cast straight to IProject, so the page must only be registered for
    // projects.
    IProject project = (IProject)getElement();
    
    if (!project.isOpen()) {
      Label label = new Label(parent, SWT.NONE);
      label.setText("Open the project to edit it's properties.");
      // Returns without creating any field, so every widget field stays null; performOk checks
      // isOpen for that reason.
      return parent;
    }
    
    Composite composite = new Composite(parent, SWT.NONE);
    // Three columns hold one label, one text field and one button per row.
    composite.setLayout(new GridLayout(3, false));
    composite.setLayoutData(new GridData(GridData.FILL_BOTH));
    
    // Line #1
    Label lblDeployRoot = new Label(composite, SWT.NONE);
    lblDeployRoot.setText("Deployment root directory:");
    txtRootDir = new Text(composite, SWT.BORDER | SWT.SINGLE);
    txtRootDir.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    cmdRootDir = new Button(composite, SWT.PUSH | SWT.CENTER);
    cmdRootDir.setText("...");
    cmdRootDir.addSelectionListener(this);
    
    // Line #2
    Label lblWebappDir = new Label(composite, SWT.NONE);
    lblWebappDir.setText("Webapp-Directory:");
    // Read-only, so this value changes only through the folder dialog or the reset button.
    txtWebappDir = new Text(composite, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
    txtWebappDir.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    cmdWebappDir = new Button(composite, SWT.PUSH | SWT.CENTER);
    cmdWebappDir.setText("...");
    cmdWebappDir.addSelectionListener(this);
    
    // With three columns already filled, this button wraps into the first cell of a new row.
    cmdResetWebappDir = new Button(composite, SWT.PUSH | SWT.CENTER);
    cmdResetWebappDir.setText("Reset Webapp-Directory");
    cmdResetWebappDir.addSelectionListener(this);
    
    // Read properties
    readProperties();
    
    return composite;
  }

  /**
   * We are listening to the buttons.
   */
  public void widgetSelected(SelectionEvent e) {
    
    if (e.widget == cmdRootDir)
      selectDeployDir();
      
    if (e.widget == cmdWebappDir)
      selectWebappDir();
      
    if (e.widget == cmdResetWebappDir) { 
      // An empty field is later stored by performOk as an empty string, not as null.
      txtWebappDir.setText("");
    }
  }

  /**
   * Not needed because we don't have a default widget.
   */
  public void widgetDefaultSelected(SelectionEvent e) {}

  /** 
   * Show a dialog that lets the user select a deployment directory
   */
  private void selectDeployDir() {
    
    // Choose a directory
    DirectoryDialog dlg = new DirectoryDialog(getShell());
    dlg.setMessage("Please select a directory:");
    // Starts the dialog at the folder currently typed in the field.
    dlg.setFilterPath(txtRootDir.getText());
    // Null means the user cancelled, and the field keeps its old text.
    String dir = dlg.open();
    
    if (dir != null) {
      txtRootDir.setText(dir);
    }
  }

  /** 
   * Show a dialog that lets the user select a Webapp-Directory
   */
  private void selectWebappDir() {
    ResourceListSelectionDialog dlg = new ResourceListSelectionDialog(
        getShell(), 
        ((IProject)getElement()).getProject(), 
        IResource.FOLDER);
    dlg.setTitle("Select Webapp-Directory");
    dlg.open();
    
    if (dlg.getResult() == null)
      return;

    // Returns inside the first pass, so only the first selected folder is used.
    for (int i = 0; i < dlg.getResult().length; i++) {
      
      String src = dlg.getResult()[i].toString();
      
      // Remove project folder
      String[] part = src.split("/");
      String result = "";
      // Skips the first two segments of the resource's string form, which hold a type prefix and
      // the project name; "X/proj/web/app" splits to four parts and builds "/web/app".
      for (int j = 2; j < part.length; j++) {
        result += "/" + part[j];
      }
      result = result.trim();
      // Drops the leading slash, so "/web/app" becomes the project-relative "web/app".
      result = result.substring(1);
      
      // Set input field
      txtWebappDir.setText(result);
      return;
    }
  }

  /**
   * Read properties
   */
  private void readProperties() {
    
    // Root directory
    try {
      IProject project = (IProject)getElement();
      String dir = PluginBase.getPersistentProperty(WebAppPlugin.getPlugin(), project, 
          WebAppPlugin.PROP_DEPLOY_DIR);
      if (dir != null) {
        txtRootDir.setText(dir);
      }
    }
    catch (Exception ex) {
      // If a stored value can't be read, the row is disabled and the failure is logged, so the
      // user can't overwrite it blindly.
      txtRootDir.setEnabled(false);
      cmdRootDir.setEnabled(false);
      WebAppPlugin.log(ex);
    }
    
    // WebApp directory
    try {
      IProject project = (IProject)getElement();
      String webappdir = PluginBase.getPersistentProperty(WebAppPlugin.getPlugin(), project, 
          WebAppPlugin.PROP_WEBAPP_DIR);
      if (webappdir != null) {
        txtWebappDir.setText(webappdir);
      }
    }
    catch (Exception ex) {
      txtWebappDir.setEnabled(false);
      cmdWebappDir.setEnabled(false);
      WebAppPlugin.log(ex);
    }
  }
  
  /*
   * @see IPreferencePage#performOk()
   */
  public boolean performOk() {
    if (!((IProject)getElement()).isOpen()) {
      return super.performOk();
    }

    // Store root directory    
    String val = null;
    // A blank or all-space field leaves val null, which is what gets stored.
    if (txtRootDir.getText().trim().length() > 0) {
      val = txtRootDir.getText().trim();
      // Removes one trailing separator: "C:\deploy\" becomes "C:\deploy", but "C:\deploy\\" keeps
      // one backslash.
      if (val.endsWith("/") || val.endsWith("\\")) {
        val = val.substring(0, val.length() - 1);
      }
    }
    // The deployment directory is written first, then the webapp directory is written exactly as
    // shown in its field, untrimmed.
    PluginBase.setPersistentProperty(WebAppPlugin.getPlugin(),
        (IProject)getElement(), WebAppPlugin.PROP_DEPLOY_DIR, val);
    
    // Store webapp directory
    PluginBase.setPersistentProperty(WebAppPlugin.getPlugin(),
        (IProject)getElement(), WebAppPlugin.PROP_WEBAPP_DIR, txtWebappDir.getText());
  
    return super.performOk();
  }
}
