package de.galdenia.prod.sunbow.webapp.deploy;

import de.galdenia.prod.sunbow.core.PluginBase;
import de.galdenia.prod.sunbow.webapp.WebAppPlugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Copy a selected file from explorer to WebApp Directory
 */
public class CopyFile implements IObjectActionDelegate {
	
	private IWorkbenchWindow activeWindow = null;
	private ISelection selection = null;
  private IStatusLineManager statusLineManager = null;
	
	/**
	 * Constructor
	 */
	public CopyFile() {
		super();
	}

	/*
	 * @see IObjectActionDelegate#setActivePart(IAction, IWorkbenchPart)
	 */
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {

    activeWindow = targetPart.getSite().getWorkbenchWindow();
    
    if (targetPart instanceof IViewPart) {
      statusLineManager = ((IViewPart)targetPart).getViewSite().getActionBars().getStatusLineManager();
    }
    else {
      statusLineManager = null;
    }
	}

  /**
	 * Copy the file to deploy directory.
	 */
	public void run(IAction action) {

    // Get the project that the file belongs to
    String deploy = null;
    IProject proj = parentProject();
    if (proj != null) {
      deploy = PluginBase.getPersistentProperty(WebAppPlugin.getPlugin(), proj, 
          WebAppPlugin.PROP_DEPLOY_DIR);
    }

    // Check for deployment directory
    if (deploy == null) {
      messageNoDeployDir();
      return;
    }
    
    // Copy files
    copyFiles();
	}

	/**
	 * Selection in the explorer has changed
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		this.selection = selection;
	}

  /** 
   * Get a list of selected files
   */
  private ArrayList selectedFiles() {
    
    ArrayList res = new ArrayList();

    if (selection == null || !(selection instanceof IStructuredSelection))
      return res;
    
    // Search for files in selection
    Iterator i = ((IStructuredSelection)selection).iterator();
    while (i.hasNext()) {
      Object o = i.next();
      if (o instanceof IFile)
        res.add(o);
    }
    
    return res;
  }

  /**
   * Get the project that the selected file lies in.
   */
  private IProject parentProject() {

    if (selection == null || !(selection instanceof IStructuredSelection))
      return null;
    
    // Search for first file in selection
    Iterator i = ((IStructuredSelection)selection).iterator();
    while (i.hasNext()) {
      Object o = i.next();
      if (o instanceof IFile) {
        return ((IFile)o).getProject();
      }
    }
    
    return null;
  }

  /**
   * Notify the user that there was no deployment directory specified.
   */
  private void messageNoDeployDir() {
    MessageDialog.openError(activeWindow.getShell(), 
        "Copy", 
        "No sunShine deployment directory specified\nin the project properties!");
  }
	
  /** 
   * Copy files
   */
  private void copyFiles() {

    ArrayList files = selectedFiles();
    
    // Copy each file
    int copyCount = 0;
    for (int i = 0; i < files.size(); i++) {
      IFile file = ((IFile)files.get(i));
      String deploy = PluginBase.getPersistentProperty(WebAppPlugin.getPlugin(), file.getProject(),
          WebAppPlugin.PROP_DEPLOY_DIR);
      if (deploy == null)
        continue;
      String source = file.getLocation().toOSString();
      String dest = (new Path(deploy))
          .append(file.getProjectRelativePath())
          .toOSString();
      if (copyFile(source, dest)) {
        copyCount++;
        
        // Remove from list
        WebAppPlugin.getPlugin().getChangedResources().remove(file);
      }
    }

    // Write how many files were copied.
    if (statusLineManager != null) {
      statusLineManager.setMessage(
        copyCount + " file(s) copied");
    }
  }
  
	/**
	 * Copy the specified src file to dest.
	 */
	private boolean copyFile(String src, String dest) {
		
		try {
			FileUtils.copy(src, dest, true);
			return true;
		}
		catch(IOException ex) {
			MessageDialog.openError(activeWindow.getShell(), 
					"Copy", 
					"Error while copy file '" + src + "'\n" + ex.toString());
      WebAppPlugin.log(ex);
			return false;
		}
	}
}
