/*
 * Editor action that reformats the whole document with JTidy in XML mode, using the plugin
 * preferences for attribute line breaks, indent width and wrap length. The document is replaced
 * only if Tidy wrote nothing to its error stream; otherwise an error dialog appears and the text
 * stays unchanged.
 */
package de.galdenia.prod.sunbow.xml.editor;

import de.galdenia.prod.sunbow.xml.XMLPlugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.PlatformUI;
import org.w3c.tidy.Tidy;

public class FormatAction extends Action{

	private ISourceViewer sourceViewer = null;
	public FormatAction(String text, ISourceViewer sourceViewer){
		super(text);
		this.sourceViewer = sourceViewer;
	}
    public void run() {
    	IDocument doc = sourceViewer.getDocument();
    	ByteArrayOutputStream out = new ByteArrayOutputStream(doc.getLength());
		ByteArrayOutputStream err = new ByteArrayOutputStream();
    	// The selection is captured before the text is replaced and restored by the same offsets
    	// afterwards. Those offsets now index the reformatted text.
    	Point sel = sourceViewer.getSelectedRange();

		 Tidy tidy = new Tidy();
		 tidy.setErrout(new PrintWriter(err,true));
		 // only errors and warnings reach errout, not the summary of a clean run
		 tidy.setQuiet(true);
		 tidy.setXmlOut(true);
		 tidy.setXmlTags(true);
		 tidy.setIndentContent(true);
		 tidy.setSmartIndent(true);
		 IPreferenceStore store = XMLPlugin.getPlugin().getPreferenceStore();
		 tidy.setIndentAttributes(store.getBoolean(XMLPlugin.PRE_FORMAT_NEW_LINES));
		 tidy.setSpaces(store.getInt(XMLPlugin.PRE_FORMAT_INDENT_SPACES));
		 tidy.setWraplen(store.getInt(XMLPlugin.PRE_FORMAT_MAX_LINE_LENGTH));
		 // Bytes are produced here and decoded by out.toString using the platform default charset.
		 tidy.parse(new ByteArrayInputStream(doc.get().getBytes()),out);
		 // Any output on errout, a warning included, counts as failure and blocks the change.
		 if (err.size()==0){
		 	doc.set(out.toString());
		    sourceViewer.setSelectedRange(sel.x,sel.y);
		    sourceViewer.revealRange(sel.x,sel.y);
		 } else {
		 	MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
		 			"Format",
		 			"The document has errors.\nFormat is not possible.");
		 }
    }
}
