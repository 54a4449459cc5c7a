package de.galdenia.prod.sunbow.core.viewer.xmlsource;

import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;
import org.eclipse.jface.text.rules.Token;

/**
 * Splits an XML document into the partitions <code>__xml_comment</code> and
 * <code>__xml_tag</code> (one still being typed at the end counts); the text between them is
 * the default partition
 */
public class XMLPartitionScanner extends RuleBasedPartitionScanner
{
    public static final String XML_COMMENT = "__xml_comment";
    public static final String XML_TAG = "__xml_tag";

    public XMLPartitionScanner()
    {
        IToken comment = new Token(XML_COMMENT);
        IToken tag = new Token(XML_TAG);

        setPredicateRules(new IPredicateRule[] {
            new MultiLineRule("<!--", "-->", comment, (char) 0, true),
            new MultiLineRule("<", ">", tag, (char) 0, true)
        });
    }
}
