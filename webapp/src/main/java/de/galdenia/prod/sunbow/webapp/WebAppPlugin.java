package de.galdenia.prod.sunbow.webapp;

import de.galdenia.prod.sunbow.core.PluginBase;
import de.galdenia.prod.sunbow.webapp.deploy.ChangedResources;
import de.galdenia.prod.sunbow.webapp.deploy.ResourceChangeReporter;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.ISavedState;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPluginDescriptor;

/**
 * This class represents the main definition of the plugin.
 */
public class WebAppPlugin extends PluginBase
{
	// static instance of the plugin
	private static WebAppPlugin plugin = null;
	private ChangedResources changedResources = null;

	// property constants
	public static final String PROP_DEPLOY_DIR = "props.deploydir";

	/**
	 * Constructor for this plugin
	 * 
	 * @param descriptor
	 *            The descriptor for this plugin
	 */
	public WebAppPlugin(IPluginDescriptor descriptor)
	{
		super(descriptor);
		plugin = this;

		// read changed resources
		this.changedResources = new ChangedResources();
		this.changedResources.load();
	}

	/**
	 * Returns the static plugin instance.
	 */
	public static WebAppPlugin getPlugin()
	{
		return plugin;
	}

	/**
	 * Tracks the given exception.
	 */
	public static void log(Exception e)
	{
		PluginBase.log(getPlugin(), e);
	}

	/**
	 * Checks, if the given project has a deployment directory.
	 */
	public static boolean hasDeploymentDirectory(IProject project)
	{
		if (PluginBase.getPersistentProperty(getPlugin(), project,
				PROP_DEPLOY_DIR) != null)
			return true;
		else
			return false;
	}

	/**
	 * This method is called upon plug-in activation
	 */
	public void startup() throws CoreException
	{
		super.startup();

		// register resource change reporter
		ResourceChangeReporter saver = new ResourceChangeReporter();
		ISavedState lastState = ResourcesPlugin.getWorkspace()
				.addSaveParticipant(WebAppPlugin.getPlugin(), saver);

		if (lastState != null)
			lastState.processResourceChangeEvents(saver);

		ResourcesPlugin.getWorkspace().addResourceChangeListener(saver,
				IResourceChangeEvent.POST_CHANGE);
	}

	/**
	 * Returns the changed resources of all projects.
	 */
	public ChangedResources getChangedResources()
	{
		return this.changedResources;
	}
}
