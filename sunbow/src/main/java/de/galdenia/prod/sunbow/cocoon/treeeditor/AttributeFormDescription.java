package de.galdenia.prod.sunbow.cocoon.treeeditor;

import de.galdenia.prod.sunbow.core.swtextension.Field;

import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * The attributes that the schema type of an element declares, with the element's values.
 * An attribute declared with <code>component="generators"</code> (for example) chooses among the
 * components of that kind that the sitemap and its parent sitemap declare; one declared with
 * <code>type="file"</code> names a file of the project.
 */
public class AttributeFormDescription
{
    /**
     * One attribute of the form
     */
    public class Attribute
    {
        public String name = null;
        public String value = null;
        public int type = Field.TEXT_TYPE;
        public String[] items = null;
    }

    public ArrayList attributes = new ArrayList();
    public boolean dirty = false;
    private Element element = null;

    public AttributeFormDescription (Element element,Element schemaType,Document document,Document parentDocument)
    {
        this.element = element;
        Iterator i = schemaType.elementIterator ("attribute");
        while (i.hasNext())
        {
            Element decl = (Element) i.next();
            Attribute att = new Attribute();
            att.name = decl.attributeValue ("name");
            att.value = element.attributeValue (att.name);
            String component = decl.attributeValue ("component");
            if (component!=null)
            {
                ArrayList names = new ArrayList();
                names.add ("");
                addComponents (names,document,component);
                addComponents (names,parentDocument,component);
                att.type = Field.DROP_DOWN_LIST_TYPE;
                att.items = (String[]) names.toArray (new String[names.size()]);
            }
            else
            if ("file".equals (decl.attributeValue ("type")))
                att.type = Field.FILE_SELECTION_TYPE;
            attributes.add (att);
        }
    }

    /**
     * Adds the names of the components of one kind (e.g. "generators") that the document declares
     */
    private void addComponents (ArrayList names,Document doc,String kind)
    {
        if (doc==null || doc.getRootElement().element ("components")==null)
            return;
        Element group = doc.getRootElement().element ("components").element (kind);
        if (group==null)
            return;
        Iterator i = group.elementIterator();
        while (i.hasNext())
        {
            String name = ((Element) i.next()).attributeValue ("name");
            if (name!=null && !names.contains (name))
                names.add (name);
        }
    }

    /**
     * Sets the value of an attribute; the description is dirty once a value differs
     */
    public void setValue (String name,String value)
    {
        for (int i=0;i<attributes.size();i++)
        {
            Attribute att = (Attribute) attributes.get(i);
            if (att.name.equals (name) && !(value==null ? att.value==null : value.equals (att.value)))
            {
                att.value = value;
                dirty = true;
            }
        }
    }

    /**
     * Writes the values onto the element; an empty value removes the attribute
     */
    public void save ()
    {
        for (int i=0;i<attributes.size();i++)
        {
            Attribute att = (Attribute) attributes.get(i);
            element.addAttribute (att.name,att.value);
        }
        dirty = false;
    }
}
