/*
 * Edits the log viewer configuration held in a LogAssociations tree: named formats, each with a
 * regex, a stacktrace flag and named columns with sorters, plus one default format. createContents
 * builds the widgets, loads the stored XML into la and fills the lists. widgetSelected and
 * modifyText route each user action to a listener that changes la and refreshes the dependent
 * widgets. Columns and the stacktrace flag are found through the text currently in
 * txtRegularExpression, so that field must hold the selected format's regex before either is
 * refreshed. Nothing reaches the preference store until performOk writes la back as XML.
 */
package de.galdenia.prod.sunbow.log.preferences;

import de.galdenia.prod.sunbow.log.LogPlugin;
import de.galdenia.prod.sunbow.log.helper.LogSorter;

import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.Element;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * This class represents a preference page that is contributed to the Preferences
 * dialog. It edits the log formats, their columns, column sorters and stacktrace
 * support.
 * <p>
 * This page is used to modify preferences only. They are stored in the preference store that belongs to the main plug-in class. That way, preferences can
 * be accessed directly via the preference store.
 */


public class LogViewerPreferencePage extends PreferencePage implements IWorkbenchPreferencePage,ModifyListener,SelectionListener{

	private org.eclipse.swt.widgets.Label labRegexName=null;
	private org.eclipse.swt.widgets.Text txtRegexName=null;
	private org.eclipse.swt.widgets.Button cmdRegexName=null;
	private org.eclipse.swt.widgets.Button cmdRegexNameRemove=null;
	private org.eclipse.swt.widgets.List lstRegexName=null;
	
	private org.eclipse.swt.widgets.Button cmdSetDefaultRegexName=null;
	/**
	 * Shows the default format's name and is set only by fillLstRegexName and the default button.
	 */
	private org.eclipse.swt.widgets.Text txtSetDefaultRegexName=null;
	
	private org.eclipse.swt.widgets.Text txtRegularExpression=null;
	private org.eclipse.swt.widgets.Button cmdRegularExpression=null;
	
	private org.eclipse.swt.widgets.Label labCol=null;
	private org.eclipse.swt.widgets.Text txtCol=null;
	private org.eclipse.swt.widgets.Button cmdCol=null;
	private org.eclipse.swt.widgets.Button cmdColRemove=null;
	private org.eclipse.swt.widgets.List lstCol=null;
	
	private org.eclipse.swt.widgets.Label labSorter=null;
	private org.eclipse.swt.widgets.Text txtSorter=null;
	private org.eclipse.swt.widgets.Button cmdSorter=null;
	private org.eclipse.swt.widgets.Button cmdSorterRemove=null;
	private org.eclipse.swt.widgets.Combo cboSorter=null;
	
	private org.eclipse.swt.widgets.Button cmdStackTraceSupport=null;

    /**
     * Holds the in-memory configuration that every listener edits; loadProperties replaces it and
     * performOk serializes it.
     */
    private LogAssociations la=null;

    public void init(IWorkbench workbench) {
    }
    
