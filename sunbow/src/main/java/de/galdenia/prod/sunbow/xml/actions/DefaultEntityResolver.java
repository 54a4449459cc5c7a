/*
 * Wraps an xml-resolver CatalogResolver and answers SAX entity lookups with it. The constructor
 * finds up to three catalog sources: the global path from the plugin preferences,
 * "catalog/catalog" inside the plugin bundle, and a file named "catalog" in the project of the
 * given file. It then parses them into one shared Catalog in global, plugin, project order.
 * hasCatalog tells callers whether any source was found.
 */
package de.galdenia.prod.sunbow.xml.actions;

import de.galdenia.prod.sunbow.xml.XMLPlugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.xml.resolver.CatalogManager;
import org.apache.xml.resolver.tools.CatalogResolver;
import org.eclipse.core.resources.IFile;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** A wrapper class for the xml-resolver catalog
 *
 */
public class DefaultEntityResolver implements EntityResolver {
    private URL globalCat = null;
    private URL pluginCat = null;
    private InputStream projectCat = null;
    private String catFile = "catalog";
    /**
     * Set to false only when all three sources are null; errors while parsing below leave it true.
     */
    private boolean hasCatalog = true;
    
    public CatalogManager catalogManager = new CatalogManager();
    public CatalogResolver catalogResolver = new CatalogResolver(catalogManager);

    public void setGlobalCat() {

        String location = XMLPlugin.getGlobalCatalog();
        File f = new File(location);
        // A path that does not exist, or a failed URL conversion, leaves the global catalog null.
        if (!f.exists()) {
            globalCat = null;
        } else {
            try {

                globalCat = f.toURL();

            } catch (Exception e) {
                globalCat = null;
            }
        }
    }

    public void setPluginCat() {

        try {
            // The entry is resolved against the bundle root, so with the default catFile it points
            // to "catalog/catalog".
            pluginCat =
                new URL(
                    XMLPlugin.getPlugin().getBundle().getEntry("/"),
                    "catalog/" + catFile);

        } catch (Exception e) {
            pluginCat = null;

        }
    }

    public void setProjectCat(IFile c) {
        if (c.exists()) {
            try {
                // Opens the catalog at the root of c's project, not next to c; the constructor
                // parses this stream and then closes it.
                projectCat = c.getProject().getFile(catFile).getContents();
            } catch (Exception e) {
                projectCat = null;
            }

        } else {
            projectCat = null;
        }

    }

    public boolean hasCatalog() {
        return hasCatalog;

    }

    public DefaultEntityResolver(IFile c) {

        setProjectCat(c);
        setGlobalCat();
        setPluginCat();

        if (globalCat == null && pluginCat == null && projectCat == null) {
            hasCatalog = false;
        }

        // A single try covers all three parses, so an exception in an earlier one skips the later
        // ones and is only logged.
        try {
            if (globalCat != null) {
                catalogResolver.getCatalog().parseCatalog(globalCat);
            }
            if (pluginCat != null) {
                catalogResolver.getCatalog().parseCatalog(pluginCat);
            }
            if (projectCat != null) {
                // The project catalog is parsed from a stream under the type "text/plain", because
                // it has no URL.
                catalogResolver.getCatalog().parseCatalog("text/plain", projectCat);
                projectCat.close();
            }

        } catch (Exception e) {
            XMLPlugin.log(e);
        }
    }

    public InputSource resolveEntity(String publicId, String systemId)
        throws SAXException, IOException {
        // The lookup uses the catalog merged from every source that parsed.
        return catalogResolver.resolveEntity(
                publicId,
                systemId);
    }
}
