/*
 * Holds the single plugin instance, reads a project's deployment and webapp directories from its
 * persistent properties, and owns the list of changed resources. At startup it loads that list and
 * registers a ResourceChangeReporter as a workspace save participant. It first replays the changes
 * saved since the last session, then listens for post-change events, so the list keeps collecting
 * changes while the workbench runs.
 */
package de.galdenia.prod.sunbow.webapp;

import de.galdenia.prod.sunbow.core.PluginBase;
import de.galdenia.prod.sunbow.webapp.deploy.ChangedResources;
import de.galdenia.prod.sunbow.webapp.deploy.ResourceChangeReporter;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.ISavedState;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

/**
 * Plugin
 */
public class WebAppPlugin extends PluginBase {

  // Instance of this plugin
  private static WebAppPlugin plugin = null;

  public static final String PROP_DEPLOY_DIR = "props.deploydir";
  public static final String PROP_WEBAPP_DIR = "props.webappdir";

  private ChangedResources changedResources = null;

  /**
   * Constructor
   */
  public WebAppPlugin() {
    super();
    // The static instance is set only here, so getPlugin and the static helpers that use it return
    // null until the platform has created the plugin.
    plugin = this;
    changedResources = new ChangedResources();
  }

  /**
   * Get an instance of this plugin
   */
  public static WebAppPlugin getPlugin() {
    return plugin;
  }

  /* 
   * Log
   */
  public static void log(Exception ex) {
    PluginBase.log(getPlugin(), ex);
  }
    
	/**
	 * Has the project a deployment directory?
	 */
	public static boolean hasDeploymentDirectory(IProject project) {
		// Any non-null property value counts as a configured directory; the value itself is not
		// checked here.
		if (PluginBase.getPersistentProperty(getPlugin(),
			project,
			WebAppPlugin.PROP_DEPLOY_DIR) != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Has the project a Webapp directory?
	 */
	public static boolean hasWebappDirectory(IProject project) {
		if (PluginBase.getPersistentProperty(getPlugin(),
			project,
			WebAppPlugin.PROP_WEBAPP_DIR) != null) {
			return true;
		} else {
			return false;
		}
	}

  /** 
   * Get Webapp directory
   */
  public static String getWebappDirectory(IProject project ) {
      return PluginBase.getPersistentProperty(getPlugin(), project, WebAppPlugin.PROP_WEBAPP_DIR);
  }

  /**
	 * Startup
	 */
	public void startup() throws CoreException {
		super.startup();

    // the state location is there once the bundle has started
    changedResources.load();

    ResourceChangeReporter resListener = new ResourceChangeReporter();
    // The same reporter is both save participant and change listener; the returned state is null
    // when no earlier saved state exists, so there is nothing to replay.
    ISavedState state = ResourcesPlugin.getWorkspace().addSaveParticipant(getPlugin(), resListener);
    if (state != null)
      state.processResourceChangeEvents(resListener);
    ResourcesPlugin.getWorkspace().addResourceChangeListener(resListener, IResourceChangeEvent.POST_CHANGE);
  }

	/**
	 * Get the list of changed resources
	 */
	public ChangedResources getChangedResources() {
		return changedResources;
	}
}
