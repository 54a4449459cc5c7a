package de.galdenia.prod.sunbow.webapp.deploy;

import de.galdenia.prod.sunbow.core.PluginBase;
import de.galdenia.prod.sunbow.webapp.WebAppPlugin;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Opens the deploy dialog for the changed resources of the selected project
 */
public class Deploy implements IObjectActionDelegate {
    
  private IWorkbenchWindow activeWindow = null;
  private IProject project = null;

  /**
	 * Set active part.
	 */
  public void setActivePart(IAction action, IWorkbenchPart targetPart) {
    activeWindow = targetPart.getSite().getWorkbenchWindow();
  }

	/**
	 * Run action
	 */
  public void run(IAction action) {
    
    // Get the list of changed resources for the project
    if (project != null) {

      // Find project-resources map
      HashMap resources = WebAppPlugin.getPlugin().getChangedResources().projectResources(project);
      if (resources != null) {

        // Open dialog
        DeployDialog dlg = new DeployDialog(activeWindow.getShell(), resources, project);
        dlg.open();

        // Deploy resources?
        if (dlg.okPressed) {
          deploy(resources);
        }
      }
      else {
        MessageDialog.openInformation(activeWindow.getShell(),
          "sunBow",
          "No changed resources for project!");
      }
    }
  }

  /**
	 * Selection in the explorer has changed
	 */
  public void selectionChanged(IAction action, ISelection selection) {
    
    project = null;

    // Selection structured?
    if (selection instanceof IStructuredSelection) {
      
      Object o = ((IStructuredSelection)selection).getFirstElement();
      if (o != null)
        project = (IProject)o;
    }
  }

  /**
   * Deploy selected resources.
   */
  private void deploy(HashMap resources) {
    
    // Check for a deployment directory
    if (!WebAppPlugin.hasDeploymentDirectory(project)) {
      MessageDialog.openError(activeWindow.getShell(), 
        "Deployment", 
        "No sunShine deployment directory specified in the project properties!");
        return;
    }
    
    // Deploy every marked entry ..
    String deployDir = PluginBase.getPersistentProperty(WebAppPlugin.getPlugin(), project, WebAppPlugin.PROP_DEPLOY_DIR);
    Iterator i = resources.entrySet().iterator();
    while (i.hasNext()) {
      
      // Get map entry
      Map.Entry mapItem = (Map.Entry)i.next();

      // Get item
      ChangedResources.Item item = (ChangedResources.Item)mapItem.getValue();
      if (!item.deploy) {
        continue;
      }

      // Deployed?
      boolean deployed = false;

      // Depending on the action ..
      switch (item.kind) {
        case IResourceDelta.CHANGED:
        case IResourceDelta.ADDED:
          deployed = copyFile((String)mapItem.getKey(), deployDir);
          break;

        case IResourceDelta.REMOVED:
          deployed = deleteFile((String)mapItem.getKey(), deployDir);
          break;
      }

        // Unselect entry
        item.deploy = false;
        
        // delete entry from map if everything was ok.
        if (deployed) {
          i.remove();
        }
    }
  }

	/**
	 * Copy the specified src file to dest.
	 */
	private boolean copyFile(String srcFile, String deployDir) {
		
		try {
      String src = project.getLocation().append(srcFile).toOSString();
      String dest = (new Path(deployDir))
          .append(srcFile)
          .toOSString();
			FileUtils.copy(src, dest, true);
			return true;
		}
		catch(Exception ex) {
      WebAppPlugin.log(ex);
			return false;
		}
	}

  /** 
   * Delete the file designated by <code>name</code>. The file must be
   * relative to the parameter <code>deployDir</code>.
   */
  private boolean deleteFile(String name, String deployDir) {

    try {
      File f = new File((new Path(deployDir)).append(name).toOSString());
      if (f.exists()) {
        return f.delete();
      }
      return true;
    }
    catch (Exception ex) {
      System.err.println(ex);
      return false;
    }
  }
}
