/*
 * Holds a base URL and an ordered list of Request objects as a top-level node of the HTTP test
 * tree, with no parent. It is built either from a string or from a saved dom4j baseURL element,
 * and saveState writes it back as such an element with its requests nested. perform runs the
 * requests in list order through one shared WebConversation.
 */
package de.galdenia.prod.sunbow.webapp.httptest;

import com.meterware.httpunit.WebConversation;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.Element;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Control;

public class BaseURL implements ITreeItem {

  private String url = null;
  private ArrayList requests = null;

  public BaseURL( String url ) {
    super();
    
    requests = new ArrayList();
    
    setURL( url );
  }
  
  public BaseURL( Element state ) {
    super();
    
    requests = new ArrayList();
      
    url = state.attributeValue( "url" );
    Iterator i = state.elementIterator( "request" );
    while ( i.hasNext() ) {
      requests.add( new Request( this, ( Element ) i.next() ) );
    }
  }
  
  public void setURL( String newUrl ) {
	  if ( newUrl.endsWith( "/" ) ) {
		  url = newUrl;
	  } else {
		  url = newUrl + "/";
	  }
  }
  
  public String getURL() {
  	return url;
  }

  public void addRequest( Request request ) {
    requests.add( request );
  }
  
	public Object[] getChildren() {
		return requests.toArray();
	}

	public boolean hasChildren() {
		if ( requests.size() > 0 ) {
			return true;
		}
		return false;
	}

	public Object getParent() {
		return null;
	}

	public String getText() {
		return url;
	}

	public void saveState( Element parent ) {
		Element state = parent.addElement( "baseURL" );		
		state.addAttribute( "url", url );
		for ( int i = 0; i < requests.size(); i++ ) {
			( ( Request ) requests.get( i ) ).saveState( state );
		}
	}

  /**
   * Matches by identity rather than equals and removes only the first matching entry.
   */
  public void removeRequest( Request request ) {
    for ( int i = 0; i < requests.size(); i++ ) {
      if ( requests.get( i ) == request ) {
      	requests.remove( i );
      	break;
      }
    }
  }
  
  public void perform( Control control, Cursor cursor ) {
   	WebConversation wc = new WebConversation();

   	for ( int i = 0; i < requests.size(); i++ ) {
   		control.setCursor( cursor );		// Update cursor.
   		
   	 	Request req = ( Request ) requests.get( i );
   	 	// The temp file name joins the current time in milliseconds with the request index, so
   	 	// requests in one run get distinct names even within the same millisecond.
   	 	String tmpFileName = new File( System.getProperty("java.io.tmpdir"), "httptest" + Long.toString( System.currentTimeMillis() ) + "_" + i + ".html" ).getPath();
   	 	req.perform( wc, tmpFileName );
   	}
  }
  
}
