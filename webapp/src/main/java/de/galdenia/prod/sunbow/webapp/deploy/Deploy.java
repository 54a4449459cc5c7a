/*
 * Runs the deploy action for the selected project: it shows the project's changed resources in a
 * DeployDialog and then syncs the rows the user picked into the project's deployment directory.
 * selectionChanged and setActivePart fill the project and window fields that run and deploy later
 * rely on. When the dialog is confirmed, added and changed files are copied out of the project,
 * and removed files are deleted from the target. Each entry handled without error is then taken
 * out of the map of changed resources.
 */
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

public class Deploy implements IObjectActionDelegate
{
	private IWorkbenchWindow activeWindow = null;
	private IProject project = null;

	public Deploy()
	{
		super();
	}

	public void setActivePart(IAction action, IWorkbenchPart targetPart)
	{
		// The shell of this window is the parent for the dialog and for both message boxes.
		this.activeWindow = targetPart.getSite().getWorkbenchWindow();
	}

	public void run(IAction action)
	{
		if (this.project != null)
		{
			// fetch changed resources
			ChangedResources changed = WebAppPlugin.getPlugin()
					.getChangedResources();
			// The map is keyed by path strings relative to the project and holds
			// ChangedResources.Item values. A null map leads to the information message below.
			HashMap res = changed.projectResources(this.project);

			if (res != null)
			{
				DeployDialog dlg = new DeployDialog(this.activeWindow
						.getShell(), res);
				// okPressed is checked once open has returned. It is only true if the user pressed
				// Deploy, which also set deploy on the selected items.
				dlg.open();

				// deploy
				if (dlg.okPressed)
					this.deploy(res);
			}
			else
				MessageDialog.openInformation(this.activeWindow.getShell(),
						"sunBow", "No changed resources for project!");
		}
	}

	private void deploy(HashMap resources)
	{
		String deploydir = null;

		if (WebAppPlugin.hasDeploymentDirectory(this.project))
		{
			deploydir = PluginBase.getPersistentProperty(WebAppPlugin
					.getPlugin(), this.project, WebAppPlugin.PROP_DEPLOY_DIR);

			// iterate over all resources
			Iterator it = resources.entrySet().iterator();

			// An explicit Iterator is used so that it.remove can drop entries during the loop
			// without a ConcurrentModificationException.
			while (it.hasNext())
			{
				Map.Entry e = (Map.Entry) it.next();
				ChangedResources.Item item = (ChangedResources.Item) e
						.getValue();

				// check, if resource should be deployed
				boolean del = false;

				// Only items flagged by the dialog are processed; the others stay in the map
				// untouched.
				if (item.deploy)
				{
					// deploy according to operation
					switch (item.kind)
					{
						// ADDED and CHANGED both copy the current project file over the target.
						case IResourceDelta.ADDED:
						case IResourceDelta.CHANGED:
							del = this.copyFile((String) e.getKey(), deploydir);
							break;
						case IResourceDelta.REMOVED:
							del = this
									.deleteFile((String) e.getKey(), deploydir);
							break;
						// For any other kind del stays false, so the entry is kept.
						default:
							break;
					}

					// The flag is cleared whatever the outcome, so a failed entry stays listed but
					// is not deployed again until it is selected again.
					item.deploy = false;

					// delete the item from the resource map
					if (del)
						it.remove();
				}
			}

		}
		else
			MessageDialog
					.openError(this.activeWindow.getShell(), "Deployment",
							"No sunShine deployment directory specified in the project properties!");
	}

	/**
	 * Copies the project location plus name to destination plus name, and returns true only if
	 * FileUtils.copy throws nothing. Any exception is logged and gives false.
	 */
	private boolean copyFile(String name, String destination)
	{
		boolean res = false;

		try
		{
			FileUtils.copy(this.project.getLocation().append(name)
					.toOSString(), new Path(destination).append(name)
					.toOSString(), true);
			res = true;
		}
		catch (Exception e)
		{
			WebAppPlugin.log(e);
			res = false;
		}

		return res;
	}

	/**
	 * Returns true if the target file was deleted or did not exist. It returns false if
	 * File.delete fails or an exception occurs.
	 */
	private boolean deleteFile(String name, String destination)
	{
		File f;

		try
		{
			f = new File(new Path(destination).append(name).toOSString());

			// delete the file (if it exists)
			if (f.exists())
				return f.delete();
			else
				return true;
		}
		catch (Exception e)
		{
			System.err.println(e);
			return false;
		}

	}

	/**
	 * The project is reset first, so an empty selection makes run do nothing. The first selected
	 * element is taken as the project.
	 */
	public void selectionChanged(IAction action, ISelection selection)
	{
		// reset project
		this.project = null;

		if (selection instanceof IStructuredSelection)
		{
			Object obj = ((IStructuredSelection) selection).getFirstElement();

			if (obj != null)
				this.project = (IProject) obj;
		}
	}
}
