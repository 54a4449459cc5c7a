/*
 * Shows stream text from the sitemap, read-only, in the plugin's XML source viewer, with scroll
 * bars. setContent replaces the whole document, and null clears it. A property sheet page given
 * from outside is returned from getAdapter, so the Properties view shows it while this view is
 * active.
 */
package de.galdenia.prod.sunbow.cocoon.debug;

import de.galdenia.prod.sunbow.core.viewer.xmlsource.XMLSourceViewer;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.PropertySheetPage;

/**
 * This view is used to display the streams send by the sitemap.
 */
public class StreamView extends ViewPart {
    private ITextViewer viewer = null;
    private PropertySheetPage propertySheetPage = null;

    public void createPartControl(Composite parent) {
        viewer = new XMLSourceViewer(parent, null, SWT.BORDER | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL);
    }

    public void setFocus() {
        viewer.getTextWidget().setFocus();
    }

     protected void setContent(String content) {
        if (content != null) {
        	// A new Document is made on each call instead of editing the old one.
        	viewer.setDocument(new Document(content)); 
        }
        else {
			viewer.setDocument(new Document()); 
        }
    }

    protected void setPropertySheetPage(PropertySheetPage page) {
        propertySheetPage = page;
    }

    public Object getAdapter(Class adapter) {
        // Without a page set, the request falls back to ViewPart's default adapter lookup.
        if (adapter.equals(IPropertySheetPage.class) && propertySheetPage != null)
            return propertySheetPage;
        return super.getAdapter(adapter);
    }
}
