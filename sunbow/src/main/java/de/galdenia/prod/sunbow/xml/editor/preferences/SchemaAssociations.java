package de.galdenia.prod.sunbow.xml.editor.preferences;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * Wrapper for schema associations
 * 
 */
public class SchemaAssociations {

	private Document document = null;

	/**
	 * load schema associations
	 * 
	 * @param xmlString
	 */
	public SchemaAssociations(String xmlString) throws Exception {
		try {
			SAXReader reader = new SAXReader();
			// do not resolve external entities or DTDs
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			document = reader.read(new StringReader(xmlString));
		} catch (DocumentException e) {
			throw e;
		}
	}

	/**
	 * add schema assication
	 * 
	 * @param extension extension of file (lowercase, without dot) or "*"
	 * @param schema filename of schema
	 * @param internal if true load schema from schema-directory
	 * @param prefix the namespace-prefix of the schema
	 */
	public void addSchema(String extension, String schema, boolean internal, String prefix) {
		Element extElement = getExtension(extension, true);
		Element schemaElement = getSchema(extElement, schema);
		if (schemaElement == null)
			schemaElement = extElement.addElement("schema");
		schemaElement.addAttribute("name", schema);
		schemaElement.addAttribute("internal", new Boolean(internal).toString());
		if (prefix != null && prefix.length() > 0)
			schemaElement.addAttribute("prefix", prefix);
		else
			schemaElement.addAttribute("prefix", null);
	}

	/**
	 * get element for an extension
	 * 
	 * @param name name of extension
	 * @param create if true create extension if necessary and return it,
	 *               else return null in case not existing
	 */
	private Element getExtension(String name, boolean create) {
		for (int i = 0; i < document.getRootElement().nodeCount(); i++) {
			if (document.getRootElement().node(i) instanceof Element) {
				Element e = (Element) document.getRootElement().node(i);
				if (name.equals(e.attributeValue("name")))
					return e;
			}
		}
		if (create) {
			Element e = document.getRootElement().addElement("extension");
			e.addAttribute("name", name);
			return e;
		} else {
			return null;
		}
	}

	/**
	 * get element for an schema
	 * 
	 * @param name name of schema
	 * @return the schema element or null if not existing
	 */
	private Element getSchema(Element extension, String name) {
		// find schema
		for (int i = 0; i < extension.nodeCount(); i++) {
			if (extension.node(i) instanceof Element) {
				Element e = (Element) extension.node(i);
				if (name.equals(e.attributeValue("name")))
					return e;
			}
		}
		return null;
	}

	/**
	 * get the associations as a String
	 * 
	 * @return string
	 */
	public String getString() throws IOException {
		StringWriter res = new StringWriter();
		XMLWriter writer = new XMLWriter(res);
		writer.write(document);
		writer.close();
		return res.toString();
	}

	/**
	 * get names of all extensions ("*" also extension)
	 * 
	 * @return names
	 */
	public String[] getExtensionNames() {
		ArrayList res = new ArrayList();
		for (int i = 0; i < document.getRootElement().nodeCount(); i++) {
			if (document.getRootElement().node(i) instanceof Element) {
				Element e = (Element) document.getRootElement().node(i);
				res.add(e.attributeValue("name"));
			}
		}
		return (String[]) res.toArray(new String[] {});
	}
	/**
	 * get schemas configured for an extension
	 * 
	 * @param extensionName extension of file (lowercase, without dot) or "*"
	 * @return prefix,name,internal
	 */
	public ArrayList getSchemas(String extensionName) {
		Element ext = getExtension(extensionName, false);
		if (ext == null)
			return null;
		ArrayList res = new ArrayList();
		for (int i = 0; i < ext.nodeCount(); i++) {
			if (ext.node(i) instanceof Element) {
				Element schemaElem = (Element) ext.node(i);
				String[] schema = new String[3];
				schema[0] = schemaElem.attributeValue("prefix");
				schema[1] = schemaElem.attributeValue("name");
				schema[2] = schemaElem.attributeValue("internal");
				res.add(schema);
			}
		}
		return res;
	}
	/**
	 * add an extension
	 * 
	 * @param extensionName extension name ("*" is also extension)
	 * @return true if added
	 *         false if not added because already available
	 */
	public boolean addExtension(String extensionName) {
		if (getExtension(extensionName, false) != null)
			return false;
		getExtension(extensionName, true);
		return true;
	}
	/**
	 * remove an extension
	 * 
	 * @param extensionName extension name
	 * @return true if removed
	 */
	public boolean removeExtension(String extensionName) {
		Element elem = getExtension(extensionName, false);
		if (elem != null) {
			elem.detach();
			return true;
		}
		return false;
	}
	/**
	 * remove a schema
	 * 
	 * @param extensionName extension name
	 * @param schemaName name of schema
	 * @return true if removed
	 */
	public boolean removeSchema(String extensionName, String schemaName) {
		Element ext = getExtension(extensionName, false);
		if (ext != null) {
			Element schema = getSchema(ext, schemaName);
			if (schema != null) {
				schema.detach();
				return true;
			}
		}
		return false;

	}
}
