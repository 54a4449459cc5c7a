package de.galdenia.prod.sunbow.cocoon.debug;

import de.galdenia.prod.sunbow.core.jface.DOMTreeContentProvider;

/**
 * Content provider of the DebugView tree: the root element of the sitemap and its child elements.
 */
public class SitemapContentProvider extends DOMTreeContentProvider {

    public SitemapContentProvider() {
        super(null);
    }

    public Object[] getElements(Object input) {
        return new Object[] { ((Sitemap) input).root };
    }
}
