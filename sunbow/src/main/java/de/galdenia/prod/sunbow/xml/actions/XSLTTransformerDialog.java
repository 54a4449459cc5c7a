/*
 * Collects the settings for an XSLT transformation of one workspace XML file: a stylesheet from
 * that file's project, whether to start a browser, and whether to save the output to the project
 * under a file name. createDialogArea builds the widgets and then readSettings restores the
 * previous choices from persistent properties stored on the XML file. Every checkbox, button or
 * text change runs enable, which switches the OK button and the file-name field on or off.
 * okPressed validates, fills the public result fields, stores the settings back on the XML file
 * and closes.
 */
package de.galdenia.prod.sunbow.xml.actions;

import de.galdenia.prod.sunbow.xml.XMLPlugin;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ResourceSelectionDialog;

public class XSLTTransformerDialog 
extends Dialog
implements SelectionListener, ModifyListener{
	
	/**
	 * The file being transformed. It supplies the title, holds the saved settings as persistent
	 * properties, and its project is the root for choosing and restoring the stylesheet.
	 */
	IFile xmlFile =null;

	Label lblStylesheet =null;
	Button cmdSelectStyle =null;
	Button chkBrowser =null;
	Button chkSaveToProject =null;
	Button cmdOK =null;

	Text txtFileName =null;
	Label lblFileName =null;

	/**
	 * Assign through setStylesheetFile so the stylesheet label stays in step; null until a
	 * stylesheet is chosen or restored.
	 */
	public IFile stylesheetFile = null;
	/**
	 * Null after OK when "Save to project" is unchecked, so null means no file output.
	 */
	public String outputFileName = null;
	public boolean openBrowser = false;
	
	/**
	 * Set to true only by okPressed after every check passes; remains false when the dialog is
	 * cancelled.
	 */
	public boolean valid = false;
	

	protected XSLTTransformerDialog(Shell shell,IFile xmlFile) {
		super(shell);
		this.xmlFile = xmlFile;
	}
	
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("XSLT-Transformer (" + xmlFile.getProjectRelativePath() + ")");
    }
    
	/**
	 * Collects every problem into one message rather than stopping at the first. With no
	 * stylesheet and both outputs unchecked, the first check sets the stylesheet error and the
	 * third widens it to "Please select a stylesheet and a output!". The dialog stays open on any
	 * error. close() is called directly rather than super.okPressed, so valid is what marks an
	 * accepted dialog.
	 */
	protected void okPressed() {
		String error=null;
		outputFileName = txtFileName.getText();
		openBrowser = chkBrowser.getSelection();
		if (stylesheetFile==null){
			error = "Please select a stylesheet!";
		}
		if (outputFileName.length()==0&&chkSaveToProject.getSelection()){
			if (error==null){
				error = "Please select a output file!";
			} else {
				error = "Please select a stylesheet and a output file!";
			}
		}
		if (!(chkSaveToProject.getSelection())&&!(chkBrowser.getSelection())){
			if (error==null){
				error = "Please select a output!";
			} else {
				error = "Please select a stylesheet and a output!";
			}
		}
		if (error!=null){
			MessageDialog.openError(getShell(),"XSLT-Transformer", error);
		} else {
			// Only the field is cleared; saveSettings still stores the text box content so the
			// name returns next time.
			if (! chkSaveToProject.getSelection()){
				outputFileName = null;
			}
			valid = true;
			saveSettings();
			close();
		}
	}


	/**
	 * Lays out a three-column grid: caption, stylesheet label, "..." button. The Output group
	 * spans all three columns.
	 */
	protected Control createDialogArea(Composite parent) {
		Composite composite = new Composite(parent,SWT.NONE);
		composite.setLayout(new GridLayout(3,false));
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = 500;

		composite.setLayoutData(gd);

		Label lblX = new Label(composite,SWT.NONE);
		lblX.setText("Stylesheet:");

		lblStylesheet = new Label(composite,SWT.BORDER);
		lblStylesheet.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// stylesheetFile may already be set before the widgets exist, because setStylesheetFile
		// skips the label while it is null.
		if (stylesheetFile!=null){
			lblStylesheet.setText(stylesheetFile.getProjectRelativePath().toString());
		}
		
		cmdSelectStyle = new Button(composite,SWT.PUSH);
		cmdSelectStyle.setText("...");
		cmdSelectStyle.addSelectionListener(this);

		Group ausgabe = new Group(composite,SWT.NONE);
		ausgabe.setText("Output");
		ausgabe.setLayout(new GridLayout(2,false));
		gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gd.horizontalSpan = 3;
		ausgabe.setLayoutData(gd);	

		chkBrowser = new Button(ausgabe,SWT.CHECK);
		chkBrowser.setText("Start Browser");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan=2;
		chkBrowser.setLayoutData(gd);
		chkBrowser.addSelectionListener(this);
		
		chkSaveToProject = new Button(ausgabe,SWT.CHECK);
		chkSaveToProject.setText("Save to project");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan=2;
		chkSaveToProject.setLayoutData(gd);
		chkSaveToProject.addSelectionListener(this);

        lblFileName = new Label(ausgabe, SWT.NONE);
        lblFileName.setText("Filename:");
		gd = new GridData();
		gd.horizontalIndent = 10;
        lblFileName.setLayoutData(gd);		
        
		txtFileName = new Text(ausgabe,SWT.BORDER|SWT.SINGLE);
		txtFileName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtFileName.addModifyListener(this);
		((GridData)lblStylesheet.getLayoutData()).heightHint=((GridData)txtFileName.getLayoutData()).heightHint;

		// Must run after every widget is created because it writes into them. It runs before the
		// button bar exists.
		readSettings();
		return composite;
	}

	/**
	 * Tolerates a missing label, so it is safe to call before createDialogArea. A null stylesheet
	 * clears the label text.
	 */
	protected void setStylesheetFile(IFile stylesheet){
		stylesheetFile = stylesheet;
		if (lblStylesheet!=null){
			if (stylesheetFile!=null){
				lblStylesheet.setText(stylesheetFile.getProjectRelativePath().toString());
			} else {
				lblStylesheet.setText("");
			}
		}
	}
	/**
	 * The stylesheet is chosen before enable runs, so the OK state reflects the new file.
	 */
	public void widgetSelected(SelectionEvent e) {
		if (e.widget==cmdSelectStyle){
			selectStylesheet();
		}
		enable();
	}
	public void widgetDefaultSelected(SelectionEvent e) {}
	

	/**
	 * Writes four properties under the "xsltTransformer" qualifier on the XML file. A null
	 * sheetName removes the stylesheet property. Failures are only logged, and the dialog still
	 * closes.
	 */
	private void saveSettings(){
		try {
			String sheetName=null;
			if (stylesheetFile!=null){
				sheetName = stylesheetFile.getProjectRelativePath().toString();
			}
   			xmlFile.setPersistentProperty(XMLPlugin.getQualifiedName("xsltTransformer","stylesheet"),sheetName);
   			xmlFile.setPersistentProperty(XMLPlugin.getQualifiedName("xsltTransformer","openBrowser"),new Boolean(chkBrowser.getSelection()).toString());
   			xmlFile.setPersistentProperty(XMLPlugin.getQualifiedName("xsltTransformer","outputFileName"),txtFileName.getText());
   			xmlFile.setPersistentProperty(XMLPlugin.getQualifiedName("xsltTransformer","saveToProject"),new Boolean(chkSaveToProject.getSelection()).toString());
		} catch (Exception e){
			XMLPlugin.log(e);
		}
	}
	
	/**
	 * Each property is applied only when present. The stylesheet is restored only if none is set
	 * yet, and its path is resolved against the XML file's project. Any boolean text other than
	 * "true", ignoring case, reads as false.
	 */
	private void readSettings(){
		String s = null;
		try {
			s = xmlFile.getPersistentProperty(XMLPlugin.getQualifiedName("xsltTransformer","stylesheet"));
			if (s!=null&&stylesheetFile==null){
				setStylesheetFile(xmlFile.getProject().getFile(s));
			}
			s = xmlFile.getPersistentProperty(XMLPlugin.getQualifiedName("xsltTransformer","openBrowser"));
			if (s!=null){
				chkBrowser.setSelection(new Boolean(s).booleanValue());
			}
			s = xmlFile.getPersistentProperty(XMLPlugin.getQualifiedName("xsltTransformer","outputFileName"));
			if (s!=null){
				txtFileName.setText(s);
			}
			s = xmlFile.getPersistentProperty(XMLPlugin.getQualifiedName("xsltTransformer","saveToProject"));
			if (s!=null){
				chkSaveToProject.setSelection(new Boolean(s).booleanValue());
			}

		} catch (Exception e){
			XMLPlugin.log(e);
		}
	}
	/**
	 * Keeps the default button and runs enable at once, so OK starts disabled unless the restored
	 * settings are already complete.
	 */
	protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
		if (defaultButton){
			cmdOK = super.createButton(parent,id,label,defaultButton);
			enable();
			return cmdOK;
		} else {
			return super.createButton(parent,id,label,defaultButton);
		}
	}
	
	/**
	 * OK needs a stylesheet and at least one output. When saving, it also needs a non-blank name.
	 * For example, browser checked, stylesheet set, save unchecked and an empty name gives
	 * enabled.
	 */
	private void enable(){
		boolean stat = false;
		if ((chkBrowser.getSelection()||chkSaveToProject.getSelection())&&stylesheetFile!=null){
			stat = true;
			if (chkSaveToProject.getSelection()&&txtFileName.getText().trim().length()==0){
				stat = false;
			}
		}

		// txtFileName.setText in readSettings fires modifyText before the button bar exists, so
		// cmdOK can still be null here.
		if (cmdOK!=null){
			cmdOK.setEnabled(stat);
		}
		lblFileName.setEnabled(chkSaveToProject.getSelection());
		txtFileName.setEnabled(chkSaveToProject.getSelection());
	}

	public void modifyText(ModifyEvent event) {
		enable();
	}
	/**
	 * Browses the XML file's project with the current stylesheet preselected. Cancelling or
	 * choosing nothing leaves the current stylesheet unchanged.
	 */
	private void selectStylesheet() {
		ResourceSelectionDialog dlg = new ResourceSelectionDialog(getShell(),xmlFile.getProject(),"Select a stylesheet file:");
				
		if (stylesheetFile!=null){
			dlg.setInitialSelections(new Object[]{stylesheetFile});
		}
		dlg.open();
		if (dlg.getResult()!=null&&dlg.getResult().length>0){
			setStylesheetFile(((IFile)dlg.getResult()[0]));
		}
	}
	
}
