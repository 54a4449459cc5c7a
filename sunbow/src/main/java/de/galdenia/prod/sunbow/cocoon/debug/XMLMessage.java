/*
 * Parses one XML debug message with dom4j and classifies it by the name of the root's first child
 * element. That name is stored in type, which stays -1 for unknown names or an empty root. Parsing
 * happens once, in the constructor; malformed text throws DocumentException. getContentRoot
 * returns that first child, which readers such as StatementMessage query.
 */
package de.galdenia.prod.sunbow.cocoon.debug;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Represents a XML message send over a socket.
 */ 
public class XMLMessage {
	protected static final int TYPE_SITEMAP = 1;
	protected static final int TYPE_STATEMENT = 2;
	protected static final int TYPE_STREAM = 3;
	protected static final int TYPE_FINISHED = 4;
	protected static final int TYPE_EXCEPTION = 5;
	
	protected int type = -1;
	
	private Document messageDocument = null;
	
	protected XMLMessage(String message) throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			// These SAX features turn off loading of external entities and external DTDs while
			// parsing.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			// the parser does not support these features
		}
        messageDocument = reader.read(new StringReader(removeProcessingInstructions(message)));
        initType();
	}
	
	private String removeProcessingInstructions(String msg) {
		int start = msg.indexOf("<?");
		// The text from the first "<?" through the first "?>" is cut out when "<?" is not at
		// position 0. For example, "x<?pi a?><m/>" becomes "x<m/>".
		if (start > 0) {
			int end = msg.indexOf("?>");
			StringBuffer res = new StringBuffer();
			res.append(msg.substring(0, start));
			res.append(msg.substring(end + 2));
			return res.toString();
		}
		else
			return msg;
	}
	
	private void initType() {
		// The first child element decides the type. For example, <message><stream/></message>
		// gives TYPE_STREAM.
		if (messageDocument.getRootElement().elements().size() > 0) {
			Element elem = (Element)messageDocument.getRootElement().elements().get(0);
		
			String name = elem.getName();
			if (name.equals("sitemap"))
				type = TYPE_SITEMAP;
			else if (name.equals("sitemap-element"))
				type = TYPE_STATEMENT;
			else if (name.equals("stream"))
				type = TYPE_STREAM;
			else if (name.equals("finished"))
				type = TYPE_FINISHED;
			else if (name.equals("exception"))
				type = TYPE_EXCEPTION;
			else
				System.err.println("Unknown message type: " + name);
		}
	}
	
	protected Element getMessageElement() {
		return messageDocument.getRootElement();
	}
	
	protected Element getContentRoot() {
		// Throws IndexOutOfBoundsException if the root has no child elements.
		return (Element)getMessageElement().elements().get(0);
	}
}
