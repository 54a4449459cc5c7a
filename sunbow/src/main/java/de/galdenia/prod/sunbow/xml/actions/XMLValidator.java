/*
 * Context-menu action that validates one selected file. selectionChanged keeps the first selected
 * element when it is an IFile, and setActivePart records the part along with a status line when
 * the part is a view. run saves the file if needed, then calls XMLUtils.validate, which reports
 * problems as markers. When validation succeeds and a status line exists, run shows "XML is
 * valid"; when no file is selected, it shows an error dialog.
 */
package de.galdenia.prod.sunbow.xml.actions;

import de.galdenia.prod.sunbow.core.Globals;
import de.galdenia.prod.sunbow.xml.XMLUtils;

import java.util.Iterator;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;

public class XMLValidator implements IObjectActionDelegate {

    private IFile file = null;
    private IWorkbenchPart activePart = null;
    private IStatusLineManager statusLineManager = null;
    
    /**
     * Constructor
     */
    public XMLValidator() {
        super();
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.IObjectActionDelegate#setActivePart(org.eclipse.jface.action.IAction, org.eclipse.ui.IWorkbenchPart)
     */
    public void setActivePart(IAction action, IWorkbenchPart targetPart) {
        activePart = targetPart;
        // Only view parts supply a status line manager here; any other part sets it to null, so
        // the success message is silently skipped.
        if (targetPart instanceof IViewPart)
            statusLineManager = ((IViewPart) targetPart).getViewSite().
            	getActionBars().getStatusLineManager();
        else
            statusLineManager = null;
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
     */
    public void run(IAction action) {
        if (file != null) {
            // Saving comes first because validate parses the file from its disk location, not from
            // an editor buffer.
            Globals.checkAndSaveDirtyFile(file, activePart.getSite().getPage());
            // validate returns false when parsing throws; those problems show up only as markers.
            if (XMLUtils.validate(file) && statusLineManager != null)
                statusLineManager.setMessage("XML is valid");
        } else {
            MessageDialog.openError(activePart.getSite().getShell(), "XML-Validator", "No file selected!");
        }
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
     */
    public void selectionChanged(IAction action, ISelection selection) {
        // Reset first, so a selection with no IFile makes run show the "No file selected" dialog.
        file = null;
        if (selection instanceof IStructuredSelection) {
            Iterator i = ((IStructuredSelection) selection).iterator();
            // Only the first element is looked at; in a multi-selection the rest are ignored.
            if (i.hasNext()) {
                Object o = i.next();
                if (o instanceof IFile) {
                    file = (IFile) o;
                }
            }
        }
    }

}
