/*
 * Context-menu action that starts an XSL trace for a selected XML file and stylesheet.
 * selectionChanged records the files from the current selection, and run checks that both exist,
 * saves them if dirty, switches to the trace perspective and hands the pair to the trace view. The
 * part received in setActivePart supplies the page, window and shell, so it must be set before
 * run.
 */
package de.galdenia.prod.sunbow.xml.xsltrace;

import de.galdenia.prod.sunbow.core.Globals;
import de.galdenia.prod.sunbow.xml.XMLPlugin;

import java.util.Iterator;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;

public class StartAction implements IObjectActionDelegate {

	IWorkbenchPart workbenchPart = null;
    IFile xmlFile = null;
    IFile xslFile = null;
    


	/*
	 * @see IObjectActionDelegate#setActivePart
	 */
    public void setActivePart(final IAction action, final IWorkbenchPart part) {
        this.workbenchPart = part;
    }

	/*
	 * @see IActionDelegate#run
	 */
    public void run(final IAction action) {
		try {
            if(fileSelectionOK()) {
				// save the xml and xsl files if they are dirty
				Globals.checkAndSaveDirtyFile( xmlFile, workbenchPart.getSite().getPage());
				Globals.checkAndSaveDirtyFile( xslFile, workbenchPart.getSite().getPage());
			     
				// set the perspective	
                IWorkbenchPage page = 
                	PlatformUI.getWorkbench().showPerspective(XMLPlugin.TRACEPERSPECTIVE_ID, 
                		workbenchPart.getSite().getWorkbenchWindow());

				// The cast assumes the view registered under this id is a TraceView.
				TraceView view = (TraceView)page.showView(XMLPlugin.TRACEVIEW_ID);
				view.setInput(xmlFile, xslFile);
            }
        } 
        catch(WorkbenchException e) {
			// Failures to open the perspective or view are only logged; the user sees no message.
			XMLPlugin.log(e);
        }
    }

	/*
	 * @see IActionDelegate#selectionChanged
	 */
    public void selectionChanged(final IAction action, final ISelection selection) {
        // Cleared on every selection change so a pair from an earlier selection never survives.
        xmlFile = null;
        xslFile = null;
        if (selection instanceof IStructuredSelection) {
			Iterator i = ((IStructuredSelection)selection).iterator();
            while(i.hasNext()) {
                Object o = i.next();
                // Non-file items are ignored; with several matching files the last one in
                // selection order wins.
                if(o instanceof IFile) {
                	IFile f = (IFile)o;
                	// Calling equals on the literal also handles files without an extension, whose
                	// extension is null; the match is case-sensitive.
                	if("xml".equals(f.getFileExtension())) {
                    	xmlFile = f;
                	}
                	else if (f.getFileExtension() != null && f.getFileExtension().startsWith("xsl")) {
						xslFile = f; 
                	}
                } 
            }
        }
    }
    
    /**
     * Returns true only when both files are set; otherwise tells the user which one is missing and
     * returns false.
     */
    private boolean fileSelectionOK() {
    	
    	if((xmlFile != null) && (xslFile != null)) {
    		return true;
    	}
    	
	    String err = null;
    	if((xmlFile == null) && (xslFile == null)) {
    		err = "You must select a XML source file and\n";
    		err += "a stylesheet file (XSL)!";
    	}
    	else  if(xmlFile == null) {
    		err = "You must select a XML source file!";
    	}
    	else {
    		err = "You must select a stylesheet file (XSL)!";
    	}
        MessageDialog.openInformation(
    		workbenchPart.getSite().getShell(),
    		"XSL Trace", err);
    	
    	return false;
    }

}
