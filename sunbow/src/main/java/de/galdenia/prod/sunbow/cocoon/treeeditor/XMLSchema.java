/*
 * Reads an XML-Schema-like definition and answers which complexType describes an element and which
 * element names may be added as children or siblings. A type is found by walking from the root:
 * the root's name is looked up among top-level element declarations, and each child's name in its
 * parent type's sequence or all list. Child and sibling lists keep the order of a sequence and
 * leave out names whose maxOccurs is already reached by existing children. The public list methods
 * return null rather than an empty list.
 */
package de.galdenia.prod.sunbow.cocoon.treeeditor;

import de.galdenia.prod.sunbow.cocoon.CocoonPlugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Access to XML Schema definitions
 */
public class XMLSchema
{
private Document schema = null;

public XMLSchema(java.io.InputStream file ) throws DocumentException
{
    try {
         SAXReader reader = new SAXReader ();
         schema = reader.read (file);
     }
     catch (DocumentException e)
     {
         throw e;
     }
}

/**
 * Recurses up to the root, so for root/a/b the root's type comes from a top-level declaration, a's
 * from the root type's list and b's from a's; null if any step has no match.
 */
public Element getSchema (Element elem)
{
    String typeName = null;
    if (elem.getParent()!=null) // not root element
    {
        Element parentSchema = getSchema (elem.getParent());
        if (parentSchema!=null)
        {
            typeName = getTypeName (parentSchema,elem);
        }
    }
    else
       typeName = getTypeName (elem);
    if (typeName!=null)
    {
        return getComplexType (typeName);
    }
    else
        return null;
}

private String getTypeName (Element elem)
{
    // Matches top-level element declarations by name and returns their type attribute.
    java.util.Iterator i = schema.getRootElement().elementIterator ("element");
    while (i.hasNext())
    {
        Element e = (Element) i.next();
        if (e.attributeValue ("name").equals (elem.getName()))
            return e.attributeValue ("type");
    }
    return null;
}

private String getTypeName (Element schema,Element elem)
{
    // Same search, but within the sequence or all list of the parent's complexType.
    java.util.Iterator i = elementIterator(schema);
    if (i!=null)
    {
        while (i.hasNext())
        {
            Element e = (Element) i.next();
            if (e.attributeValue ("name").equals  (elem.getName()))
                return e.attributeValue ("type");
        }
    }
    return null;
}

private Element getComplexType (String typeName)
{
    // Finds a top-level complexType whose name equals the type name.
    java.util.Iterator i = schema.getRootElement().elementIterator ("complexType");
    while (i.hasNext())
    {
        Element e = (Element) i.next();
        if (e.attributeValue ("name").equals (typeName))
            return e;
    }
    return null;
}


/**
 * For a sequence type only names from the last existing child's name onwards are offered: with
 * sequence [x, y, z] and last child y, the result is y and z, minus any at maxOccurs. With no
 * children or an all type, the whole list is checked.
 */
public ArrayList getChildNames (Element parent)
{
    ArrayList res = new ArrayList();
    String lastChildName = getLastChildName (parent);
    Element schema = getSchema (parent);
    if (schema!=null)
    {
        Iterator i = elementIterator(schema);
        if (i!=null)
        {
             boolean lastChildFound = lastChildName==null || ! hasSequenceChild (schema);  // used to stop all after last child in sequence
             while (i.hasNext())
             {
                  Element curr = (Element) i.next();
                  if (!lastChildFound && curr.attributeValue ("name").equals (lastChildName))
                    lastChildFound = true;
                  if (lastChildFound && !maxOccursReached (parent,curr))
                     res.add (curr.attributeValue ("name"));
             }
             if (res.size()>0)
                return res;
        }
    }
    return null;
}

private String getLastChildName (Element elem)
{
    List l = elem.elements();
    if (l.size()>0)
    {
        Element last = (Element) l.get(l.size()-1);
        return last.getName();
    }
    return null;
}

/**
 * A missing maxOccurs counts as 1 and unbounded as Integer.MAX_VALUE; maxOccurs="2" with two
 * children of that name is reached. An unparsable value is logged and treated as not reached.
 */
private boolean maxOccursReached (Element parent,Element schemaElem)
{
    try {
        String max = schemaElem.attributeValue ("maxOccurs");
        int maxVal = 0;
        if (max==null) maxVal=1;
        else
        if (max.equals ("unbounded")) maxVal = Integer.MAX_VALUE;
        else
            maxVal = Integer.parseInt (max);
        if (maxVal <=  parent.elements(schemaElem.attributeValue ("name")).size())
            return true;
     }
     catch (Exception e)
     {
         CocoonPlugin.log (e);
     }
    return false;
}

private String getSiblingName (Element elem,boolean next)
{
    // Returns the name of the element just before or just after elem among its parent's elements;
    // null for the root or when there is no such sibling.
    if (elem.getParent()==null)
        return null;
    String nextName = null;
    String prevName = null;
    java.util.Iterator i = elem.getParent().elementIterator();
    Element child;
    while (i.hasNext())
    {
        child = (Element) i.next();
        if (child != elem)
           prevName = child.getName();
        else
        {
            if (i.hasNext() && next)
              nextName = ((Element) i.next()).getName();
            break;
         }
     }
     if (next)
        return nextName;
     else
        return prevName;
}

// if from =null start from the first
// if to == null continue until last
private ArrayList getChildNames (String from,String to,Element parent)
{
     // Both bounds are inclusive: for sequence [x, y, z], from x to y gives x and y, and a null
     // from starts at x.
     boolean fromFound = from==null;
     boolean toFound = false;
     ArrayList res = new ArrayList();
     Element schema = getSchema (parent);
     if (schema!=null)
     {
        Iterator i = elementIterator(schema);
        if (i!=null)
        {
            while (i.hasNext() && !toFound)
            {
                Element curr = (Element) i.next();
                if (!fromFound)
                  fromFound =  curr.attributeValue ("name").equals (from);
                if (fromFound && !maxOccursReached (parent,curr))
                   res.add (curr.attributeValue ("name"));
                if (to!=null)
                   toFound =  curr.attributeValue ("name").equals (to);
           }
       }
    }
    if (res.size()>0)
        return res;
    else
        return null;
}


public ArrayList getSiblingNames (Element elem,boolean next)
{
    // The root has no siblings; for a type without a sequence order does not matter, so every
    // child name still under maxOccurs is offered.
    if (elem.getParent()==null)
        return null;
    Element complexType = getSchema (elem.getParent());
    if (complexType != null && !hasSequenceChild (complexType))
        return getChildNames (null,null,elem.getParent());
    // After elem: names from elem's own name up to the next sibling's name; before elem: from the
    // previous sibling's name up to elem's name.
    if (next)
        return getChildNames (elem.getName(),getSiblingName (elem,true),elem.getParent());
    else
        return getChildNames (getSiblingName (elem,false),elem.getName(),elem.getParent());
}

private Iterator elementIterator (Element parent)
{
    // A sequence is used before an all list; null when the type has neither.
    Element container = parent.element ("sequence");
    if (container==null)
        container = parent.element ("all");
    if (container!=null)
        return container.elementIterator ("element");
    else
        return null;
}

private boolean hasSequenceChild (Element parent)
{
    // Only a sequence imposes an order on children; an all list does not.
    if (parent.element ("sequence")!=null)
        return true;
    else
        return false;
}

}
