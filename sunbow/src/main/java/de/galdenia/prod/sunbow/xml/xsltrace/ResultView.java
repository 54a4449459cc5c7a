/*
 * Read-only text view that collects transformation output: reset installs an empty document and
 * append adds text at its end.
 */
package de.galdenia.prod.sunbow.xml.xsltrace;

import de.galdenia.prod.sunbow.xml.XMLPlugin;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

public class ResultView extends ViewPart {
    private TextViewer view = null;
    
    public void createPartControl(Composite parent) {
        parent.setLayout(new FillLayout());
        view = new TextViewer(parent, SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL);
    }

    public void setFocus() {
        view.getControl().setFocus();
    }

    public void reset() {
        // Replaces all content with a fresh empty document; until this runs, the viewer has no
        // document for append to write into.
        view.setDocument(new Document());
    }

    public void append(String val) {
        IDocument doc = view.getDocument();
        
        try {
			// Puts a line break after every '>' so each tag ends a line, e.g. "<a><b/>" becomes
			// "<a>\n<b/>\n".
			val = val.replaceAll(">", ">\n");
            // A zero-length replace at the document's length inserts at the end.
            doc.replace(doc.getLength(), 0, val);
        } 
        catch (Exception e) {
            // Failures are only logged, so callers never see an exception.
            XMLPlugin.log(e);
        }
    }
}
