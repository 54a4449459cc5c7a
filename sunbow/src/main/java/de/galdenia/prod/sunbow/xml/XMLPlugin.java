/*
 * Plugin singleton that stores itself as the shared instance when the platform constructs it, so
 * the static helpers can forward logging, qualified-name building and image loading to PluginBase
 * with that instance. It also holds the view, perspective and preference-key IDs, seeds the
 * default preference values, and works out two catalog locations. Each static helper goes through
 * getPlugin, so none of them work before the constructor has run; until then getPlugin returns
 * null.
 */
package de.galdenia.prod.sunbow.xml;

import de.galdenia.prod.sunbow.core.PluginBase;
import de.galdenia.prod.sunbow.xml.editor.preferences.SchemaAssociations;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * The main plugin class to be used in the desktop.
 */
public class XMLPlugin extends PluginBase {
    //The shared instance.
    private static XMLPlugin plugin = null;

    //IDs for the transformation-tracing
    public static final String TRACEVIEW_ID = "de.galdenia.prod.sunbow.xml.xsltrace.traceview";
    public static final String TRACE_XMLSOURCEVIEW_ID = "de.galdenia.prod.sunbow.xml.xsltrace.xmlsourceview";
    public static final String TRACE_RESULTVIEW_ID = "de.galdenia.prod.sunbow.xml.xsltrace.resultview";
    public static final String TRACEPERSPECTIVE_ID = "de.galdenia.prod.sunbow.xml.xsltrace.perspective";

    //Preferences Plugin
    public static final String PRE_SCHEMA_ASSOCIATIONS = "preference-schema-associations";
    public static final String PRE_AUTO_CLOSING_TAGS = "preference-auto-closing-tags";
    public static final String PRE_AUTO_CLOSING_TAGS_MODE_ONE = "preference-auto-closing-tags-mode-one";
    public static final String PRE_FORMAT_NEW_LINES = "preference-format-new-lines";
    public static final String PRE_FORMAT_MAX_LINE_LENGTH = "preference-format-max-line-length";
    public static final String PRE_FORMAT_INDENT_SPACES = "preference-format-indent-spaces";
    /**
     * No default is set for this key in initializeDefaultPreferences, unlike the keys above it.
     */
    public static final String CATALOG_LOCATION = "preference-catalog-location";

    /**
     * The constructor.
     */
    public XMLPlugin() {
        super();
        // Every static helper reads this field through getPlugin; if a second instance is
        // constructed, it replaces the shared one.
        plugin = this;
    }

    /**
     * Returns the shared instance.
     */
    public static XMLPlugin getPlugin() {
        return plugin;
    }

    /**
     * Forwards to PluginBase together with the shared instance.
     */
    public static void log(Exception e) {
        PluginBase.log(getPlugin(), e);
    }

    /**
     * PluginBase builds the name from the shared instance, the section and the key.
     */
    public static QualifiedName getQualifiedName(String section, String key) {
        return PluginBase.getQualifiedName(getPlugin(), section, key);
    }

    /**
     * Returns an image descriptor for the image file at the given
     * plug-in relative path
     *
     * @param src the path
     * @return the image descriptor
     */
    public static ImageDescriptor createImageDescriptor(String src) {
        return PluginBase.createImageDescriptor(getPlugin(), src);
    }

    /**
     * The base defaults are set first; then two schema entries, for xsl and xmap, are added to an
     * empty <schemas/> document, and its serialized string is stored as one default.
     */
    protected void initializeDefaultPreferences(IPreferenceStore store) {
        super.initializeDefaultPreferences(store);

        // All the setDefault calls share this one try, so an exception from SchemaAssociations
        // skips every default after it and is only logged.
        try {
            SchemaAssociations ass =
                    new SchemaAssociations("<schemas/>");
            ass.addSchema("xsl", "xslt-schema.xsd", true, "xsl");
            ass.addSchema("xmap", "sitemap.xsd", true, "map");
            store.setDefault(PRE_SCHEMA_ASSOCIATIONS, ass.getString());

            store.setDefault(PRE_AUTO_CLOSING_TAGS, true);
            store.setDefault(PRE_AUTO_CLOSING_TAGS_MODE_ONE, true);
        
            store.setDefault(PRE_FORMAT_NEW_LINES, false);
            // By default no new lines are inserted, lines are capped at 70 characters and each
            // level is indented by 2 spaces.
            store.setDefault(PRE_FORMAT_MAX_LINE_LENGTH, 70);
            store.setDefault(PRE_FORMAT_INDENT_SPACES, 2);

        } catch (Exception e) {
            log(e);
        }
    }

    //---------------------------------------------------------------------
    // preference access

    public static String getGlobalCatalog() {
        // Returns the catalog path that the user configured, not the plugin's own one (see
        // getPluginCatalog).
        Preferences p = getPlugin().getPluginPreferences();
        return p.getString(CATALOG_LOCATION);
    }

    public static String getPluginCatalog() {
        // Appends ".catalog" to the plugin's workspace state directory and returns the path as a
        // string; the file is not created here.
        IPath path = getPlugin().getStateLocation();
        path = path.append(".catalog");
        return path.toString();
    }
}
