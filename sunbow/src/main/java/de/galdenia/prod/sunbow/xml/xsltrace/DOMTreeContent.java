/*
 * Adapts a W3C DOM Document to a JFace tree viewer, acting as both its content provider and its
 * label provider. Top-level items are the stored document's children. Each node's children are
 * filtered to drop comments, processing instructions and whitespace-only text, and hasChildren
 * reuses that filter so expand arrows match what is shown. Labels render elements as start tags
 * with their attributes and text nodes as their trimmed text.
 */
package de.galdenia.prod.sunbow.xml.xsltrace;

import java.util.ArrayList;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DOMTreeContent implements ITreeContentProvider, ILabelProvider {
 	/**
 	 * Root of the tree; getElements starts from it whatever input the viewer is given.
 	 */
 	Document document = null;
 	
    public DOMTreeContent(Document document) {
        this.document = document;
    }
    
    public Document getDocument() {
        return document;
    }

    // ITreeContentProvider
    public Object[] getChildren(final Object parent) {
    		// The parent is cast to Node, so the viewer must only hand DOM nodes to this provider.
    		NodeList nl = ((Node)parent).getChildNodes();
			ArrayList res = new ArrayList(nl.getLength());
			for(int i = 0; i < nl.getLength(); i++) {
				Node n = nl.item(i);
				if(n.getNodeType() == Node.TEXT_NODE) {
					// Only text with some non-whitespace is kept, so indentation between elements
					// never shows as an item; "\n  " is dropped, " a " is kept.
					if(n.getNodeValue().trim().length() > 0) {
						res.add(n);
					}
				}
				else if((n.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) || (n.getNodeType() == Node.COMMENT_NODE)) {
					// skip processing instructions and comments
				}
				else {
					// Elements and any node type other than text, processing instruction or
					// comment are kept unfiltered.
					res.add(n);
				}
			}
		
			return res.toArray();
    }

    public Object getParent(final Object node) {
        return ((Node)node).getParentNode();
    }
    
    public boolean hasChildren(final Object node) {
        // Builds the full filtered array; an element holding only whitespace text reports no
        // children and gets no expand arrow.
        return getChildren(node).length > 0;
    }

    // ILabelProvider
    public Image getImage(final Object node) {
        return null;
    }
    
    public String getText(final Object node) {
		// Only elements and text nodes get real labels; any other type falls through to a
		// diagnostic string with its type code, name and value.
		switch(((Node)node).getNodeType()){
			case Node.ELEMENT_NODE:
				return getTextElement((Node)node);
			case Node.TEXT_NODE:
				return getTextTNode((Node)node);
		}	
		return "not implemented node type: " + ((Node)node).getNodeType()
		+ ", " + ((Node)node).getNodeName() + ", " + ((Node)node).getNodeValue();
    }

    // IContentProvider
    public void dispose() {
    }
    
    public void inputChanged(final Viewer viewer, final Object input, final Object oldInput) {
    }

    // ITreeContentProvider
    public Object[] getElements(final Object inputElement) {
        // The input element is ignored, so the top level is the document's root element and any
        // other document-level nodes that pass the filter.
        return getChildren(document);
    }

    // ILabelProvider
    public void addListener(final ILabelProviderListener listener) {
    }
    
    public boolean isLabelProperty(final Object element, final String property) {
        return false;
    }
    
    public void removeListener(final ILabelProviderListener listener) {
    }
    
    private String getTextTNode(final Node node) {
        // Trimmed the same way getChildren tests it, so a kept text node never shows as blank.
        return node.getNodeValue().trim();
    }

    private String getTextElement(final Node node) {
		// For an element item with one attribute id of 3 this builds the label <item id= "3">,
		// attributes in the order the NamedNodeMap returns them.
		String label = "<" + node.getNodeName();
		if(node.hasAttributes()) {
			NamedNodeMap attributes = node.getAttributes();
			for(int i = 0; i < attributes.getLength(); i++) {
				label += " " + attributes.item(i).getNodeName()
					+ "= \"" + attributes.item(i).getNodeValue() + "\"";
			}
		}
		return label + ">";
    }
}
