package de.galdenia.prod.sunbow.webapp.deploy;

import de.galdenia.prod.sunbow.webapp.WebAppPlugin;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;

/**
 * Store changed resources
 */
public class ChangedResources {
	
	// Name of the file in which the list of changed resources are stored
	private final String storeFileName = "changedResources.xml";
	
	/** 
	 * One item entry (= file) in the list
	 */
	public class Item {
		
		public int kind = -1; // kind of change (added, removed, ...)
    public boolean deploy = false; // should deploy this resource?
	}
	
	// Key = project name, value = HashMap (key = project relative path of the resource, value = item object)
	private HashMap projects = null;	

  /** 
   * Constructor
   */
  public ChangedResources() {
    projects = new HashMap();
  }

	/** 
	 * Add an entry
	 */
	public boolean add(IResource resource, int kind) {

    if (resource instanceof IFile) {
      add((IFile)resource, kind);
    }

    else if (resource instanceof IProject) {
      if (kind == IResourceDelta.REMOVED) {
        // The project was removed, so we can remove all changed resources
        removeProjectResources((IProject)resource);
        return false;
      }
    }
    
    return true;
	}

  /** 
   * Add an entry
   */
  private void add(IFile file, int kind) {
    
    // Get all changed resources in the project
    HashMap resources = projectResources(file.getProject(), true);
    if (resources == null)
      return;
    
    // Get entry
    String key = file.getProjectRelativePath().toString();

    // Create new item
    Item item = new Item();
    item.kind = kind;

    // Add to list
    resources.put(key, item);
  }

  /** 
   * Remove entry
   */
  public void remove(IFile file) {
    
    // Get all changed resources in the project
    HashMap resources = projectResources(file.getProject(), true);
    if (resources == null)
      return;

    // Get entry
    String key = file.getProjectRelativePath().toString();

    // Remove item from list
    resources.remove(key);
  }

  /**
   * Get a project entry
   */
  private HashMap projectResources(IProject project, boolean createNew) {
    
    // Check if entry exists
    HashMap resources = (HashMap)projects.get(project.getName());
    if (resources == null && createNew) {
      
      // Check if project has a deployment directory
      if (!WebAppPlugin.hasDeploymentDirectory(project)) {
        return null;
      }

      // Create new entry
      resources = new HashMap();
      projects.put(project.getName(), resources);
    }
    return resources;
  }
  
  /**
   * Get a project entry
   */
  public HashMap projectResources(IProject project) {
    return projectResources(project, false);
  }

  /** 
   * Remove all changed resources of the given project
   */
  private void removeProjectResources(IProject project) {
    
    // Remove entry
    projects.remove(project.getName());
  }

	/** 
	 * Store changed resources list (as XML file).
	 */
	public void store() {
    
    Document document = DocumentHelper.createDocument();
    Element root = document.addElement("resourceChanges");

    Iterator i = projects.entrySet().iterator();
    while (i.hasNext()) {
      Map.Entry e = (Map.Entry)i.next();
      Element el = root.addElement("project");
      el.addAttribute("name", (String)e.getKey());
      storeProject(el, (HashMap)e.getValue());
    }

    // Store XML
    try {
      OutputFormat format = OutputFormat.createPrettyPrint();
      format.setEncoding("ISO-8859-1");
      XMLWriter writer = new XMLWriter(
          new FileOutputStream(
              WebAppPlugin.getPlugin().getStateLocation()
                    .append(storeFileName).toFile()),
          format);
      writer.write(document);
      writer.close();
    }
    catch (Exception ex) {
      WebAppPlugin.log(ex);
    }
	}

  private void storeProject(Element root, HashMap map) {
    
    Iterator i = map.entrySet().iterator();
    while (i.hasNext()) {
      Map.Entry e = (Map.Entry)i.next();
      Element el = root.addElement("file");
      el.addAttribute("path", (String)e.getKey());
      el.addAttribute("kind", Integer.toString( ((Item)(e.getValue())).kind ) );
    }
  }

	/** 
	 * Load changed resources list.
	 */
	public void load() {
    
  	try {
      SAXReader reader = new SAXReader();
      try {
        reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      }
      catch (Exception ex) {
        // Parser doesn't support the feature
      }
      Document document = reader.read(
          new FileInputStream( 
              WebAppPlugin.getPlugin().getStateLocation()
                    .append(storeFileName).toFile()));
      load(document.getRootElement());
    }
  	catch (FileNotFoundException ex) {
      // Don't log a not found exception: no resources were changed
  	}
  	catch (Exception ex) {
      WebAppPlugin.log(ex);
    }
  }

  private void load(Element root) {

    projects.clear();
    
    Iterator i = root.elementIterator("project");
    while (i.hasNext())
    {
      Element el = (Element)i.next();
      HashMap project = new HashMap();
      projects.put(el.attributeValue("name"), project);

      // Add the items
      Iterator o = el.elementIterator("file");
      while (o.hasNext())
      {
        Element file = (Element)o.next();
        
        // Create new item
        Item item = new Item();
        item.kind = Integer.valueOf(file.attributeValue("kind")).intValue();
        
        // Add to list
        project.put(file.attributeValue("path"), item);
      }
    }
  }
}
