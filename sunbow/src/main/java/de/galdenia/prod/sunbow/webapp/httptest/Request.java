/*
 * Represents one HTTP GET request, made relative to a parent BaseURL, with an ordered list of
 * RequestParam children shown as nodes in a tree. It is saved to and restored from dom4j "request"
 * elements with "url" and "openBrowser" attributes and nested "requestParam" elements. The perform
 * methods build the request with getWebRequest and send it through an HttpUnit WebConversation.
 * The response is then either written to a temp file and opened in a browser, or confirmed in a
 * dialog, and any failure is shown in an error dialog.
 */
package de.galdenia.prod.sunbow.webapp.httptest;

import com.meterware.httpunit.GetMethodWebRequest;
import com.meterware.httpunit.WebConversation;
import com.meterware.httpunit.WebRequest;
import com.meterware.httpunit.WebResponse;

import de.galdenia.prod.sunbow.core.BrowserControl;
import de.galdenia.prod.sunbow.webapp.WebAppPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.Element;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;

public class Request implements ITreeItem {

	/**
	 * Parent node in the tree; RequestDialog reads it to show the base URL.
	 */
	protected BaseURL baseURL = null;
	private String url = null;
	/**
	 * Stays true when a restored element has no "openBrowser" attribute.
	 */
	protected boolean openBrowser = true;
	private ArrayList parameters = null;

	public Request(BaseURL _baseURL, String _url, boolean _openBrowser) {
		this.baseURL = _baseURL;
		this.setURL(_url);
		this.openBrowser = _openBrowser;
		this.parameters = new ArrayList();
	}

	/**
	 * Boolean.valueOf yields false for any attribute value other than "true" ignoring case.
	 */
	public Request(BaseURL _baseURL, Element state) {
		parameters = new ArrayList();
		this.baseURL = _baseURL;
		this.setURL(state.attributeValue("url"));
		if (state.attributeValue("openBrowser") != null)
			openBrowser = Boolean.valueOf(state.attributeValue("openBrowser")).booleanValue();
		Iterator i = state.elementIterator("requestParam");
		while (i.hasNext())
			parameters.add(new RequestParam(this, (Element)i.next()));
	}

	/**
	 * Strips only one leading slash, so "/index.html" becomes "index.html", "/" becomes "" and
	 * "//a" becomes "/a". A null argument throws NullPointerException.
	 */
	public void setURL(String _url) {
		if (_url.startsWith("/")) {
			if (_url.length() > 1)
				url = _url.substring(1);
			else
				url = "";
		}
		else
			url = _url;
	}

	public String getURL() {
		return url;
	}

	/**
	 * Uses a fresh conversation on each call, so no cookies carry over between separate calls of
	 * this overload.
	 */
	public void perform() {
		WebConversation wc = new WebConversation();
		String tmp = new File(System.getProperty("java.io.tmpdir"), "httptest.html").getPath();
		perform(wc, tmp);
	}

	/**
	 * Lets a caller reuse one conversation and output file across several requests.
	 */
	public void perform(WebConversation wc, String tmpFileName) {
		WebRequest req = getWebRequest();
		// A null request means the base URL was malformed and already logged, so nothing is shown.
		if (req != null)
			try {
				WebResponse resp = wc.getResponse(req);
				if (openBrowser) {
					InputStream in = resp.getInputStream();
					FileOutputStream out = new FileOutputStream(tmpFileName);
					while (in.available() > 0)
						out.write(in.read());
					out.close();
					// Opens the saved copy rather than the live URL, so the browser shows the
					// response as it was fetched.
					BrowserControl.displayURL("file://" + tmpFileName);
				}
				else
					MessageDialog.openInformation(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Cocoon Test", "Request performed: " + req.getURL().toString());
			}
			catch (Exception e) {
				MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Error", e.getMessage());
			}
	}

	public WebRequest getWebRequest() {
		try {
			WebRequest req = new GetMethodWebRequest(new URL(baseURL.getURL()), getURL());
			// Parameters are applied in list order.
			for (int i = 0; i < parameters.size(); i++) {
				RequestParam param = (RequestParam)parameters.get(i);
				req.setParameter(param.name, param.val);
			}

			return req;
		}
		catch (MalformedURLException e) {
			WebAppPlugin.log(e);
		}
		return null;
	}

	public void addParameter(RequestParam param) {
		parameters.add(param);
	}

	/**
	 * Returns a new array, so callers cannot change the list through it.
	 */
	public Object[] getChildren() {
		return parameters.toArray();
	}

	public boolean hasChildren() {
		if (parameters.size() > 0)
			return true;
		else
			return false;
	}

	public String getText() {
		return url;
	}

	public Object getParent() {
		return baseURL;
	}

	/**
	 * Writes the same attributes and child elements that the Element constructor reads back.
	 */
	public void saveState(Element parent) {
		Element state = parent.addElement("request");
		state.addAttribute("url", url);
		state.addAttribute("openBrowser", (new Boolean(openBrowser)).toString());
		for (int i = 0; i < parameters.size(); i++)
			((RequestParam)parameters.get(i)).saveState(state);

	}

	/**
	 * Matches by identity rather than equals, and removes only the first match.
	 */
	public void removeParameter(RequestParam param) {
		for (int i = 0; i < parameters.size(); i++)
			if (parameters.get(i) == param) {
				parameters.remove(i);
				return;
			}

	}
}
