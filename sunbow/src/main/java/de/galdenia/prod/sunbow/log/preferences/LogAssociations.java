/*
 * Holds the log viewer configuration as a dom4j XML tree with a "log" root. The root's optional
 * "default" attribute names a format. Each "format" child carries name, regex and stacktrace
 * attributes, and each "col" child under a format carries name and sorter. The constructor parses
 * a stored string or starts an empty tree, the add and remove methods edit the tree in place, and
 * getXML serializes it back. Formats are found either by name or by regex text, and column calls
 * find their format by regex text.
 */
package de.galdenia.prod.sunbow.log.preferences;

import java.io.StringReader;
import java.util.ArrayList;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class LogAssociations {


	private Document document=null;
	
    /**
     * An empty string gives a fresh tree holding only the "log" root, and any other string is
     * parsed. The argument must not be null, since equals is called on it.
     */
    public LogAssociations(String xmlString) throws Exception{
    	if (xmlString.equals("")){
    		this.document=DocumentHelper.createDocument();
    		Element root=DocumentHelper.createElement("log");
    		this.document.setRootElement(root);
    	}else{
	        try {
	            SAXReader reader= new SAXReader();
	            // do not resolve external entities from the stored configuration
	            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
	            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	            this.document=reader.read(new StringReader(xmlString));
	        } catch (DocumentException e) {
	            throw e;
	        }
    	}
    }
    
    /**
     * Works as an upsert keyed on name. A format with this name has its attributes overwritten, so
     * its col children survive a regex change; otherwise a new format element is appended to the
     * root.
     */
    public void addRegex(String name,String regex,String stackaware){
    	Element e=this.getRegexByName(name);
    	if (e==null){
    		Element eRegex=this.document.getRootElement().addElement("format");
        	eRegex.addAttribute("name", name);
        	eRegex.addAttribute("regex", regex);
        	eRegex.addAttribute("stacktrace", stackaware);
    	}else{
    		e.addAttribute("name", name);
    		e.addAttribute("regex", regex);
        	e.addAttribute("stacktrace", stackaware);
    	}
    	
    }
    
    /**
     * The format is matched by regex text and must exist, because a new column is added to it
     * directly. A column of the same name keeps its position and only has its sorter replaced.
     */
    public void addCol(String regex,String col,String sorter){
    	Element eRegex=this.getRegex(regex);
    	Element eCol=this.getCol(regex, col);
    	if (eCol==null){
    		eCol=eRegex.addElement("col");
    		eCol.addAttribute("name", col);
    		eCol.addAttribute("sorter", sorter);
    	}else{
    		eCol.addAttribute("name", col);
    		eCol.addAttribute("sorter", sorter);    		
    	}
    }
    
    public void removeRegex(Element regex){
    	Element e=regex.getParent();
    	e.remove(regex);
    }
    
    public void removeCol(String regex,String col){
    	Element eCol=this.getCol(regex, col);
    	Element e=eCol.getParent();
    	e.remove(eCol);
    }
    
    /**
     * Returns the first child of the matched format whose name attribute equals col, or null when
     * either the format or the column is absent.
     */
    public Element getCol(String regex,String col){
        Element eRegex=this.getRegex(regex);
        if (eRegex!=null){
           for (int i=0;i<eRegex.nodeCount();i++){
                Element e=(Element)eRegex.node(i);
                if (e.attributeValue("name").equals(col)){
                    return e;
                }
            }
            return null;
        }else{
            return null;
        }
    }
    
    /**
     * Matches on the regex attribute rather than the name, and the first match in document order
     * wins.
     */
    public Element getRegex(String regex){
        Element root=this.document.getRootElement();
        for (int i=0;i<root.nodeCount();i++){
            Element e=(Element)root.node(i);
            if (regex.equals(e.attributeValue("regex"))){
                return e;
            }
        }
        return null;
    }
    
    public Element getRegexByName(String name){
        Element root=this.document.getRootElement();
        for (int i=0;i<root.nodeCount();i++){
            Element e=(Element)root.node(i);
            if (name.equals(e.attributeValue("name"))){
                return e;
            }
        }
        return null;
    }
    
    /**
     * Collects only "format" children in document order, and returns null rather than an empty
     * list when there are none.
     */
    public ArrayList getRegex(){
        Element root=this.document.getRootElement();
        ArrayList al=new ArrayList();
        for (int i=0;i<root.nodeCount();i++){
            Element tmp=(Element)root.node(i);
            if (tmp.getName().equals("format")){
            	al.add(tmp);
            }
        }
        if (al.size()>0){
        	return al;
        }else{
        	return null;
        }
    }

    /**
     * Follows the same null-for-empty rule as getRegex(), applied to the "col" children of the
     * format matched by regex text.
     */
    public ArrayList getCols(String regex){
        Element eRegex=this.getRegex(regex);
        ArrayList al=new ArrayList();
        for (int i=0;i<eRegex.nodeCount();i++){
    		Element tmp=(Element)eRegex.node(i);
    		if (tmp.getName().equals("col")){
    			al.add(tmp);
    		}
    	}
        if (al.size()>0){
        	return al;
        }else{
        	return null;
        }
    }
    
    /**
     * Stores a format name, which getDefaultRegex later resolves through getRegexByName.
     */
    public void setDefaultRegex(String regex){
    	Element root=this.document.getRootElement();
    	root.addAttribute("default", regex);
    }
    
    /**
     * Returns null when no default is set, when it is empty, or when no format carries that name.
     */
    public Element getDefaultRegex(){
    	Element root=this.document.getRootElement();
    	String def=root.attributeValue("default");
    	if ((def==null) || (def.equals(""))){
    		return null;
    	}else{
    		return this.getRegexByName(def);	
    	}
    }
    
    public String getXML(){
    	return this.document.asXML();
    }
	
}
