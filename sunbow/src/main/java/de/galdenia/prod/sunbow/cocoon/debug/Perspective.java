/*
 * Builds the debugger layout with the debug view on the left, the stream view to its right and the
 * properties view under the stream view, so the three views share the window.
 */
package de.galdenia.prod.sunbow.cocoon.debug;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class Perspective implements IPerspectiveFactory 
{
	public void createInitialLayout(IPageLayout layout)
	{
		String editorArea = layout.getEditorArea();
		layout.addView(DebugView.VIEW_ID, IPageLayout.LEFT, 0.5f, editorArea);

		// Add stream view right of the debug view 
		layout.addView("de.galdenia.prod.sunbow.cocoon.debug.StreamView", IPageLayout.RIGHT, 0.5f, DebugView.VIEW_ID); 

		// Add properties view below the stream view 
		layout.addView(IPageLayout.ID_PROP_SHEET, IPageLayout.BOTTOM, 0.7f, "de.galdenia.prod.sunbow.cocoon.debug.StreamView"); 
				
		// Hiding the editor area leaves the whole window to the three views.
		layout.setEditorAreaVisible(false);
	}
}
