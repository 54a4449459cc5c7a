package de.galdenia.prod.sunbow.cocoon;

import de.galdenia.prod.sunbow.core.PluginBase;

import java.io.IOException;
import java.io.StringWriter;

import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * The main plugin class of the Cocoon tools.
 */
public class CocoonPlugin extends PluginBase {
    //The shared instance.
    private static CocoonPlugin plugin = null;

    /**
     * The constructor.
     */
    public CocoonPlugin() {
        super();
        plugin = this;
    }

    /**
     * Returns the shared instance.
     */
    public static CocoonPlugin getPlugin() {
        return plugin;
    }

    public static void log(Exception e) {
        PluginBase.log(getPlugin(), e);
    }

    protected void initializeDefaultPreferences(IPreferenceStore store) {
        super.initializeDefaultPreferences(store);

        // The poolable components of a sitemap are the children of its component groups; those of
        // a cocoon.xconf are named by the user, so that list starts empty.
        setDefaultCategories(store, "poolable-xmap-categories", "poolable-sitemap-editor", new String[] {
                "generators", "transformers", "serializers", "readers", "matchers", "selectors", "actions" });
        setDefaultCategories(store, "poolable-xconf-categories", "poolable-xconf-editor", new String[0]);
    }

    /**
     * Stores the default list of categories as the preference page stores it.
     */
    private void setDefaultCategories(IPreferenceStore store, String key, String section, String[] categories) {
        DialogSettings settings = new DialogSettings(section);
        settings.put("categories", categories);
        StringWriter writer = new StringWriter();
        try {
            settings.save(writer);
            store.setDefault(key, writer.toString());
        } catch (IOException e) {
            log(e);
        }
    }
}
