/*
 * Loads an XML file into a dom4j document, feeds it to a JFace tree viewer as an element-only
 * tree, and carries out the edits the editor asks for. An XMLSchema read from the plugin's
 * sitemap.xschema decides which element names may go where and which elements have attributes. The
 * constructor also reads an optional parent document, named by a persistent property, which is
 * handed to attribute forms. Edits change the document in place and report success through a
 * returned element or boolean; doSave writes the document back to the file.
 */
package de.galdenia.prod.sunbow.cocoon.treeeditor;

import de.galdenia.prod.sunbow.cocoon.CocoonPlugin;
import de.galdenia.prod.sunbow.cocoon.treeeditor.fragments.InsertDialog;
import de.galdenia.prod.sunbow.core.PluginBase;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

/**
 * Class that provides cocoon xml file content information
 */
public class XMLContentProvider implements ITreeContentProvider
{
private IFile xmlFile = null;
private Document document = null;
/**
 * Stays null unless the persistent property names an existing, non-empty file in the project.
 */
private Document parentDocument = null;
private XMLSchema xmlSchema = null;

/**
 * Position codes used by isElementAllowed and dropElement; the dialogs use the PositionGroupWidget
 * constants instead.
 */
public static int POS_CHILD = 1;
public static int POS_BEFORE  =2;
public static int POS_AFTER=3;


public XMLContentProvider( IFile xmlFile,URL pluginURL) throws Exception
{
    try {
        this.xmlFile = xmlFile;
        // Passing true replaces an empty file with the template document.
        this.document = readFile (xmlFile, true);
        xmlSchema = new XMLSchema(new URL(pluginURL,"sitemap.xschema").openStream());
        // The property holds a path relative to the project.
        String parentName = PluginBase.getPersistentProperty (CocoonPlugin.getPlugin(),xmlFile,"parent-sitemap");
        if (parentName!=null)
        {
            IResource parentResource = xmlFile.getProject().findMember(parentName);
            if (parentResource!=null && parentResource instanceof IFile)
            {
                parentDocument = readFile ((IFile) parentResource, false);
            }
        }
     }
     catch (Exception e)
     {
         throw e;
     }
}

/**
 * Treats a stream with no available bytes as an empty file and returns the template document or
 * null, as the flag asks.
 */
private Document readFile (IFile file,boolean createNewWhenEmpty) throws Exception
{
    try {
         SAXReader reader = new SAXReader ();
         InputStream contents = file.getContents();
         if (contents.available()>0)
             return reader.read(contents);
         contents.close();
         if (createNewWhenEmpty)
             return reader.read(new URL(CocoonPlugin.getPlugin().getBundle().getEntry("/"),"sitemap-template.xml").openStream());
         else
             return null;

     }
     catch (Exception e)
     {
         throw e;
     }
}

public Document getDocument ()
{
    return document;
}


/**
 * Edit the attributes of an element
 */
public boolean editElement (Element e,Shell shell)
{
    // Returns false without a dialog when the element has no schema type or the type lists no
    // attributes; returns true only when the form was valid, something changed, and des.save
    // applied it.
    Element schema = xmlSchema.getSchema (e);
    if (schema!=null)
    {
        AttributeFormDescription des = new AttributeFormDescription (e,schema,document,parentDocument);
        if (des.attributes.size() > 0)
        {
            // The project's file system location is passed to the form as a base path.
            AttributeForm form = new AttributeForm (shell,des,xmlFile.getProject().getLocation().toOSString());
            form.open();
            if (form.valid && des.dirty)
            {
                des.save();
                return true;
            }
        }
    }
    return false;
}

/**
 * Add an Element
 */
public Element addElement (Element elem,Shell shell)
{
      // The form offers child names and the names allowed after and before the element; append
      // adds a child, the other positions insert a sibling. Returns null on cancel or when no
      // element is given.
      if (elem !=null)
      {
        InsertForm frm = new InsertForm(shell,
            xmlSchema.getChildNames(elem),
            xmlSchema.getSiblingNames(elem,true),
            xmlSchema.getSiblingNames(elem,false));

        frm.open();
        if (frm.selectedElement !=null)
        {
            if (frm.selectedPosition==PositionGroupWidget.POS_APPEND)
                return addElement (elem,frm.selectedElement);
            else
                return insertSibling (elem,frm.selectedElement,frm.selectedPosition==PositionGroupWidget.POS_BEFORE);
        }
      }
      return null;
}

/**
 * Saves the element tree to the input file
 */
public boolean doSave()
{
    try {
        // Writes pretty-printed ISO-8859-1 straight to the file's file system location, then
        // refreshLocal makes the workspace pick up the new content.
        OutputFormat format = OutputFormat.createPrettyPrint();
        format.setEncoding("ISO-8859-1");
        XMLWriter writer = new XMLWriter(new FileOutputStream( xmlFile.getLocation().toString()),format);
        writer.write( document );
        writer.close();
        xmlFile.refreshLocal(IResource.DEPTH_ZERO,null);
        return true;
    } catch (Exception e)
    {
        CocoonPlugin.log (e);
        return false;
    }
}


private Element insertSibling (Element elem,String name,boolean before)
{
    // The element is created under the parent only to take the parent's namespace, then detached
    // so it can be placed at the right position.
    Element newElement = (Element) addElement (elem.getParent(),name).detach();
    insertSibling (elem,newElement,before);
    return newElement;
}

private void insertSibling (Element elem,Element newElement,boolean before)
{
    Element parent = elem.getParent();
    // all content of the parent, comments and text included, so that each keeps its place
    ArrayList detatchedChilds = new ArrayList(parent.content());
    // The parent is rebuilt in its old order: with content [a, b, c] and elem b, before gives [a,
    // new, b, c] and after gives [a, b, new, c].
    parent.clearContent();
    for (int i =0;i < detatchedChilds.size();i++)
    {
        Node current = (Node) detatchedChilds.get(i);
        if (current==elem && before)
            parent.add (newElement);
        parent.add (current);
        if (current==elem && !before)
            parent.add (newElement);
    }
}

/**
 * Delete an element
 */
public boolean deleteElement (Element elem,Shell shell)
{
    // The root is refused with an error dialog; any other element is removed only after the user
    // confirms.
    if (elem.getParent() == null)
    {
        MessageDialog.openError(shell,"Delete","Root element can not be deleted!");
        return false;
    }
    else
    {
        boolean res = MessageDialog.openQuestion(shell,"Delete","Delete element '" +
            elem.getName() + "' and all children?");
        if (res)
            return (elem.getParent().remove(elem));
        else
            return false;
    }
}

/**
 * Add an Element
 */
private Element addElement (Element parent,String name)
{
    // Creating the QName with the parent's namespace puts the new element in the same namespace as
    // its parent.
    return parent.addElement (new QName(name,parent.getNamespace()));
}

public Object[] getChildren (Object parent)
{
	Element e=((Element)parent);
	// Only element children are shown, so text and comment nodes never appear in the tree.
	return e.elements().toArray();
}

public Object getParent (Object element)
{
	return((Element)element).getParent();
}

public boolean hasChildren (Object element)
{
	if (((Element)element).elements().size() > 0)
		return true;
	else
		return false;
}

public Object[] getElements (Object inputElement)
{
	// The tree has exactly one top item, the document's root element; the input object is not
	// read.
	Object [] res = {document.getRootElement()};
	return res;
}

public void dispose ()
{
}

public void inputChanged (Viewer viewer,Object oldInput,Object newInput)
{
}

public boolean hasAttributes (Element e)
{
    Element schema = xmlSchema.getSchema (e);
    if (schema!=null)
    {
        // No parent document is needed here, because only the number of attributes matters.
        AttributeFormDescription des = new AttributeFormDescription (e,schema,document,null);
        if (des.attributes.size() > 0)
            return true;
    }
    return false;
}

public Element insertFragment (Element currentElem,Shell shell)
{
    InsertDialog dlg = new InsertDialog(shell,xmlSchema.getChildNames(currentElem),xmlSchema.getSiblingNames(currentElem,true),
            xmlSchema.getSiblingNames(currentElem,false));
    if (dlg.open() == Window.OK)
    {
        // A copy is inserted so the stored fragment itself is never placed into this document;
        // null is returned on cancel.
        Element newElem = dlg.currentFragment.createCopy ();
        if (dlg.selectedPosition == PositionGroupWidget.POS_APPEND)
           currentElem.add (newElem);
        else
            insertSibling(currentElem, newElem,dlg.selectedPosition == PositionGroupWidget.POS_BEFORE);
        return newElem;
    }
    else
       return null;
}

public boolean isElementAllowed (Element elem,Element target,int position)
{
     ArrayList allowed = null;
     // POS_CHILD checks the target's allowed child names; any other position checks the sibling
     // names allowed after the target for POS_AFTER or before it otherwise. A null list means
     // nothing is allowed.
     if (position == POS_CHILD)
         allowed = xmlSchema.getChildNames (target);
     else
         allowed = xmlSchema.getSiblingNames (target,position == POS_AFTER);
     if (allowed!=null)
     {
         for (int i=0;i<allowed.size();i++)
             if (elem.getName().equals (allowed.get(i)))
                 return true;
         return false;
     }
     else
         return false;
}

public Element dropElement (Element elem,Element target,int position,boolean move)
{
    Element newElem = null;
    // A move detaches the element from its old parent; a copy makes a deep copy and leaves the
    // source in place.
    if (move)
        newElem = (Element) elem.detach();
    else
        newElem = elem.createCopy();
    if (position == POS_CHILD)
        target.add (newElem);
     else
        insertSibling (target,newElem,position == POS_BEFORE);
    return newElem;
}

public IFile getFile ()
{
    return xmlFile;
}


}
