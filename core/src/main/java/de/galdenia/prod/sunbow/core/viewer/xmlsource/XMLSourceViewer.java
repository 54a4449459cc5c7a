/*
 * A JFace source viewer for XML that configures itself with its own color manager and keeps one
 * partitioner splitting text into tag and comment partitions. Each new document gets that
 * partitioner, and the colors are released when the viewer is disposed.
 */
package de.galdenia.prod.sunbow.core.viewer.xmlsource;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.rules.DefaultPartitioner;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.widgets.Composite;

public class XMLSourceViewer extends SourceViewer
{
    private IDocumentPartitioner partitioner = null;
    private ColorManager         colorManager = null;

    public XMLSourceViewer(Composite parent, IVerticalRuler ruler, int styles)
    {
        super(parent,ruler,styles);

        colorManager = new ColorManager();
        configure(new XMLConfiguration(colorManager));

        // Built once and reused for every document the viewer shows, so it is attached to at most
        // one document at a time.
        partitioner = new DefaultPartitioner(
            new XMLPartitionScanner(),
            new String[] {
                XMLPartitionScanner.XML_TAG,
                XMLPartitionScanner.XML_COMMENT
            });
    }

    public void setDocument(IDocument document)
    {
        IDocument oldDoc = this.getDocument();

        super.setDocument(document);

        // The shared partitioner must be detached from the previous document before it can connect
        // to the new one.
        if (oldDoc != null)
        {
            partitioner.disconnect();
        }

        if (document != null)
        {
            partitioner.connect(document);
            document.setDocumentPartitioner(partitioner);
        }        
    }

    protected void handleDispose()
    {
        super.handleDispose();
        
        // Runs after the superclass has disposed the viewer.
        colorManager.dispose();        
    }
}
