/*
 * Builds a sorted list of element names for content assist by SAX-parsing the schema documents
 * associated with a file. Global associations from the plugin preferences are filtered by file
 * extension; per-file associations come from a persistent property on the file. As the SAX handler
 * it records the name attribute of element declarations, qualified with the association's prefix.
 * The list is cached and rebuilt only when a different file is requested.
 */
package de.galdenia.prod.sunbow.xml.editor;

import de.galdenia.prod.sunbow.xml.XMLPlugin;
import de.galdenia.prod.sunbow.xml.editor.preferences.SchemaAssociations;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.core.resources.IFile;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CompletionContent extends DefaultHandler{

	/**
	 * Keys of tree in sorted order, filled once per init.
	 */
	private ArrayList items = null;
	/**
	 * Used as a sorted set: values are always null, and duplicate names from several schemas
	 * collapse to one entry.
	 */
	private TreeMap tree = null;
	private IFile file = null;
	
	/**
	 * Prefix of the schema currently being parsed, read by startElement. Null means names are
	 * stored unprefixed.
	 */
	private String currentPrefix = null;
	
	/**
	 * Rebuilds only for a file different from the cached one. Asking again for the same file
	 * returns the earlier list unchanged.
	 */
	private void init(IFile file){
		if (this.file==null||!file.equals(this.file)){
			this.file = file;
			items = new ArrayList();
			tree = new TreeMap();

			readGlobalSchemas(file.getFileExtension());
			readFileSchemas(file);
			Iterator i = tree.keySet().iterator();
			while (i.hasNext()){
				items.add(i.next());
			}
		}
	}

    /**
     * Because items is sorted, all names with a given prefix sit together, so the loop stops at
     * the first miss after a match. For example, [a:x, a:y, b:z] with filter "a:" returns two
     * items and stops at b:z. A null filter returns the cached list itself.
     */
    public ArrayList getCompletitionItems(IFile file,String filter){
    	init(file);
    	if (filter==null){
    		return items;
    	}
    	ArrayList res = new ArrayList();
    	for (int i=0;i<items.size();i++){
    		if (((String)items.get(i)).startsWith(filter)){
    			res.add(items.get(i));
    		} else {
    			if (res.size()>0){
    				return res;
    			}
    		}
    	}
    	return res;
    }
    
  	public void startElement(
  		String uri, 
		String localName,
		String qName, 
		Attributes attributes)
		throws SAXException {
		// Matches any qualified name ending in "element", such as "xs:element". Only the first
		// name attribute is taken.
		if(qName.endsWith("element")){
			for (int i=0;i<attributes.getLength();i++){
				if(attributes.getQName(i).equals("name")){
					if (currentPrefix==null){
						tree.put(attributes.getValue(i),null);
					} else {
						tree.put(currentPrefix + ":" + attributes.getValue(i), null);
					}
					return;
				}
			}
		}
	}
	
    /**
     * Swaps the context class loader so SAXParserFactory finds a parser visible to the plugin, and
     * restores it in finally. Parse errors are logged, and names read before the error remain.
     */
    private void readSchema(InputStream input){
    	ClassLoader cl = Thread.currentThread().getContextClassLoader();
    	try {
    		Thread.currentThread().setContextClassLoader(XMLPlugin.class.getClassLoader());
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser saxParser = factory.newSAXParser();
			saxParser.parse(input,this);
		} catch(Exception e){
    		XMLPlugin.log(e);
    	} finally {
    		Thread.currentThread().setContextClassLoader(cl);
    	}

    }
    
	/**
	 * Each entry is a String array: prefix, path, and a flag. "true" means the path is under the
	 * plugin's schemas folder; otherwise it is a file-system path. A failing schema is logged and
	 * the loop moves on.
	 */
	private void readSchemas(SchemaAssociations ass, String fileExtension){
		ArrayList schemas = ass.getSchemas(fileExtension);
		if (schemas!=null){
			for (int i=0;i<schemas.size();i++){
				try {
					String[] schema = (String[])schemas.get(i);
					currentPrefix = schema[0];
					if (Boolean.valueOf(schema[2]).booleanValue()){
			        	URL url = new URL(XMLPlugin.getPlugin().getBundle().getEntry("/"),
			        			"schemas/" + schema[1]);
						readSchema(url.openStream());
					} else {
						readSchema(new FileInputStream(schema[1]));
					}
					currentPrefix=null;
				} catch (Exception e){
					XMLPlugin.log(e);
				}
			}
		}
	}
	
	private void readGlobalSchemas(String fileExtension){
		try {
			String val = XMLPlugin.getPlugin().getPreferenceStore().getString(XMLPlugin.PRE_SCHEMA_ASSOCIATIONS);
			if (val != null){
				SchemaAssociations ass = new SchemaAssociations(val);
				readSchemas(ass, fileExtension);
			}
		} catch (Exception e){
			XMLPlugin.log(e);
		}
	}
	private void readFileSchemas(IFile file){
		try {
			String val = file.getPersistentProperty(XMLPlugin.getQualifiedName(XMLPlugin.PRE_SCHEMA_ASSOCIATIONS,"file"));
			if (val != null){
				SchemaAssociations ass= new SchemaAssociations(val);
				// Per-file associations are stored under the "*" extension key.
				readSchemas(ass, "*");
			}
		} catch (Exception e){
			XMLPlugin.log(e);
		}

	}
}
