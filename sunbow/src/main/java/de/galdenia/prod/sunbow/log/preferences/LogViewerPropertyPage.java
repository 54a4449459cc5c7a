/*
 * Lets the user pick one of the configured log formats for a workbench resource. createContents
 * reads the same XML configuration as the preference page, lists the format names in a read-only
 * combo and preselects the name already stored on the resource. performOk writes the chosen name
 * back as that resource's persistent property.
 */
package de.galdenia.prod.sunbow.log.preferences;

import de.galdenia.prod.sunbow.core.PluginBase;
import de.galdenia.prod.sunbow.log.LogPlugin;

import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.Element;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.dialogs.PropertyPage;

public class LogViewerPropertyPage extends PropertyPage{
    
    org.eclipse.swt.widgets.Combo cboRegex=null;
    LogAssociations la=null;
    
    /**
     * noDefaultAndApplyButton hides the Restore Defaults and Apply buttons, so OK is the only way
     * to store a choice.
     */
    public LogViewerPropertyPage(){
        super();
		this.noDefaultAndApplyButton();
    }
    
    protected Control createContents(Composite parent){
        Composite composite = new Composite(parent, SWT.NULL);
        composite.setLayout(new GridLayout(1,false));
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));
        
        Label label=new Label(composite,SWT.NONE);
        label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        label.setText("Select the Log-Format for this resource:");
        
        this.cboRegex=new Combo(composite,SWT.DROP_DOWN|SWT.READ_ONLY);
        this.cboRegex.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        this.loadRegex();
        this.fillCombo();
        readProperties();
        
        return composite;
    }
    
    /**
     * On a parse error, the exception is logged and la stays null, which fillCombo treats as
     * having no formats.
     */
    private void loadRegex(){
        String conf=this.doGetPreferenceStore().getString("LogViewerConfiguration");
        try{
            la=new LogAssociations(conf);
        }catch (Exception e){
        	LogPlugin.log(e);
        }
    }
    
    protected IPreferenceStore doGetPreferenceStore(){
        return LogPlugin.getPlugin().getPreferenceStore();
    }
    
    /**
     * Skips formats with a missing or empty name, since the name is the value that gets stored.
     */
    private void fillCombo(){
        if (la==null){
            return;
        }
        ArrayList al=la.getRegex();
        if (al!=null && al.size()>0){
            Iterator i=al.iterator();
            while (i.hasNext()) {
            	Object tmp = i.next();
            	if (tmp instanceof Element){
            		Element eTmp=(Element)tmp;
                    String name=eTmp.attributeValue("name");
                    if (!((name==null) || (name.equals("")))){
                        this.cboRegex.add(name);
                    }
            	}
            }
        }else{
            return;
        }
    }
    
    /**
     * Writes nothing without a selection, so a previously stored name stays in place.
     */
    public boolean performOk(){
        String val="";
        if (cboRegex.getSelectionIndex()>-1){
            val=cboRegex.getItem(cboRegex.getSelectionIndex());
            PluginBase.setPersistentProperty(LogPlugin.getPlugin(),(IResource)getElement(), "sunBowLogViewerRegex", val);
        }
        return super.performOk();
    }
    
    /**
     * When the stored name matches no current format, for example after that format was removed,
     * the combo stays unselected.
     */
    private void selectRegex(String regex){
        int cnt=cboRegex.getItemCount();
        for (int i=0;i<cnt;i++){
            if (cboRegex.getItem(i).equals(regex)){
                cboRegex.select(i);
                return;
            }
        }
    }
    
    /**
     * The page's element is cast to IResource. Any failure while reading the property is logged
     * and leaves the combo unselected.
     */
    private void readProperties(){
        try{
            IResource res=(IResource)getElement();		
            String regex=PluginBase.getPersistentProperty(LogPlugin.getPlugin(),res, "sunBowLogViewerRegex");
            if ((regex!=null) && (!regex.equals(""))){
                this.selectRegex(regex);
            }
        }catch (Exception e){
        	LogPlugin.log(e);        	
        }
    }
}
