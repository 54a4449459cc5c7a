/*
 * Eclipse plugin class for the XML tooling that keeps its one constructed instance in a static
 * field, so the static helpers can pass that instance to the shared PluginBase routines for
 * logging, qualified names and image descriptors. It also holds the view, perspective and
 * preference key identifiers, and seeds default preference values when the platform asks for them.
 */
package de.galdenia.prod.sunbow.xml;

import de.galdenia.prod.sunbow.core.PluginBase;
import de.galdenia.prod.sunbow.xml.editor.preferences.SchemaAssociations;

import org.eclipse.core.runtime.IPluginDescriptor;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;

public class XMLPlugin extends PluginBase {
    /**
     * Stays null until the platform runs the constructor, so getPlugin and every static helper see
     * no instance before then.
     */
    private static XMLPlugin plugin = null;
    public static final String TRACEVIEW_ID = "de.galdenia.prod.sunbow.xml.xsltrace.traceview";
    public static final String TRACE_XMLSOURCEVIEW_ID = "de.galdenia.prod.sunbow.xml.xsltrace.xmlsourceview";
    public static final String TRACE_RESULTVIEW_ID = "de.galdenia.prod.sunbow.xml.xsltrace.resultview";
    public static final String TRACEPERSPECTIVE_ID = "de.galdenia.prod.sunbow.xml.xsltrace.perspective";
    /**
     * Keys under which the preference store keeps the settings whose defaults are set below.
     */
    public static final String PRE_SCHEMA_ASSOCIATIONS = "preference-schema-associations";
    public static final String PRE_AUTO_CLOSING_TAGS = "preference-auto-cloing-tags";
    public static final String PRE_FORMAT_NEW_LINES = "preference-format-new-lines";
    public static final String PRE_FORMAT_MAX_LINE_LENGTH = "preference-format-max-line-length";
    public static final String PRE_FORMAT_INDENT_SPACES = "preference-format-indent-spaces";

    public XMLPlugin(IPluginDescriptor descriptor) {
        super(descriptor);
        // Publishing the instance here is what lets the static helpers reach the plugin.
        plugin = this;
    }

    public static XMLPlugin getPlugin() {
        return plugin;
    }

    public static void log(Exception e) {
        PluginBase.log(getPlugin(), e);
    }

    public static QualifiedName getQualifiedName(String section, String key) {
        return PluginBase.getQualifiedName(getPlugin(), section, key);
    }

    public static ImageDescriptor createImageDescriptor(String src) {
        return PluginBase.createImageDescriptor(getPlugin(), src);
    }

    protected void initializeDefaultPreferences(IPreferenceStore store) {
        super.initializeDefaultPreferences(store);
        try {
            // Starts from an empty schemas document, adds the xsl and xmap entries, and stores the
            // serialized text as one string default.
            SchemaAssociations ass = new SchemaAssociations("<schemas/>");
            ass.addSchema("xsl", "xslt-schema.xsd", true, "xsl");
            ass.addSchema("xmap", "sitemap.xsd", true, "map");
            store.setDefault(PRE_SCHEMA_ASSOCIATIONS, ass.getString());
            store.setDefault(PRE_AUTO_CLOSING_TAGS, true);
            store.setDefault(PRE_FORMAT_NEW_LINES, false);
            store.setDefault(PRE_FORMAT_MAX_LINE_LENGTH, 70);
            store.setDefault(PRE_FORMAT_INDENT_SPACES, 2);
        } catch (Exception e) {
            log(e);
        }
    }
}
