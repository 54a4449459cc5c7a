/*
 * Context-menu action that runs an XSLT transformation on a selected XML file. selectionChanged
 * picks the .xml file and an xsl* stylesheet from the selection. run saves the XML file, opens
 * XSLTTransformerDialog with the stylesheet preset, and, if the dialog comes back valid, saves the
 * chosen stylesheet and calls doTransformation. doTransformation writes the result to a temp file,
 * can copy it into the project, and can open it in a browser. Both remembered files are cleared
 * after every run, so a new selection event is needed before the next run.
 */
package de.galdenia.prod.sunbow.xml.actions;

import de.galdenia.prod.sunbow.core.BrowserControl;
import de.galdenia.prod.sunbow.core.Globals;
import de.galdenia.prod.sunbow.xml.XMLPlugin;
import de.galdenia.prod.sunbow.xml.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

public class XSLTTransformer implements IObjectActionDelegate {
    private IWorkbenchPart activePart = null;
    private IFile xmlFile = null;
    private IFile xslFile = null;


    public void setActivePart(IAction action, IWorkbenchPart part) {
        this.activePart = part;
    }

    public void run(IAction action) {
        // A selection that holds only a stylesheet is not enough; an XML file is required.
        if (xmlFile == null) {
            MessageDialog.openInformation(
                activePart.getSite().getShell(),
                "XSLT-Transformer",
                "No XML-file selected!");
            return;
        }
        Globals.checkAndSaveDirtyFile(
            xmlFile,
            activePart.getSite().getPage());

        XSLTTransformerDialog dialog =
            new XSLTTransformerDialog(
                activePart.getSite().getShell(),
                xmlFile);
        // The stylesheet is preset only when the selection contained one; otherwise the user picks
        // it in the dialog.
        if (xslFile != null) {
            dialog.setStylesheetFile(xslFile);
        }
        dialog.open();
        // The dialog's public fields are read after open() returns, and nothing is transformed
        // unless valid is set.
        if (dialog.valid) {
            //check and save stylesheet if necessary
            Globals.checkAndSaveDirtyFile(
                dialog.stylesheetFile,
                activePart.getSite().getPage());

            // do transformation
            doTransformation(
                dialog.stylesheetFile,
                dialog.outputFileName,
                dialog.openBrowser);
        }

        // The files are cleared even after a cancelled dialog, so run must not be repeated without
        // selectionChanged firing again.
        xmlFile = null;
        xslFile = null;
    }

    /**
     * @see IActionDelegate#selectionChanged(IAction, ISelection)
     */
    public void selectionChanged(IAction action, ISelection selection) {
        xmlFile = null;
        xslFile = null;
        if (selection instanceof IStructuredSelection) {
            Iterator i = ((IStructuredSelection) selection).iterator();
            // Every element is scanned, so when several XML files or several stylesheets are
            // selected, the last of each kind wins.
            while (i.hasNext()) {
                Object o = i.next();
                if (o instanceof IFile) {
                    IFile f = (IFile) o;
                    if ("xml".equals(f.getFileExtension())) {
                        xmlFile = f;
                    } else if (f.getFileExtension() != null && f.getFileExtension().startsWith("xsl")) {
                        xslFile = f;
                    }

                }
            }
        }
    }
    /**
     * Reads the xmlFile field, so it has to be called from run before that field is cleared. The
     * result always goes first to "xslttransformerout.html" in java.io.tmpdir, which is
     * overwritten on each run.
     */
    private void doTransformation(
        IFile xslFile,
        String outputFile,
        boolean openBrowser) {
        // do transformation
        String tmpOutput =
            new File(System.getProperty("java.io.tmpdir"), "xslttransformerout.html").getPath();
        try {
            // On failure, XMLUtils.transform has already added markers and returns false, so
            // nothing is copied or shown.
            if (XMLUtils.transform(xmlFile, xslFile, tmpOutput)) {
                // insert the generated HTML file into the project
                if (outputFile != null) {
                    // The copy returns the absolute OS path of the project file, or null if
                    // copying failed; with null, the browser falls back to the temp file.
                    outputFile = insertFileToProject(tmpOutput, outputFile);
                }
                // show in browser
                if (openBrowser) {
                    if (outputFile != null) {
                        BrowserControl.displayURL("file://" + outputFile);
                    } else {
                        BrowserControl.displayURL("file://" + tmpOutput);
                    }
                }
            }
        } catch (Exception e) {
            XMLPlugin.log(e);
        }
    }
    /**
     * The name is resolved against the XML file's project, so "out/result.html" goes to that
     * folder in the project. An existing file has its contents replaced; otherwise a new file is
     * created. Both calls use force true.
     */
    private String insertFileToProject(String tmpFileName, String name) {
        try {
            //get the handle for the new file
            IFile newFile = xmlFile.getProject().getFile(name);
            //get a stream from the tmp file
            FileInputStream fileStream = new FileInputStream(tmpFileName);
            //insert the stream into the project
            if (newFile.exists())
                newFile.setContents(fileStream, true, false, null);
            else
                newFile.create(fileStream, true, null);
            //close the stream
            fileStream.close();
            // This absolute path is what doTransformation uses for the browser URL.
            return newFile.getLocation().toOSString();
        } catch (Exception e) {
            XMLPlugin.log(e);
        }
        // Reached only after an exception has been logged, which tells the caller to fall back to
        // the temp file.
        return null;
    }
}
