package de.galdenia.prod.sunbow.log;

import de.galdenia.prod.sunbow.core.PluginBase;
import de.galdenia.prod.sunbow.log.preferences.LogAssociations;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * The main plugin class of the log viewer.
 */
public class LogPlugin extends PluginBase {
    //The shared instance.
    private static LogPlugin plugin = null;

    /**
     * The constructor.
     */
    public LogPlugin() {
        super();
        plugin = this;
    }

    /**
     * Returns the shared instance.
     */
    public static LogPlugin getPlugin() {
        return plugin;
    }

    public static void log(Exception e) {
        PluginBase.log(getPlugin(), e);
    }

    protected void initializeDefaultPreferences(IPreferenceStore store) {
        super.initializeDefaultPreferences(store);

        try {
            // One plain format, one column a line, so that a log file opens before anything is
            // configured.
            LogAssociations la = new LogAssociations("");
            la.addRegex("Plain", "^(.*)$", "false");
            la.addCol("^(.*)$", "Line", "Text");
            la.setDefaultRegex("Plain");
            store.setDefault("LogViewerConfiguration", la.getXML());
        } catch (Exception e) {
            log(e);
        }
    }
}
