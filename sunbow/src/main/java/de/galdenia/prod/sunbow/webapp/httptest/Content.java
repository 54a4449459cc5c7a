/*
 * Keeps the list of base URLs for the HTTP test tree and acts as both the content provider and the
 * label provider of a JFace TreeViewer. The constructor loads the list from an XML file in the
 * plugin state location, and saveState writes the whole tree back to that file. Tree navigation
 * and labels are delegated to each node's ITreeItem methods. Removal dispatches on node type to
 * the owner: a base URL leaves this list, a request leaves its base URL, and a parameter leaves
 * its request. The three node images are created on construction and released in dispose.
 */
package de.galdenia.prod.sunbow.webapp.httptest;

import de.galdenia.prod.sunbow.core.PluginBase;
import de.galdenia.prod.sunbow.webapp.WebAppPlugin;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;

public class Content implements ITreeContentProvider, ILabelProvider {

	private ArrayList bases = null;
	private final String storeFileName = "httpTestContent.xml";
	private Image baseUrlImage = null;
	private Image requestImage = null;
	private Image paramImage = null;
	

	public Content() {
		bases = new ArrayList();
		// Any read or parse failure is caught inside init, so construction goes on with the bases
		// read before the failure.
		init();

		// Load images.
		baseUrlImage = PluginBase.createImageDescriptor( WebAppPlugin.getPlugin(), "icons/baseurl-item.gif" ).createImage();
		requestImage = PluginBase.createImageDescriptor( WebAppPlugin.getPlugin(), "icons/request-item.gif" ).createImage();
		paramImage = PluginBase.createImageDescriptor( WebAppPlugin.getPlugin(), "icons/requestparam-item.gif" ).createImage();
	}
	
	/**
	 * Removes an object from the tree.
	 * @param item Tree object to remove.
	 */
	public void remove( Object item ) {
	  // A null item is ignored, and an object of any other type falls through every branch
	  // unchanged.
	  if ( item == null ) return;
	  
		if ( item instanceof BaseURL ) {
			removeBase( ( BaseURL ) item );
		} else
		if ( item instanceof Request ) {
		  Request req = ( Request ) item;
		  req.baseURL.removeRequest( req );
		} else
		if ( item instanceof RequestParam ) {
		  RequestParam param = ( RequestParam ) item;
		  param.request.removeParameter( param );
		}
	}
	
	private void removeBase( BaseURL base ) {
    for ( int i = 0; i < bases.size(); i++ ) {
      // Compares by identity and removes only the first match.
      if ( bases.get( i ) == base ) {
      	bases.remove( i );
      	break;
      }
    }
	}
	
	/** Reads the content data from the store file. */
	private void init() {
		try {
			SAXReader reader = new SAXReader();
			// A missing file throws FileNotFoundException, which counts as a first start with an
			// empty tree. Only baseURL children of the root are read, and the root's name is not
			// checked.
			Document document = reader.read( new FileInputStream( WebAppPlugin.getPlugin().getStateLocation().append( storeFileName ).toFile() ) );
			
			Iterator i = document.getRootElement().elementIterator( "baseURL" );
			while ( i.hasNext() ) {
				bases.add( new BaseURL( ( Element ) i.next() ) );
			}
		}
		catch ( FileNotFoundException e ) {
			// Do nothing. Started up first time.
		}
		catch ( Exception e ) {
			WebAppPlugin.log( e );
		}
	}
	
  public void saveState() {
  	Document document = DocumentHelper.createDocument();
  	Element root = document.addElement( "httpTestContent" );
  	for ( int i = 0; i < bases.size(); i++ ) {
  		( ( BaseURL ) bases.get( i ) ).saveState( root );
  	}
  	
		try
		{
	    OutputFormat format = OutputFormat.createPrettyPrint();
	    // The declared encoding goes into the XML header, which the SAXReader in init uses when it
	    // reads the file back.
	    format.setEncoding( "ISO-8859-1" );
	    XMLWriter writer = new XMLWriter( new FileOutputStream( WebAppPlugin.getPlugin().getStateLocation().append( storeFileName ).toFile() ), format );
	    writer.write( document );
	    writer.close();
		}
		catch ( Exception e )
		{
			WebAppPlugin.log( e );
		}
	}

  public void addBase( BaseURL base ) {
    bases.add( base );
  }

  public void addRequest( BaseURL base, Request request ) {
    base.addRequest( request );
  }

  public void addParameter( Request request, RequestParam param ) {
    request.addParameter( param );
  }
  
  /*
   * -------------------------------------------------------------------
   * JFace TreeViewer content provider.
   * -------------------------------------------------------------------   
   */

  public Object[] getChildren( Object parent ) {
  	// These casts require every tree element to implement ITreeItem; any other object throws
  	// ClassCastException.
  	return ( ( ITreeItem ) parent ).getChildren();
	}

	public Object getParent( Object elem ) {
		return ( ( ITreeItem ) elem ).getParent();	
	}

	public boolean hasChildren( Object parent ) {
		return ( ( ITreeItem ) parent ).hasChildren();
	}

	public Image getImage( Object elem ) {
		if ( elem instanceof BaseURL ) {
			return baseUrlImage;
		}
		if ( elem instanceof Request ) {
			return requestImage;
		}
		if ( elem instanceof RequestParam ) {
			return paramImage;
		}
		// Element types other than the three node classes get no image.
		return null;	
	}

	public String getText( Object elem ) {
		return ( ( ITreeItem ) elem ).getText();
	}
	
	public Object[] getElements( Object input ) {
		// The viewer input is ignored; the roots are always the current base list, returned as a
		// new array on each call.
		return bases.toArray();
	}
	
  public void addListener( ILabelProviderListener listener ) {
  	// not implemented.
  	
	}

	public boolean isLabelProperty( Object element, String property ) {
		// always false.
		return false;
	}

	public void removeListener( ILabelProviderListener listener ) {
  	// not implemented.
  
	}

	public void dispose() {
		// Each image is created once per provider in the constructor, so this call releases it;
		// the provider should not be used for labels afterwards.
		baseUrlImage.dispose();
		requestImage.dispose();
		paramImage.dispose();
	}

	public void inputChanged( Viewer viewer, Object oldInput, Object newInput ) {
    // This viewer doesn't depend on the input. so nothing here.
	}
  
}
