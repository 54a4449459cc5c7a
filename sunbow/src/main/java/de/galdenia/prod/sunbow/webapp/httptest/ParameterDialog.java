package de.galdenia.prod.sunbow.webapp.httptest;

import de.galdenia.prod.sunbow.core.swtextension.DialogExt;
import de.galdenia.prod.sunbow.core.swtextension.Field;

import org.eclipse.swt.widgets.Shell;

public class ParameterDialog extends DialogExt {

	private RequestParam param = null;
	
  public ParameterDialog( Shell shell ) {
		super( shell, "Add Request Parameter" );
		this.addField( "Name", "Name", Field.TEXT_TYPE, true );
		this.addField( "Value", "Value", Field.TEXT_TYPE, true );
	}
  
  /**
   * Creates a parameter dialog to modify an existing parameter.
   * @param shell Main shell.
   * @param param Parameter to edit.
   */
  public ParameterDialog( Shell shell, RequestParam param ) {
		super( shell, "Edit Request Parameter" );
		this.addField( "Name", "Name", Field.TEXT_TYPE, true, param.name );
		this.addField( "Value", "Value", Field.TEXT_TYPE, true, param.val );
		this.param = param;
	}

	/**
	 * Stores the values from the dialog back into the parameter object.
	 * Overwrites base class method.
	 */
	protected void okPressed() {
		super.okPressed();

		if ( this.isOK() ) {
			if ( param != null ) {
				param.name = this.getFieldValue( "Name" );
				param.val = this.getFieldValue( "Value" );
			}
		}
	}

  
}
