package de.galdenia.prod.sunbow.xml.xsltrace;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class Perspective implements IPerspectiveFactory {

    public void createInitialLayout(final IPageLayout layout) {
        String editorArea = layout.getEditorArea();

        // Add the trace view to the left
        layout.addView("de.galdenia.prod.sunbow.xml.xsltrace.traceview", IPageLayout.LEFT, 0.5f, editorArea);

		layout.addView("de.galdenia.prod.sunbow.xml.xsltrace.xmlsourceview", IPageLayout.RIGHT, 0.5f,
			"de.galdenia.prod.sunbow.xml.xsltrace.traceview"); 
		layout.addView("de.galdenia.prod.sunbow.xml.xsltrace.resultview", IPageLayout.BOTTOM, 0.5f,
			"de.galdenia.prod.sunbow.xml.xsltrace.xmlsourceview");	
		
        //  Hide the editor area
        layout.setEditorAreaVisible(false);
     }
}
