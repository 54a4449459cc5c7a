package de.galdenia.prod.sunbow.webapp.httptest;

import de.galdenia.prod.sunbow.core.swtextension.DialogExt;

import org.eclipse.swt.widgets.Shell;

public class RequestDialog extends DialogExt {

	private Request request = null;

	public RequestDialog(Shell shell, String baseURL) {
		super(shell, "Add Request");
		addField("URL", (new StringBuffer("URL (")).append(baseURL).append(")").toString(), 1, true);
		addField("openBrowser", "Open browser", 2, false);
	}

	public RequestDialog(Shell shell, Request _request) {
		super(shell, "Edit Request");
		addField("URL", (new StringBuffer("URL (")).append(_request.baseURL.getURL()).append(")").toString(), 1, true, _request.getURL());
		addField("openBrowser", "Open browser", 2, false, (new Boolean(_request.openBrowser)).toString());
		request = _request;
	}

	protected void okPressed() {
		super.okPressed();
		if (isOK() && request != null) {
			request.setURL(getFieldValue("URL"));
			request.openBrowser = (Boolean.valueOf(getFieldValue("openBrowser"))).booleanValue();
		}
	}
}
