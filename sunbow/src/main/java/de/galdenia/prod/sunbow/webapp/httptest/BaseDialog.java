package de.galdenia.prod.sunbow.webapp.httptest;

import de.galdenia.prod.sunbow.core.swtextension.DialogExt;
import de.galdenia.prod.sunbow.core.swtextension.Field;

import org.eclipse.swt.widgets.Shell;

public class BaseDialog extends DialogExt {

	private BaseURL baseUrl = null;
	
	public BaseDialog( Shell shell ) {
		super( shell, "Add Base URL" );
		this.addField( "URL", "Base URL", Field.TEXT_TYPE, true );
	}

	/**
	 * Creates a dialog for an existing BaseURL.
	 * @param shell
	 * @param base
	 */
	public BaseDialog( Shell shell, BaseURL base ) {
		super( shell, "Edit Base URL" );
		this.addField( "URL", "Base URL", Field.TEXT_TYPE, true, base.getURL() );
		baseUrl = base;
	}

	/**
	 * Updates the BaseURL object if one has been specified.
	 * Overwrite base classes method.
	 */
	protected void okPressed() {
		super.okPressed();
		
		if ( this.isOK() ) {
			if ( baseUrl != null ) {
			baseUrl.setURL( this.getFieldValue( "URL" ) );
			}
		}
	}

}
