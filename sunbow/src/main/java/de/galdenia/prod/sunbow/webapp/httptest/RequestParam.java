/*
 * Holds one name and value pair as a leaf under a Request, and saves and loads it as a
 * "requestParam" element. Request.getWebRequest reads name and val directly.
 */
package de.galdenia.prod.sunbow.webapp.httptest;

import java.util.ArrayList;

import org.dom4j.Element;

public class RequestParam implements ITreeItem {

	protected Request request = null;
	protected String name = null;
	protected String val = null;

	public RequestParam(Request _request, String _name, String _val) {
		this.request = _request;
		this.name = _name;
		this.val = _val;
	}

	/**
	 * If an attribute is missing, dom4j returns null and the field stays null.
	 */
	public RequestParam(Request _request, Element state) {
		this.request = _request;
		this.name = state.attributeValue("name");
		this.val = state.attributeValue("val");
	}

	public String getText() {
		// For example, name "id" and val "7" give id='7'.
		return name + "='" + val + "'";
	}

	public Object getParent() {
		return request;
	}

	public Object[] getChildren() {
		return (new ArrayList()).toArray();
	}

	public boolean hasChildren() {
		return false;
	}

	public void saveState(Element parent) {
		Element state = parent.addElement("requestParam");
		state.addAttribute("name", name);
		state.addAttribute("val", val);
	}
}
