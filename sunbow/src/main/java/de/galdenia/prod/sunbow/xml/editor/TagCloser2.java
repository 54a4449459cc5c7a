/*
 * Completes an XML end tag as it is typed: after '</' inside a tag partition, documentChanged
 * walks backward tag by tag, pairing end tags with start tags on a stack, and inserts the name of
 * the first unmatched start tag plus '>'. findPreviousTag moves the shared cursor
 * tagSearchPosition back one tag per call.
 */
package de.galdenia.prod.sunbow.xml.editor;

import de.galdenia.prod.sunbow.core.viewer.xmlsource.XMLPartitionScanner;

import java.util.Stack;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocumentListener;

public class TagCloser2 implements IDocumentListener {
	
	
	private Stack tagStack = new Stack();
	
	/**
	 * Shared scan cursor; findPreviousTag leaves it on the '<' of each tag found, and a value of 0
	 * ends the scan.
	 */
	private int tagSearchPosition;
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.text.IDocumentListener#documentAboutToBeChanged(org.eclipse.jface.text.DocumentEvent)
	 */
	public void documentAboutToBeChanged(DocumentEvent event) {
		
	}
	
public void documentChanged(DocumentEvent event) {
		
		try {
			
			if (event.getText().equals("/") && event.getOffset() > 2) {
				
				if (!(event.getDocument().getContentType(event.getOffset()).equals(XMLPartitionScanner.XML_TAG))
					|| event.getDocument().getChar(event.getOffset() - 1) != '<')
					return;
				
				tagSearchPosition = event.getOffset();
				tagStack.clear();
				while (tagSearchPosition > 0) {
					
					String previousTag = findPreviousTag(event);
					if (previousTag != "" && !isStandAloneTag(previousTag) && !isCommentOrInstruction(previousTag)) {
						if (isClosingTag(previousTag)) {
							
							tagStack.push(getTagName(previousTag));
							
						} else {
							
							// Example: in '<a><b></b></' the scan pushes b for '</b>', pops it at
							// '<b>', then meets '<a>' with an empty stack and inserts 'a>' after
							// the slash.
							if (tagStack.isEmpty()) {
								event.getDocument().replace(
									event.getOffset() + 1,
									0,
									getTagName(previousTag) + ">");
								tagSearchPosition = 0;
							} else {
								String lastStackElement = tagStack.pop().toString();
								if (!lastStackElement.equals(getTagName(previousTag))) {
									// mismatch!
									tagSearchPosition = 0;
								}
							}
						}
					}
				}
			}
		} catch (BadLocationException e) {
		}
		
	}


	private String findPreviousTag(DocumentEvent event) {
		
		int position = tagSearchPosition;
		
		try {
		
			while (position >= 0) {
				if (event.getDocument().getChar(position) == '>') {
					int beginposition = position;
					while (beginposition >= 0) {
						if (event.getDocument().getChar(beginposition) == '<') {
							tagSearchPosition = beginposition;
							return event.getDocument().get().substring(beginposition, position + 1);
						}
						// Reaching the document start without a '<' leaves the cursor at 0, which
						// ends the caller's loop.
						if (--beginposition == 0) {
							tagSearchPosition = 0;
						}
					}
				}
				position--;
			}
			// no further tag before the search position: end the search
			tagSearchPosition = 0;
		
		} catch (BadLocationException e) {
			return "";
		}
		return "";
	}


	private boolean isClosingTag(String tag) {
		return tag.startsWith("</");
	}


	private boolean isStandAloneTag(String tag) {
		return tag.endsWith("/>");
	}


	private boolean isCommentOrInstruction(String tag) {
		return tag.startsWith("<!") || tag.startsWith("<?");
	}


	/**
	 * Examples: '</item>' has start 2 and end 6, giving 'item'; '<a href="x">' is cut at the
	 * space, giving 'a'; '<br/>' ends at 4, less 1 for the slash, giving 'br'.
	 */
	private String getTagName(String tag) {
		
		int start = 1;
		if (tag.startsWith("</")) {
			start = 2;
		}
		
		int end = tag.indexOf(' ');
		if (end < 0) {
			end = tag.length() -1;
		}
		
		if (isStandAloneTag(tag)) {
			return tag.substring(start, end - 1);
		} else {
			return tag.substring(start, end);
		}
	}

}
