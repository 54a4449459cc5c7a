package de.galdenia.prod.sunbow.core;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.ISaveablePart;
import org.eclipse.ui.IWorkbenchPage;

/**
 * <code>Globals</code> are some global utility functions and types.
 * 
 */
public class Globals {

	/**
	 * Checks, if the editor for the given (file)resource is currently open and
	 * dirty and requests the user for save those file
	 *  
	 * @param resource The (file)resource to save
	 * @param page The associated workbench page
	 */
	public static void checkAndSaveDirtyFile(IFile resource, IWorkbenchPage page) {

		IEditorPart[] dirtyEditors = page.getDirtyEditors();
		boolean found = false;
		IEditorPart currentEditor = null;
		
		for (int i = 0; i < dirtyEditors.length; i++) {
		
			if (dirtyEditors[i].getEditorInput() instanceof IFileEditorInput) {
			
				if (((IFileEditorInput) dirtyEditors[i].getEditorInput()).getFile().equals(resource)) {
					found = true;
					currentEditor = dirtyEditors[i];
					break;
				}
			}
		}
		
		if (found) {
			boolean ans = MessageDialog.openQuestion(page.getWorkbenchWindow().getShell(),
								"sunBow",
								"Save file " + resource.getName() + "?");			
			if (ans) {
				((ISaveablePart) currentEditor).doSave(null);
			}
		}
	}
	
	/**
	 * Computes the layout data used by all sunBow buttons

	 * @param button The button to format
	 * @param font The gdiobject to compute positions
	 * @param hAlign The horizontal alignment (GridData) of the button
	 * @return The formated griddata
	 */
	public static GridData computeButtonGridData(Button button, Font font, int hAlign) {
		
		// Compute the font metrics
		GC gc = new GC(button);
		gc.setFont(font);
		FontMetrics fontMetrics = gc.getFontMetrics();
		gc.dispose();
			
		GridData data = new GridData(hAlign);
		data.heightHint = Dialog.convertVerticalDLUsToPixels(fontMetrics, IDialogConstants.BUTTON_HEIGHT);
		data.widthHint = Math.max(Dialog.convertHorizontalDLUsToPixels(fontMetrics, IDialogConstants.BUTTON_WIDTH), 
								  button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);			
		return data;
	}
	
}
