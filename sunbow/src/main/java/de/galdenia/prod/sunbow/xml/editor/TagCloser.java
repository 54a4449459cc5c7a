/*
 * Document listener that inserts a matching end tag when '>' is typed inside a tag partition from
 * XMLPartitionScanner. It reads the tag text from its partition and skips end tags and
 * empty-element tags. It then checks the next tag after the cursor so an end tag that is already
 * present is not duplicated.
 */
package de.galdenia.prod.sunbow.xml.editor;

import de.galdenia.prod.sunbow.core.viewer.xmlsource.XMLPartitionScanner;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.ITypedRegion;

public class TagCloser implements IDocumentListener{

	/**
	 * @see org.eclipse.jface.text.IDocumentListener#documentAboutToBeChanged(org.eclipse.jface.text.DocumentEvent)
	 */
	public void documentAboutToBeChanged(DocumentEvent event) {
	}

	/**
	 * @see org.eclipse.jface.text.IDocumentListener#documentChanged(org.eclipse.jface.text.DocumentEvent)
	 */
	public void documentChanged(DocumentEvent event) {
		try {
			// Reacts only to a single typed ">"; pasted text containing '>' is ignored.
			if (event.getText().equals(">")&&event.getDocument().getContentType(event.getOffset()).equals(XMLPartitionScanner.XML_TAG)){
				// Skips "<>", which has no tag name.
				if (event.getDocument().getChar(event.getOffset()-1)!='<'){
					String tag = getPartition(event.getDocument(),event.getOffset());
					if (!isClosingTag(tag)){
						String nextTag = getNextTag(event.getDocument(),event.getOffset()+1);
						boolean insertTag = false;
						// Inserts unless the next tag is an end tag with the same name. Typing
						// "<a>" before "</a>" adds nothing; before "<b>" it adds "</a>".
						if(nextTag!=null){
							if (getTagName(tag).equals(getTagName(nextTag))&&!isClosingTag(nextTag)){
								insertTag = true;
							} else if (!getTagName(tag).equals(getTagName(nextTag))){
								insertTag = true;
							}
						} else {
							insertTag = true;
						}
						if (insertTag){
							String closingTag = "</" + getTagName(tag) + ">";
							// The inserted text itself triggers documentChanged again, but it is
							// not a bare ">", so nothing more is inserted.
							event.getDocument().replace(event.getOffset()+1,0,closingTag);
						}
					}
				}
			}
		} catch (BadLocationException e){
		}
	}
	/**
	 * Tags ending in "/>" count as closing because an empty-element tag needs no end tag.
	 */
	private boolean isClosingTag(String tag){
		if (tag.startsWith("</")||tag.endsWith("/>")){
			return true;
		} else {
			return false;
		}
	}
	private String getPartition(IDocument doc,int offset){
		try {
			ITypedRegion reg = doc.getPartition(offset);
			return doc.get(reg.getOffset(),reg.getLength());
		} catch (BadLocationException e){
			return null;
		}
	}
	/**
	 * Cuts at the first space or before the final character. "<a href='x'>" gives "a", and "</a>"
	 * gives "a".
	 */
	private String getTagName(String tag){
		int start = 1;
		if (tag.startsWith("</")){
			start = 2;
		}
		int end = tag.indexOf(' ');
		if (end<0){
			end = tag.length()-1;
		}
		return tag.substring(start,end);
	}
	/**
	 * Walks partitions forward from startOffset and returns the text of the first XML_TAG
	 * partition, or null at the end of the document.
	 */
	private String getNextTag(IDocument doc,int startOffset){
		try {
			ITypedRegion reg;
			int offset = startOffset;
			while (offset<doc.getLength()){
				reg = doc.getPartition(offset);
				if (reg.getType().equals(XMLPartitionScanner.XML_TAG)){
					return getPartition(doc,offset);
				}
				offset += reg.getLength();
			}
		} catch (BadLocationException e){}
		return null;
	}
}
