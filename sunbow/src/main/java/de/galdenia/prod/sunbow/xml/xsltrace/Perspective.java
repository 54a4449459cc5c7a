/*
 * Builds the trace perspective: the trace view takes the left half beside the hidden editor area,
 * the XML source view the right half of it, and the result view the lower half of the source view.
 */
package de.galdenia.prod.sunbow.xml.xsltrace;

import de.galdenia.prod.sunbow.xml.XMLPlugin;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class Perspective implements IPerspectiveFactory {

    public void createInitialLayout(final IPageLayout layout) {
        String editorArea = layout.getEditorArea();

        // Add the trace view to the left
        layout.addView(XMLPlugin.TRACEVIEW_ID, IPageLayout.LEFT, 0.5f, editorArea);

		// Placed relative to the trace view, so it must be added after that view.
		layout.addView(XMLPlugin.TRACE_XMLSOURCEVIEW_ID, IPageLayout.RIGHT, 0.5f,
			XMLPlugin.TRACEVIEW_ID); 
		layout.addView(XMLPlugin.TRACE_RESULTVIEW_ID, IPageLayout.BOTTOM, 0.5f,
			XMLPlugin.TRACE_XMLSOURCEVIEW_ID);	
		
        //  Hide the editor area
        layout.setEditorAreaVisible(false);
     }
}
