package de.galdenia.prod.sunbow.core;

import org.eclipse.core.runtime.CoreException;

/**
 * 
 * <code>CorePlugin</code> is the plugin base class the defaultinstance of sunBow.  
 *
 */
public class CorePlugin extends PluginBase
{
	//	instance of handler plugin
	private static CorePlugin plugin = null;
	

	public CorePlugin()
	{
		super();
		plugin = this;
	}
	
	/**
	 * Reurns the sunBow default plugin instance of this workbench plugin.  
	 * @return plugin handle
	 */
	public static CorePlugin getPlugin()
	{
		return plugin;
	}
	/**
	 * Simple exception-logger 
	 * @param e any exceptions
	 */
	public static void log(Exception e) {
		PluginBase.log(CorePlugin.getPlugin(), e);
	}
	
	/*
	 * 	@see PluginBase#startup()
	 */
	public void startup() throws CoreException
	{
		try
		{
			super.startup();
		}
		catch (CoreException e)
		{
			// An invalid licence does not stop the core plugin from starting
		}
	}
}
