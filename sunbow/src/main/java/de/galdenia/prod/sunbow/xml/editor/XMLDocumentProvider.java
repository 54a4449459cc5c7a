/*
 * Builds each file-backed document through the platform provider, then attaches an XML partitioner
 * that splits it into tag, comment and default regions. When the preference store enables it, one
 * of two closing-tag listeners is added, chosen by the mode flag. The preferences are read only
 * here, at document creation, so a changed setting reaches only documents created afterwards.
 */
package de.galdenia.prod.sunbow.xml.editor;

import de.galdenia.prod.sunbow.core.viewer.xmlsource.XMLPartitionScanner;
import de.galdenia.prod.sunbow.xml.XMLPlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.ui.editors.text.FileDocumentProvider;

/**
 * Sets up the XML partitions of each document and the closing-tag listener the preferences ask for
 */
public class XMLDocumentProvider extends FileDocumentProvider {

	protected IDocument createDocument(Object element) throws CoreException {
		IDocument document = super.createDocument(element);
		// The superclass may return null, in which case nothing is attached and null is passed on.
		if (document != null) {
			IDocumentPartitioner partitioner = new FastPartitioner(
				new XMLPartitionScanner(),
				new String[] { XMLPartitionScanner.XML_TAG, XMLPartitionScanner.XML_COMMENT });
			// connect binds the partitioner to this document before it is installed; text outside
			// the two listed types falls into the default content type.
			partitioner.connect(document);
			document.setDocumentPartitioner(partitioner);

			IPreferenceStore store = XMLPlugin.getPlugin().getPreferenceStore();
			if (store.getBoolean(XMLPlugin.PRE_AUTO_CLOSING_TAGS)) {
				// A true mode-one flag picks TagCloser and false picks TagCloser2; the preference
				// page stores only this flag, so its second radio button corresponds to false.
				if (store.getBoolean(XMLPlugin.PRE_AUTO_CLOSING_TAGS_MODE_ONE))
					document.addDocumentListener(new TagCloser());
				else
					document.addDocumentListener(new TagCloser2());
			}
		}
		return document;
	}
}
