/*
 * Extends the core XML source viewer configuration, keeping its colouring, and adds content
 * assist: each call to getContentAssistant builds a fresh assistant whose single completion
 * processor serves both plain text and tag partitions.
 */
package de.galdenia.prod.sunbow.xml.editor;

import de.galdenia.prod.sunbow.core.viewer.xmlsource.ColorManager;
import de.galdenia.prod.sunbow.core.viewer.xmlsource.XMLPartitionScanner;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.source.ISourceViewer;

/**
 * The XML colouring of the core plus content assist from the associated schemas
 */
public class XMLConfiguration extends de.galdenia.prod.sunbow.core.viewer.xmlsource.XMLConfiguration {

	public XMLConfiguration(ColorManager colorManager) {
		super(colorManager);
	}

	public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {
		ContentAssistant assistant = new ContentAssistant();
		CompletionProzessor processor = new CompletionProzessor();
		// One processor instance is registered for both content types, so completions inside a tag
		// and in text between tags come from the same object; content types not listed here get no
		// processor.
		assistant.setContentAssistProcessor(processor, IDocument.DEFAULT_CONTENT_TYPE);
		assistant.setContentAssistProcessor(processor, XMLPartitionScanner.XML_TAG);
		// Auto activation lets proposals appear on the processor's trigger characters without an
		// explicit request.
		assistant.enableAutoActivation(true);
		return assistant;
	}
}
