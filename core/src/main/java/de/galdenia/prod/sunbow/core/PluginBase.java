package de.galdenia.prod.sunbow.core;

import de.galdenia.prod.sunbow.core.licence.SunBowLicence;
import de.galdenia.prod.sunbow.core.licence.SunBowLicenceException;

import java.net.URL;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorActionBarContributor;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.EditorActionBarContributor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * 
 * <code>PluginBase</code> is the base plugin class the sunBow.
 * All base functions to support sunBow's plugins is implementes here.
 * 
 */
public abstract class PluginBase extends AbstractUIPlugin 
{
	public static boolean CHECK_LICENCE = false;
	
	public PluginBase()
	{
		super();
	}

	/**
	 * The platform no longer calls startup(): the bundle's start does
	 */
	public void start(BundleContext context) throws Exception
	{
		super.start(context);
		startup();
	}

	/**
	 * Check the licence file for a valide runtime licence for that product
	 */
	public void startup() throws CoreException
	{
		super.startup();
		if (CHECK_LICENCE)
		{
			try
			{
				SunBowLicence lic = new SunBowLicence();
				if (!lic.readFile())
				{
					lic.generateDemoLicence();
				}
				lic.check();
			}
			catch (SunBowLicenceException e)
			{
				String message = "sunBow licence is not valid: " + e.getMessage(); 


				if (!getClass().getName().endsWith("CorePlugin"))
					MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "sunBow", message);
				
				throw new CoreException(new Status(Status.ERROR, getBundle().getSymbolicName(), 0, message, null));
			}
			catch (Exception e)
			{
				throw new CoreException(new Status(Status.ERROR, getBundle().getSymbolicName(), 0, "Cant generate a new demo licence for sunBow!", e));
			}
		}
	}


	/**
	 * Simple exception-logger for Plugins
	 * @param plugin the plugin to log
	 * @param e any exceptions
	 */
	public static void log(PluginBase plugin, Exception e) {
		plugin.getLog().log(new Status(IStatus.INFO, plugin.getBundle().getSymbolicName(), 0, "sunBow Exception", e));
		MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Error", e.getMessage());
	}
	
	/**
	 * Returns a <code>QualifiedName</code> for persisten properties of this plugin
	 * @param plugin base plugin class
	 * @param section sub section for eg my plugin's editor
	 * @param key current property name
	 * @return a qualified name 
	 */
	public static QualifiedName getQualifiedName(PluginBase plugin, String section, String key) {
		return new QualifiedName(plugin.getBundle().getSymbolicName() + "." + section, key);
	}
	
	/**
	 * Loads an image by relative path 
	 * @param src image path
	 * @return loaded image
	 */
	public static ImageDescriptor createImageDescriptor(PluginBase plugin, String src) {
		try {
			URL baseurl = plugin.getBundle().getEntry("/");
			URL url = new URL(baseurl, src);
			return ImageDescriptor.createFromURL(url);
		}
		catch(Exception e) {
			log(plugin, e);
		}
		return null;
	}
	 /**
	 * String is returned from a persistent property of the IResource and returned. 
	 * (i.e., a file in this case) or null if there is no such property, or if the value of the property
	 * could not be retrieved for some reason
	 * @param resource is a file resource
	 * @param propertyID is given for example “com.example.propertyID”
	 * @return String value of property
	 */
	public static String getPersistentProperty(PluginBase plugin, IResource resource, String propertyID) {
		try {
			if (resource != null) {
				String result = resource.getPersistentProperty(new QualifiedName(plugin.getBundle().getSymbolicName() , propertyID));
				if (result != null && result.trim().length() > 0)
				{
					return result;
				}
			}
			return null;
		} catch(Exception e) {
			log(plugin, e);
			return null;
		}	
	}	
	
	/**
	 * Stores a persistent property into the file resource
	 * @param resource is a file resource
	 * @param propertyID is given for example “com.example.propertyID”
	 * @param value
	 */
	public static void setPersistentProperty(PluginBase plugin, IResource resource, String propertyID, String value) {
		try {
			if (resource != null) {
				resource.setPersistentProperty(new QualifiedName(plugin.getBundle().getSymbolicName() , propertyID), value);
			}
		} catch(Exception e) {
			log(plugin, e);
		}	
	}
	
	public static void setStatusLineMessage(String message) {
		setStatusLineMessage(message, false);
	}
	
	public static void setStatusLineErrorMessage(String message) {
		setStatusLineMessage(message, true);
	}

	/**
	 * Shows a message in the status line of the active workbench part
	 * @param message Message to show in the status line
	 * @param isErrorMessage Indicates if it is an error message or not
	 */
	private static void setStatusLineMessage(String message, boolean isErrorMessage) {
	
			IStatusLineManager slManager = getStatusLineManager(); 					
			if(slManager != null) {
				if (isErrorMessage)
					slManager.setErrorMessage(message);
				else
					slManager.setMessage(message);
			}
	}

	private static IStatusLineManager getStatusLineManager() {
		
		IWorkbenchPart activePart = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getPartService().getActivePart();
		if(activePart != null) {
			if (activePart.getSite() instanceof IViewSite) {
				return ((IViewSite)activePart.getSite()).getActionBars().getStatusLineManager();
			}
			else if (activePart.getSite() instanceof IEditorSite) {
				IEditorActionBarContributor abContributor = ((IEditorSite)activePart.getSite()).getActionBarContributor();
				if (abContributor instanceof EditorActionBarContributor) {
					return ((EditorActionBarContributor) abContributor).getActionBars().getStatusLineManager();				
				}			
			}
		}
		
		return null;
	}
}
