/*
 * SAX error handler tied to one file that turns every warning, error and fatal error into a
 * transient problem marker of the plugin's XMLProblem type on that file.
 */
package de.galdenia.prod.sunbow.xml.actions;

import de.galdenia.prod.sunbow.xml.XMLPlugin;

import java.util.HashMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.ui.texteditor.MarkerUtilities;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

public class XMLValidatorErrorHandler implements ErrorHandler {

    private IFile file;

    public XMLValidatorErrorHandler(IFile f) {
        file = f;
    }

    /* (non-Javadoc)
     * @see org.xml.sax.ErrorHandler#error(org.xml.sax.SAXParseException)
     */
    public void error(SAXParseException e) {
        // Returning normally lets the parser go on after non-fatal errors, so one parse can
        // produce several markers.
        addErrorMarker(e, this.file);
    }

    /* (non-Javadoc)
     * @see org.xml.sax.ErrorHandler#fatalError(org.xml.sax.SAXParseException)
     */
    public void fatalError(SAXParseException e) {
        addErrorMarker(e, this.file);
    }

    /* (non-Javadoc)
     * @see org.xml.sax.ErrorHandler#warning(org.xml.sax.SAXParseException)
     */
    public void warning(SAXParseException e) {
        addErrorMarker(e, this.file);
    }

    /**
     * No severity is set here, unlike XMLUtils.addErrorMarker, so warnings and errors get the same
     * kind of marker.
     */
    public void addErrorMarker(SAXParseException e, IFile file) {
        HashMap props = new HashMap();
        props.put(IMarker.MESSAGE, e.getLocalizedMessage());
        // Transient markers are not saved with the workspace.
        props.put(IMarker.TRANSIENT, Boolean.TRUE);
        int lineNumber = e.getLineNumber();
        // Parsers report -1 when the line is unknown, so only positive line numbers are attached.
        if (lineNumber > 0)
            props.put(IMarker.LINE_NUMBER, new Integer(lineNumber));

        try {
            MarkerUtilities.createMarker(file, props,
                    XMLPlugin.getPlugin().getBundle().getSymbolicName() + ".XMLProblem");
        } catch (Exception ex) {
            // A failure to create the marker is logged rather than thrown, so it does not stop the
            // parse.
            XMLPlugin.log(ex);
        }
    }

}
