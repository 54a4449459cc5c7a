/*
 * Builds the syntax colouring of the XML source viewer. Each of the three content types (default
 * text, comments, tags) gets its own rule-based scanner, whose default token carries one colour
 * from the shared ColorManager, plus a damager/repairer pair for that partition type. The tag
 * scanner adds rules that colour quoted attribute values. The content type names here must match
 * the partition names that XMLPartitionScanner produces, or their repairers are never applied.
 */
package de.galdenia.prod.sunbow.core.viewer.xmlsource;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.graphics.RGB;

/**
 * XML colouring: tags with their attribute values, comments and the text between them
 */
public class XMLConfiguration extends SourceViewerConfiguration
{
    /**
     * The colours belong to this manager, and this class only looks them up, so disposing them is
     * left to whoever owns the manager.
     */
    protected ColorManager colorManager = null;

    public XMLConfiguration(ColorManager colorManager)
    {
        this.colorManager = colorManager;
    }

    public String[] getConfiguredContentTypes(ISourceViewer sourceViewer)
    {
        return new String[] {
            IDocument.DEFAULT_CONTENT_TYPE,
            XMLPartitionScanner.XML_COMMENT,
            XMLPartitionScanner.XML_TAG
        };
    }

    public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer)
    {
        PresentationReconciler reconciler = new PresentationReconciler();

        RuleBasedScanner tagScanner = createScanner(ColorManager.TAG);
        // Quoted text inside a tag, in double or single quotes, takes the string colour, and a
        // backslash escapes a quote. The rest of the tag falls through to the scanner's default
        // token and takes the tag colour.
        Token string = new Token(new TextAttribute(colorManager.getColor(ColorManager.STRING)));
        tagScanner.setRules(new IRule[] {
            new SingleLineRule("\"", "\"", string, '\\'),
            new SingleLineRule("'", "'", string, '\\')
        });
        addRepairer(reconciler, tagScanner, XMLPartitionScanner.XML_TAG);
        addRepairer(reconciler, createScanner(ColorManager.COMMENT), XMLPartitionScanner.XML_COMMENT);
        addRepairer(reconciler, createScanner(ColorManager.DEFAULT), IDocument.DEFAULT_CONTENT_TYPE);

        return reconciler;
    }

    private RuleBasedScanner createScanner(RGB color)
    {
        RuleBasedScanner scanner = new RuleBasedScanner();
        scanner.setDefaultReturnToken(new Token(new TextAttribute(colorManager.getColor(color))));
        return scanner;
    }

    /**
     * One DefaultDamagerRepairer serves as both damager and repairer for the content type, so
     * after an edit only the damaged region of that partition type is re-scanned and recoloured.
     */
    private void addRepairer(PresentationReconciler reconciler, RuleBasedScanner scanner, String contentType)
    {
        DefaultDamagerRepairer dr = new DefaultDamagerRepairer(scanner);
        reconciler.setDamager(dr, contentType);
        reconciler.setRepairer(dr, contentType);
    }
}
