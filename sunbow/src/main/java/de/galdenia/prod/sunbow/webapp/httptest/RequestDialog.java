/*
 * Edits a Request's relative URL and browser flag in one of two modes. The add mode is built from
 * the base URL string and leaves it to the caller to read the field values. The edit mode is
 * prefilled from an existing Request and writes the values back into it when OK is pressed.
 */
package de.galdenia.prod.sunbow.webapp.httptest;

import de.galdenia.prod.sunbow.core.swtextension.DialogExt;
import de.galdenia.prod.sunbow.core.swtextension.Field;

import org.eclipse.swt.widgets.Shell;

public class RequestDialog extends DialogExt {

	private Request request = null;

	public RequestDialog(Shell shell, String baseURL) {
		super(shell, "Add Request");
		addField("URL", "URL (" + baseURL + ")", Field.TEXT_TYPE, true);
		addField("openBrowser", "Open browser", Field.BOOLEAN_TYPE, false);
	}

	public RequestDialog(Shell shell, Request _request) {
		super(shell, "Edit Request");
		addField("URL", "URL (" + _request.baseURL.getURL() + ")", Field.TEXT_TYPE, true, _request.getURL());
		addField("openBrowser", "Open browser", Field.BOOLEAN_TYPE, false, (new Boolean(_request.openBrowser)).toString());
		request = _request;
	}

	protected void okPressed() {
		super.okPressed();
		// request is set only by the edit constructor, so add mode never writes back here.
		if (isOK() && request != null) {
			request.setURL(getFieldValue("URL"));
			request.openBrowser = (Boolean.valueOf(getFieldValue("openBrowser"))).booleanValue();
		}
	}
}