    /**
     * The groups must exist before loadProperties fills them. After the first format is selected,
     * the regex text is filled first, because fillLstCol and fillCmdStackTraceSupport find the
     * format by that text.
     */
    protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.NULL);
		composite.setLayout(new GridLayout(1,false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
	
		createRegexNameGroup(composite);
		createRegexGroup(composite);
		createColGroup(composite);
		createSorterGroup(composite);
		createStackTraceGroup(composite);
		
		// false reads the current value; if that fails to parse, loadProperties falls back to the
		// default value.
		this.loadProperties(false);
		
		if (lstRegexName.getItemCount()>0){
			lstRegexName.select(0);
			this.fillTxtRegularExpression();
			this.fillLstCol();
			this.fillCmdStackTraceSupport();
		}
		if (lstCol.getItemCount()>0){
			lstCol.select(0);
		}
		this.fillCboSelectSorter();
		return composite;
	 }
    
	/**
	 * Lays out a three-column grid: the name field with Add and Remove, then the list spanning all
	 * three columns, then the read-only default field with its button. Add and Remove start
	 * disabled: modifyText enables Add once a name is typed, and listenerLstRegexName enables
	 * Remove.
	 */
	private void createRegexNameGroup(Composite composite){
    	Group grp = new Group(composite, SWT.NULL);
        grp.setText("Log-Format");
        grp.setLayoutData(new GridData(GridData.FILL_BOTH));
        grp.setLayout(new GridLayout(3,false));
        
        GridData gd1=new GridData();
        gd1.widthHint=200;
        this.txtRegexName=new org.eclipse.swt.widgets.Text(grp,SWT.SINGLE|SWT.BORDER);
        this.txtRegexName.setLayoutData(gd1);
        this.txtRegexName.addModifyListener(this);
        
        this.cmdRegexName=new Button(grp,SWT.PUSH);
        this.cmdRegexName.setText("Add");
        this.cmdRegexName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        this.cmdRegexName.addSelectionListener(this);
        
        this.cmdRegexNameRemove=new Button(grp,SWT.PUSH);
        this.cmdRegexNameRemove.setText("Remove");
        this.cmdRegexNameRemove.addSelectionListener(this);
        
        this.lstRegexName=new org.eclipse.swt.widgets.List(grp,SWT.SINGLE|SWT.V_SCROLL|SWT.BORDER);
        GridData gd2=new GridData(GridData.FILL_HORIZONTAL);
        gd2.horizontalSpan=3;
        gd2.heightHint=80;
        this.lstRegexName.setLayoutData(gd2);
        this.lstRegexName.addSelectionListener(this);
        
        this.cmdRegexName.setEnabled(false);
        this.cmdRegexNameRemove.setEnabled(false);
    
        GridData gd3=new GridData();
        gd3.widthHint=200;
        this.txtSetDefaultRegexName=new org.eclipse.swt.widgets.Text(grp,SWT.READ_ONLY|SWT.BORDER);
        this.txtSetDefaultRegexName.setLayoutData(gd3);
        
        this.cmdSetDefaultRegexName=new Button(grp,SWT.PUSH);
        this.cmdSetDefaultRegexName.setText("default");
        this.cmdSetDefaultRegexName.addSelectionListener(this);
        
    }
    
    private void createRegexGroup(Composite composite){
    	Group grp = new Group(composite, SWT.NULL);
        grp.setText("Regular Expression");
        grp.setLayoutData(new GridData(GridData.FILL_BOTH));
        grp.setLayout(new GridLayout(2,false));
        
        this.txtRegularExpression=new org.eclipse.swt.widgets.Text(grp,SWT.BORDER);
        this.txtRegularExpression.setText("");
        
        this.cmdRegularExpression=new Button(grp,SWT.PUSH);
        this.cmdRegularExpression.setText("save");
        this.cmdRegularExpression.addSelectionListener(this);
    }
    
    private void createColGroup(Composite composite){
    	Group grp = new Group(composite, SWT.NULL);
        grp.setText("Columns");
        grp.setLayoutData(new GridData(GridData.FILL_BOTH));
        grp.setLayout(new GridLayout(3,false));
        
        GridData gd1=new GridData();
        gd1.widthHint=200;
        this.txtCol=new org.eclipse.swt.widgets.Text(grp,SWT.SINGLE|SWT.BORDER);
        this.txtCol.setLayoutData(gd1);
        this.txtCol.addModifyListener(this);
        
        this.cmdCol=new Button(grp,SWT.PUSH);
        this.cmdCol.setText("Add");
        this.cmdCol.addSelectionListener(this);
        
        this.cmdColRemove=new Button(grp,SWT.PUSH);
        this.cmdColRemove.setText("Remove");
        this.cmdColRemove.addSelectionListener(this);
        
        this.lstCol=new org.eclipse.swt.widgets.List(grp,SWT.SINGLE|SWT.V_SCROLL|SWT.BORDER);
        GridData gd2=new GridData(GridData.FILL_HORIZONTAL);
        gd2.horizontalSpan=3;
        gd2.heightHint=80;
        this.lstCol.setLayoutData(gd2);
        this.lstCol.addSelectionListener(this);
        
        this.cmdCol.setEnabled(false);
        this.cmdColRemove.setEnabled(false);
    }
    
    
    private void createSorterGroup(Composite composite){
        
    	Group grp = new Group(composite, SWT.NULL);
        grp.setText("Column-Sorter");
        grp.setLayoutData(new GridData(GridData.FILL_BOTH));
        grp.setLayout(new GridLayout(3,false));
        
        GridData gd1=new GridData();
        gd1.widthHint=200;
        this.cboSorter=new org.eclipse.swt.widgets.Combo(grp,SWT.DROP_DOWN|SWT.READ_ONLY);
        this.cboSorter.setLayoutData(gd1);
        this.cboSorter.addSelectionListener(this);
        
        // The sorter names come as strings, and the first one is preselected, so new columns get
        // it unless another is chosen.
        ArrayList sorter=LogSorter.getSorter();
        Iterator i=sorter.iterator();
        while (i.hasNext()) {
            String name = (String)i.next();
            cboSorter.add(name);
        }
        cboSorter.select(0); 
    }
    
    private void createStackTraceGroup(Composite composite){
        Group grp = new Group(composite, SWT.NULL);
        grp.setText("Stacktrace");
        grp.setLayoutData(new GridData(GridData.FILL_BOTH));
        grp.setLayout(new GridLayout(2,false));
        
        Label lab=new Label(grp,SWT.SINGLE);
        lab.setText("Stacktrace aware: ");
        
        this.cmdStackTraceSupport=new Button(grp,SWT.CHECK);
        this.cmdStackTraceSupport.addSelectionListener(this);
        
    }
    
    
    
    /**
     * Returns the editable field text rather than a value from la, so an unsaved edit changes
     * which format later lookups find.
     */
    private String getRegex(){
        return txtRegularExpression.getText();
    }
    
    /**
     * Needs a selected item; with none, the index is -1 and SWT's getItem rejects it.
     */
    private String getRegexName(){
       return lstRegexName.getItem(lstRegexName.getSelectionIndex());
    }
    
    private String getCol(){
        return lstCol.getItem(lstCol.getSelectionIndex());
    }

    private String getSorter(){
        return cboSorter.getItem(cboSorter.getSelectionIndex());
    }
    
    /**
     * Encodes the checkbox as the strings "true" or "false", which are stored in the stacktrace
     * attribute.
     */
    private String getStacktrace(){
    	if (cmdStackTraceSupport.getSelection()){
    		return "true";
    	}else{
    		return "false";
    	}
    }
    

    /**
     * Rebuilds the name list in document order, refreshes the default field and selects the first
     * entry, so the getters that need a selection can run right after.
     */
    private void fillLstRegexName(){
    	this.lstRegexName.removeAll();
        ArrayList regex=la.getRegex();
        
        Element defaultRegex=la.getDefaultRegex();
        if (defaultRegex!=null){
        	this.txtSetDefaultRegexName.setText(defaultRegex.attributeValue("name"));
        }else{
        	this.txtSetDefaultRegexName.setText("");
        }
        
        if (regex!=null){
            Iterator i=regex.iterator();
            while (i.hasNext()) {
            	Object obj=i.next();
            	if (obj instanceof Element){
            		Element e = (Element)obj;
    	            lstRegexName.add(e.attributeValue("name"));
            	}
            }
        }
        if (this.lstRegexName.getItemCount()>0){
        	this.lstRegexName.select(0);
        }
    }
    

    /**
     * Requires that a format is selected and that its name exists in la.
     */
    private void fillTxtRegularExpression(){
    	Element e=this.la.getRegexByName(getRegexName());
        this.txtRegularExpression.setText(e.attributeValue("regex"));
    }

    /**
     * Looks up by regex text, so fillTxtRegularExpression must run first; a format with no columns
     * leaves the list empty.
     */
    private void fillLstCol(){
        this.lstCol.removeAll();
        ArrayList al=la.getCols(getRegex());
        if (al!=null){
        	Iterator i=al.iterator();
            while (i.hasNext()) {
            	Object obj=i.next();
            	if (obj instanceof Element){
            		Element e = (Element)obj;
                    lstCol.add(e.attributeValue("name"));
            	}
            }
        }
        if (this.lstCol.getItemCount()>0){
        	this.lstCol.select(0);
        }
    }
    
    
    /**
     * Resets the combo to the first sorter; listenerLstCol is what restores a column's own sorter.
     */
    private void fillCboSelectSorter(){
        cboSorter.removeAll();
        ArrayList al=LogSorter.getSorter();
        Iterator i=al.iterator();
        while (i.hasNext()) {
            String name = (String)i.next();
            cboSorter.add(name);
        }
        cboSorter.select(0); 
    }
    
    /**
     * Any value other than the exact string "true" unchecks the box.
     */
    private void fillCmdStackTraceSupport(){
    	Element e=this.la.getRegex(getRegex());
    	if (e.attributeValue("stacktrace").equals("true")){
    		cmdStackTraceSupport.setSelection(true);
    	}else{
    		cmdStackTraceSupport.setSelection(false);
    	}
    }
    
    /**
     * Uses an exact, case-sensitive match, which blocks adding a name or column that is already
     * listed.
     */
    private boolean duplicateCheck(org.eclipse.swt.widgets.List lst,String txt){
    	for (int i=0;i<lst.getItemCount();i++){
    		if (lst.getItem(i).equals(txt)){
    			return true;
    		}
    	}
    	return false;
    }
    
    public void widgetDefaultSelected(SelectionEvent e) {
    }
    
    
    /**
     * Each check compares against a different widget, so one event runs at most one listener.
     */
    public void widgetSelected(SelectionEvent e) {
    	if (e.widget==this.cmdSetDefaultRegexName)
    		listenerCmdSetDefaultRegexName();
    	
    	if (e.widget==this.cmdRegularExpression)
    		listenerCmdRegularExpression();
    	
    	if (e.widget==this.cmdRegexName)
    		listenerCmdRegexName();
    	
    	if (e.widget==this.lstRegexName)
    		listenerLstRegexName();
    	
    	if (e.widget==this.cmdRegexNameRemove)
    		listenerCmdRegexNameRemove();

        if (e.widget==this.cmdCol)
        	listenerCmdCol();
        
        if (e.widget==this.lstCol)
        	listenerLstCol();
        
        if (e.widget==this.cmdColRemove)
        	listenerCmdColRemove();
        
        if (e.widget==this.cboSorter)
        	listenerCboSorter();
        
        if (e.widget==this.cmdStackTraceSupport)
        	listenerCmdStackTraceSupport();
        
	}
    
    
    /**
     * Stores the format's name, not its regex, because getDefaultRegex resolves the default by
     * name.
     */
    private void listenerCmdSetDefaultRegexName(){
    	if (this.lstRegexName.getSelectionIndex()<0){
    		return;
    	}
    	this.txtSetDefaultRegexName.setText(getRegexName());
    	la.setDefaultRegex(getRegexName());
    }
    
    /**
     * Since addRegex keys on the name, this updates the selected format in place with the current
     * regex text and checkbox state, and its columns stay attached.
     */
    private void listenerCmdRegularExpression() {
    	la.addRegex(getRegexName(),getRegex(),getStacktrace());
    }
    
    /**
     * The regex field is cleared before addRegex, so a new format starts with an empty regex and
     * the current checkbox state. Clearing txtRegexName fires modifyText, which disables Add
     * again.
     */
    private void listenerCmdRegexName(){
    	if (!duplicateCheck(this.lstRegexName,this.txtRegexName.getText())){
            this.lstCol.removeAll();
            this.txtRegularExpression.setText("");
            cboSorter.select(0); 
            la.addRegex(this.txtRegexName.getText(),getRegex(),getStacktrace());
            this.lstRegexName.add(this.txtRegexName.getText());
            this.lstRegexName.select(this.lstRegexName.getItemCount()-1);
            this.txtRegexName.setText("");
    	}
    }
    
    /**
     * Remove is enabled only when more than one format exists, so the button never removes the
     * last one. The regex text must be loaded before the columns and the checkbox, because both
     * find the format by it.
     */
    private void listenerLstRegexName(){
    	if (this.lstRegexName.getItemCount()>1){
    		this.cmdRegexNameRemove.setEnabled(true);
    	}else{
    		this.cmdRegexNameRemove.setEnabled(false);
    	}

    	fillTxtRegularExpression();
        fillLstCol();
        fillCboSelectSorter();
        fillCmdStackTraceSupport();
    }
    
    /**
     * Finds the format to remove by the regex text, rebuilds the list with the first format
     * selected, and refills the other widgets for that format.
     */
    private void listenerCmdRegexNameRemove(){
        la.removeRegex(la.getRegex(getRegex()));
        fillLstRegexName();
        this.cmdRegexNameRemove.setEnabled(this.lstRegexName.getItemCount()>1);
        fillTxtRegularExpression();
        fillLstCol();
        fillCboSelectSorter();
        fillCmdStackTraceSupport();
    }

        
    /**
     * Adds the column under the format matched by the regex text, using whichever sorter the combo
     * shows. The input field is cleared even when the name was a duplicate.
     */
    private void listenerCmdCol(){
        if (!duplicateCheck(this.lstCol,this.txtCol.getText())){
            this.lstCol.add(this.txtCol.getText());
            la.addCol(getRegex(),this.txtCol.getText(),getSorter());
            fillCboSelectSorter();
            this.lstCol.select(lstCol.getItemCount()-1);
            this.lstCol.showSelection();
        }
        this.txtCol.setText("");
    }
    

    /**
     * Remove is enabled only with more than one column. Each miss selects index 0 and a hit
     * returns: with sorters [A, B, C] and "B" stored, the combo ends on B, and an unknown name
     * ends on A.
     */
    private void listenerLstCol(){
    	if (this.lstCol.getItemCount()>1){
    		this.cmdColRemove.setEnabled(true);
    	}else{
    		this.cmdColRemove.setEnabled(false);
    	}
    	
        if (this.cboSorter.getItemCount()==0){
            return;
        }
        
        Element e=la.getCol(getRegex(),getCol());
        String sorter=e.attributeValue("sorter");
        for (int i=0;i<this.cboSorter.getItemCount();i++){
            if (sorter.equals(this.cboSorter.getItem(i))){
            	this.cboSorter.select(i);
                return;
            }else{
            	this.cboSorter.select(0);
            }   
        }
    }
    
    /**
     * After removal, fillLstCol selects the first remaining column, while the combo goes back to
     * the first sorter rather than that column's.
     */
    private void listenerCmdColRemove(){
        la.removeCol(getRegex(),getCol());
        fillLstCol();
        this.cmdColRemove.setEnabled(this.lstCol.getItemCount()>1);
        fillCboSelectSorter();
    }
    
    /**
     * addCol finds the existing column, so this only rewrites its sorter.
     */
    private void listenerCboSorter(){
        if (this.lstCol.getSelectionIndex()<0){
            return;
        }
        la.addCol(getRegex(),getCol(),getSorter());
    }
    
    /**
     * Also writes the current regex text, so an unsaved regex edit is saved together with the
     * flag.
     */
    private void listenerCmdStackTraceSupport(){
    	if (this.lstRegexName.getSelectionIndex()<0){
    		return;
    	}
    	la.addRegex(getRegexName(),getRegex(),getStacktrace());
    }

    /**
     * Each Add button is enabled exactly while its text field is non-empty.
     */
    public void modifyText(ModifyEvent e) {
        if (e.widget==this.txtRegexName){
            if (this.txtRegexName.getText().length()>0){
                this.cmdRegexName.setEnabled(true);
            }else{
                this.cmdRegexName.setEnabled(false);
            }
        }
        
        if (e.widget==this.txtCol){
            if (this.txtCol.getText().length()>0){
                this.cmdCol.setEnabled(true);
            }else{
                this.cmdCol.setEnabled(false);
            }
        }
        
    }

    private void readProperties(){
    }

    /**
     * Replaces the whole stored value under one key with the serialized tree, then returns true so
     * the dialog can close.
     */
    public boolean performOk(){
        this.getPreferenceStore().setValue("LogViewerConfiguration",la.getXML());
        return true;
    }
    
    /**
     * def chooses the default value over the current one, and an empty value yields an empty "log"
     * tree. On a parse error, the exception is logged and the load is retried once with the
     * default; the def check stops a second retry when the default itself fails.
     */
    private void loadProperties(boolean def){
        String conf="";
        if (def){
            conf=this.getPreferenceStore().getDefaultString("LogViewerConfiguration");   
        }else{
            conf=this.getPreferenceStore().getString("LogViewerConfiguration");   
        }
        try {
            la=new LogAssociations(conf);
            this.fillLstRegexName();
        } catch (Exception e) {
        	LogPlugin.log(e);
        	if (!def){
        		this.loadProperties(true);
        	}
        }  
    }

    /**
     * Uses the plug-in's store, which the property page also reads, so it sees what this page
     * saves.
     */
    protected IPreferenceStore doGetPreferenceStore(){
        return LogPlugin.getPlugin().getPreferenceStore();
    }
    
    /**
     * Reloads la from the default value, then refreshes the dependent widgets as if the first
     * format had been selected.
     */
    protected void performDefaults(){
        super.performDefaults();
        this.loadProperties(true);
        this.listenerLstRegexName();
    }
    	
}
